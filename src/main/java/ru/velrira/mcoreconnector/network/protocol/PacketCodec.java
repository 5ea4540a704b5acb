package ru.velrira.mcoreconnector.network.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import ru.velrira.mcoreconnector.io.ByteBufNetInput;
import ru.velrira.mcoreconnector.io.ByteBufNetOutput;
import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;

/**
 * Turns one frame into one packet and back: the VarInt id under the channel's protocol, then the
 * packet's fields. The protocol is read on every packet, so a mode switch applies to the next one.
 */
public class PacketCodec extends MessageToMessageCodec<ByteBuf, Packet> {

    private final PacketProtocol protocol;

    public PacketCodec(PacketProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet packet, List<Object> out) throws Exception {
        ByteBuf buf = ctx.alloc().buffer();
        try {
            NetOutput output = new ByteBufNetOutput(buf);
            output.writeVarInt(protocol.getOutgoingId(packet.getClass()));
            packet.write(output);
        } catch (Exception e) {
            buf.release();
            throw e;
        }
        out.add(buf);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) throws Exception {
        NetInput input = new ByteBufNetInput(buf);
        Packet packet = protocol.createIncomingPacket(input.readVarInt());
        packet.read(input);
        out.add(packet);
    }
}
