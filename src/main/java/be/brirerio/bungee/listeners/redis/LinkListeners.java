/*
 * Handles the first step of linking a Discord account: a sendLink Redis message names a player and
 * a Discord id, and if that player is online on this proxy and their profile has no discordid yet,
 * the player gets a chat prompt with clickable accept and refuse buttons. The buttons run /link
 * accept or /link refuse with the Discord id, and the pending request is kept in listPlayers,
 * keyed by that id, for five minutes; getListPlayers exposes the map for lookup.
 */
package be.brirerio.bungee.listeners.redis;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.event.redis.RedisMessageEvent;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class LinkListeners implements Listener {

    /**
     * Maps Discord id to the Minecraft UUID awaiting confirmation; a concurrent map because the
     * scheduler's expiry task runs on its own thread, not the event thread.
     */
    public static ConcurrentHashMap<String, UUID> listPlayers = new ConcurrentHashMap<>();

    @EventHandler
    public void onRedisHandler(RedisMessageEvent e){
        if(e.getChannel().equals("sendLink")){
            Map<String,String> datas = new Gson().fromJson(e.getMessage(), new TypeToken<Map<String, String>>() {}.getType());

            String playerName = datas.get("playername");

            String discordId = datas.get("discordid");

            ProxiedPlayer player = UBungee.getInstance().getProxy().getPlayer(playerName);

            if(player != null) {
                if(player.isConnected()) {
                    PlayerProfile profile = PlayerManager.get(player);
                    // A player who is already linked gets no prompt and no entry.
                    if(!profile.getJson().has("discordid")) {
                        String discordName = datas.get("discordnickname");

                        // A second request with the same Discord id replaces the earlier entry.
                        listPlayers.put(discordId, player.getUniqueId());

                        TextComponent accept = new TextComponent("§a[§a§l▼ §aAccepter] ");
                        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/link accept " + discordId));

                        TextComponent refuse = new TextComponent(" §c[§c§l▼ §cRefuser]");
                        refuse.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/link refuse " + discordId));


                        BaseComponent[] message = new BaseComponent[]{
                                new TextComponent("\n"),
                                new TextComponent("   §b§lDISCORD §f§l▏ §a§lLINK ✔\n"),
                                new TextComponent("   §7Il semble que §f" + discordName + " §7tente de lier\n"),
                                new TextComponent("   §7son compte discord à ton minecraft.\n"),
                                new TextComponent("\n"),
                                accept,
                                refuse
                        };

                        player.sendMessage(message);

                        // Expiry: five minutes later the entry for this Discord id is dropped; the
                        // task removes by key only, so a newer request for the same id made within
                        // that window is removed by the older task as well.
                        UBungee.getInstance().getProxy().getScheduler().schedule(UBungee.getInstance(), () -> {
                            if (listPlayers.get(discordId) == null) return;
                            listPlayers.remove(discordId);
                        }, 5, TimeUnit.MINUTES);
                    }
                }
            }
        }
    }

    public static ConcurrentHashMap<String, UUID> getListPlayers(){
        return listPlayers;
    }
}
