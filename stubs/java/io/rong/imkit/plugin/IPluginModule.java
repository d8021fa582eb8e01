// Stand-in for RongCloud IMKit's io.rong.imkit.plugin.IPluginModule (not served here): the plugin type.
package io.rong.imkit.plugin;

public interface IPluginModule {
}
