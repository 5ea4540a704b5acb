package ru.velrira.mcoreconnector.network.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

import ru.velrira.mcoreconnector.io.ByteBufNetInput;
import ru.velrira.mcoreconnector.io.ByteBufNetOutput;

/**
 * Frames each packet with its VarInt length in front. Inbound it hands on only whole frames, however
 * the bytes were split or joined on the way.
 */
public class PacketSizer extends ByteToMessageCodec<ByteBuf> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf packet, ByteBuf out) {
        new ByteBufNetOutput(out).writeVarInt(packet.readableBytes());
        out.writeBytes(packet);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        in.markReaderIndex();
        int length;
        try {
            length = new ByteBufNetInput(in).readVarInt();
        } catch (IndexOutOfBoundsException incomplete) {
            in.resetReaderIndex();
            return;
        }

        if (in.readableBytes() < length) {
            in.resetReaderIndex();
            return;
        }
        out.add(in.readRetainedSlice(length));
    }
}
