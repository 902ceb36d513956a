/*
 * Acts on two Redis channels. movePlayer sends a named player to a named backend server, doing
 * nothing when either is unknown to this proxy. ucoreupdateplayerdata overwrites one key of a
 * cached player profile's JSON with a new value, finding the profile by uuid when that field is
 * present and by playerName otherwise; messages with neither field are dropped, as are those whose
 * profile is not loaded.
 */
package be.brirerio.bungee.listeners.redis;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.event.redis.RedisMessageEvent;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.json.JSONObject;

public class RedisPubSubListeners implements Listener {

    @EventHandler
    public void onRedisHandler(RedisMessageEvent e) {
        switch (e.getChannel()) {
            case "movePlayer":
                Map<String, String> datas = new Gson().fromJson(e.getMessage(), new TypeToken<Map<String, String>>() {
                }.getType());

                String playerName = datas.get("playername");
                String serverName = datas.get("server");

                ProxyServer proxyServer = UBungee.getInstance().getProxy();

                // Another proxy may hold the player, and the server name may be unknown here.
                ProxiedPlayer movedPlayer = proxyServer.getPlayer(playerName);
                ServerInfo server = proxyServer.getServerInfo(serverName);
                if (movedPlayer != null && server != null) {
                    movedPlayer.connect(server);
                }

                break;
            case "ucoreupdateplayerdata":

                JSONObject jsonObject = new JSONObject(e.getMessage());

                Optional<PlayerProfile> playerProfile;

                // uuid wins when both fields are given; an unparsable uuid makes UUID.fromString
                // throw.
                if (jsonObject.has("uuid")) {
                    playerProfile = Optional.ofNullable(PlayerManager.get(UUID.fromString(jsonObject.getString("uuid"))));
                } else if (jsonObject.has("playerName")) {
                    // This lookup already returns an Optional, unlike the UUID lookup wrapped
                    // above.
                    playerProfile = PlayerManager.get(jsonObject.getString("playerName"));
                } else return;

                playerProfile.ifPresent(profile -> {
                    String dataName = jsonObject.getString("dataName");
                    Object value = jsonObject.get("value");

                    // The value keeps the JSON type it had in the message, so a number stays a
                    // number: dataName coins with value 50 leaves coins mapped to 50 in the
                    // profile.
                    profile.getJson().remove(dataName);
                    profile.getJson().put(dataName, value);
                });

                break;
        }
    }
}
