/*
 * No client or backend socket is opened: a connect only records the server and fires events, where
 * BungeeCord carries the game connection to the backend.
 */
package net.md_5.bungee;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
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
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy program: the running ProxyServer, with its event loops, live
 * server map and players, and the API's own PluginManager, which loads the plug-ins in plugins/.
 * main then does the proxy's part for typed lines (USAGE); a login joins the first server of the
 * list. It prints what players are sent or told, and the API logs each command run for a player
 * (the proxy's own /server SERVER). What no caller asks for is refused.
 */
public class BungeeCord extends ProxyServer {
    private static final String USAGE = "Lines: login NAME [IP], switch NAME SERVER, kick NAME REASON, quit NAME, ping, stop";

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    }

    private static BungeeCord proxy;
    private static PluginManager plugins;

    // The same Epoll check as the plug-in's channel type, so the two match.
    public final EventLoopGroup eventLoops = Epoll.isAvailable() ? new EpollEventLoopGroup() : new NioEventLoopGroup();
    final Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    /**
     * Only isLogCommands answers, with true, and any other setting throws, where BungeeCord reads
     * all of them from config.yml.
     */
    private final ProxyConfig config = stub(ProxyConfig.class, "isLogCommands", true);

    public static void main(String[] args) throws Exception {
        proxy = new BungeeCord();
        plugins = proxy.getPluginManager();
        plugins.registerCommand(null, new Command("server") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                ServerInfo target = args.length == 1 ? proxy.getServerInfo(args[0]) : null;
                if (target == null) {
                    sender.sendMessage("Servers: " + proxy.getServers().keySet());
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
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split(" ", 3);
            ProxiedPlayer player = words.length > 1 ? proxy.getPlayer(words[1]) : null;
            if (words[0].equals("login") && words.length > 1) {
                login(words[1], new InetSocketAddress(words.length > 2 ? words[2] : "127.0.0.1", 0));
            } else if (words[0].equals("switch") && player != null && words.length > 2) {
                player.connect(proxy.getServerInfo(words[2]));
            } else if (words[0].equals("kick") && player != null) {
                BaseComponent[] reason = TextComponent.fromLegacyText(words.length > 2 ? words[2] : "Kicked");
                ServerKickEvent kick = plugins.callEvent(new ServerKickEvent(player, player.getServer().getInfo(), reason, null, ServerKickEvent.State.CONNECTED));
                if (kick.isCancelled() && kick.getCancelServer() != null) {
                    player.connect(kick.getCancelServer());
                } else {
                    player.disconnect(reason);
                }
            } else if (words[0].equals("quit") && player != null) {
                player.disconnect("quit");
            } else if (words[0].equals("ping")) {
                ping();
            } else {
                System.out.println(USAGE);
            }
        }
        for (Plugin plugin : plugins.getPlugins()) {
            plugin.onDisable();
        }
        proxy.eventLoops.shutdownGracefully();
        System.exit(0);
    }

    /**
     * PreLoginEvent, which plug-ins may hold with an intent, then LoginEvent, then the first server.
     */
    private static void login(String name, InetSocketAddress address) {
        PendingConnection connection = stub(PendingConnection.class, "getName", name, "getAddress", address);
        plugins.callEvent(new PreLoginEvent(connection, (preLogin, error) -> {
            if (preLogin.isCancelled()) {
                System.out.println(name + " refused: " + BaseComponent.toLegacyText(preLogin.getCancelReasonComponents()));
                return;
            }
            // A cancelled LoginEvent still admits the player here, where BungeeCord disconnects
            // them with the cancel reason, and no PostLoginEvent follows either.
            plugins.callEvent(new LoginEvent(connection, (login, loginError) -> {
                ProxiedPlayer player = new Player(name, address).proxied;
                proxy.players.put(name, player);
                System.out.println(name + " logged in from " + address.getHostString());
                // The first registered server is joined here, whereas BungeeCord picks the target
                // from the reconnect handler or the listener's priority list.
                ServerInfo first;
                synchronized (proxy.servers) {
                    first = proxy.servers.isEmpty() ? null : proxy.servers.values().iterator().next();
                }
                if (first == null) {
                    player.disconnect("no server to join");
                } else {
                    player.connect(first);
                }
            }));
        }));
    }

    private static void ping() {
        ServerPing.PlayerInfo[] sample = proxy.players.keySet().stream()
                .map(name -> new ServerPing.PlayerInfo(name, UUID.nameUUIDFromBytes(name.getBytes())))
                .toArray(ServerPing.PlayerInfo[]::new);
        // The maximum of 100 and protocol 47 are fixed here, whereas BungeeCord takes the maximum
        // player count from its listener settings.
        ServerPing ping = new ServerPing(new ServerPing.Protocol("BungeeCord", 47),
                new ServerPing.Players(100, proxy.players.size(), sample), new TextComponent("A BungeeCord proxy"), null);
        plugins.callEvent(new ProxyPingEvent(stub(PendingConnection.class), ping, (event, error) -> {
            ServerPing.Players players = event.getResponse().getPlayers();
            System.out.println("Ping: " + players.getOnline() + "/" + players.getMax() + " players, " + players.getSample().length
                    + " in the sample, MOTD " + event.getResponse().getDescriptionComponent().toLegacyText());
        }));
    }

    private static String text(Object message) {
        if (message instanceof BaseComponent[]) {
            return BaseComponent.toLegacyText((BaseComponent[]) message);
        }
        return message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : String.valueOf(message);
    }

    /**
     * An object of the interface that answers each named method with the value after the name, and
     * refuses every other method.
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object... answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            for (int i = 0; i < answers.length; i += 2) {
                if (answers[i].equals(method.getName())) {
                    return answers[i + 1];
                }
            }
            return identity(self, method, args);
        });
    }

    private static Object identity(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return "stand-in " + self.getClass().getInterfaces()[0].getSimpleName();
            default:
                throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
        }
    }

    /**
     * A player on the proxy: what it is sent or told is printed, and it connects and disconnects
     * as the proxy would, with the events.
     */
    private static class Player implements InvocationHandler {
        private final String name;
        private final InetSocketAddress address;
        private final ProxiedPlayer proxied;
        private volatile ServerInfo server;

        Player(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
            this.proxied = (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[]{ProxiedPlayer.class}, this);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getAddress":
                    return address;
                case "getServer":
                    // Each call builds a new Server object, so two calls are not equal, and only
                    // getInfo works on it, whereas BungeeCord returns the player's one live server
                    // connection.
                    return server == null ? null : stub(Server.class, "getInfo", server);
                case "sendMessage":
                    System.out.println("[to " + name + "] " + text(args[args.length - 1]));
                    return null;
                case "setTabHeader":
                    System.out.println("[tab of " + name + "] header " + text(args[0]) + ", footer " + text(args[1]));
                    return null;
                case "connect":
                    connect((ServerInfo) args[0]);
                    return null;
                case "disconnect":
                    if (proxy.players.remove(name) != null) {
                        System.out.println(name + " disconnected: " + text(args[0]));
                        plugins.callEvent(new PlayerDisconnectEvent(proxied));
                    }
                    return null;
                // hasPermission and every other unlisted method throw here, where BungeeCord's
                // player answers them.
                default:
                    return identity(self, method, args);
            }
        }

        private void connect(ServerInfo target) {
            if (target == null) {
                System.out.println("No such server; servers: " + proxy.getServers().keySet());
                return;
            }
            // Connecting to the server the player is already on is not refused here, and no
            // ServerConnectedEvent fires before ServerSwitchEvent, unlike BungeeCord.
            ServerConnectEvent event = plugins.callEvent(new ServerConnectEvent(proxied, target));
            if (!event.isCancelled()) {
                ServerInfo from = server;
                server = event.getTarget();
                System.out.println(name + " moved to " + server.getName());
                plugins.callEvent(new ServerSwitchEvent(proxied, from));
            }
        }
    }

    public BungeeCord() {
        ProxyServer.setInstance(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // Names match exactly here, whereas BungeeCord looks players up by name without regard to
        // case.
        return players.get(name);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        // The MOTD and restricted flag are ignored, and asking the returned info for them throws,
        // whereas BungeeCord's ServerInfo returns both.
        return stub(ServerInfo.class, "getName", name, "getAddress", address, "getSocketAddress", address);
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, whereas BungeeCord fills it from the disabled_commands list of its
        // config.
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    private static RuntimeException no() {
        return new UnsupportedOperationException("not in the stand-in");
    }

    // Nothing asks for these.
    @Override public String getVersion() { throw no(); }
    @Override public String getTranslation(String name, Object... args) { throw no(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw no(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw no(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw no(); }
    @Override public ReconnectHandler getReconnectHandler() { throw no(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw no(); }
    @Override public void stop() { throw no(); }
    @Override public void stop(String reason) { throw no(); }
    @Override public void registerChannel(String channel) { throw no(); }
    @Override public void unregisterChannel(String channel) { throw no(); }
    @Override public Collection<String> getChannels() { throw no(); }
    @Override public String getGameVersion() { throw no(); }
    @Override public int getProtocolVersion() { throw no(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw no(); }
    @Override public CommandSender getConsole() { throw no(); }
    @Override public TaskScheduler getScheduler() { throw no(); }
    @Override public int getOnlineCount() { throw no(); }
    @Override public void broadcast(String message) { throw no(); }
    @Override public void broadcast(BaseComponent... message) { throw no(); }
    @Override public void broadcast(BaseComponent message) { throw no(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw no(); }
    @Override public Title createTitle() { throw no(); }
    @Override public Unsafe unsafe() { throw no(); }
}
