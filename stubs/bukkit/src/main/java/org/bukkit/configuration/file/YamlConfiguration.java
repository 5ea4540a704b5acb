package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit server: a configuration loaded from a YAML file.
 */
public class YamlConfiguration extends FileConfiguration {

    /**
     * A missing or unreadable file gives an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object data = new Yaml().load(reader);
                if (data instanceof Map) {
                    config.root = (Map<?, ?>) data;
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("Could not load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }
}
