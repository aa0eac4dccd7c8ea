// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
