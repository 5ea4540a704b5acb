/*
 * Checks the wire format by putting PacketSizer and PacketCodec in embedded channels: a packet
 * written outbound comes out as framed bytes, and those bytes written inbound into a new channel
 * must give back a packet with the same field values. The ProtocolMode set on each channel's
 * PacketProtocol picks the table of packet ids, so the tests also check which packets each mode
 * knows and how decoding fails on an id the mode lacks.
 */
package ru.velrira.mcoreconnector.network.protocol;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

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

class PacketCodecTest {
    /**
     * Non-ASCII text, so the round trip covers characters longer than one byte.
     */
    private static final AlertPacket ALERT = new AlertPacket("Привет");
    private static final PlayerAction ACTION = new PlayerAction("Bob", "hub-2", PlayerAction.Type.REDIRECT);
    /**
     * Shared by the Bukkit and BungeeCord round trips, since both tables hold these packets.
     */
    private static final PlayersPacket PLAYERS = new PlayersPacket(new PlayersPacket.Info[]{new PlayersPacket.Info("Bob", "10.0.0.7", "hub-1")});

    private static EmbeddedChannel channel(ProtocolMode mode) {
        PacketProtocol protocol = new PacketProtocol();
        protocol.setSubProtocol(mode);
        // Inbound bytes reach the sizer first and are framed before the codec decodes them;
        // outbound the codec's bytes pass back through the sizer to get their frame.
        return new EmbeddedChannel(new PacketSizer(), new PacketCodec(protocol));
    }

    private static ByteBuf encode(ProtocolMode mode, Packet packet) {
        EmbeddedChannel channel = channel(mode);
        channel.writeOutbound(packet);
        // The first outbound message: the bytes of one whole frame.
        return channel.readOutbound();
    }

    private static void roundTrip(ProtocolMode mode, Packet... packets) {
        for (Packet packet : packets) {
            EmbeddedChannel in = channel(mode);
            // A fresh channel for each packet, so no leftover bytes of one frame mix into the
            // next.
            in.writeInbound(encode(mode, packet));
            // Compares field by field, so arrays and nested values must match in content, not by
            // identity.
            assertThat((Object) in.readInbound()).usingRecursiveComparison().isEqualTo(packet);
        }
    }

    @Test
    void everyPacketOfEachModeComesBackWithTheSameValues() {
        // The accept belongs to every mode, so it is tried in all three.
        ConnectionAccept accept = new ConnectionAccept(true, "лобби-1");
        roundTrip(ProtocolMode.HANDSHAKE, accept, new Handshake(1, "proxy", "secret", Handshake.VERSION));
        roundTrip(ProtocolMode.BUKKIT, accept, new ServerPacket("127.0.0.1", 25565, "lobby-1", 300), new ArenaStatus("waiting"),
                new MapsPacket(new String[]{"castle", "forest"}), new CommandAction(0, "spawn", "core.spawn", Arrays.asList("s", "hub")),
                new CommandDispatch("Bob", "spawn", new String[]{"a", "b"}), PLAYERS, ACTION, ALERT);
        roundTrip(ProtocolMode.BUNGEE, accept, ALERT, ACTION, new PlayerJoin("10.0.0.7", "Bob"), new PlayerLeave("Bob"),
                new OnlineUpdate(-1), new ServerAction(0, "hub-1", "127.0.0.1", 25566), new PlayerLogin("Bob", "Banned", false),
                new ProxySettings(new ProxySettings.Fallback[]{new ProxySettings.Fallback("lobby", "lobby-\\d+", "hub")},
                        new String[]{"Welcome"}, new ProxySettings.Tab("Header", "Footer")),
                new ProxySettings(new ProxySettings.Fallback[0], new String[0], null), PLAYERS);
    }

    @Test
    void framesSplitOverReadsOrJoinedInOneComeOutWhole() {
        // Two frames back to back; one channel is fed them a byte at a time, the other all at
        // once.
        byte[] bytes = ByteBufUtil.getBytes(Unpooled.wrappedBuffer(encode(ProtocolMode.BUKKIT, ALERT), encode(ProtocolMode.BUKKIT, PLAYERS)));
        EmbeddedChannel split = channel(ProtocolMode.BUKKIT);
        for (byte b : bytes) {
            split.writeInbound(Unpooled.wrappedBuffer(new byte[]{b}));
        }
        EmbeddedChannel joined = channel(ProtocolMode.BUKKIT);
        joined.writeInbound(Unpooled.wrappedBuffer(bytes));

        for (EmbeddedChannel channel : Arrays.asList(split, joined)) {
            assertThat((Object) channel.readInbound()).usingRecursiveComparison().isEqualTo(ALERT);
            assertThat((Object) channel.readInbound()).usingRecursiveComparison().isEqualTo(PLAYERS);
            // Exactly two packets must come out, with nothing left after them.
            assertThat((Object) channel.readInbound()).isNull();
        }
    }

    @Test
    void anUnknownIdFailsWithTheProtocolsError() {
        ByteBuf arenaStatus = encode(ProtocolMode.BUKKIT, new ArenaStatus("waiting"));
        // ArenaStatus has id 2 in the Bukkit table, which the BungeeCord table lacks, so the
        // IllegalArgumentException comes wrapped in Netty's DecoderException.
        assertThatThrownBy(() -> channel(ProtocolMode.BUNGEE).writeInbound(arenaStatus)).isInstanceOf(DecoderException.class)
                .hasRootCauseInstanceOf(IllegalArgumentException.class).hasMessageContaining("Invalid packet id: 2");
    }

    @Test
    void aModeHoldsOnlyItsOwnTable() {
        PacketProtocol protocol = new PacketProtocol();
        protocol.setSubProtocol(ProtocolMode.BUKKIT);
        // Id 1 gives a ServerPacket in this mode but an AlertPacket in the BungeeCord mode below.
        assertThat(protocol.createIncomingPacket(1)).isInstanceOf(ServerPacket.class);
        assertThatThrownBy(() -> protocol.getOutgoingId(PlayerJoin.class)).hasMessageContaining(PlayerJoin.class.getName());
        // Registering adds PlayerJoin under id 20 to the current table, and setting the same mode
        // again keeps it.
        protocol.register(20, PlayerJoin.class);
        protocol.setSubProtocol(ProtocolMode.BUKKIT);
        assertThat(protocol.getOutgoingId(PlayerJoin.class)).isEqualTo(20);

        protocol.setSubProtocol(ProtocolMode.BUNGEE);
        assertThat(protocol.createIncomingPacket(1)).isInstanceOf(AlertPacket.class);
        // The BungeeCord table has PlayerJoin under id 5, untouched by the change to the Bukkit
        // table.
        assertThat(protocol.getOutgoingId(PlayerJoin.class)).isEqualTo(5);
        protocol.setSubProtocol(ProtocolMode.UNKNOWN);
        // UNKNOWN has no id 0, so creating a packet fails.
        assertThatThrownBy(() -> protocol.createIncomingPacket(0)).isInstanceOf(IllegalArgumentException.class);
    }
}
