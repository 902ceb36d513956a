/*
 * Manages player clans stored in MySQL, from creating, joining, leaving, kicking and ranking
 * members to editing a clan and listing clans or members. Every public method hands its work to
 * CompletableFuture.runAsync on the MultiThread pool, so callers return at once and all replies
 * reach the player as chat messages sent from that pool. Each task opens its own MysqlDatabase
 * connection and first checks the caller's in-memory PlayerProfile, whose clan rank, clan name and
 * clan id mirror the clanrank, clanprefix and clanid columns of the `player` table. Changes are
 * written to the `clan` and `player` tables and then copied onto online profiles from
 * PlayerManager. Ranks are the plain strings Owner, CoOwner, Mod and Member, and clan.membersize
 * goes up by one on each join and down by one on each leave or kick. An SQLException ends the task
 * through the empty catch, so the player gets no message for that step.
 */
package be.brirerio.bungee.clan;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.MysqlDatabase;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.api.utils.DateUtils;
import be.brirerio.bungee.api.utils.MultiThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Holds only static methods and no fields, so every bit of state lives in the database and in the
 * PlayerProfile objects kept by PlayerManager.
 */
public class ClanDatabase {

    /**
     * Puts the player into the clan with this id as a Member. Unlike joinClan, it looks the clan
     * up by id and never checks the clan's public or private status.
     */
    public static void forceJoinClan(ProxiedPlayer player, int clanId) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                // A null clan rank marks a clanless player here; createClan and leaveClan test the
                // clan name instead, and every path in this class sets or clears the two together.
                if (profile.getClanRank() != null) {
                    player.sendMessage("§cERREUR: Tu es déjà dans un clan.");
                    return;
                }

                try (PreparedStatement ps1 = connection.prepareStatement("SELECT name, id, prefix, status FROM clan WHERE id=?")) {

                    ps1.setInt(1, clanId);
                    ResultSet rs = ps1.executeQuery();

                    if (rs.next()) {
                        String clanPrefix = rs.getString("prefix");

                        // The profile's clan name field holds the clan prefix, not the clan name,
                        // and that prefix is what setClanName receives across this class.
                        profile.setClanName(clanPrefix);
                        profile.setClanRank("Member");
                        profile.setClanId(clanId);

                        // Writes the same three values into the player's row, found by the UUID in
                        // its string form, so the table and the in-memory profile agree.
                        try (PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanid`=?, `clanprefix`=?, `clanrank`=? WHERE `uuid`=?")) {
                            ps3.setInt(1, clanId);
                            ps3.setString(2, clanPrefix);
                            ps3.setString(3, "Member");
                            ps3.setString(4, player.getUniqueId().toString());
                            ps3.executeUpdate();
                        }

                        // The profile was given the new clan id above, so the joining player
                        // matches this test too and sees the broadcast along with the online
                        // members.
                        for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                            if (pl.getClanId() == rs.getInt("id")) {
                                pl.getPlayer().sendMessage("§9§lClan §f§l» §cLe joueur §b" + player.getName() + " §aa rejoint le clan.");
                            }
                        }

                        // The count is raised inside SQL (membersize+1), so the stored value is
                        // read and changed on the database side rather than from a copy held here.
                        PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `membersize`=membersize+1 WHERE `id`=?");
                        ps2.setInt(1, rs.getInt("id"));
                        ps2.executeUpdate();
                        ps2.close();

                    } else {
                        player.sendMessage("§cERREUR: Clan introuvable.");
                    }
                    rs.close();
                }
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Adds the same reward to the total, daily and weekly counters of one clan; with xpReward 50
     * each of xp, xpday and xpweek goes up by 50. An unknown clanId changes no row and gives no
     * sign of it.
     */
    public static void addXpFromId(int clanId, int xpReward) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `clan` SET `xp`=xp+?, `xpday`=xpday+?, `xpweek`=xpweek+? WHERE `id`=? LIMIT 1")) {
                preparedStatement.setInt(1, xpReward);
                preparedStatement.setInt(2, xpReward);
                preparedStatement.setInt(3, xpReward);
                preparedStatement.setInt(4, clanId);
                preparedStatement.executeUpdate();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Creates a clan named after the argument with the caller as Owner. It needs the caller to be
     * clanless, the name to pass the pattern and no clan with that name to exist yet.
     */
    public static void createClan(ProxiedPlayer player, String clan) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                // A non-null clan name on the profile means the caller already belongs to a clan,
                // whether or not they own it.
                if (profile.getClanName() != null) {
                    player.sendMessage("§cERREUR: Vous possédez déjà un clan !");
                    return;
                }

                // Allows 2 to 10 letters, digits or underscores: "ab" and "Red_Team" pass, while
                // "a", "abcdefghijk" and "my clan" are refused.
                Pattern p = Pattern.compile("^[a-zA-Z0-9_]{2,10}$");
                if (!p.matcher(clan).matches()) {
                    player.sendMessage("§cERREUR: §cLe nom de la team contient soit plus de 10 caractères ou des caractères invalides");
                    return;
                }

                // Names are compared with an exact match in SQL, so whether "Wolves" and "wolves"
                // count as the same name depends on the column's collation.
                try (PreparedStatement ps1 = connection.prepareStatement("SELECT id FROM clan WHERE name=? LIMIT 1")) {
                    ps1.setString(1, clan);
                    ResultSet rs = ps1.executeQuery();
                    if (!rs.next()) {
                        player.sendMessage("§aCreation du clan §b" + clan + "§a...");
                        // For "Wolves" the prefix becomes "§7[Wolves§7]", the gray brackets
                        // wrapping the name as typed.
                        String clanPrefix = "§7[" + clan + "§7]";

                        PreparedStatement ps2 = connection.prepareStatement("INSERT INTO `clan` (`createdbyuuid`, `createdby`, `name`, `datecreated`, `prefix`, `tag`) VALUES (?, ?, ?, ?, ?, ?)");
                        ps2.setString(1, player.getUniqueId().toString());
                        ps2.setString(2, player.getName());
                        ps2.setString(3, clan);
                        // Current time in whole seconds since the epoch, cast to int and formatted
                        // by DateUtils before it is stored as text.
                        ps2.setString(4, DateUtils.unixToTime((int) (System.currentTimeMillis() / 1000)));
                        ps2.setString(5, clanPrefix);
                        // The lowercase tag is what changePrefixClan checks when it looks for
                        // duplicates, so a new clan keeps its name's tag until the prefix is
                        // changed.
                        ps2.setString(6, clan.toLowerCase());
                        ps2.execute();

                        // The profile gets prefix and rank now but its clan id only once the id
                        // has been read back below.
                        profile.setClanName(clanPrefix);
                        profile.setClanRank("Owner");

                        // The new clan's id is found again by the creator's UUID rather than taken
                        // from the insert, and then copied into the profile and the player row.
                        try (PreparedStatement ps = connection.prepareStatement("SELECT id FROM clan WHERE createdbyuuid = ? LIMIT 1")) {
                            ps.setString(1, player.getUniqueId().toString());
                            ResultSet rsId = ps.executeQuery();
                            if (rsId.next()) {
                                int clanId = rsId.getInt("id");
                                profile.setClanId(clanId);

                                try (PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanid`=?, `clanprefix`=?, `clanrank`=? WHERE `uuid`=?")) {
                                    ps3.setInt(1, clanId);
                                    ps3.setString(2, clanPrefix);
                                    ps3.setString(3, "Owner");
                                    ps3.setString(4, player.getUniqueId().toString());
                                    ps3.executeUpdate();
                                }

                                player.sendMessage("§aClan crée avec succès !");
                            } else {
                                System.err.println("Error for create team");
                            }
                            rsId.close();
                        }
                        ps2.close();
                    } else {
                        player.sendMessage("§cERREUR: le nom de clan §b" + clan + "§c existe déjà !");
                    }
                    rs.close();
                }
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Removes the caller from their clan. An ordinary member just leaves, while the player whose
     * UUID created the clan dissolves it and clears every member.
     */
    public static void leaveClan(ProxiedPlayer player) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanName() == null) {
                    player.sendMessage("§cTu ne possèdes pas de clan.");
                    return;
                }

                int clanId = profile.getClanId();
                String clanPrefix = profile.getClanName();

                // Ownership is decided by the clan's createdbyuuid column, not by the rank string
                // held in the profile.
                PreparedStatement ps1 = connection.prepareStatement("SELECT createdbyuuid FROM clan WHERE id=?");
                ps1.setInt(1, clanId);
                ResultSet rs = ps1.executeQuery();

                if (rs.next()) {
                    // UUIDs are compared as strings, the same form used when the clan was created
                    // and when player rows are written.
                    if (!rs.getString("createdbyuuid").equals(player.getUniqueId().toString())) {

                        PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanid`=NULL, `clanprefix`=NULL, `clanrank`=NULL WHERE `uuid`=?");
                        ps3.setString(1, player.getUniqueId().toString());
                        ps3.executeUpdate();
                        ps3.close();

                        // This broadcast runs before the profile is cleared, so the leaving player
                        // still has the clan id and gets the message as well.
                        for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                            if (pl.getClanId() == clanId) {
                                pl.getPlayer().sendMessage("§9§lClan §f§l» §c§lLe joueur §b§l" + player.getName() + " §ca quitté la team !");
                            }
                        }

                        // Clearing rank, name and id is what makes later commands and clan
                        // broadcasts treat this player as clanless.
                        profile.setClanRank(null);
                        profile.setClanName(null);
                        profile.setClanId(0);

                        // The member count goes down only in this branch, because dissolving the
                        // clan deletes its row instead.
                        PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `membersize`=membersize-1 WHERE `id`=?");
                        ps2.setInt(1, clanId);
                        ps2.execute();
                        ps2.close();
                        rs.close();
                        ps1.close();
                        return;
                    }

                    // Creator path: every online member of the clan, the creator among them, is
                    // told of the deletion and has the clan fields in their profile reset to null
                    // and id 0.
                    for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                        if (pl.getClanId() == clanId) {
                            pl.getPlayer().sendMessage("§9§lClan §f§l» §cLe clan " + clanPrefix + " §ca été supprimé par le leader !");
                            pl.getPlayer().sendMessage("§cTous les membres du clan on été expulsés.");
                            pl.setClanName(null);
                            pl.setClanRank(null);
                            pl.setClanId(0);
                        }
                    }

                    // The clan row is deleted first and then every player row that still points at
                    // its id is cleared, which also reaches members who are offline.
                    PreparedStatement ps2 = connection.prepareStatement("DELETE FROM clan WHERE `id`=?");
                    ps2.setInt(1, clanId);
                    ps2.execute();

                    PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanid`=NULL, `clanprefix`=NULL, `clanrank`=NULL WHERE `clanid`=?");
                    ps3.setInt(1, clanId);
                    ps3.executeUpdate();

                    ps3.close();
                    ps2.close();
                }
                // When no clan row has the profile's id, neither branch runs and the player gets
                // no reply.
                rs.close();
                ps1.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Removes a named player from the caller's clan. The caller must hold a rank other than Member
     * or Mod, and the target must be in the same clan and not be its Owner.
     */
    public static void kickPlayer(ProxiedPlayer player, String kickedPlayerName) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanRank() == null) {
                    player.sendMessage("§cERREUR: Tu ne possèdes pas de clan.");
                    return;
                }
                // Owner and CoOwner get past this check. A CoOwner can therefore kick a Mod or
                // another CoOwner, but never the Owner.
                if (profile.getClanRank().equals("Member") || profile.getClanRank().equals("Mod")) {
                    player.sendMessage("§cERREUR: Tu n'as pas la permission pour faire cette modification.");
                    return;
                }

                // The target is found by player name in the table, so offline players can be
                // kicked too.
                PreparedStatement ps1 = connection.prepareStatement("SELECT playername, clanrank, clanid FROM player WHERE playername=? LIMIT 1");
                ps1.setString(1, kickedPlayerName);
                ResultSet rs = ps1.executeQuery();
                // The clanrank null check comes first because getInt returns 0 for a SQL NULL, and
                // only a row with a real rank and the caller's clan id goes on.
                if (rs.next() && rs.getObject("clanrank") != null
                        && rs.getInt("clanid") == profile.getClanId()) {
                    if (!rs.getString("clanrank").equals("Owner")) {
                        PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanid`=NULL, `clanprefix`=NULL, `clanrank`=NULL WHERE `playername`=?");
                        ps3.setString(1, kickedPlayerName);
                        ps3.executeUpdate();
                        ps3.close();

                        // This broadcast runs before the kicked player's online profile is
                        // cleared, so that player, if connected, still matches the clan id and
                        // sees why they left.
                        for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                            if (pl.getClanId() == rs.getInt("clanid")) {
                                pl.getPlayer().sendMessage("§9§lTEAM §f§l▏ §c" + kickedPlayerName + " §fa été exclu de la team par §c" + player.getName());
                            }
                        }

                        // The proxy returns null for a player who is not connected; in that case
                        // only the database row has been changed.
                        ProxiedPlayer targetPlayer = UBungee.getInstance().getProxy().getPlayer(kickedPlayerName);
                        if (targetPlayer != null) {
                            PlayerProfile kickedProfile = PlayerManager.get(targetPlayer);
                            kickedProfile.setClanRank(null);
                            kickedProfile.setClanName(null);
                            kickedProfile.setClanId(0);
                        }

                        PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `membersize`=membersize-1 WHERE `id`=?");
                        ps2.setInt(1, rs.getInt("clanid"));
                        ps2.executeUpdate();
                        ps2.close();
                    } else {
                        player.sendMessage("§9§lClan §f§l» §cTu ne peux pas exclure le leader du clan.");
                    }
                } else {
                    player.sendMessage("§cERREUR: Le joueur n'existe pas ou n'est pas dans le clan.");
                }
                rs.close();
                ps1.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Sets a member's rank. Only the Owner may do it, only CoOwner, Mod or Member can be given,
     * and the Owner's own rank cannot be changed this way.
     */
    public static void setRank(ProxiedPlayer player, String rankedPlayerName, String rank) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanRank() == null) {
                    player.sendMessage("§cERREUR:▏ Tu ne possèdes pas de clan.");
                    return;
                }
                if (!profile.getClanRank().equals("Owner")) {
                    player.sendMessage("§cERREUR: Tu n'as pas la permission pour faire cette modification.");
                    return;
                }
                // Owner is not in the allowed list, so this path can never create a second Owner.
                if (!rank.equals("CoOwner") && !rank.equals("Mod") && !rank.equals("Member")) {
                    player.sendMessage("§9§lClan §f§l» §cLe format du status est invalide (CoOwner/Mod/Member)");
                    return;
                }

                PreparedStatement ps1 = connection.prepareStatement("SELECT playername, clanrank, clanid FROM player WHERE playername=? LIMIT 1");
                ps1.setString(1, rankedPlayerName);
                ResultSet rs = ps1.executeQuery();
                if (rs.next()) {
                    // A row with a null clanrank belongs to a clanless player; both result objects
                    // are closed on this early exit.
                    if (rs.getObject("clanrank") == null) {
                        player.sendMessage("§cERREUR: §cLe joueur n'existe pas ou n'est pas dans le clan.");
                        rs.close();
                        ps1.close();
                        return;
                    }

                    if (rs.getInt("clanid") == profile.getClanId()) {
                        // The Owner's row is never rewritten, which also stops the Owner from
                        // lowering their own rank.
                        if (!rs.getString("clanrank").equals("Owner")) {

                            PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanrank`=? WHERE `playername`=?");
                            ps3.setString(1, rank);
                            ps3.setString(2, rankedPlayerName);
                            ps3.executeUpdate();
                            ps3.close();

                            // ClanUtils turns the rank string into the colored label shown in the
                            // broadcast.
                            String rankName = new ClanUtils().getColoredRank(rank);
                            for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                                if (pl.getClanId() == rs.getInt("clanid")) {
                                    pl.getPlayer().sendMessage("§9§lClan §f§l» §a Le joueur §b" + rankedPlayerName + " §a a changé de rank pour le grade §3" + rankName + " §apar §b" + player.getName());
                                }
                            }

                            // A connected target gets the new rank in their profile at once; an
                            // offline one has only the database row changed.
                            ProxiedPlayer targetPlayer = UBungee.getInstance().getProxy().getPlayer(rankedPlayerName);
                            if (targetPlayer != null) {
                                PlayerProfile rankedProfile = PlayerManager.get(targetPlayer);
                                rankedProfile.setClanRank(rank);
                            }

                        } else {
                            player.sendMessage("§cERREUR: Tu ne peux pas exclure le leader du clan.");
                        }
                    } else {
                        player.sendMessage("§cERREUR: §cLe joueur n'existe pas ou n'est pas dans le clan.");
                    }
                } else {
                    player.sendMessage("§cERREUR: §cLe joueur n'existe pas ou n'est pas dans le clan.");
                }
                rs.close();
                ps1.close();

            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Sets or clears a clan's description or motd. Any clan rank except Member may do this, so
     * Mod, CoOwner and Owner all can.
     */
    public static void changeStringVariable(ProxiedPlayer player, String column, String value) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {
                PlayerProfile profile = PlayerManager.get(player);

                if (profile.getClanRank() == null) {
                    player.sendMessage("§cERREUR: §cTu ne possèdes pas de clan.");
                    return;
                }
                if (profile.getClanRank().equals("Member")) {
                    player.sendMessage("§cERREUR: §cTu n'as pas la permission pour faire cette modification.");
                    return;
                }

                PreparedStatement ps2;
                // The column argument picks one of two fixed statements, so no user text ever
                // becomes part of the SQL itself; any other column is refused below.
                if (column.equals("description")) {
                    // The word "reset" stores NULL in place of text, so the literal string "reset"
                    // can never be kept as a description.
                    if (value.equals("reset")) {
                        ps2 = connection.prepareStatement("UPDATE `clan` SET `description`=NULL WHERE `id`=?");
                        ps2.setInt(1, profile.getClanId());
                    } else {
                        ps2 = connection.prepareStatement("UPDATE `clan` SET `description`=? WHERE `id`=?");
                        ps2.setString(1, value);
                        ps2.setInt(2, profile.getClanId());
                    }
                } else if (column.equals("motd")) {
                    if (value.equals("reset")) {
                        ps2 = connection.prepareStatement("UPDATE `clan` SET `motd`=NULL WHERE `id`=?");
                        ps2.setInt(1, profile.getClanId());
                    } else {
                        ps2 = connection.prepareStatement("UPDATE `clan` SET `motd`=? WHERE `id`=?");
                        ps2.setString(1, value);
                        ps2.setInt(2, profile.getClanId());
                    }
                } else {
                    player.sendMessage("§cERREUR: §cValeur invalide (description ou motd).");
                    return;
                }
                ps2.executeUpdate();
                ps2.close();

                // Only the two valid columns get this far, so anything that is not "description"
                // here is "motd".
                if (column.equals("description")) {
                    player.sendMessage("§9§lClan §f§l» §fLa description de ta team a été changé avec §asuccès§e:" + value);
                } else {
                    player.sendMessage("§9§lClan §f§l» §fLe motd de ta team a été changé avec §asuccès§e: " + value);
                }
            } catch (SQLException ignored) {
            }

        }, MultiThread.getThreadPool());
    }

    /**
     * Replaces the clan's prefix and tag. Only the Owner may do it, and the new tag must not
     * already belong to any clan.
     */
    public static void changePrefixClan(ProxiedPlayer player, String prefix) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanRank() == null) {
                    player.sendMessage("§cERREUR: §cTu ne possèdes pas de team.");
                    return;
                }
                if (!profile.getClanRank().equals("Owner")) {
                    player.sendMessage("§cERREUR: §cTu n'as pas la permission pour faire cette modification.");
                    return;
                }

                // Unlike the name pattern, this one leaves out underscores: 2 to 10 letters or
                // digits only.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{2,10}$");
                if (!pattern.matcher(prefix).matches()) {
                    player.sendMessage("§cERREUR: §cLe nom du clan contient plus de 10 caractères ou des caractères invalides");
                    return;
                }

                // For "ab1" the prefix becomes "§7[AB1]" and the stored tag "ab1", so tags
                // differing only in case count as the same.
                String clanPrefix = "§7[" + prefix.toUpperCase() + "]";
                // The search covers every clan, the caller's own included, so setting the tag the
                // clan already has is refused as a duplicate.
                PreparedStatement ps1 = connection.prepareStatement("SELECT id FROM clan WHERE tag=? LIMIT 1");
                ps1.setString(1, prefix.toLowerCase());
                ResultSet rs = ps1.executeQuery();
                if (rs.next()) {
                    player.sendMessage("§cERREUR: §cLe tag du clan existe déjà dans un autre!");
                    return;
                }

                PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `prefix`=?, `tag`=? WHERE `id`=?");
                ps2.setString(1, clanPrefix);
                ps2.setString(2, prefix.toLowerCase());
                ps2.setInt(3, profile.getClanId());
                ps2.executeUpdate();
                ps2.close();

                // Every player row of the clan gets the new prefix, offline members included, so
                // their stored clanprefix follows the clan's.
                PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanprefix`=? WHERE `clanid`=?");
                ps3.setString(1, clanPrefix);
                ps3.setInt(2, profile.getClanId());
                ps3.executeUpdate();
                ps3.close();

                // Each online member's message shows their old prefix, read before setClanName
                // replaces it with the new one.
                for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                    if (pl.getClanId() == profile.getClanId()) {
                        pl.getPlayer().sendMessage("§9§lClan §f§l» §aLe tag de l'équipe §b" + pl.getClanName() + " §aà été modifié par §b" + clanPrefix);
                        pl.setClanName(clanPrefix);
                    }
                }

                ps1.close();
                rs.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Renames the caller's clan. Only the Owner may do it, and the new name is stored in
     * lowercase.
     */
    public static void changeNameClan(ProxiedPlayer player, String name) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanRank() == null) {
                    player.sendMessage("§cERREUR: §cTu ne possèdes pas de clan.");
                    return;
                }
                if (!profile.getClanRank().equals("Owner")) {
                    player.sendMessage("§cERREUR: §cTu n'as pas la permission pour faire cette modification.");
                    return;
                }

                // 2 to 10 letters or digits, the longest name that join, info and members look up.
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{2,10}$");
                if (!pattern.matcher(name).matches()) {
                    player.sendMessage("§cERREUR: §cLe nom du clan contient soit plus de 10 caractères soit des caractères invalides");
                    return;
                }

                // The duplicate search uses the lowercased name, the same form written below;
                // "Wolves" is looked up and stored as "wolves".
                PreparedStatement ps1 = connection.prepareStatement("SELECT id FROM clan WHERE name=? LIMIT 1");
                ps1.setString(1, name.toLowerCase());
                ResultSet rs = ps1.executeQuery();
                if (rs.next()) {
                    player.sendMessage("§cERREUR: §cLe nom du clan existe déjà !");
                    return;
                }

                PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `name`=? WHERE `id`=?");
                ps2.setString(1, name.toLowerCase());
                ps2.setInt(2, profile.getClanId());
                ps2.executeUpdate();
                ps2.close();

                // Profiles hold the prefix, not the name, so online members need no profile change
                // here; the message shows the caller's prefix as the clan's current label.
                for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                    if (pl.getClanId() == profile.getClanId()) {
                        pl.getPlayer().sendMessage("§9§lClan §f§l» §aLe nom du clan §b" + profile.getClanName() + " §aà été modifié par §b" + name);
                    }
                }

                ps1.close();
                rs.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Sets whether the clan is public or private. Owner and CoOwner may change it, and joinClan
     * reads this value to decide who can join without an invitation.
     */
    public static void changeStatus(ProxiedPlayer player, String status) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanRank() == null){
                    player.sendMessage("§cERREUR: §cTu ne possèdes pas de clan.");
                    return;
                }
                if (profile.getClanRank().equals("Member") || profile.getClanRank().equals("Mod")) {
                    player.sendMessage("§cERREUR: §cTu n'as pas la permission pour faire cette modification.");
                    return;
                }
                // Only the two exact lowercase words are accepted; "Public" is refused.
                if (!status.equals("public") && !status.equals("private")) {
                    player.sendMessage("§cERREUR: §cLe format du status est invalide (public/private)");
                    return;
                }

                PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `status`=? WHERE `id`=?");
                ps2.setString(1, status);
                ps2.setInt(2, profile.getClanId());
                ps2.executeUpdate();
                
                ps2.close();
                player.sendMessage("§cERREUR: §fLe status du clan a été mis en §a" + status + " §favec succès.");
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Shows one clan's details. When yourClan is true it uses the caller's clan id and ignores
     * clanName; otherwise it checks the name against the pattern and looks the clan up by name.
     */
    public static void sendClanInformation(ProxiedPlayer player, String clanName, Boolean yourClan) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                if (!yourClan) {
                    Pattern p = Pattern.compile("^[a-zA-Z0-9_]{2,10}$");
                    if (!p.matcher(clanName).matches()) {
                        player.sendMessage("§9§lTEAM §f§l▏ §cLe nom de la recherche de la team contient soit plus de 10 caractères ou des caractères invalides");
                        return;
                    }
                }

                PreparedStatement ps1;
                if (!yourClan) {
                    // Both branches read the same columns, so the display below works the same
                    // whichever way the clan was found.
                    ps1 = connection.prepareStatement("SELECT name, prefix, status, xp, xpday, xpweek, description, createdby, membersize FROM clan WHERE name=? LIMIT 1");
                    ps1.setString(1, clanName);
                } else {
                    PlayerProfile profile = PlayerManager.get(player);
                    if (profile.getClanRank() == null) {
                        player.sendMessage("§cERREUR: §cTu dois posséder un clan.");
                        return;
                    }
                    ps1 = connection.prepareStatement("SELECT name, prefix, status, xp, xpday, xpweek, description, createdby, membersize FROM clan WHERE id=? LIMIT 1");
                    ps1.setInt(1, profile.getClanId());
                }

                ResultSet rs = ps1.executeQuery();

                if (rs.next()) {
                    // A clan has no description until one is set, and "reset" clears it again
                    String description = rs.getString("description");
                    player.sendMessage(" ");
                    player.sendMessage("                §a§l" + rs.getString("name"));
                    player.sendMessage(" ");
                    player.sendMessage(" §f❘ §eLeader: §f" + rs.getString("createdby"));
                    player.sendMessage(" §f❘ §eJoueur(s): §f" + rs.getInt("membersize"));
                    player.sendMessage(" §f❘ §eTAG: §f" + rs.getString("prefix"));
                    // An ampersand in the description is turned into a section sign, so "&aHello"
                    // is shown in color with the code the server uses.
                    player.sendMessage(" §f❘ §eDescription: §f" + (description == null ? "" : description.replace("&", "§")));
                    player.sendMessage(" §f❘ §eXP Globaux: §f" + rs.getInt("xp"));
                    player.sendMessage(" §f❘ §eXP Journalier: §f" + rs.getInt("xpday"));
                    player.sendMessage(" §f❘ §eXP Hebdomadaire: §f" + rs.getInt("xpweek"));
                    player.sendMessage(" §f❘ §eStatus: §f" + rs.getString("status"));
                    player.sendMessage(" ");
                } else {
                    player.sendMessage("§cERREUR: Clan introuvable.");
                }
                rs.close();
                ps1.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Adds the caller to the clan with this name as a Member. With isInvitation false the clan's
     * status must be exactly "public"; with it true the status is not checked.
     */
    public static void joinClan(ProxiedPlayer player, String clanName, Boolean isInvitation) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PlayerProfile profile = PlayerManager.get(player);
                if (profile.getClanRank() != null) {
                    player.sendMessage("§cERREUR: Tu es déjà dans un clan.");
                    return;
                }

                Pattern p = Pattern.compile("^[a-zA-Z0-9_]{2,10}$");
                if (!p.matcher(clanName).matches()) {
                    player.sendMessage("§cERREUR: §cLe nom de la recherche du clan contient soit plus de 10 caractères, soit des caractères invalides");
                    return;
                }

                PreparedStatement ps1 = connection.prepareStatement("SELECT name, id, prefix, status FROM clan WHERE name=?");
                ps1.setString(1, clanName);
                ResultSet rs = ps1.executeQuery();

                if (rs.next()) {
                    // An invitation skips this check, so private clans can still be joined through
                    // that path.
                    if (!isInvitation && !rs.getString("status").equals("public")) {
                        player.sendMessage("§cERREUR: §cL'accès public a été fermée par le Leader.");
                        rs.close();
                        ps1.close();
                        return;
                    }

                    // The profile is set from the clan row before the database write, and the
                    // broadcast below then reaches the new member too.
                    profile.setClanName(rs.getString("prefix"));
                    profile.setClanRank("Member");
                    profile.setClanId(rs.getInt("id"));

                    PreparedStatement ps3 = connection.prepareStatement("UPDATE `player` SET `clanid`=?, `clanprefix`=?, `clanrank`=? WHERE `uuid`=?");
                    ps3.setInt(1, rs.getInt("id"));
                    ps3.setString(2, rs.getString("prefix"));
                    ps3.setString(3, "Member");
                    ps3.setString(4, player.getUniqueId().toString());
                    ps3.executeUpdate();
                    ps3.close();

                    for (PlayerProfile pl : PlayerManager.getPlayers().values()) {
                        if (pl.getClanId() == rs.getInt("id")) {
                            pl.getPlayer().sendMessage("§9§lClan §f§l» §cLe joueur §b" + player.getName() + " §aa rejoint le clan.");
                        }
                    }

                    // Raises the clan's member count by one, matching the drop on leave and kick.
                    PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `membersize`=membersize+1 WHERE `id`=?");
                    ps2.setInt(1, rs.getInt("id"));
                    ps2.executeUpdate();
                    ps2.close();

                } else {
                    player.sendMessage("§cERREUR: Clan introuvable.");
                }
                rs.close();
                ps1.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Lists a clan's members grouped by rank along with an online count. The clan is either the
     * one named, after a pattern check and id lookup, or the caller's own clan.
     */
    public static void sendMemberList(ProxiedPlayer player, String clanName, Boolean yourClan) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                if (!yourClan) {
                    Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]{2,10}$");
                    if (!pattern.matcher(clanName).matches()) {
                        player.sendMessage("§cERREUR: §cLe nom de la recherche du clan contient soit plus de 10 caractères, soit des caractères invalides");
                        return;
                    }
                }

                PreparedStatement ps1;
                if (!yourClan) {
                    // For a named clan the id is looked up first, because player rows point at
                    // clans by id, not by name.
                    PreparedStatement ps2 = connection.prepareStatement("SELECT id FROM clan WHERE name=? LIMIT 1");
                    ps2.setString(1, clanName);
                    ResultSet rs2 = ps2.executeQuery();
                    if (!rs2.next()) {
                        player.sendMessage("§cERREUR: Clan introuvable.");
                        ps2.close();
                        return;
                    }

                    // At most 150 player rows are read, so the totals shown below cover no more
                    // than 150 members.
                    ps1 = connection.prepareStatement("SELECT clanrank, playername, status FROM `player` WHERE clanid=? LIMIT 150");
                    // The id is read from rs2 before ps2 is closed, since closing a statement also
                    // closes its result set.
                    ps1.setInt(1, rs2.getInt("id"));
                    ps2.close();
                } else {
                    PlayerProfile profile = PlayerManager.get(player);
                    if (profile.getClanRank() == null) {
                        player.sendMessage("§cERREUR: §cVous n'êtes pas dans un clan.");
                        return;
                    }
                    ps1 = connection.prepareStatement("SELECT clanrank, playername, status FROM `player` WHERE clanid=? LIMIT 150");
                    ps1.setInt(1, profile.getClanId());
                }

                ResultSet rs = ps1.executeQuery();

                // isBeforeFirst is true only when the query returned at least one row; a clan with
                // no player rows is reported as not found.
                if (rs.isBeforeFirst()) {
                    List<String> owners = new ArrayList<>();
                    List<String> coOwners = new ArrayList<>();
                    List<String> modos = new ArrayList<>();
                    List<String> members = new ArrayList<>();
                    int online = 0;
                    while (rs.next()) {
                        // A row counts as online when its status column is non-null; the count feeds the
                        // "Connecté(s)" line.
                        if (rs.getObject("status") != null) {
                            online += 1;
                        }
                        String playerName = rs.getString("playername");

                        // Anything other than Owner, CoOwner or Mod, Member included, falls into
                        // the member list.
                        switch (rs.getString("clanrank")) {
                            case "Owner":
                                owners.add(playerName);
                                break;
                            case "CoOwner":
                                coOwners.add(playerName);
                                break;
                            case "Mod":
                                modos.add(playerName);
                                break;
                            default:
                                members.add(playerName);
                                break;
                        }
                    }

                    player.sendMessage("§9§lClan §8» §fMembres de l'équipe:");
                    // The total is the number of rows read, summed over the four lists.
                    player.sendMessage(" §f❘ §eMembre(s): §f" + (owners.size() + coOwners.size() + modos.size() + members.size()));
                    player.sendMessage(" §f❘ §eConnecté(s): §f" + online);
                    player.sendMessage(" ");
                    // The Owner heading is always printed, while the other three headings show
                    // only when their list is not empty.
                    player.sendMessage("§8§l▶ §4Owner");
                    player.sendMessage("§7" + String.join("§8, §7", owners));
                    player.sendMessage("");

                    if (!coOwners.isEmpty()) {
                        player.sendMessage("§8§l▶ §4Co-Owner");
                        player.sendMessage("§7" + String.join("§8, §7", coOwners));
                        player.sendMessage("");
                    }

                    if (!modos.isEmpty()) {
                        player.sendMessage("§8§l▶ §9Modérateur");
                        player.sendMessage("§7" + String.join("§8, §7", modos));
                        player.sendMessage("");

                    }
                    if (!members.isEmpty()) {
                        player.sendMessage("§8§l▶ §aMembre");
                        player.sendMessage("§7" + String.join("§8, §7", members));
                    }
                } else {
                    player.sendMessage("§cERREUR: Clan introuvable.");
                }

                rs.close();
                ps1.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }

    /**
     * Shows one page of five clans ordered by id, each with its prefix and member count.
     */
    public static void sendClansList(ProxiedPlayer player, int pageNumber) {
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection()) {

                PreparedStatement ps1 = connection.prepareStatement("SELECT prefix, membersize FROM clan ORDER BY id ASC LIMIT 5 OFFSET ?");
                // Page 1 starts at offset 0, page 2 at 5 and page 3 at 10.
                ps1.setInt(1, (pageNumber - 1) * 5);
                ResultSet rs = ps1.executeQuery();

                // A page past the last clan returns no rows and gets the page-not-found message.
                if (rs.isBeforeFirst()) {

                    player.sendMessage(" ");
                    player.sendMessage("§7§l» §3Liste des clans §f(Page " + pageNumber + ") §7:");
                    while (rs.next()) {
                        player.sendMessage("§3" + rs.getString("prefix") + " §7" + rs.getInt("membersize") + " membre(s)");
                    }
                    player.sendMessage(" ");
                } else {
                    player.sendMessage("§cERREUR: La page est introuvable.");
                }
                rs.close();
                ps1.close();
            } catch (SQLException ignored) {
            }
        }, MultiThread.getThreadPool());
    }
}
