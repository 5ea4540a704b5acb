package core;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.PacketCodec;
import ru.velrira.mcoreconnector.network.protocol.PacketProtocol;
import ru.velrira.mcoreconnector.network.protocol.PacketSizer;
import ru.velrira.mcoreconnector.network.protocol.ProtocolMode;
import ru.velrira.mcoreconnector.network.protocol.packet.handshake.ConnectionAccept;
import ru.velrira.mcoreconnector.network.protocol.packet.handshake.Handshake;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.AlertPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.OnlineUpdate;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerLogin;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayersPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ProxySettings;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ServerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.server.CommandAction;
import ru.velrira.mcoreconnector.network.protocol.packet.server.MapsPacket;

/**
 * Stand-in for the core server: on this machine's loopback it accepts a Handshake whose password
 * and version match, names the link after it and switches it to BUKKIT (type 0) or BUNGEE (type 1),
 * prints every packet it receives, and sends what the typed lines (USAGE) tell it to.
 * Usage: java -jar core-stub.jar PORT PASSWORD
 */
public class CoreServer {
    private static final String USAGE = "Lines, LINK being a plug-in's name: alert LINK MESSAGE; action LINK PLAYER TYPE TEXT;"
            + " server-add LINK SERVER IP PORT; server-remove LINK SERVER; command-add LINK COMMAND PERMISSION [ALIAS,...];"
            + " command-remove LINK COMMAND; maps LINK MAP...; online LINK COUNT; login LINK PLAYER allow|deny [MESSAGE];"
            + " players LINK; close LINK; settings LINK MOTD;MOTD // HEADER|- // FOOTER // RULE REGEX TARGET;...";

    private final Map<String, Channel> links = new ConcurrentHashMap<>();
    private final NioEventLoopGroup group = new NioEventLoopGroup();
    private final String password;
    private final PrintStream out;

    public CoreServer(int port, String password, PrintStream out) throws InterruptedException {
        this.password = password;
        this.out = out;
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        PacketProtocol protocol = new PacketProtocol();
                        protocol.setSubProtocol(ProtocolMode.HANDSHAKE);
                        channel.pipeline().addLast(new PacketSizer(), new PacketCodec(protocol), new Link(protocol));
                    }
                }).bind(InetAddress.getLoopbackAddress(), port).sync();
        out.println("Core listening on port " + port);
    }

    public static void main(String[] args) throws Exception {
        CoreServer core = new CoreServer(Integer.parseInt(args[0]), args[1], System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            core.command(line.trim());
        }
        core.close();
    }

    /**
     * Sends the packet that a typed line names to the link it names.
     */
    public void command(String line) {
        String[] words = line.split(" ", 3);
        Channel link = words.length > 1 ? links.get(words[1]) : null;
        try {
            Packet packet = link == null ? null : packet(words[0], words.length > 2 ? words[2] : "");
            if (packet != null) {
                link.writeAndFlush(packet);
                out.println("[" + words[1] + "] -> " + dump(packet));
            } else if (words[0].equals("close") && link != null) {
                link.close();
            } else {
                out.println("Links: " + links.keySet() + ". " + USAGE);
            }
        } catch (RuntimeException e) {
            out.println(e + ". " + USAGE);
        }
    }

    public void close() {
        group.shutdownGracefully();
    }

    private static Packet packet(String command, String rest) {
        String[] args = rest.split(" ");
        String[] three = rest.split(" ", 3);
        switch (command) {
            case "alert":
                return new AlertPacket(rest);
            case "action":
                return new PlayerAction(three[0], three.length > 2 ? three[2] : "", PlayerAction.Type.valueOf(three[1]));
            case "server-add":
            case "server-remove":
                return new ServerAction(command.equals("server-add") ? 0 : 1, args[0], args.length > 2 ? args[1] : "",
                        args.length > 2 ? Integer.parseInt(args[2]) : 0);
            case "command-add":
            case "command-remove":
                return new CommandAction(command.equals("command-add") ? 0 : 1, args[0], args.length > 1 ? args[1] : "",
                        Arrays.asList(args.length > 2 ? args[2].split(",") : new String[0]));
            case "maps":
                return new MapsPacket(args);
            case "online":
                return new OnlineUpdate(Integer.parseInt(args[0]));
            case "login":
                return new PlayerLogin(three[0], three.length > 2 ? three[2] : "", three[1].equals("allow"));
            case "players":
                return new PlayersPacket();
            case "settings":
                String[] parts = rest.split(" // ", -1);
                String[] rules = parts.length > 3 && !parts[3].isEmpty() ? parts[3].split(";") : new String[0];
                ProxySettings.Fallback[] fallbacks = new ProxySettings.Fallback[rules.length];
                for (int i = 0; i < rules.length; i++) {
                    String[] rule = rules[i].trim().split(" ");
                    fallbacks[i] = new ProxySettings.Fallback(rule[0], rule[1], rule[2]);
                }
                boolean tab = parts.length > 2 && !parts[1].equals("-");
                return new ProxySettings(fallbacks, parts[0].split(";"), tab ? new ProxySettings.Tab(parts[1], parts[2]) : null);
            default:
                return null;
        }
    }

    /**
     * A packet's class and fields, those of its parts and arrays included.
     */
    private static String dump(Object value) {
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).map(CoreServer::dump).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value == null || value instanceof Enum || !value.getClass().getName().startsWith("ru.velrira")) {
            return String.valueOf(value);
        }
        StringJoiner fields = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    fields.add(field.getName() + "=" + dump(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return fields.toString();
    }

    /**
     * One plug-in's link: the handshake, then printing what arrives.
     */
    private class Link extends SimpleChannelInboundHandler<Packet> {
        private final PacketProtocol protocol;
        private String name;

        Link(PacketProtocol protocol) {
            this.protocol = protocol;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
            out.println(label(ctx) + " <- " + dump(packet));
            if (name == null && packet instanceof Handshake) {
                Handshake handshake = (Handshake) packet;
                if (!handshake.getPassword().equals(password) || handshake.getVersion() != Handshake.VERSION) {
                    out.println("Refused: wrong password or version");
                    ctx.writeAndFlush(new ConnectionAccept(false, "")).addListener(future -> ctx.close());
                    return;
                }
                name = handshake.getName();
                links.put(name, ctx.channel());
                ctx.writeAndFlush(new ConnectionAccept(true, name));
                protocol.setSubProtocol(handshake.getType() == 0 ? ProtocolMode.BUKKIT : ProtocolMode.BUNGEE);
            }
        }

        private String label(ChannelHandlerContext ctx) {
            return "[" + (name != null ? name : ctx.channel().remoteAddress()) + "]";
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            links.remove(String.valueOf(name), ctx.channel());
            out.println(label(ctx) + " link closed");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            out.println(label(ctx) + " " + cause);
            ctx.close();
        }
    }
}
