/*
 * Keeps a two-way registry between integer ids and packet classes for the current protocol mode.
 * setSubProtocol replaces the whole table at once: it clears both maps and registers the set for
 * BUKKIT, BUNGEE or HANDSHAKE, while UNKNOWN leaves them empty. Readers turn an id into a fresh
 * packet with createIncomingPacket, and writers turn a class back into its id with getOutgoingId.
 * A mode switch clears both maps before refilling them, so a lookup made during the switch can
 * find no entry.
 */
package ru.velrira.mcoreconnector.network.protocol;

import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Map;

import ru.velrira.mcoreconnector.network.protocol.packet.handshake.ConnectionAccept;
import ru.velrira.mcoreconnector.network.protocol.packet.handshake.Handshake;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.AlertPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.OnlineUpdate;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerJoin;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerLeave;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerLogin;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayersPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ProxySettings;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ServerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.server.ArenaStatus;
import ru.velrira.mcoreconnector.network.protocol.packet.server.CommandAction;
import ru.velrira.mcoreconnector.network.protocol.packet.server.CommandDispatch;
import ru.velrira.mcoreconnector.network.protocol.packet.server.MapsPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.server.ServerPacket;

public class PacketProtocol {

    private Map<Integer, Class<? extends Packet>> incoming = Maps.newConcurrentMap();
    private Map<Class<? extends Packet>, Integer> outgoing = Maps.newConcurrentMap();
    private ProtocolMode mode = ProtocolMode.UNKNOWN;

    /**
     * Clears all packets from the registry.
     */
    public void clearPackets() {
        incoming.clear();
        outgoing.clear();
    }

    public void setSubProtocol(ProtocolMode mode) {
        // Asking for the mode already in use returns early without rebuilding; since the field
        // starts as UNKNOWN, a first call with UNKNOWN does nothing.
        if (mode == this.mode) {
            return;
        }

        // Clearing first keeps ids from the previous mode from lingering; e.g. BUKKIT's id 2
        // (ArenaStatus) is gone after a switch to BUNGEE, which leaves id 2 unregistered.
        clearPackets();
        this.mode = mode;

        // UNKNOWN has no case, so after switching to it both maps stay empty and every lookup
        // fails.
        switch (mode) {
            case BUKKIT:
                register(0, ConnectionAccept.class);
                register(1, ServerPacket.class);
                register(2, ArenaStatus.class);
                register(3, MapsPacket.class);
                register(4, CommandAction.class);
                register(5, CommandDispatch.class);
                register(6, PlayersPacket.class);
                register(7, PlayerAction.class);
                register(8, AlertPacket.class);
                break;
            case BUNGEE:
                register(0, ConnectionAccept.class);
                register(1, AlertPacket.class);
                // BUNGEE leaves ids 2, 3 and 10 free, so incoming packets with those ids are
                // rejected; PlayerAction is 4 here but 7 under BUKKIT.
                register(4, PlayerAction.class);
                register(5, PlayerJoin.class);
                register(6, PlayerLeave.class);
                register(7, OnlineUpdate.class);
                register(8, ServerAction.class);
                register(9, PlayerLogin.class);
                register(11, ProxySettings.class);
                register(12, PlayersPacket.class);
                break;
            case HANDSHAKE:
                register(0, ConnectionAccept.class);
                register(1, Handshake.class);
                break;
        }
    }

    /**
     * Uses the same id in both directions; registering one class under two ids keeps both incoming
     * ids but only the last outgoing id.
     */
    public final void register(int id, Class<? extends Packet> packet) {
        registerIncoming(id, packet);
        registerOutgoing(id, packet);
    }

    /**
     * Registration checks the class at once by building one instance; if that fails, the id is
     * removed again and the failure is rethrown as IllegalStateException, so the class does not
     * stay in the incoming map.
     */
    public final void registerIncoming(int id, Class<? extends Packet> packet) {
        this.incoming.put(id, packet);
        try {
            createIncomingPacket(id);
        } catch (Exception ex) {
            this.incoming.remove(id);
            throw new IllegalStateException(ex.getMessage(), ex.getCause());
        }
    }

    public final void registerOutgoing(int id, Class<? extends Packet> packet) {
        this.outgoing.put(packet, id);
    }

    /**
     * A class not registered in the current mode throws IllegalArgumentException instead of
     * getting a default id.
     */
    public final int getOutgoingId(Class<? extends Packet> packet) {
        if (!this.outgoing.containsKey(packet)) {
            throw new IllegalArgumentException("Unregistered outgoing packet class: " + packet.getName());
        }
        return this.outgoing.get(packet);
    }

    public final Packet createIncomingPacket(int id) {
        // Rejects negative ids, ids with no entry and null entries; the message lists the ids
        // known in the current mode.
        if ((id < 0) || (!this.incoming.containsKey(id)) || (this.incoming.get(id) == null)) {
            throw new IllegalArgumentException("Invalid packet id: " + id + " (" + this.incoming.keySet().toString() + ")");
        }

        Class<? extends Packet> clazz = this.incoming.get(id);
        try {
            // Each call builds a new instance through the declared no-argument constructor;
            // setAccessible lets a private or package-private one be used as well.
            Constructor<? extends Packet> packetConstructor = clazz.getDeclaredConstructor();
            if (!packetConstructor.isAccessible()) {
                packetConstructor.setAccessible(true);
            }
            return packetConstructor.newInstance();
        } catch (NoSuchMethodError ex) {
            throw new IllegalStateException("Packet \"" + id + ", " + clazz.getName() + "\" does not have a no-params constructor for instantiation.");
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to instantiate packet \"" + id + ", " + clazz.getName() + "\".", ex);
        }
    }


}
