package ru.velrira.mcoreconnector.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ProxyConfig
{

    /**
     * Copies the bundled config.yml into the data folder when it is not there yet, so existing
     * edits are kept, and loads it into ProxyConnector.config.
     */
    public static void configInit()
    {
        File file = new File(ProxyConnector.getPlugin().getDataFolder(), "config.yml");
        try
        {
            if (!file.exists())
            {
                file.getParentFile().mkdirs();
                try (InputStream in = ProxyConnector.getPlugin().getResourceAsStream("config.yml"))
                {
                    Files.copy(in, file.toPath());
                }
            }
            ProxyConnector.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e)
        {
            throw new IllegalStateException("Could not load " + file, e);
        }
    }
}
