package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Bukkit server: a player online on this server.
 */
public interface Player extends CommandSender {
    InetSocketAddress getAddress();
}
