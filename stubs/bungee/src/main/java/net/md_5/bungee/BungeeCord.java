package net.md_5.bungee;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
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
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy program: the running ProxyServer, with its event loops, its
 * live server map, its players, and the API's own PluginManager, which loads plug-ins from plugins/.
 * BungeeCordLauncher runs it. What no caller asks for is refused.
 */
public class BungeeCord extends ProxyServer {
    /**
     * Picked by the same Epoll check as the plug-in picks its channel type, so the two match.
     */
    public final EventLoopGroup eventLoops = Epoll.isAvailable() ? new EpollEventLoopGroup() : new NioEventLoopGroup();
    final Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    /**
     * The API logs each command that a player runs when isLogCommands answers true.
     */
    private final ProxyConfig config = BungeeCordLauncher.stub(ProxyConfig.class, "isLogCommands", true);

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
        return BungeeCordLauncher.stub(ServerInfo.class, "getName", name, "getAddress", address, "getSocketAddress", address);
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    // Nothing asks for these.
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public CommandSender getConsole() { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
