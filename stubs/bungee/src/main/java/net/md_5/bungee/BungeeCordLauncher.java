package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Stand-in for the BungeeCord proxy program: it loads the plug-ins in plugins/, then does the
 * proxy's part for typed lines: login NAME [IP], switch NAME SERVER, kick NAME REASON, quit NAME,
 * ping, stop. It prints what players are sent or told, and the API logs each command run for a
 * player. A login goes to the first server in the proxy's list. Players, pending connections and
 * server infos answer only what is asked of them.
 */
public class BungeeCordLauncher {
    private static final int MAX_PLAYERS = 100;

    private static BungeeCord proxy;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        proxy = new BungeeCord();
        PluginManager plugins = proxy.getPluginManager();
        plugins.registerCommand(null, new Command("server") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                ServerInfo target = args.length == 1 ? proxy.getServerInfo(args[0]) : null;
                if (target == null) {
                    sender.sendMessage("Usage: /server NAME, with one of " + proxy.getServers().keySet());
                } else {
                    ((ProxiedPlayer) sender).connect(target);
                }
            }
        });
        proxy.getPluginsFolder().mkdirs();
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                command(line.trim().split(" ", 3));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (Plugin plugin : plugins.getPlugins()) {
            plugin.onDisable();
        }
        proxy.eventLoops.shutdownGracefully();
        System.exit(0);
    }

    private static void command(String[] words) {
        Player player = words.length > 1 && proxy.players.containsKey(words[1])
                ? (Player) Proxy.getInvocationHandler(proxy.players.get(words[1])) : null;
        if (words[0].equals("login") && words.length > 1) {
            login(words[1], new InetSocketAddress(words.length > 2 ? words[2] : "127.0.0.1", 0));
        } else if (words[0].equals("switch") && player != null && words.length > 2) {
            ServerInfo target = proxy.getServerInfo(words[2]);
            if (target != null) {
                connect(player, target);
            } else {
                System.out.println("No server " + words[2] + " in " + proxy.getServers().keySet());
            }
        } else if (words[0].equals("kick") && player != null) {
            BaseComponent[] reason = TextComponent.fromLegacyText(words.length > 2 ? words[2] : "Kicked");
            ServerKickEvent kick = proxy.getPluginManager().callEvent(
                    new ServerKickEvent(player.proxied, player.server, reason, null, ServerKickEvent.State.CONNECTED));
            if (kick.isCancelled() && kick.getCancelServer() != null) {
                connect(player, kick.getCancelServer());
            } else {
                disconnect(player, BaseComponent.toLegacyText(reason));
            }
        } else if (words[0].equals("quit") && player != null) {
            disconnect(player, "quit");
        } else if (words[0].equals("ping")) {
            ServerPing.PlayerInfo[] sample = proxy.players.keySet().stream()
                    .map(name -> new ServerPing.PlayerInfo(name, UUID.nameUUIDFromBytes(name.getBytes())))
                    .toArray(ServerPing.PlayerInfo[]::new);
            ServerPing ping = new ServerPing(new ServerPing.Protocol("BungeeCord", 47),
                    new ServerPing.Players(MAX_PLAYERS, proxy.players.size(), sample), new TextComponent("A BungeeCord proxy"), null);
            proxy.getPluginManager().callEvent(new ProxyPingEvent(stub(PendingConnection.class), ping, (event, error) -> {
                ServerPing.Players players = event.getResponse().getPlayers();
                System.out.println("Ping: " + players.getOnline() + "/" + players.getMax() + " players, "
                        + players.getSample().length + " in the sample, MOTD " + event.getResponse().getDescriptionComponent().toLegacyText());
            }));
        } else {
            System.out.println("Lines: login NAME [IP], switch NAME SERVER, kick NAME REASON, quit NAME, ping, stop");
        }
    }

    /**
     * PreLoginEvent, which plug-ins may hold with an intent, then LoginEvent, then the player joins
     * the first server of the list.
     */
    private static void login(String name, InetSocketAddress address) {
        PendingConnection connection = stub(PendingConnection.class, "getName", name, "getAddress", address, "getSocketAddress", address);
        proxy.getPluginManager().callEvent(new PreLoginEvent(connection, (preLogin, error) -> {
            if (preLogin.isCancelled()) {
                System.out.println(name + " refused: " + BaseComponent.toLegacyText(preLogin.getCancelReasonComponents()));
                return;
            }
            proxy.getPluginManager().callEvent(new LoginEvent(connection, (login, loginError) -> {
                if (login.isCancelled()) {
                    System.out.println(name + " refused: " + BaseComponent.toLegacyText(login.getCancelReasonComponents()));
                    return;
                }
                Player player = new Player(name, address);
                proxy.players.put(name, player.proxied);
                System.out.println(name + " logged in from " + address.getHostString());
                ServerInfo first;
                synchronized (proxy.servers) {
                    first = proxy.servers.isEmpty() ? null : proxy.servers.values().iterator().next();
                }
                if (first == null) {
                    disconnect(player, "no server to join");
                } else {
                    connect(player, first);
                }
            }));
        }));
    }

    private static void connect(Player player, ServerInfo target) {
        ServerConnectEvent event = proxy.getPluginManager().callEvent(new ServerConnectEvent(player.proxied, target));
        if (event.isCancelled()) {
            return;
        }
        ServerInfo from = player.server;
        player.server = event.getTarget();
        System.out.println(player.name + " moved to " + player.server.getName());
        proxy.getPluginManager().callEvent(new ServerSwitchEvent(player.proxied, from));
    }

    private static void disconnect(Player player, String reason) {
        if (proxy.players.remove(player.name) != null) {
            System.out.println(player.name + " disconnected: " + reason);
            proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player.proxied));
        }
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
    }

    /**
     * An object of the interface that answers the named methods with the values that follow each
     * name, and refuses every other method.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object... answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    return answers[i + 1];
                }
            }
            return identity(self, method, args, type.getSimpleName());
        });
    }

    private static Object identity(Object self, Method method, Object[] args, String name) {
        switch (method.getName()) {
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return name;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    /**
     * A player on the proxy: what it is sent or told is printed, connect and disconnect act on it.
     */
    private static class Player implements InvocationHandler {
        private final String name;
        private final InetSocketAddress address;
        private volatile ServerInfo server;
        private final ProxiedPlayer proxied;

        Player(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
            this.proxied = (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[]{ProxiedPlayer.class}, this);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "getServer":
                    return server == null ? null : stub(Server.class, "getInfo", server);
                case "hasPermission":
                    return false;
                case "sendMessage":
                    System.out.println("[to " + name + "] " + text(args[args.length - 1]));
                    return null;
                case "setTabHeader":
                    System.out.println("[tab of " + name + "] header " + text(args[0]) + ", footer " + text(args[1]));
                    return null;
                case "connect":
                    connect(this, (ServerInfo) args[0]);
                    return null;
                case "disconnect":
                    disconnect(this, text(args[0]));
                    return null;
                default:
                    return identity(self, method, args, name);
            }
        }
    }
}
