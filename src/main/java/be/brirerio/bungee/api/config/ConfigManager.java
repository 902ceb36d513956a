/*
 * Loads core.yml into a CoreConfig through the okaeri library and keeps it in a static field for
 * getCoreConfig. init must run after UBungeeAPI.init, because it takes the plugin from there, and
 * that plugin supplies the data folder and the logger.
 */
package be.brirerio.bungee.api.config;

import be.brirerio.bungee.api.UBungeeAPI;

import eu.okaeri.configs.OkaeriConfig;
import eu.okaeri.configs.yaml.bungee.YamlBungeeConfigurer;

import java.io.File;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;

public class ConfigManager 
{

    private static CoreConfig coreConfig;

    private static File dir;
    private static Plugin plugin;

    public static void init(File dataFolder) 
    {
        ConfigManager.dir = dataFolder;
        ConfigManager.plugin = UBungeeAPI.getPlugin();

        try 
        {
            coreConfig = (CoreConfig) loadConfig(CoreConfig.class, "core.yml");
        } catch(Exception exception) 
        {
            logError("core.yml", exception);
        }
    }

    public static void load()
    {
    }
    
    /**
     * saveDefaults writes a file with the class defaults when none exists, then load(true) reads
     * it and saves it back, so fields newly added to the class appear in an existing file.
     */
    private static OkaeriConfig loadConfig(Class<? extends OkaeriConfig> configClass, String configPath) 
    {
        return eu.okaeri.configs.ConfigManager.create(configClass, (it) -> 
        {
            it.withConfigurer(new YamlBungeeConfigurer());
            it.withBindFile(new File(ConfigManager.plugin.getDataFolder(), configPath));
            it.saveDefaults();

            it.load(true);
        });
    }
    
    private static void logError(String configPath, Exception exception) 
    {
        ConfigManager.plugin.getLogger().log(Level.SEVERE, "Error loading " + configPath, exception);
    }

    public static CoreConfig getCoreConfig() 
    {
        return coreConfig;
    }

}
