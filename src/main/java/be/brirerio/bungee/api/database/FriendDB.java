/*
 * Stores and reads friendships in the MySQL `friends` table without blocking the caller, running
 * each statement on the shared pool from MultiThread. Each statement uses a connection from
 * MysqlDatabase that try-with-resources closes when the statement ends. addFriend writes one row,
 * and the lookup matches the player on either side of that row, so both players see the
 * friendship.
 */
package be.brirerio.bungee.api.database;

import be.brirerio.bungee.api.utils.MultiThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The `friends` table: one row per friendship, seen from both sides, so a friendship shows in
 * both players' lists.
 */
public class FriendDB {

    /**
     * Uses the UUID's string form, the same form addFriend stores, so the lookup matches the
     * stored rows.
     */
    public static CompletableFuture<List<String>> getFriendListFromDatabase(UUID uuid) {
        return getFriendListFromDatabase(uuid.toString());
    }

    /**
     * Completes with the friends' names, or an empty list when the query fails.
     */
    public static CompletableFuture<List<String>> getFriendListFromDatabase(String uuid) {
        // The list is created inside the task, so each call fills its own list.
        return CompletableFuture.supplyAsync(() -> {
            List<String> friends = new ArrayList<>();
            try (Connection connection = MysqlDatabase.getConnection();
                 PreparedStatement ps = connection.prepareStatement("SELECT friend_name FROM friends WHERE player_uuid=? UNION SELECT player_name FROM friends WHERE friend_uuid=?")) {
                // The same id fills both placeholders. The first SELECT finds friends this player
                // added, and the second finds players who added this one. UNION drops repeated
                // names, and with no ORDER BY the order of the names is not fixed.
                ps.setString(1, uuid);
                ps.setString(2, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        friends.add(rs.getString(1));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return friends;
        }, MultiThread.getThreadPool());
    }

    /**
     * Returns nothing, so a caller can neither wait for the insert nor learn that it failed, which
     * is only printed. Nothing checks for an existing row, so calling this twice stores two rows,
     * and the UNION in the lookup then hides the repeat.
     */
    public static void addFriend(UUID playerUUID, String playerName, UUID friendUUID, String friendName) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection();
                 PreparedStatement ps = connection.prepareStatement("INSERT INTO `friends` (`player_uuid`, `player_name`, `friend_uuid`, `friend_name`) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, playerName);
                ps.setString(3, friendUUID.toString());
                ps.setString(4, friendName);
                // Only the player-to-friend direction is written, because the lookup also reads
                // the reverse direction.
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }, MultiThread.getThreadPool());
    }
}
