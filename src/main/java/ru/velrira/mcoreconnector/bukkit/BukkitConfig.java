/*
 * Reads and writes YAML configuration files in the plugin's data folder. get() copies a bundled
 * default the first time a file is missing, getConfigDirectory() loads every file in a subfolder,
 * and save() writes a configuration back. All three resolve paths through
 * BukkitConnector.getPlugin(), so they need the plugin to be enabled.
 */
package ru.velrira.mcoreconnector.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BukkitConfig
{

    public static HashMap<String, FileConfiguration> getConfigDirectory(String folder)
    {
        File f = new File(BukkitConnector.getPlugin().getDataFolder(), folder);
        HashMap<String, FileConfiguration> files = new HashMap<>();

        if (!f.exists())
        {
            // If the folder cannot be created, an empty map is returned.
            if (!f.mkdirs()) return files;
        }

        // Every entry is loaded whatever its extension, keyed by file name with extension, for
        // example "shop.yml".
        for (File yml : f.listFiles())
            files.put(yml.getName(), YamlConfiguration.loadConfiguration(yml));

        return files;
    }

    public static FileConfiguration get(String yml)
    {
        File f = new File(BukkitConnector.getPlugin().getDataFolder(), yml);
        // With no bundled resource of that name, the file is loaded (empty if absent) and saved at
        // once, which creates it on disk.
        if (BukkitConnector.getPlugin().getResource(yml) == null)
        {
            return save(YamlConfiguration.loadConfiguration(f), yml);
        }

        // Copies the bundled default only when no file exists yet, so user edits are kept.
        if (!f.exists()) BukkitConnector.getPlugin().saveResource(yml, false);

        return YamlConfiguration.loadConfiguration(f);
    }

    public static FileConfiguration save(FileConfiguration yml, String name)
    {
        try
        {
            yml.save(new File(BukkitConnector.getPlugin().getDataFolder(), name));
        } catch (IOException e)
        {
            System.out.println(e.getMessage());
        }
        return yml;
    }

}
