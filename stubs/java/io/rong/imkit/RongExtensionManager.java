// Stand-in for RongCloud IMKit's io.rong.imkit.RongExtensionManager (not served here): the registered
// extension modules, starting with one DefaultExtensionModule.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {
    private static final RongExtensionManager INSTANCE = new RongExtensionManager();

    private final List<IExtensionModule> extensionModules = new ArrayList<>();

    private RongExtensionManager() {
        extensionModules.add(new DefaultExtensionModule());
    }

    public static RongExtensionManager getInstance() {
        return INSTANCE;
    }

    public List<IExtensionModule> getExtensionModules() {
        return extensionModules;
    }

    public void registerExtensionModule(IExtensionModule module) {
        extensionModules.add(module);
    }

    public void unregisterExtensionModule(IExtensionModule module) {
        extensionModules.remove(module);
    }
}
