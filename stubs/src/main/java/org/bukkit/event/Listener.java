// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event;

public interface Listener {
}
