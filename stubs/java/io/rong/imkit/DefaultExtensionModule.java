// Stand-in for RongCloud IMKit's io.rong.imkit.DefaultExtensionModule (not served here): its plugin list
// holds the built-in CombineLocationPlugin.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.plugin.CombineLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

public class DefaultExtensionModule implements IExtensionModule {

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> pluginModules = new ArrayList<>();
        pluginModules.add(new CombineLocationPlugin());
        return pluginModules;
    }
}
