/*
 * Gives the rest of the plugin static access to the proxy, its scheduler and a Lamp command
 * handler. init, an instance method, fills the static fields from the given plugin, and the
 * helpers read them afterwards, so a call before init sees null or fails with a
 * NullPointerException. Because it extends UBungeeAPIUtils, the log helpers can also be reached
 * through this class.
 */
package be.brirerio.bungee.api;

import be.brirerio.bungee.api.config.ConfigManager;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import revxrsal.commands.Lamp;
import revxrsal.commands.bungee.BungeeLamp;
import revxrsal.commands.bungee.actor.BungeeCommandActor;
import revxrsal.commands.command.ExecutableCommand;

public class UBungeeAPI extends UBungeeAPIUtils
{

    private static UBungeeAPI instance;

    private static Plugin plugin;
    private static TaskScheduler scheduler;

    private static Lamp<BungeeCommandActor> commandHandler;

    private static ConfigManager config;

    public static ProxyServer getServer()
    {
        return UBungeeAPI.getPlugin().getProxy();
    }
    
    public static void registerCommands(Object... commands)
    {
        // Lamp reads each object's annotated command methods and registers them as proxy commands.
        UBungeeAPI.getCommandHandler().register(commands);
    }

    public static void unregisterCommand(ExecutableCommand<BungeeCommandActor> command)
    {
        UBungeeAPI.getCommandHandler().unregister(command);
    }

    public static void unregisterCommands(ExecutableCommand<BungeeCommandActor>... commands)
    {
        // Unregisters one command at a time through unregisterCommand; an empty array does
        // nothing.
        for(ExecutableCommand<BungeeCommandActor> command : commands)
            UBungeeAPI.unregisterCommand(command);
    }

    public static void callEvent(Event event)
    {
        UBungeeAPI.getServer().getPluginManager().callEvent(event);
    }

    public static void registerBukkitEvent(
        Listener listener
    )
    {
        // Registers a BungeeCord listener under the stored plugin, so the listener is owned by it.
        UBungeeAPI.getPlugin().getProxy().getPluginManager().registerListener(UBungeeAPI.getPlugin(), listener);
    }

    public static void registerBukkitEvents(
        Listener... listeners
    )
    {
        for(Listener listener : listeners)
            UBungeeAPI.registerBukkitEvent(listener);
    }

    public void init(Plugin plugin)
    {
        UBungeeAPI.instance = this;
        UBungeeAPI.plugin = plugin;
        UBungeeAPI.scheduler = plugin.getProxy().getScheduler();
        // Builds Lamp's Bungee command handler bound to this plugin; registerCommands needs it to
        // exist.
        UBungeeAPI.commandHandler = BungeeLamp.builder(plugin).build();
    }

    public static UBungeeAPI getInstance()
    {
        return UBungeeAPI.instance;
    }

    public static Plugin getPlugin()
    {
        return UBungeeAPI.plugin;
    }

    public static TaskScheduler getScheduler()
    {
        return UBungeeAPI.scheduler;
    }

    public static Lamp<BungeeCommandActor> getCommandHandler()
    {
        return UBungeeAPI.commandHandler;
    }

    public static ConfigManager getConfig() 
    {
        return config;
    }

}
