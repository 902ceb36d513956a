/*
 * Starts and stops the proxy plugin. onEnable first hands the plugin to UBungeeAPI, then copies
 * and loads config.yml, registers commands and listeners through UBungeeAPI, and finally starts
 * the background services and the database and core.yml configs. onDisable stops the databases.
 * The provider, file and loaded configuration stay set for the plugin's life, and saveConfig
 * writes that configuration back.
 */
package be.brirerio.bungee;

import be.brirerio.bungee.api.UBungeeAPI;
import be.brirerio.bungee.api.UBungeeAPIUtils;
import be.brirerio.bungee.api.config.ConfigManager;
import be.brirerio.bungee.api.database.DatabaseManager;
import be.brirerio.bungee.api.player.CooldownManager;
import be.brirerio.bungee.api.utils.DiscordLogger;
import be.brirerio.bungee.commands.AdminCommand;
import be.brirerio.bungee.commands.BaseCommand;
import be.brirerio.bungee.commands.ClanCommand;
import be.brirerio.bungee.commands.FriendCommand;
import be.brirerio.bungee.commands.MsgCommand;
import be.brirerio.bungee.commands.RankCommand;
import be.brirerio.bungee.commands.StaffCommand;
import be.brirerio.bungee.commands.WhitelistCommand;
import be.brirerio.bungee.cron.CronManager;
import be.brirerio.bungee.listeners.player.PlayerChatListeners;
import be.brirerio.bungee.listeners.player.PlayerConnectListeners;
import be.brirerio.bungee.listeners.player.PlayerDisconnectListeners;
import be.brirerio.bungee.listeners.player.PlayerFallBackServerListener;
import be.brirerio.bungee.listeners.player.PlayerPluginMessageListeners;
import be.brirerio.bungee.listeners.player.PlayerSpigotCommandListeners;
import be.brirerio.bungee.listeners.redis.LinkListeners;
import be.brirerio.bungee.listeners.redis.RedisPubSubListeners;
import be.brirerio.bungee.listeners.redis.ReportListeners;
import be.brirerio.bungee.listeners.server.MOTDListeners;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class UBungee extends Plugin
{

    /**
     * Set at the start of onEnable, so getInstance returns null before then.
     */
    private static UBungee instance;

    @Override
    public void onDisable() 
    {
        // Waits up to 10 seconds for queued database tasks before the pools close, so disabling
        // can take that long.
        DatabaseManager.stop(this);
        UBungeeAPIUtils.log("Unloaded.");
    }

    @Override
    public void onEnable() 
    {
        instance = this;
        UBungeeAPIUtils.log("Loading UBungee.");

        // Must come before registerCommands, registerBukkitEvents and ConfigManager.init below,
        // because they all read the plugin or command handler that init stores.
        new UBungeeAPI().init(this);
        configProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        this.configFile = new File(this.getDataFolder(), "config.yml");

        if(!this.getDataFolder().exists())
            this.getDataFolder().mkdir();

        // The bundled default is copied only when no config.yml exists yet, so an edited file is
        // left as it is.
        if(!this.configFile.exists())
        {

            try(InputStream in = this.getResourceAsStream("config.yml")) 
            {
                Files.copy(in, this.configFile.toPath());
            } catch(IOException e) 
            {
                e.printStackTrace();
            }

        }

        // If copying or loading fails, the stack trace is printed and config stays null, so
        // callers of getConfig and saveConfig must cope with that.
        try 
        {
            this.config = configProvider.load(this.configFile);
        } catch(IOException e) 
        {
            e.printStackTrace();
        }

        UBungeeAPI.registerCommands(
            new AdminCommand(),
            new BaseCommand(),
            new MsgCommand(),
            new StaffCommand(),
            new WhitelistCommand(),
            new FriendCommand(),
            new ClanCommand(),
            new RankCommand()
        );
        
        this.getProxy().registerChannel("send:command");
        UBungeeAPI.registerBukkitEvents(
            new PlayerConnectListeners(),
            new PlayerDisconnectListeners(), 
            new PlayerPluginMessageListeners(),
            new PlayerChatListeners(),
            new ReportListeners(),
            new MOTDListeners(),
            new PlayerFallBackServerListener(),
            new RedisPubSubListeners(),
            new LinkListeners(),
            new PlayerSpigotCommandListeners()
        );

        DiscordLogger.start();
        CronManager.start();
        CooldownManager.start();
        // Reads secret.yml and opens MySQL and, when enabled, Redis; it comes after the listeners
        // are registered, so Redis messages arriving at once already reach them.
        DatabaseManager.init(this);
        // Loads core.yml; a failure is logged and leaves getCoreConfig returning null.
        ConfigManager.init(this.getDataFolder());

        UBungeeAPIUtils.log("Loaded.");

    }

    private ConfigurationProvider configProvider;
    private File configFile;
    private Configuration config;
    /**
     * Writes the in-memory configuration back to config.yml with the YAML provider; an IOException
     * is printed, not thrown, and the call needs onEnable to have set the provider, file and
     * config.
     */
    public void saveConfig() 
    {
        try 
        {
            this.configProvider.save(this.config, this.configFile);
        } catch(IOException e) 
        {
            e.printStackTrace();
        }
    }

    public static UBungee getInstance()
    {
        return UBungee.instance;
    }

    public ConfigurationProvider getConfigProvider() 
    {
        return configProvider;
    }

    public Configuration getConfig() 
    {
        return this.config;
    }

}
