/*
 * Carries a command definition as a VarInt action, the command name, the permission string and a
 * VarInt-counted alias list. read builds a fresh list and adds aliases one by one; write needs
 * permission and aliases non-null, since it calls getBytes and size on them.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Action 0 registers a command with its permission and aliases on the server, 1 unregisters it.
 */
public class CommandAction extends Packet {
    private int action;
    private String command;
    private String permission;
    private List<String> aliases;

    public CommandAction() {
    }

    public CommandAction(int action, String command, String permission, List<String> aliases) {
        this.action = action;
        this.command = command;
        this.permission = permission;
        // The list is kept as passed, not copied, so later changes by the caller show in what
        // write sends.
        this.aliases = aliases;
    }

    public int getAction() {
        return action;
    }

    public String getCommand() {
        return command;
    }

    public String getPermission() {
        return permission;
    }

    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        action = buf.readVarInt();
        command = buf.readString();
        permission = buf.readString();
        // A new list on each read, so no aliases from an earlier read remain.
        aliases = new ArrayList<>();
        // Counts down from the received size instead of storing it; a count of 0 leaves the list
        // empty.
        for (int i = buf.readVarInt(); i > 0; i--) {
            aliases.add(buf.readString());
        }
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(action);
        buf.writeString(command);
        buf.writeString(permission);
        // The size goes first so read knows how many strings follow.
        buf.writeVarInt(aliases.size());
        for (String s : aliases) {
            buf.writeString(s);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}
