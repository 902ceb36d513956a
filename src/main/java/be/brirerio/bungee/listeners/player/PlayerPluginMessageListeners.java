/*
 * Watches plugin messages for a world downloader's init channel; when a player sends one, the
 * player is disconnected and their name is posted to the Discord webhook from config key
 * discord.join.
 */
package be.brirerio.bungee.listeners.player;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.utils.DiscordLogger;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class PlayerPluginMessageListeners implements Listener {

    private final Configuration config;
    private final String joinwebhook;
    private final UBungee instance;

    public PlayerPluginMessageListeners() {
        this.instance = UBungee.getInstance();
        this.config = instance.getConfig();
        // Read once here, so later config changes take effect only for a newly built listener.
        this.joinwebhook = getConfig().getString("discord.join");
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        // Lowercasing the tag lets either case match, and both the pipe and colon channel
        // spellings are listed.
        switch (event.getTag().toLowerCase()) {
            case "wdl|init":
            case "wdl:init":
                // Binds the sender as a player; messages coming from a backend server are ignored.
                if(!(event.getSender() instanceof ProxiedPlayer player)) return;
                player.disconnect(new TextComponent("§fRaison: §bUtilisation d'un WDL"));

                DiscordLogger.print("\uD83D\uDEAA WORLD DOWNLOADER DETECTED ! `"+player.getName()+"`", getJoinwebhook());

                break;
        }
    }

    public Configuration getConfig() {
        return config;
    }

    public String getJoinwebhook() {
        return joinwebhook;
    }

    public UBungee getInstance() {
        return instance;
    }
}
