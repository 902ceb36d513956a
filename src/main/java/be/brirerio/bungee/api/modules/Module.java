/*
 * Base class for plugin modules whose switch lives in the plugin's shared configuration under
 * "modules.<name>.enable". All the work happens in the constructor. The first time a name is seen,
 * it writes enable=false, saves, logs a warning and calls setupLangConfig. After that, if the flag
 * is true, it marks the module enabled and calls onEnable. Because onEnable runs inside the
 * superclass constructor, subclass field initialisers have not run yet when it is called.
 */
package be.brirerio.bungee.api.modules;

import be.brirerio.bungee.UBungee;

import net.md_5.bungee.config.Configuration;

import revxrsal.commands.Lamp;
import revxrsal.commands.bungee.BungeeLamp;
import revxrsal.commands.bungee.actor.BungeeCommandActor;

public abstract class Module {

    private final UBungee plugin;
    private final String name;
    private final String[] description;
    private final Configuration config;

    private boolean isEnable = false;

    protected Module(String name, String... description) {
        this.plugin = UBungee.getInstance();
        this.name = name;
        this.description = description;

        this.config = UBungee.getInstance().getConfig();
        String modulePath = "modules." + name;

        // A new module is written as disabled, so the check below is false on this first run; the
        // module stays off until its flag is set to true and the plugin is restarted.
        if (getConfig().get(modulePath) == null) {
            getConfig().set(modulePath + ".enable", false);

            saveConfig();

            this.getPlugin().getLogger().warning("[UBungee] Module named " + this.getName() + " cannot load because is the new module, just restart the server !");

            setupLangConfig();
        }

        if (getConfig().getBoolean(modulePath + ".enable")) {
            System.out.println("[UBungee] Enable module: " + this.getName());

            this.isEnable = true;

            this.onEnable();
        }
    }

    /**
     * Subclass hook, called only when the module's section was just created; it does nothing here.
     */
    public void setupLangConfig() {

    }

    public void saveConfig() {
        this.getPlugin().saveConfig();
    }

    /**
     * Builds a fresh Lamp on each call and registers all the given command objects on it.
     */
    public void registerCommands(Object... commands) {
        Lamp<BungeeCommandActor> lamp = BungeeLamp.builder(this.getPlugin()).build();

        lamp.register(commands);
    }

    public String getModulePath() {
        return "modules." + this.name;
    }

    /**
     * For a module named "chat", getModulePath("cooldown") gives "modules.chat.cooldown".
     */
    public String getModulePath(String config) {
        return "modules." + this.name + "." + config;
    }

    public abstract void onEnable();
    /**
     * Not called anywhere in this class.
     */
    public abstract void onDisable();

    public UBungee getPlugin() {
        return plugin;
    }

    public String getName() {
        return name;
    }

    public String[] getDescription() {
        return description;
    }

    public Configuration getConfig() {
        return config;
    }

    public boolean isEnable() {
        return isEnable;
    }
}
