// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityTargetEvent extends Event {
    private final Entity target;

    /**
     * No targeting mob or reason, unlike Bukkit's.
     */
    public EntityTargetEvent(Entity target) {
        this.target = target;
    }

    public Entity getTarget() {
        return target;
    }
}
