// Stand-in for RongCloud IMKit's io.rong.imkit.plugin.DefaultLocationPlugin (not served here).
package io.rong.imkit.plugin;

public class DefaultLocationPlugin implements IPluginModule {
}
