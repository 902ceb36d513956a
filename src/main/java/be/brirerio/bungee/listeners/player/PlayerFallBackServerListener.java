package be.brirerio.bungee.listeners.player;

import be.brirerio.bungee.UBungee;

import net.md_5.bungee.api.AbstractReconnectHandler;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * This class listens for events where a player is kicked from a server.
 * It redirects the player to a lobby server instead of disconnecting them.
 */
@Deprecated
public class PlayerFallBackServerListener implements Listener {

    @EventHandler
    public void onServerKickEvent(ServerKickEvent ev) {
        // The source server is resolved in this order: the server that kicked, then the reconnect
        // handler's server, then the forced host, then the first server named "lobby...".
        // The server that kicked is not the current one when a connection is refused.
        ServerInfo kickedFrom;

        // Determine the server the player was kicked from
        if (ev.getKickedFrom() != null) {
            kickedFrom = ev.getKickedFrom();
        } else if (UBungee.getInstance().getProxy().getReconnectHandler() != null) {
            kickedFrom = UBungee.getInstance().getProxy().getReconnectHandler().getServer(ev.getPlayer());
        } else {
            // Check if a forced host is set for the player
             kickedFrom = AbstractReconnectHandler.getForcedHost(ev.getPlayer().getPendingConnection());

            // If no forced host, attempt to find a lobby server
            if (kickedFrom == null) {
                // Search for a server with a name that starts with "lobby"
                for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
                    if (server.getName().startsWith("lobby")) {
                        kickedFrom = server;
                        break;
                    }
                }
            }
        }

        // If the player was kicked from a lobby server, stop further processing
        if (kickedFrom != null && kickedFrom.getName().startsWith("lobby")) {
            // A kick from a lobby goes through unchanged, so a lobby kick never redirects back
            // into a lobby.
            return;
        }

        // Cancel the kick event to prevent the player from being disconnected
        ev.setCancelled(true);

        // When several lobbies exist, the iteration order of getServers() decides which one is
        // picked; the first name starting with "lobby" wins.
        ServerInfo lobby = null;

        // Find any available lobby server
        for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
            if (server.getName().startsWith("lobby")) {
                lobby = server;
                break;
            }
        }

        // If no lobby server is found, stop further processing
        if (lobby == null) {
            return;
        }

        // Redirect the player to the found lobby server
        ev.setCancelServer(lobby);

        // Notify the player about the kick reason if they are still connected
        String kickReason = ev.getKickReason();
        if (ev.getPlayer().isConnected() && kickReason != null) {
            ev.getPlayer().sendMessage("§cTu as été kick pour: " + kickReason);
        }
    }
}
