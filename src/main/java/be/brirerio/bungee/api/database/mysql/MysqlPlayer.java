/*
 * Loads, creates and updates player records in the MySQL `player` table, and keeps a per-player
 * JSON copy in the Redis hash "players" in step with it. Join handling reads or inserts the row,
 * fills a PlayerProfile, caches its JSON in Redis and tells online clan members and friends. Leave
 * handling drops the profile, adds the session length to `timeplayed` and tells friends. The
 * change methods share one pattern: resolve a name to a UUID (the online player first, then a
 * database lookup), patch the cached Redis JSON only when an entry exists, then write the MySQL
 * column. The staff lookups print formatted reports to a CommandSender, and each public method
 * runs its MySQL work inside a CompletableFuture on MultiThread.getThreadPool().
 */
package be.brirerio.bungee.api.database.mysql;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.config.ConfigManager;
import be.brirerio.bungee.api.database.FriendDB;
import be.brirerio.bungee.api.database.MysqlDatabase;
import be.brirerio.bungee.api.database.RedisDatabase;
import be.brirerio.bungee.api.database.redis.RedisPlayer;
import be.brirerio.bungee.api.database.utils.ResultSetToJson;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.api.rank.Permission;
import be.brirerio.bungee.api.utils.DateUtils;
import be.brirerio.bungee.api.utils.DiscordLogger;
import be.brirerio.bungee.api.utils.MultiThread;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Static-only helper with no fields. All player state it touches lives in PlayerManager, the
 * PlayerProfile objects, MySQL and Redis.
 */
public class MysqlPlayer {

    /**
     * Completes with the filled profile, or with null when an SQLException is thrown, so callers
     * must handle a null result. The profile is created on the calling thread, while the queries
     * and messages run on the pool.
     */
    public static CompletableFuture<PlayerProfile> initPlayerData(ProxiedPlayer player) {

        // The UUID string is taken once and used as the key in every query of both branches.
        final String stringUUID = player.getUniqueId().toString();
        // Built before the task starts, so the background work fills this same object and returns
        // it.
        final PlayerProfile playerProfile = new PlayerProfile(player);

        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                // `ps` stays open across both branches because the new-player branch runs it again
                // after the insert to read back the stored row.
                try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM player WHERE uuid=? LIMIT 1")) {
                    ps.setString(1, stringUUID);
                    try (ResultSet rs = ps.executeQuery()) {
                        // A found row is an existing player: load its data, refresh the caches and
                        // stored names, and notify others. No row leads to the insert branch.
                        if (rs.next()) {
                            // récupération des données
                            playerProfile.setRankName(rs.getString("rankname"));
                            // The rank prefix is not read from the row. It is derived from the
                            // rank name through Permission, so it always matches the current rank
                            // table.
                            playerProfile.setRankPrefix(Permission.getPrefixByRank(playerProfile.getRankName()));

                            // getObject is used so a SQL NULL `clanid` can be told apart from 0,
                            // which getInt would return for NULL. The cast to int requires the
                            // driver to return an Integer for this column.
                            final Object clanIdObject = rs.getObject("clanid");
                            if (clanIdObject != null) {
                                final int clanId = (int) clanIdObject;
                                playerProfile.setClanId(clanId);
                                playerProfile.setClanName(rs.getString("clanprefix"));
                                playerProfile.setClanRank(rs.getString("clanrank"));

                                // Every online profile with a clan name and the same clan id gets
                                // the join notice. The clan name check skips profiles with no clan
                                // set.
                                for (final PlayerProfile pl : PlayerManager.getPlayers().values()) {
                                    if (pl.getClanName() != null && pl.getClanId() == clanId && pl.getPlayer().isConnected()) {
                                        pl.sendMessage("§9§lCLAN §f▏ §b" + player.getName() + " §fa rejoint le serveur !");
                                    }
                                }
                            }

                            // A stored custom prefix wins. A NULL column falls back to the rank
                            // prefix, so with no prefix and a rank prefix of "§7Joueur" the
                            // profile prefix becomes "§7Joueur".
                            final String prefix = rs.getString("prefix");
                            playerProfile.setPrefix(prefix != null ? prefix : playerProfile.getRankPrefix());
                            // The whole row, not only the fields set above, is turned into JSON.
                            // It is kept on the profile and written to Redis so other readers see
                            // every column.
                            final JSONObject jsonObject = ResultSetToJson.convert(rs);
                            playerProfile.setJson(jsonObject);

                            // The Redis copy is written through a pooled connection that
                            // RedisPlayer.set gives back, so joins do not drain the pool.
                            RedisPlayer.set(player.getUniqueId(), jsonObject);

                            // Gated by the core config flag. When it is off, `lastjoin` and
                            // `status` are left as they were in the database.
                            if (ConfigManager.getCoreConfig().test_save_mysql_join) {
                                // `status`=1 marks the player as online. onPlayerLeave clears it
                                // back to NULL.
                                try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `player` SET `lastjoin`=?,`status`=1 WHERE `uuid`=? LIMIT 1")) {
                                    preparedStatement.setInt(1, playerProfile.getUnix());
                                    preparedStatement.setString(2, stringUUID);
                                    preparedStatement.executeUpdate();
                                }
                            }

                            // A rename is detected by comparing the stored name with the current
                            // proxy name. Only then are the name columns and friend rows
                            // rewritten.
                            final String oldPlayerName = rs.getString("playername");
                            if (!oldPlayerName.equals(player.getName())) {
                                System.out.println("update player debug");
                                if (ConfigManager.getCoreConfig().test_save_mysql_join) {
                                    // Only the `player` name column depends on the config flag.
                                    // The two `friends` updates below run whenever a rename is
                                    // seen.
                                    try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `player` SET `playername`=? WHERE `uuid`=? LIMIT 1")) {
                                        preparedStatement.setString(1, player.getName());
                                        preparedStatement.setString(2, stringUUID);
                                        preparedStatement.executeUpdate();
                                    }
                                }

                                System.out.println("friend update debug");
                                // These two updates together move every friend row from the old
                                // name to the new one, whichever column holds it. For example,
                                // with old name "A" and new name "B", rows with player_name "A"
                                // become "B", then rows with friend_name "A" become "B".
                                try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `friends` SET `player_name`=? WHERE `player_name`=?")) {
                                    preparedStatement.setString(1, player.getName());
                                    preparedStatement.setString(2, oldPlayerName);
                                    preparedStatement.executeUpdate();
                                }

                                try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `friends` SET `friend_name`=? WHERE `friend_name`=?")) {
                                    preparedStatement.setString(1, player.getName());
                                    preparedStatement.setString(2, oldPlayerName);
                                    preparedStatement.executeUpdate();
                                }
                            }

                            // The friend list comes back through its own future and the notices
                            // are sent when it completes. initPlayerData does not wait for it, so
                            // its own future can complete first. Friends are looked up on the
                            // proxy by name, and anyone not online is skipped.
                            FriendDB.getFriendListFromDatabase(stringUUID).thenAccept(friends -> {
                                for (final String friend : friends) {
                                    final ProxiedPlayer friendPlayer = UBungee.getInstance().getProxy().getPlayer(friend);
                                    if (friendPlayer != null && friendPlayer.isConnected()) {
                                        friendPlayer.sendMessage("§d§lAMI §f§l▏ §fTon ami §b" + player.getName() + " §fs'est §aconnecté");
                                    }
                                }
                            });

                        } else {
                            // No row exists, so this is a first join: insert the row, give the
                            // default rank, then read the row back.
                            System.out.println("new player debug");
                            // création des données
                            try (PreparedStatement ps1 = connection.prepareStatement("INSERT INTO `player` (`uuid`, `playername`, `firstjoin`, `lastjoin`, `timeplayed`) VALUES (?, ?, ?, ?, 0)")) {
                                ps1.setString(1, stringUUID);
                                ps1.setString(2, player.getName());
                                ps1.setInt(3, playerProfile.getUnix());
                                ps1.setInt(4, playerProfile.getUnix());
                                ps1.executeUpdate();
                            }

                            // Defaults for a new player, matching the rank name "Joueur". The
                            // prefix falls back to the rank prefix, as in the existing-player
                            // branch.
                            playerProfile.setRankPrefix("§7Joueur");
                            playerProfile.setRankName("Joueur");
                            playerProfile.setPrefix(playerProfile.getRankPrefix());

                            // The same SELECT runs again so the JSON includes the default column
                            // values set by the insert. The profile JSON and Redis entry are set
                            // only if the row is now found.
                            try (ResultSet rs1 = ps.executeQuery()) {
                                if (rs1.next()) {
                                    playerProfile.setJson(ResultSetToJson.convert(rs1));
                                    RedisPlayer.set(player.getUniqueId(), playerProfile.getJson());
                                }
                            }
                        }
                    }
                }
                connection.close();
                // Reached only when no SQLException was thrown, so a returned profile has been
                // through one of the two branches.
                return playerProfile;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Reached only after an SQLException has been printed, so the future completes with
            // null instead of failing.
            return null;
        }, MultiThread.getThreadPool());
    }

    /**
     * The profile is removed on the calling thread. The MySQL write and the friend notices run in
     * the background and do not hold up the caller.
     */
    public static void onPlayerLeave(PlayerProfile playerProfile, String stringUUID) {

        System.out.println("remove player: " + playerProfile.getPlayer().getName());
        final ProxiedPlayer player = playerProfile.getPlayer();
        // The join time is read before removal, so the background task needs no further access to
        // the profile.
        final int unix = playerProfile.getUnix();

        // Removal comes before the database write, so PlayerManager lookups stop finding this
        // player at once.
        PlayerManager.removePlayer(player.getUniqueId());
        if (ConfigManager.getCoreConfig().test_save_mysql_leave) {
            CompletableFuture.runAsync(() -> {
                try (Connection connection = MysqlDatabase.getConnection()) {
                    // Clearing `status` to NULL pairs with `status`=1 on join. The session length
                    // is added inside SQL, so no read of the old total is needed.
                    try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `player` SET `status`=NULL, `timeplayed`=timeplayed+? WHERE `uuid`=? LIMIT 1")) {
                        // The session is counted in whole seconds, treating getUnix() as epoch
                        // seconds. For example, a join at 1000 and a leave at 4600 adds 3600 to
                        // `timeplayed`.
                        preparedStatement.setInt(1, (int) (System.currentTimeMillis() / 1000 - unix));
                        preparedStatement.setString(2, stringUUID);
                        preparedStatement.executeUpdate();
                    }
                    System.out.println("leave enable save");
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }, MultiThread.getThreadPool());
        }

        // Same friend notice as on join, with the disconnect wording. It runs whatever the config
        // flag says.
        FriendDB.getFriendListFromDatabase(stringUUID).thenAccept(friends -> {
            for (final String friend : friends) {
                final ProxiedPlayer friendPlayer = UBungee.getInstance().getProxy().getPlayer(friend);
                if (friendPlayer != null && friendPlayer.isConnected()) {
                    friendPlayer.sendMessage("§d§lAMI §f§l▏ §fTon ami §b" + player.getName() + " §fs'est §cdéconnecté");
                }
            }
        });

        final ProxyServer proxyServer = ProxyServer.getInstance();
        // The count shown is the proxy's player count minus one, logged with the configured player
        // limit. With 20 online and a limit of 100, it prints "(19/100)" after the kick reason and
        // name.
        DiscordLogger.print(playerProfile.getKickReason() + " `" + player.getName() + "` (" + (proxyServer.getPlayers().size() - 1) + "/" + proxyServer.getConfig().getPlayerLimit() + ")", UBungee.getInstance().getConfig().getString("discord.join"));
    }

    /**
     * Send alts from one player
     *
     *
     * @param playerName Name of player
     * @param sender Player sender
     */
    @Deprecated
    public static void sendAllAltsFromPlayer(String playerName, CommandSender sender) {
        // Finds other accounts sharing an address. It first reads the player's `firstAddress` from
        // `user_profiles`, then lists every profile whose first or last address matches. If either
        // query throws SQLException, the catch block repeats the report from the `player` table
        // using its `ip` column.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection();
                 PreparedStatement ps = connection.prepareStatement("select firstAddress FROM user_profiles WHERE lastNickname = ? LIMIT 1")) {
                ps.setString(1, playerName);
                try (ResultSet rs = ps.executeQuery()) {
                    sender.sendMessage("§8§m------------------------------------------");
                    sender.sendMessage("§f§lDoubles Comptes de " + playerName);
                    sender.sendMessage(" ");
                    if (rs.next()) {
                        // Opened as scroll-insensitive so the cursor can be moved back by
                        // beforeFirst after the probing next() call.
                        try (PreparedStatement ps1 = connection.prepareStatement("SELECT premiumId, firstAddress, firstSeen, lastSeen, lastNickname FROM user_profiles WHERE firstAddress = ? OR lastAddress = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
                            // The same address is bound to both placeholders, so an account
                            // matches on either its first or its last recorded address.
                            ps1.setString(1, rs.getString("firstAddress"));
                            ps1.setString(2, rs.getString("firstAddress"));
                            try (ResultSet rs1 = ps1.executeQuery()) {
                                if (rs1.next()) {
                                    // Moves the cursor back before the first row, so the loop also
                                    // prints the row that the emptiness check consumed.
                                    rs1.beforeFirst();
                                    while (rs1.next()) {
                                        // Each line shows the account name with its first and last
                                        // seen values as stored. The queried player's own profile
                                        // is in the list too.
                                        sender.sendMessage("§7• §6" + rs1.getString("lastNickname") + " §7(§6First§f: §e" + rs1.getString("firstSeen") + " §7/ §bLast: §e" + rs1.getString("lastSeen"));
                                    }
                                }
                            }
                        }
                    } else sender.sendMessage("§cLe joueur " + playerName + " ne s'est jamais connecté sur le serveur !");
                    sender.sendMessage("§8§m------------------------------------------");
                }
            } catch (SQLException e) {
                // fall back to the player table
                try (Connection connection = MysqlDatabase.getConnection()) {
                    try (PreparedStatement ps1 = connection.prepareStatement("select ip, firstjoin, lastjoin FROM player WHERE playername = ? LIMIT 1")) {
                        ps1.setString(1, playerName);
                        try (ResultSet rs = ps1.executeQuery()) {
                            sender.sendMessage("§8§m------------------------------------------");
                            sender.sendMessage("§f§lDoubles Comptes de " + playerName);
                            sender.sendMessage(" ");
                            if (rs.next()) {
                                // Scrollable for the same probe-then-rewind pattern as above. Each
                                // account with the same `ip`, including the queried one, is listed
                                // by name only.
                                try (PreparedStatement ps2 = connection.prepareStatement("SELECT playername, firstjoin, lastjoin FROM player WHERE ip = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
                                    ps2.setString(1, rs.getString("ip"));
                                    ResultSet rs1 = ps2.executeQuery();
                                    if (rs1.next()) {
                                        rs1.beforeFirst();
                                        while (rs1.next()) {
                                            sender.sendMessage("§7• §3" + rs1.getString("playername"));
                                        }
                                    }
                                }
                            } else sender.sendMessage("§cLe joueur " + playerName + " ne s'est jamais connecté sur le serveur !");
                            sender.sendMessage("§8§m------------------------------------------");
                        }
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Writes the given byte into the `msg` column of this player's row. Only MySQL changes: the
     * profile and the Redis copy are untouched, and errors are only printed.
     */
    public static void toggleMessage(ProxiedPlayer player, byte state) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                try (PreparedStatement ps = connection.prepareStatement("UPDATE `player` SET `msg`=? WHERE `uuid`=? LIMIT 1")) {
                    ps.setByte(1, state);
                    ps.setString(2, player.getUniqueId().toString());
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Same pattern as toggleMessage, for the `friendrequest` column. The state byte is stored as
     * given, with no range check.
     */
    public static void toggleFriendRequest(ProxiedPlayer player, byte state) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                try (PreparedStatement ps = connection.prepareStatement("UPDATE `player` SET `friendrequest`=? WHERE `uuid`=? LIMIT 1")) {
                    ps.setByte(1, state);
                    ps.setString(2, player.getUniqueId().toString());
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Send all information from player (server, mods, rank, etc..)
     *
     *
     * @param playerName Name of Player
     * @param sender Player command sender
     */
    public static void sendAllInformationFromPlayer(String playerName, CommandSender sender) {
        // Builds a staff report from one row looked up by exact player name. Live data (server,
        // mods) comes from the proxy when the player is online; otherwise the last join time is
        // shown instead.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                try (PreparedStatement ps = connection.prepareStatement("select uuid, prefix, rankname, firstjoin, lastjoin, timeplayed, welcome, discordid FROM player WHERE playername = ? LIMIT 1")) {
                    ps.setString(1, playerName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            sender.sendMessage("§8§m------------------------------------------");
                            sender.sendMessage("§f§lInformations de " + playerName);
                            sender.sendMessage(" ");

                            // Online status is decided by the proxy's name lookup, not by the
                            // `status` column. The lookup is repeated for each live field below.
                            if (ProxyServer.getInstance().getPlayer(playerName) != null) {
                                sender.sendMessage("§fConnecté§7: §aOui");
                                sender.sendMessage("§fServeur (Bungee)§7: §a" + ProxyServer.getInstance().getPlayer(playerName).getServer().getInfo().getName());
                                // Each reported mod goes both to the console and to the sender as
                                // one line with its id and version.
                                for (final Map.Entry<String, String> entry : ProxyServer.getInstance().getPlayer(playerName).getModList().entrySet()) {
                                    System.out.println("Mod ID: " + entry.getKey() + ", Version: " + entry.getValue());
                                    sender.sendMessage("§fMod §7: §a" + entry.getKey() + ", Version: " + entry.getValue());
                                }

                            } else {
                                sender.sendMessage("§fConnecté§7: §cNon");
                                // `lastjoin` is stored as an int of epoch seconds and shown only
                                // for offline players, formatted by DateUtils.unixToTime.
                                sender.sendMessage("§fDernière connexion§7: §b" + DateUtils.unixToTime(rs.getInt("lastjoin")));
                            }

                            // The rank is displayed through the plugin config key
                            // "Ranks.<rankname>.prefix", so rank name "Joueur" reads
                            // "Ranks.Joueur.prefix".
                            sender.sendMessage("§fGrade§7: " + UBungee.getInstance().getConfig().getString("Ranks." + rs.getString("rankname") + ".prefix"));
                            // getObject tells a NULL prefix apart from a stored one, so players
                            // without a custom prefix get the "Aucun" line.
                            if (rs.getObject("prefix") != null) {
                                sender.sendMessage("§fPrefix§7: " + rs.getString("prefix"));
                            } else {
                                sender.sendMessage("§fPrefix§7: §7Aucun");
                            }

                            if (rs.getObject("welcome") != null) {
                                // The stored welcome text may contain the %player% placeholder,
                                // which is replaced with the looked-up name before display.
                                sender.sendMessage("§fMessage de bienvenue§7: " + rs.getString("welcome").replace("%player%", playerName));
                            }

                            if (rs.getObject("discordid") != null) {
                                // Shown only when a Discord id is stored. It is read as a long to
                                // match the type setDiscordID writes.
                                sender.sendMessage("§fDiscord-ID§7: " + rs.getLong("discordid"));
                            }

                            sender.sendMessage("§fPremière connexion§7: §b" + DateUtils.unixToTime(rs.getInt("firstjoin")));
                            // `timeplayed` holds seconds, the sum of the session lengths added in
                            // onPlayerLeave, formatted by DateUtils.secToTime.
                            sender.sendMessage("§fTemps de jeu total§7: §b" + DateUtils.secToTime(rs.getInt("timeplayed")));

                            sender.sendMessage("§8§m------------------------------------------");
                        } else {
                            sender.sendMessage("§cLe joueur " + playerName + " ne s'est jamais connecté sur le serveur !");
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Change player rank
     *
     *
     * @param playername name of player
     * @param rankname name of rank
     * @param commandSender player who apply it
     */
    public static void changePlayerRank(String playername, String rankname, CommandSender commandSender) {
        // Order: resolve the UUID, update any local profile, patch the Redis copy, publish on
        // "updateRank", write MySQL, then log. An SQLException is rethrown as RuntimeException and
        // completes this future exceptionally instead of being printed.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                final String uuid;
                final ProxiedPlayer proxiedPlayer = UBungee.getInstance().getProxy().getPlayer(playername);
                if (proxiedPlayer == null) {
                    // The statement is declared outside the try and listed in the resource header,
                    // so it is closed together with the result set.
                    PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM player WHERE playername = ? LIMIT 1");
                    ps.setString(1, playername);
                    try (ps; ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            uuid = rs.getString("uuid");
                            commandSender.sendMessage("§c§lBWR §f§l▏ §7Changement du grade de §b" + playername + " §7pour le grade " + rankname);
                        } else {
                            commandSender.sendMessage("§7Le joueur " + playername + " n'existe pas !");
                            // Returns from the task before any profile, Redis or MySQL change, so
                            // an unknown name changes nothing.
                            return;
                        }
                    }
                } else {
                    commandSender.sendMessage("§c§lBWR §f§l▏ §7Changement du grade de §b" + playername + " §7pour le grade " + rankname);
                    uuid = proxiedPlayer.getUniqueId().toString();
                }
                // Only a profile held in this proxy's PlayerManager is updated in memory. The null
                // check covers players with no profile here.
                final PlayerProfile playerProfile = PlayerManager.get(UUID.fromString(uuid));
                if (playerProfile != null) {
                    playerProfile.setRankPrefix(Permission.getPrefixByRank(rankname));
                    playerProfile.setRankName(rankname);
                }
                // The cached JSON is patched only if an entry already exists. It is read as a flat
                // map of strings, so "rankname" and "rankprefix" are replaced and every other key
                // is written back.
                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    final String playerData = jedis.hget("players", uuid);
                    if (playerData != null) {
                        HashMap<String, String> resultMap = new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>() {}.getType());
                        resultMap.put("rankname", rankname);
                        resultMap.put("rankprefix", Permission.getPrefixByRank(rankname));
                        jedis.hset("players", uuid, new Gson().toJson(resultMap));
                    }
                }
                // The rank change is published on the "updateRank" channel with uuid, name, prefix
                // and tab priority. It is sent before the MySQL write, so subscribers can act
                // before the row changes.
                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    HashMap<String, String> resultMap = new HashMap<>();
                    resultMap.put("uuid", uuid);
                    resultMap.put("rankname", rankname);
                    resultMap.put("rankprefix", Permission.getPrefixByRank(rankname));
                    resultMap.put("tabpriority", Permission.getStringPriorityByRank(rankname));

                    jedis.publish("updateRank", new Gson().toJson(resultMap));
                }

                try (PreparedStatement ps4 = connection.prepareStatement("UPDATE `player` SET `rankname`=? WHERE `uuid`=? LIMIT 1")) {
                    ps4.setString(1, rankname);
                    ps4.setString(2, uuid);
                    ps4.executeUpdate();
                    // The Discord log entry is sent only after executeUpdate returns without
                    // throwing, and it names the sender who made the change.
                    DiscordLogger.print("Changement du grade de **" + playername + "** pour le grade **" + rankname + "** éffectuer par " + commandSender.getName(), UBungee.getInstance().getConfig().getString("discord.join"));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Change player welcome message
     *
     *
     * @param playername name of player
     * @param welcomeMessage Message of welcome
     * @param commandSender player who apply it
     */
    public static void changePlayerWelcomeMessage(String playername, String welcomeMessage, CommandSender commandSender) {
        // Same resolve, patch Redis, write MySQL order as changePlayerRank. It sends no success
        // message and publishes nothing.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                final String uuid;
                final ProxiedPlayer proxiedPlayer = UBungee.getInstance().getProxy().getPlayer(playername);
                if (proxiedPlayer == null) {
                    PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM player WHERE playername = ? LIMIT 1");
                    ps.setString(1, playername);
                    try (ps; ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            uuid = rs.getString("uuid");
                        } else {
                            commandSender.sendMessage("§7Le joueur " + playername + " n'existe pas !");
                            return;
                        }
                    }
                } else {
                    uuid = proxiedPlayer.getUniqueId().toString();
                }
                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    String playerData = jedis.hget("players", uuid);
                    if (playerData != null) {
                        HashMap<String, String> resultMap = new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>() {}.getType());
                        // A null message removes the "welcome" key from the cached JSON instead of
                        // storing a null value. MySQL receives the same argument.
                        if (welcomeMessage == null) {
                            resultMap.remove("welcome");
                        } else {
                            resultMap.put("welcome", welcomeMessage);
                        }
                        jedis.hset("players", uuid, new Gson().toJson(resultMap));
                    }
                }

                try (PreparedStatement ps4 = connection.prepareStatement("UPDATE `player` SET `welcome`=? WHERE `uuid`=? LIMIT 1")) {
                    ps4.setString(1, welcomeMessage);
                    ps4.setString(2, uuid);
                    ps4.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Change player prefix
     *
     *
     * @param playername name of player
     * @param prefix player prefix
     * @param commandSender player who apply it
     */
    public static void changePlayerPrefix(String playername, String prefix, CommandSender commandSender) {
        // Same flow as changePlayerWelcomeMessage for the `prefix` column. Only Redis and MySQL
        // are changed; the in-memory PlayerProfile prefix is left as it is.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                final String uuid;
                final ProxiedPlayer proxiedPlayer = UBungee.getInstance().getProxy().getPlayer(playername);
                if (proxiedPlayer == null) {
                    try (PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM player WHERE playername = ? LIMIT 1")) {
                        ps.setString(1, playername);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()) {
                            uuid = rs.getString("uuid");
                        } else {
                            commandSender.sendMessage("§7Le joueur " + playername + " n'existe pas !");
                            return;
                        }
                    }
                } else {
                    uuid = proxiedPlayer.getUniqueId().toString();
                }
                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    final String playerData = jedis.hget("players", uuid);
                    if (playerData != null) {
                        HashMap<String, String> resultMap = new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>() {}.getType());
                        // A null prefix removes the key from the cached JSON. In initPlayerData a
                        // missing prefix makes the rank prefix apply.
                        if (prefix == null) {
                            resultMap.remove("prefix");
                        } else {
                            resultMap.put("prefix", prefix);
                        }
                        jedis.hset("players", uuid, new Gson().toJson(resultMap));
                    }
                }

                try (PreparedStatement ps4 = connection.prepareStatement("UPDATE `player` SET `prefix`=? WHERE `uuid`=? LIMIT 1")) {
                    ps4.setString(1, prefix);
                    ps4.setString(2, uuid);
                    ps4.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Change player emote
     *
     *
     * @param playername name of player
     * @param emote player choose emote
     * @param commandSender player who apply it
     */
    public static void changePlayerEmote(String playername, String emote, CommandSender commandSender) {
        // Same flow as changePlayerPrefix, but the value lives under "chattag" in both the Redis
        // JSON and the MySQL column.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                final String uuid;
                final ProxiedPlayer proxiedPlayer = UBungee.getInstance().getProxy().getPlayer(playername);
                if (proxiedPlayer == null) {
                    try (PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM player WHERE playername = ? LIMIT 1")) {
                        ps.setString(1, playername);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()) {
                            uuid = rs.getString("uuid");
                        } else {
                            commandSender.sendMessage("§7Le joueur " + playername + " n'existe pas !");
                            return;
                        }
                    }
                } else {
                    uuid = proxiedPlayer.getUniqueId().toString();
                }
                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    final String playerData = jedis.hget("players", uuid);
                    if (playerData != null) {
                        HashMap<String, String> resultMap = new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>() {}.getType());
                        if (emote == null) {
                            resultMap.remove("chattag");
                        } else {
                            resultMap.put("chattag", emote);
                        }
                        jedis.hset("players", uuid, new Gson().toJson(resultMap));
                    }
                }

                try (PreparedStatement ps4 = connection.prepareStatement("UPDATE `player` SET `chattag`=? WHERE `uuid`=? LIMIT 1")) {
                    ps4.setString(1, emote);
                    ps4.setString(2, uuid);
                    ps4.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }


    /**
     * Set player discord id
     *
     * @param playerName name of player
     * @param discordId id of discord
     * @param sender player who apply it
     */
    public static void setDiscordID(String playerName, Long discordId, CommandSender sender) {
        // Sets or clears a player's Discord id by name. For an online player the profile JSON is
        // also updated. The same confirmation text is sent whether the id was set or cleared.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                final String uuid;
                final ProxiedPlayer proxiedPlayer = UBungee.getInstance().getProxy().getPlayer(playerName);

                if (proxiedPlayer == null) {
                    try (PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM player WHERE playername = ? LIMIT 1")) {
                        ps.setString(1, playerName);
                        ResultSet rs = ps.executeQuery();
                        if (rs.next()) {
                            uuid = rs.getString("uuid");
                        } else {
                            // Shown when the name has no row. The task stops here, so neither
                            // Redis nor MySQL is touched.
                            sender.sendMessage("§b§lDISCORD §f§l▏ §fSon compte Discord a déjà été reset/existe pas !");
                            return;
                        }
                    }
                } else {
                    uuid = proxiedPlayer.getUniqueId().toString();
                    // For an online player this requires PlayerManager to hold a profile with a
                    // JSON object.
                    final PlayerProfile playerProfile = PlayerManager.get(proxiedPlayer);
                    playerProfile.getJson().remove("discordid");
                    // Removing the key first and then putting the value leaves the key absent for
                    // a null id, because org.json's put with a null value removes the key.
                    playerProfile.getJson().put("discordid", discordId);
                }

                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    final String playerData = jedis.hget("players", uuid);
                    if (playerData != null) {
                        HashMap<String, String> resultMap = new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>() {}.getType());
                        // Redis stores the id as a string, e.g. 123 becomes "123", matching the
                        // flat string map used for the whole entry.
                        if (discordId == null) {
                            resultMap.remove("discordid");
                        } else {
                            resultMap.put("discordid", String.valueOf(discordId));
                        }
                        jedis.hset("players", uuid, new Gson().toJson(resultMap));
                    }
                }

                // Two statements are needed because setLong takes a primitive long: passing a null
                // Long would throw when unboxed, so clearing uses a literal NULL.
                final PreparedStatement ps4;
                if (discordId == null) {
                    ps4 = connection.prepareStatement("UPDATE `player` SET `discordid`=NULL WHERE `uuid`=? LIMIT 1");
                    ps4.setString(1, uuid);
                } else {
                    ps4 = connection.prepareStatement("UPDATE `player` SET `discordid`=? WHERE `uuid`=? LIMIT 1");
                    ps4.setLong(1, discordId);
                    ps4.setString(2, uuid);
                }
                ps4.executeUpdate();
                ps4.close();

                sender.sendMessage("§b§lDISCORD §f§l▏ §fCompte Discord de §a§l" + playerName + " §freset avec succès !");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }
    /**
     * Same update for a connected player, with no name lookup. PlayerManager must hold a profile
     * for the player, because its JSON is changed before any database work.
     */
    public static void setDiscordID(ProxiedPlayer player, Long discordId) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                final String uuid = player.getUniqueId().toString();
                final PlayerProfile playerProfile = PlayerManager.get(player);
                playerProfile.getJson().remove("discordid");
                playerProfile.getJson().put("discordid", discordId);

                try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
                    final String playerData = jedis.hget("players", uuid);
                    if (playerData != null) {
                        HashMap<String, String> resultMap = new Gson().fromJson(playerData, new TypeToken<HashMap<String, String>>() {}.getType());
                        if (discordId == null) {
                            resultMap.remove("discordid");
                        } else {
                            resultMap.put("discordid", String.valueOf(discordId));
                        }
                        jedis.hset("players", uuid, new Gson().toJson(resultMap));
                    }
                }

                final PreparedStatement ps4;
                if (discordId == null) {
                    ps4 = connection.prepareStatement("UPDATE `player` SET `discordid`=NULL WHERE `uuid`=? LIMIT 1");
                    ps4.setString(1, uuid);
                } else {
                    ps4 = connection.prepareStatement("UPDATE `player` SET `discordid`=? WHERE `uuid`=? LIMIT 1");
                    ps4.setLong(1, discordId);
                    ps4.setString(2, uuid);
                }
                ps4.executeUpdate();
                ps4.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Lists the names of everyone with the given rank, using the config prefix for the heading and
     * its colour for each name. For the "Joueur" rank only the first 250 names are shown.
     */
    public static void sendAllRankByPlayer(String rankname, CommandSender sender) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                // Scrollable so the probe with next() can be undone by beforeFirst before the full
                // read.
                try (PreparedStatement ps = connection.prepareStatement("SELECT playername FROM player WHERE rankname = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
                    ps.setString(1, rankname);
                    try (ResultSet rs = ps.executeQuery()) {
                        final String rankPrefix = UBungee.getInstance().getConfig().getString("Ranks." + rankname + ".prefix");
                        // The first two characters of the configured prefix are the colour code,
                        // so "§7Joueur" gives "§7", which is put before each listed name.
                        final String rankColor = rankPrefix.substring(0, 2);
                        sender.sendMessage(" ");
                        sender.sendMessage("§f§lVoici les joueurs qui possèdent le rang " + rankPrefix);
                        sender.sendMessage(" ");
                        if (rs.next()) {
                            if (!rankname.equals("Joueur")) {
                                final LinkedList<String> playerList = new LinkedList<>();
                                rs.beforeFirst();
                                while (rs.next()) {
                                    playerList.add(rs.getString("playername"));
                                }
                                sender.sendMessage("§f(" + playerList.size() + ") " + playerList.stream().map(player -> rankColor + player).collect(Collectors.joining("§7, ")));
                            } else {
                                final LinkedList<String> playerList = new LinkedList<>();
                                rs.beforeFirst();
                                while (rs.next()) {
                                    playerList.add(rs.getString("playername"));
                                }
                                // The count shows the full list size while only the first 250
                                // names are joined. With 900 players, "(900)" is printed followed
                                // by 250 names, and Math.min keeps subList in range when fewer
                                // than 250 exist.
                                sender.sendMessage("§f(" + playerList.size() + ") " + playerList.subList(0, Math.min(250, playerList.size())).stream().map(player -> rankColor + player).collect(Collectors.joining("§7, ")));
                                sender.sendMessage("§7La liste à été réduite à 250 personnes pour ce grade !");
                            }
                        } else {
                            // An empty result for any rank, including "Joueur", gets this message
                            // instead of a list.
                            sender.sendMessage("§cAucun joueur ne possède ce grade !");
                        }
                        sender.sendMessage(" ");
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }
}
