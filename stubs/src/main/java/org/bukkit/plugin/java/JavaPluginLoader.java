// Part of the stand-in server, not of the server API: starts a plug-in as a server would.
package org.bukkit.plugin.java;

import java.io.InputStream;
import java.util.Map;

import org.bukkit.Server;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /**
     * Reads plugin.yml from the loader, creates its main class, hands it the server, maps each of
     * its command labels to it and enables it.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(ClassLoader loader, Server server, Map<String, JavaPlugin> commands) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = loader.loadClass((String) description.get("main")).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.server = server;
        Map<String, Object> labels = (Map<String, Object>) description.get("commands");
        // Aliases in plugin.yml are not mapped here, unlike Bukkit.
        if (labels != null) {
            for (String label : labels.keySet()) {
                commands.put(label, plugin);
            }
        }
        plugin.onEnable();
        return plugin;
    }
}
