package org.bukkit.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Bukkit server: the commands by label, each under its name, its aliases and
 * PREFIX:name.
 */
public class SimpleCommandMap {
    final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        knownCommands.put(fallbackPrefix + ":" + name, command);
        knownCommands.put(name, command);
        for (String alias : command.getAliases()) {
            knownCommands.put(alias.toLowerCase(Locale.ROOT), command);
        }
        return true;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a typed line without its slash; false when no command has its first word as a label.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }
}
