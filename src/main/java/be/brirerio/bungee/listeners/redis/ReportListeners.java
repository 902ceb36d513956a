/*
 * Relays a player report from the sendReport Redis channel: each profile held by PlayerManager
 * that has staff.chat permission and has report messages turned on gets a formatted notice naming
 * the reported player, the reporter and the reason, and the report is then passed once to
 * DiscordUtils.sendReport.
 */
package be.brirerio.bungee.listeners.redis;

import be.brirerio.bungee.api.event.redis.RedisMessageEvent;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.api.utils.DiscordUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ReportListeners implements Listener {

    @EventHandler
    public void onRedisHandler(RedisMessageEvent e){
        if(!e.getChannel().equals("sendReport")) return;

        // The message is a JSON object of strings; a missing field comes through as null and is
        // printed as the text null.
        Map<String,String> datas = new Gson().fromJson(e.getMessage(), new TypeToken<Map<String, String>>() {}.getType());

        String byName = datas.get("byName");
        String forName = datas.get("forName");
        String reason = datas.get("reason");

        for(PlayerProfile pf : PlayerManager.getPlayers().values()){
            if(pf.hasPermission("staff.chat") && pf.isCanSeeReportMessage()){
                pf.sendMessage(" ");
                pf.sendMessage("§3§lNotification de report");
                pf.sendMessage(" ");
                pf.sendMessage("§fJoueur signalé: "+forName);
                pf.sendMessage("§fSignalé par: §b"+byName);
                pf.sendMessage("§fRaison: §a"+reason);
                pf.sendMessage(" ");
            }
        }

        DiscordUtils.sendReport(byName, forName, reason);


    }

}
