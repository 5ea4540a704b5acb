package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the Bukkit server: a command with its aliases and the permission that running it
 * takes.
 */
public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * True when no permission is set or the sender has it; otherwise the sender is told so.
     */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) {
            return true;
        }
        target.sendMessage("You do not have permission to run /" + name + ".");
        return false;
    }

    /**
     * Removes every label of this command from the map.
     */
    public boolean unregister(SimpleCommandMap commandMap) {
        return commandMap.knownCommands.values().removeIf(command -> command == this);
    }
}
