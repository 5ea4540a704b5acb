/*
 * Only main and name are read from plugin.yml, whereas CraftBukkit also reads each plug-in's
 * dependencies and commands before enabling it.
 */
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server (CraftBukkit 1.8.8): it loads every jar in plugins/ with one
 * class loader, enables each plug-in with its data folder plugins/NAME/, then takes typed lines:
 * join NAME, quit NAME, perm NAME PERMISSION, NAME /command args, stop.
 * Usage: java -jar bukkit-stub.jar NAME IP PORT MAX_PLAYERS
 */
public class CraftServer {
    public final String name;
    public final String ip;
    public final int port;
    public final int maxPlayers;
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final PluginManager pluginManager = new PluginManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public CraftServer(String name, String ip, int port, int maxPlayers) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.maxPlayers = maxPlayers;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        new File("plugins").mkdirs();
        server.enablePlugins(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && server.command(line.trim()); ) {
        }
        server.disablePlugins();
        System.exit(0);
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public void enablePlugins(File folder) throws Exception {
        File[] jars = folder.listFiles((dir, file) -> file.endsWith(".jar"));
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        // All jars share one class loader, and one failing jar stops the rest, whereas CraftBukkit
        // gives each plug-in its own loader and skips broken ones.
        ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
        for (File jar : jars) {
            try (InputStream in = new URL("jar:" + jar.toURI() + "!/plugin.yml").openStream()) {
                Map<?, ?> description = new Yaml().load(in);
                JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
                plugin.init(jar, new File(folder, (String) description.get("name")));
                plugins.add(plugin);
            }
        }
        plugins.forEach(JavaPlugin::onEnable);
    }

    public void disablePlugins() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    /**
     * Runs one typed line; false once the line was stop.
     */
    public boolean command(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("stop")) {
            return false;
        } else if (words[0].equals("join") && words.length > 1) {
            players.put(words[1], new OnlinePlayer(words[1]));
            System.out.println(words[1] + " joined");
        } else if (words[0].equals("quit") && words.length > 1) {
            players.remove(words[1]);
            System.out.println(words[1] + " left");
        } else if (words[0].equals("perm") && words.length > 2 && players.containsKey(words[1])) {
            ((OnlinePlayer) players.get(words[1])).permissions.add(words[2]);
        } else if (players.containsKey(words[0]) && words.length > 1 && words[1].startsWith("/")) {
            Player player = players.get(words[0]);
            if (!commandMap.dispatch(player, line.substring(words[0].length() + 2))) {
                player.sendMessage("Unknown command.");
            }
        } else {
            System.out.println("Lines: join NAME, quit NAME, perm NAME PERMISSION, NAME /command args, stop");
        }
        return true;
    }

    /**
     * A player of the stand-in: what it is sent is printed.
     */
    private static class OnlinePlayer implements Player {
        private final String name;
        private final Set<String> permissions = ConcurrentHashMap.newKeySet();

        OnlinePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Only permissions added by a perm line are granted, whereas Bukkit also grants operators
         * and a permission's declared default.
         */
        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        /**
         * Every player reports the fixed loopback address with port 0, where Bukkit gives the
         * client's own address.
         */
        @Override
        public InetSocketAddress getAddress() {
            return new InetSocketAddress("127.0.0.1", 0);
        }
    }
}
