// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    void registerEvents(Listener listener, JavaPlugin plugin);
}
