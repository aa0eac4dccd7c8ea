// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String node);
}
