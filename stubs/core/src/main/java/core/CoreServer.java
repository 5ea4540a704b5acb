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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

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
 * Stand-in for the core server. It listens on this machine's loopback, accepts a Handshake whose
 * password and version match (naming the link after it, BUKKIT mode for type 0, BUNGEE for type 1),
 * prints every packet it receives, and sends what typed lines tell it to; see USAGE.
 * Usage: java -jar core-stub.jar PORT PASSWORD
 */
public class CoreServer {
    private static final String USAGE = String.join("\n",
            "alert LINK MESSAGE",
            "action LINK PLAYER MESSAGE|COMMAND|KICK|REDIRECT TEXT",
            "server-add LINK SERVER IP PORT          server-remove LINK SERVER",
            "command-add LINK COMMAND PERMISSION [ALIAS,ALIAS]          command-remove LINK COMMAND",
            "maps LINK MAP [MAP...]",
            "online LINK COUNT",
            "settings LINK MOTD;MOTD | TAB-HEADER | TAB-FOOTER | RULE REGEX TARGET;RULE REGEX TARGET",
            "  (leave out the header and footer, or give -, for no tab)",
            "login LINK PLAYER allow|deny [MESSAGE]",
            "players LINK",
            "close LINK");

    private static final Map<String, Channel> links = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String password = args[1];
        new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        PacketProtocol protocol = new PacketProtocol();
                        protocol.setSubProtocol(ProtocolMode.HANDSHAKE);
                        channel.pipeline().addLast(new PacketSizer(), new PacketCodec(protocol), new Link(protocol, password));
                    }
                }).bind(InetAddress.getLoopbackAddress(), port).sync();
        System.out.println("Core listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println(e + "\n" + USAGE);
            }
        }
        System.exit(0);
    }

    private static void command(String line) {
        String[] words = line.split(" ", 3);
        Channel link = words.length > 1 ? links.get(words[1]) : null;
        if (link == null) {
            System.out.println("Links: " + links.keySet() + "\n" + USAGE);
            return;
        }
        String rest = words.length > 2 ? words[2] : "";
        String[] args = rest.split(" ");
        String[] parts = rest.split(" ", 3);
        Packet packet;
        switch (words[0]) {
            case "alert":
                packet = new AlertPacket(rest);
                break;
            case "action":
                packet = new PlayerAction(parts[0], parts.length > 2 ? parts[2] : "", PlayerAction.Type.valueOf(parts[1]));
                break;
            case "server-add":
                packet = new ServerAction(0, args[0], args[1], Integer.parseInt(args[2]));
                break;
            case "server-remove":
                packet = new ServerAction(1, args[0], "", 0);
                break;
            case "command-add":
                packet = new CommandAction(0, args[0], args[1], args.length > 2 ? Arrays.asList(args[2].split(",")) : new ArrayList<>());
                break;
            case "command-remove":
                packet = new CommandAction(1, args[0], "", Collections.emptyList());
                break;
            case "maps":
                packet = new MapsPacket(args);
                break;
            case "online":
                packet = new OnlineUpdate(Integer.parseInt(args[0]));
                break;
            case "settings":
                packet = settings(rest.split(" \\| ", -1));
                break;
            case "login":
                packet = new PlayerLogin(parts[0], parts.length > 2 ? parts[2] : "", parts[1].equals("allow"));
                break;
            case "players":
                packet = new PlayersPacket();
                break;
            case "close":
                link.close();
                return;
            default:
                System.out.println(USAGE);
                return;
        }
        link.writeAndFlush(packet);
        System.out.println("[" + words[1] + "] -> " + dump(packet));
    }

    private static ProxySettings settings(String[] parts) {
        String[] rules = parts.length > 3 && !parts[3].isEmpty() ? parts[3].split(";") : new String[0];
        ProxySettings.Fallback[] fallbacks = new ProxySettings.Fallback[rules.length];
        for (int i = 0; i < rules.length; i++) {
            String[] rule = rules[i].trim().split(" ");
            fallbacks[i] = new ProxySettings.Fallback(rule[0], rule[1], rule[2]);
        }
        ProxySettings.Tab tab = parts.length > 2 && !parts[1].equals("-") ? new ProxySettings.Tab(parts[1], parts[2]) : null;
        return new ProxySettings(fallbacks, parts[0].split(";"), tab);
    }

    /**
     * A packet's class and fields, nested packets' parts and arrays included.
     */
    private static String dump(Object value) {
        if (value instanceof Object[]) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (Object item : (Object[]) value) {
                items.add(dump(item));
            }
            return items.toString();
        }
        if (value == null || !value.getClass().getName().startsWith("ru.velrira")) {
            return String.valueOf(value);
        }
        StringJoiner fields = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                try {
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
    private static class Link extends SimpleChannelInboundHandler<Packet> {
        private final PacketProtocol protocol;
        private final String password;
        private String name;

        Link(PacketProtocol protocol, String password) {
            this.protocol = protocol;
            this.password = password;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
            System.out.println("[" + (name != null ? name : ctx.channel().remoteAddress()) + "] <- " + dump(packet));
            if (name != null || !(packet instanceof Handshake)) {
                return;
            }
            Handshake handshake = (Handshake) packet;
            if (!handshake.getPassword().equals(password) || handshake.getVersion() != Handshake.VERSION) {
                System.out.println("Refused: wrong password or version");
                ctx.writeAndFlush(new ConnectionAccept(false, "")).addListener(future -> ctx.close());
                return;
            }
            name = handshake.getName();
            links.put(name, ctx.channel());
            ctx.writeAndFlush(new ConnectionAccept(true, name));
            protocol.setSubProtocol(handshake.getType() == 0 ? ProtocolMode.BUKKIT : ProtocolMode.BUNGEE);
            System.out.println("[" + name + "] accepted in " + (handshake.getType() == 0 ? "BUKKIT" : "BUNGEE") + " mode");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (name != null) {
                links.remove(name, ctx.channel());
            }
            System.out.println("[" + (name != null ? name : ctx.channel().remoteAddress()) + "] link closed");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[" + name + "] " + cause);
            ctx.close();
        }
    }
}
