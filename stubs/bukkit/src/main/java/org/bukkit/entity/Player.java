package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Bukkit server: a player online on this server.
 */
public interface Player extends CommandSender {
}
