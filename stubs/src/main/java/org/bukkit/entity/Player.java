// Stand-in for the server API, not the real one: written from what this plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    GameMode getGameMode();
}
