/*
 * Handles core packets while this connector runs on a Bukkit server. Construction announces the
 * server's address, port, core-assigned name and slot count. It sends the online players if there
 * are any, registers the instance with CoreConnector and fires CoreConnectedEvent. The core then
 * adds or removes commands, sends alerts and delivers map data as a Bukkit event; disconnecting
 * unregisters the instance.
 */
package ru.velrira.mcoreconnector.network.connection.handlers;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.bukkit.CommandDispatcher;
import ru.velrira.mcoreconnector.bukkit.events.CoreConnectedEvent;
import ru.velrira.mcoreconnector.bukkit.events.IncomingPacketEvent;
import ru.velrira.mcoreconnector.network.protocol.channel.ChannelWrapper;
import ru.velrira.mcoreconnector.network.protocol.handler.PacketHandler;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.AlertPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayersPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.server.CommandAction;
import ru.velrira.mcoreconnector.network.protocol.packet.server.MapsPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.server.ServerPacket;

public class Server extends PacketHandler {
    private ChannelWrapper channel;

    public Server(ChannelWrapper channel) {
        this.channel = channel;
        this.channel.write(new ServerPacket(Bukkit.getIp(), Bukkit.getPort(), CoreConnector.getInstance().getName(),
                Bukkit.getMaxPlayers()));

        // The player list is sent only when someone is online, and every player is reported on
        // this server's core-assigned name.
        if (Bukkit.getOnlinePlayers().size() > 0) {
            this.channel.write(new PlayersPacket(Bukkit.getOnlinePlayers().stream()
                    .map(p -> new PlayersPacket.Info(p.getName(), p.getAddress().getHostString(), CoreConnector.getInstance().getName()))
                    .toArray(PlayersPacket.Info[]::new)));
        }

        // Registered before the event fires, so CoreConnectedEvent listeners can already reach
        // this handler through CoreConnector.
        CoreConnector.getInstance().setServer(this);

        Bukkit.getPluginManager().callEvent(new CoreConnectedEvent());
    }

    @Override
    public void handle(CommandAction commandAction) {
        // Relies on the server being CraftBukkit v1_8_R3, since the cast reaches the command map
        // that Bukkit's API does not expose.
        SimpleCommandMap commandMap = ((CraftServer) Bukkit.getServer()).getCommandMap();

        // 0 registers a command, 1 unregisters it
        switch (commandAction.getAction()) {
            case 0:
                // Registered under the "core" fallback prefix, with the usage set to the command
                // name after a slash.
                commandMap.register("core", new CommandDispatcher(commandAction.getCommand(), "Core commands have no description currently",
                        "/" + commandAction.getCommand(), commandAction.getPermission(), commandAction.getAliases()));
                System.out.println("Command " + commandAction.getCommand() + " (" + String.join(", ", commandAction.getAliases()) + ") registered");
                break;
            case 1:
                Command cmd = commandMap.getCommand(commandAction.getCommand());

                // A command that is not found is skipped, but the unregister line is still logged;
                // action values other than 0 and 1 do nothing.
                if (cmd != null) cmd.unregister(commandMap);
                System.out.println("Command " + commandAction.getCommand() + " (" + String.join(", ", commandAction.getAliases()) + ") unregistered");
                break;
        }
    }

    @Override
    public void handle(AlertPacket alertPacket) {
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(alertPacket.getMessage()));
    }

    @Override
    public void handle(MapsPacket mapsPacket) {
        // Map data is not handled here but passed on to Bukkit listeners through
        // IncomingPacketEvent.
        Bukkit.getPluginManager().callEvent(new IncomingPacketEvent(mapsPacket));
    }

    public ChannelWrapper getChannel() {
        return channel;
    }

    @Override
    public void disconnected(ChannelWrapper channel) {
        CoreConnector.getInstance().setServer(null);
    }
}
