/*
 * Stores each player's data as one JSON string in the Redis hash "players", keyed by the UUID's
 * string form, and publishes server-move requests over Redis pub/sub. Overloads that take a Jedis
 * use the caller's connection. Overloads without one borrow a connection from RedisDatabase's pool
 * in try-with-resources, so it is returned even when a command throws. Reads come back either as
 * an org.json JSONObject or as a Gson-decoded string map. The change methods read, merge and write
 * back the whole entry as separate commands rather than as one atomic step.
 */
package be.brirerio.bungee.api.database.redis;

import be.brirerio.bungee.api.database.RedisDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class RedisPlayer {

    /**
     * Returns null when the hash has no field for this UUID; otherwise it parses the stored
     * string, so a malformed entry makes the JSONObject constructor throw.
     */
    public static JSONObject get(Jedis jedis, UUID uuid) {
        String json = jedis.hget("players", uuid.toString());
        if (json != null) {
            return new JSONObject(json);
        }
        return null;
    }

    public static JSONObject  get(Jedis jedis, ProxiedPlayer player) {
        return get(jedis, player.getUniqueId());
    }

    /**
     * The field name is used exactly as given, while the UUID overloads build it with toString();
     * both must produce the same string to reach the same entry.
     */
    public static void set(Jedis jedis, String stringUUID, JSONObject map) {
        jedis.hset("players", stringUUID, map.toString());
    }

    public static void set(Jedis jedis, UUID uuid, JSONObject map) {
        jedis.hset("players", uuid.toString(), map.toString());
    }

    public static void set(Jedis jedis, ProxiedPlayer player, JSONObject map) {
        set(jedis, player.getUniqueId(), map);
    }

    public static void set(ProxiedPlayer player, JSONObject map) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            RedisPlayer.set(jedis, player.getUniqueId(), map);
        }
    }

    public static void set(UUID uuid, JSONObject map) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            RedisPlayer.set(jedis, uuid, map);
        }
    }

    /**
     * Reads the same field as get, but decodes it into a flat string map; it returns null when no
     * entry exists.
     */
    public static HashMap<String, String> getDatas(Jedis jedis, UUID uuid) {
        String playerData = jedis.hget("players", uuid.toString());
        if (playerData != null) {
            return new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>(){}.getType());
        }
        return null;
    }

    public static HashMap<String, String> getDatas(Jedis jedis, ProxiedPlayer player) {
        return getDatas(jedis, player.getUniqueId());
    }

    public static void saveDatas(Jedis jedis, UUID uuid, HashMap<String, String> map) {
        jedis.hset("players", uuid.toString(), new Gson().toJson(map));
    }

    public static void saveDatas(Jedis jedis, ProxiedPlayer player, HashMap<String, String> map) {
        saveDatas(jedis, player.getUniqueId(), map);
    }

    public static void saveDatas(UUID uuid, HashMap<String, String> map) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            jedis.hset("players", uuid.toString(), new Gson().toJson(map));
        }
    }

    /**
     * Reads, puts and writes back on one pooled connection; put replaces an older value for the
     * key. For example, a stored {"rank":"a"} with key "clan" and value "x" becomes
     * {"rank":"a","clan":"x"}.
     */
    public static void changeData(ProxiedPlayer player, String key, String value) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            HashMap<String, String> map = getDatas(jedis, player);
            map.put(key, value);
            saveDatas(jedis, player, map);
        }
    }

    public static void changeData(Jedis jedis, ProxiedPlayer player, String key, String value) {
        HashMap<String, String> map = getDatas(jedis, player);
        map.put(key, value);
        saveDatas(jedis, player, map);
    }

    /**
     * putAll keeps stored keys missing from dataMap and overwrites those present in both.
     */
    public static void changeDatas(Jedis jedis, ProxiedPlayer player, HashMap<String, String> dataMap) {
        HashMap<String, String> map = getDatas(jedis, player);
        map.putAll(dataMap);
        saveDatas(jedis, player, map);
    }

    public static void changeDatas(ProxiedPlayer player, HashMap<String, String> dataMap) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            HashMap<String, String> map = getDatas(jedis, player);
            map.putAll(dataMap);
            saveDatas(jedis, player, map);
        }
    }

    /**
     * hlen returns a long count of fields, one per stored player, which is cast to int here.
     */
    public static int getSize(Jedis jedis) {
        if (jedis.hgetAll("players") != null) return (int) jedis.hlen("players");
        else return 0;
    }

    public static int getSize() {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            return RedisPlayer.getSize(jedis);
        }
    }

    /**
     * Borrows a pooled connection just for the publish and returns it afterwards.
     */
    public static void moveToServer(String playerName, String serverName) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            moveToServer(jedis, playerName, serverName);
        }
    }

    // Publishes a move request on the "movePlayer" channel
    public static void moveToServer(Jedis jedis, String playerName, String serverName) {
        // Subscribers to "movePlayer" receive a JSON object with the keys "playername" and
        // "server". With "Steve" and "lobby" it carries exactly those two pairs.
        HashMap<String, String> dataToSend = new HashMap<>();
        dataToSend.put("playername", playerName);
        dataToSend.put("server", serverName);
        jedis.publish("movePlayer", new Gson().toJson(dataToSend));
    }

}
