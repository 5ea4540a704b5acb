package org.bukkit.command;

/**
 * Stand-in for the Bukkit server: whoever runs a command.
 */
public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
