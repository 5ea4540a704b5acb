/*
 * Serializes a player name, a command name and the arguments as a VarInt count followed by one
 * string per argument. CommandDispatcher builds it from the sender's name, the command's name and
 * the args Bukkit passes.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.server;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Sent by a Bukkit server when a player runs a command that the core registered.
 */
public class CommandDispatch extends Packet {
    private String player;
    private String command;
    private String[] args;

    public CommandDispatch() {
    }

    public CommandDispatch(String player, String command, String[] args) {
        this.player = player;
        this.command = command;
        // The array is stored as given; CommandDispatcher hands Bukkit's args array straight in.
        this.args = args;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        player = buf.readString();
        command = buf.readString();
        // An empty argument list is sent as a count of 0 and read back as an empty array, not
        // null.
        args = new String[buf.readVarInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = buf.readString();
        }
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(player);
        buf.writeString(command);
        buf.writeVarInt(args.length);
        for (String s : args) {
            buf.writeString(s);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}
