package be.brirerio.bungee.listeners.player;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.api.rank.Permission;
import be.brirerio.bungee.api.utils.DiscordLogger;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class PlayerConnectListeners implements Listener {

    private final Configuration config;
    private final String joinWebHook;
    private final UBungee instance = UBungee.getInstance();
    private final String footer;
    private final String header;

    /**
     * The tab header, footer and join webhook are read once here. Changing them later has no
     * effect on this listener instance.
     */
    public PlayerConnectListeners(){
        this.config = instance.getConfig();
        this.joinWebHook = getConfig().getString("discord.join");
        this.header = getConfig().getString("tab.header");
        this.footer = getConfig().getString("tab.footer");
    }

    /**
     * Handles the event triggered when a player connects to the network.
     * Determines if the player is allowed to connect based on maintenance mode and whitelist.
     * Initializes player data if the player is permitted to connect.
     * <p>
     * The logic is as follows:
     * - If maintenance mode is enabled, the system checks if the player is whitelisted.
     * - If the player is not in the whitelist, they are disconnected and receive a message
     *   indicating that the server is under maintenance, along with the reason for the maintenance.
     * - If the player is allowed to connect, their data is initialized and stored in the system.
     *
     * @param event the {@link PostLoginEvent} triggered after the player successfully logs in to the BungeeCord server
     */
    @EventHandler(priority = -64)
    public void onPlayerConnect(PostLoginEvent event){
        // Priority -64 makes this run before PostLogin handlers with higher priority values.
        ProxiedPlayer player = event.getPlayer();
        String playerName = player.getName();
        // Maintenance and whitelist are read on every login. The whitelist test is an exact,
        // case-sensitive match on the player name.
        if(getConfig().getBoolean("maintenance") && !getConfig().getStringList("whitelist").contains(playerName)){
            player.disconnect(new TextComponent("§fTu as été éjecté du serveur.\n" + "§fRaison: §bMaintenance du réseau \n" + getConfig().getString("maintenancereason")));
            return;
        }
        // The profile loads asynchronously. Until this callback runs PlayerManager.addPlayer, no
        // profile is registered for this player.
        MysqlPlayer.initPlayerData(player).thenAccept(playerProfile -> {
            // Check if playerProfile is null, indicating data initialization failure
            if (playerProfile == null) {
                // A null profile leaves the player connected without a registered profile; this
                // console line is the only record of it.
                System.out.println("Could not initialize player data " + playerName);
                return;
            }

            // Add the player profile to the server's player management system
            PlayerManager.addPlayer(playerProfile);

            // Setup player permissions based on their rank
            Permission.setupPermissions(player, playerProfile.getRankName());

            playerProfile.setKickReason("\uD83D\uDD34");
            player.setTabHeader(new TextComponent(header), new TextComponent(footer));


            // The count is taken when the callback runs and includes this player, e.g. 12 online
            // with a limit of 100 logs (12/100).
            DiscordLogger.print("\uD83D\uDFE2 `"+playerName+"` ("+instance.getProxy().getPlayers().size()+"/"+instance.getProxy().getConfig().getPlayerLimit()+")",joinWebHook);
        });
    }
    public Configuration getConfig() {
        return config;
    }

    public String getJoinWebHook() {
        return joinWebHook;
    }

    public UBungee getInstance() {
        return instance;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }
}
