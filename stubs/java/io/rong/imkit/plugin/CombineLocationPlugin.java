// Stand-in for RongCloud IMKit's io.rong.imkit.plugin.CombineLocationPlugin (not served here).
package io.rong.imkit.plugin;

public class CombineLocationPlugin implements IPluginModule {
}
