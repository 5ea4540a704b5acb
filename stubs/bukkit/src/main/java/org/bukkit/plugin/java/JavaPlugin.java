package org.bukkit.plugin.java;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry(name);
            return entry == null ? null : new ByteArrayInputStream(ByteStreams.toByteArray(jar.getInputStream(entry)));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a bundled file into the data folder, over an existing one only when replace is set.
     */
    public void saveResource(String name, boolean replace) {
        InputStream in = getResource(name);
        if (in == null) {
            throw new IllegalArgumentException("The jar holds no " + name);
        }
        File out = new File(dataFolder, name);
        if (out.exists() && !replace) {
            return;
        }
        try {
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), ByteStreams.toByteArray(in));
        } catch (IOException e) {
            System.out.println("Could not save " + name + ": " + e.getMessage());
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
