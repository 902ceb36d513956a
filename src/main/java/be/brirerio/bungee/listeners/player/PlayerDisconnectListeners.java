package be.brirerio.bungee.listeners.player;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.RedisDatabase;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.api.utils.DiscordLogger;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * This class handles the event triggered when a player disconnects from the BungeeCord network.
 * It manages the removal of the player from Redis, notifies clan members and saves the player's data.
 */

public class PlayerDisconnectListeners implements Listener {

    private final String joinWebHook;

    private final UBungee instance = UBungee.getInstance();

    public PlayerDisconnectListeners() {
        this.joinWebHook = instance.getConfig().getString("discord.join");
    }

    /**
     * This event is triggered when a player disconnects from the BungeeCord network.
     * It removes the player from Redis; players without a loaded profile are logged to a Discord webhook,
     * otherwise their clan is notified and their data is handed to MysqlPlayer.
     *
     * @param event the event object containing information about the disconnected player
     */
    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        String stringUUID = player.getUniqueId().toString();

        // Remove player from Redis database
        RedisDatabase.hdel("players",stringUUID);

        // Retrieve the player's profile from the server's player manager
        PlayerProfile playerProfile = PlayerManager.get(player);

        // The Redis entry is already removed even when no profile was registered, as after a
        // failed or unfinished login. Such players are only logged here, and the count subtracts
        // one to show the total after they leave: 12 listed logs 11.
        if(playerProfile == null){
            // Log player information
            DiscordLogger.print("\uD83D\uDEAA `"+player.getName()+"` ("+(instance.getProxy().getPlayers().size()-1)+"/"+instance.getProxy().getConfig().getPlayerLimit()+")",joinWebHook);
            return;
        }
        for (PlayerProfile pl : PlayerManager.getPlayers().values()){
            if (pl.getClanRank() == null) {
                continue;
            }

            // isConnected is checked on the recipient: the leaving player's connection is already
            // closed here, although they are still in PlayerManager and match their own clan ID.
            if (pl.getClanId() == playerProfile.getClanId() && pl.getPlayer().isConnected()){
                pl.getPlayer().sendMessage("§9§lCLAN §f▏ §b"+player.getName()+" §fa quitté le serveur !");
            }
        }

        MysqlPlayer.onPlayerLeave(playerProfile,stringUUID);


    }



    public String getJoinWebHook() {
        return joinWebHook;
    }


    public UBungee getInstance() {
        return instance;
    }
}
