package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the Bukkit server: a plug-in loaded from its jar, with its data folder
 * plugins/NAME/.
 */
public abstract class JavaPlugin {
    private File file;
    private File dataFolder;

    /**
     * Called by the server once the plug-in is built, before onEnable.
     */
    public final void init(File file, File dataFolder) {
        this.file = file;
        this.dataFolder = dataFolder;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * A file bundled in the plug-in's jar, or null when the jar has none of that name.
     */
    public InputStream getResource(String name) {
        try {
            return new URL("jar:" + file.toURI() + "!/" + name).openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a bundled file into the data folder, unless it is there and replace is false.
     */
    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        if (replace || !out.exists()) {
            try (InputStream in = getResource(name)) {
                out.getParentFile().mkdirs();
                out.delete();
                Files.copy(in, out.toPath());
            } catch (IOException e) {
                System.out.println("Could not save " + name + ": " + e.getMessage());
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
