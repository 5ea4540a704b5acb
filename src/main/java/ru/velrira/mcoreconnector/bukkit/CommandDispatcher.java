package ru.velrira.mcoreconnector.bukkit;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.network.protocol.packet.server.CommandDispatch;

/**
 * A command the core registered. Running it, with its permission, hands the sender's name, the
 * command's name and the arguments to the core.
 */
public class CommandDispatcher extends Command
{

    public CommandDispatcher(String name, String description, String usageMessage, String permission, List<String> aliases)
    {
        super(name, description, usageMessage, aliases);
        setPermission(permission);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args)
    {
        if (!testPermission(sender)) return true;

        CoreConnector.getInstance().sendPacket(new CommandDispatch(sender.getName(), getName(), args));
        return true;
    }
}
