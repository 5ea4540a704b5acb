/*
 * Gives one overload of handle per packet type, each with an empty body, so a subclass overrides
 * only the packets it needs and the rest are ignored. Java chooses an overload from the argument's
 * compile-time type, and there is none for plain Packet, so the call must be made where the
 * concrete packet type is known; Packet.handle takes the handler for that.
 */
package ru.velrira.mcoreconnector.network.protocol.handler;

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

public abstract class AbstractPacketHandler {

    /**
     * Handshake and ConnectionAccept form the HANDSHAKE mode set in PacketProtocol.
     */
    public void handle(Handshake handshake) {

    }

    public void handle(ConnectionAccept connectionAccept) {

    }

    /**
     * OnlineUpdate, PlayerJoin, PlayerLeave, ServerAction, PlayerLogin and ProxySettings are
     * registered only in BUNGEE mode.
     */
    public void handle(OnlineUpdate onlineUpdate) {

    }

    public void handle(PlayerAction playerAction) {

    }

    /**
     * CommandAction, CommandDispatch, ServerPacket, ArenaStatus and MapsPacket are registered only
     * in BUKKIT mode.
     */
    public void handle(CommandAction commandAction) {

    }

    /**
     * AlertPacket and PlayerAction are registered in both BUKKIT and BUNGEE modes, under different
     * ids.
     */
    public void handle(AlertPacket alertPacket) {

    }

    public void handle(PlayerJoin connect) {

    }

    public void handle(PlayerLeave leave) {

    }

    public void handle(CommandDispatch commandDispatch) {

    }

    public void handle(ServerAction serverAction) {

    }

    public void handle(ServerPacket serverPacket) {

    }

    public void handle(PlayerLogin playerLogin) {

    }

    public void handle(ProxySettings proxySettings) {

    }

    public void handle(ArenaStatus arenaStatus) {

    }

    public void handle(MapsPacket mapsPacket) {

    }

    /**
     * PlayersPacket is registered in both BUKKIT and BUNGEE modes, so one override serves either.
     */
    public void handle(PlayersPacket playersPacket) {

    }
}
