/*
 * Answers server-list pings with a two-line MOTD from config keys motd.lign1 and motd.lign2, and
 * while maintenance is true also replaces the reported version with the name from motd.version and
 * a fixed protocol number.
 */
package be.brirerio.bungee.listeners.server;

import be.brirerio.bungee.UBungee;

import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class MOTDListeners implements Listener {

    private final ServerPing.Protocol version;
    private final TextComponent motd;

    /**
     * Initialised before the constructor body runs, so the constructor can already read it through
     * getConfig.
     */
    private final Configuration config = UBungee.getInstance().getConfig();

    public MOTDListeners(){
        this.motd = new TextComponent(getConfig().getString("motd.lign1")+"\n"+getConfig().getString("motd.lign2"));
        this.version = new ServerPing.Protocol(getConfig().getString("motd.version"), 47);
    }

    @EventHandler
    public void onPing(ProxyPingEvent e){
        ServerPing serverPing = e.getResponse();
        serverPing.setDescriptionComponent(getMotd());

        // Maintenance is read on every ping, unlike the text and version, which are built once in
        // the constructor.
        if(config.getBoolean("maintenance"))
            serverPing.setVersion(getVersion());
    }

    public ServerPing.Protocol getVersion() {
        return version;
    }

    public TextComponent getMotd() {
        return motd;
    }

    public Configuration getConfig(){
        return config;
    }
}
