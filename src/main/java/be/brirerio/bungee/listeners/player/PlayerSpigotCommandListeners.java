/*
 * Lets a backend server run a proxy command as a player: a message on channel send:command carries
 * the command text and then the player's UUID, both as modified-UTF strings in that order, and the
 * proxy dispatches the command with that player as sender.
 */
package be.brirerio.bungee.listeners.player;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerSpigotCommandListeners implements Listener {
    @EventHandler
    public void onPluginMessage(PluginMessageEvent ev){
        if(!ev.getTag().equals("send:command")) return;
        // Cancelled before the sender check, so the message goes no further whether it came from a
        // server or a player.
        ev.setCancelled(true);
        if(!(ev.getSender() instanceof Server)) return;
        ByteArrayInputStream stream= new ByteArrayInputStream(ev.getData());
        DataInputStream in=new DataInputStream(stream);
        try{
            String cmd=in.readUTF();
            String uuid=in.readUTF();
            ProxyServer proxyServer = ProxyServer.getInstance();
            ProxiedPlayer p=proxyServer.getPlayer(UUID.fromString(uuid));
            proxyServer.getPluginManager().dispatchCommand(p,cmd);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
