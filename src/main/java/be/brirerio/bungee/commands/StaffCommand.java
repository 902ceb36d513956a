/*
 * Provides staff-only proxy commands, each behind the staff.chat permission. They show a roster of
 * online staff, toggle two per-player flags on the PlayerProfile kept by PlayerManager, list ranks
 * and online players, and hand an alternate-account lookup to MysqlPlayer. The toggles only flip
 * flags stored on the profile, so their effect lasts as long as that profile does.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;

import java.util.LinkedList;
import java.util.StringJoiner;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.bungee.annotation.CommandPermission;

public class StaffCommand {

    @Command("staff")
    @CommandPermission("staff.chat")
    public void staffCommand(CommandSender sender) {
        sender.sendMessage("§8§m------------§7§m-------§f§m----§7§m-------§8§m------------");
        sender.sendMessage(ChatColor.WHITE + "          " + ChatColor.RESET + "             " + ChatColor.DARK_AQUA + ChatColor.BOLD + "STAFF EN LIGNE");
        sender.sendMessage(" ");
        // Walks every profile PlayerManager holds and keeps those whose player has staff.chat, the
        // same node that guards these commands.
        for (PlayerProfile onlinePlayer : PlayerManager.getPlayers().values())
        {
            if (onlinePlayer.getPlayer().hasPermission("staff.chat"))
            {
                sender.sendMessage(ChatColor.WHITE + "  " + ChatColor.BOLD + "▏ " + ChatColor.RESET + onlinePlayer.getRankPrefix() + " " + onlinePlayer.getPlayer().getDisplayName() +ChatColor.GREEN+" •");
            }
        }
        sender.sendMessage(" ");
        sender.sendMessage("§8§m------------§7§m-------§f§m----§7§m-------§8§m------------");
    }

    @Command("togglereport")
    @CommandPermission("staff.chat")
    public void toggleReportCommand(ProxiedPlayer player) {
        PlayerProfile playerProfile = PlayerManager.get(player);
        // Flips the flag and reports the new state: a profile that could see reports stops seeing
        // them, and one that could not starts.
        if (playerProfile.isCanSeeReportMessage()) {
            playerProfile.setCanSeeReportMessage(false);
            player.sendMessage("§fRéception des reports §cdésactivée§f.");
        } else {
            playerProfile.setCanSeeReportMessage(true);
            player.sendMessage("§fRéception des reports §aactivée§f.");
        }
    }

    /**
     * Reachable as both /s and /togglestaffchat.
     */
    @Command({"s", "togglestaffchat"})
    @CommandPermission("staff.chat")
    public void toggleStaffChat(ProxiedPlayer player) {
        PlayerProfile playerProfile = PlayerManager.get(player);
        if (playerProfile.isCanSeeStaffMessage()) {
            playerProfile.setCanSeeStaffMessage(false);
            player.sendMessage("§fRéception des messages du staff §cdésactivée");
        } else {
            playerProfile.setCanSeeStaffMessage(true);
            player.sendMessage("§fRéception des messages du staff §aactivée");
        }
    }

    @Command("list")
    @CommandPermission("staff.chat")
    public void listCommand(CommandSender sender) {
        Configuration configuration = UBungee.getInstance().getConfig();
        LinkedList<String> rankList = new LinkedList<>();
        // Builds the same prefix line as the rank listing in RankCommand, read from the
        // configuration's Ranks section.
        for (String rank : configuration.getSection("Ranks").getKeys()) {
            rankList.add(configuration.getString("Ranks." + rank + ".prefix"));
        }
        StringJoiner playersList = new StringJoiner("§7,§3 ");
        // Each profile adds its colored rank prefix joined directly to the account name, and
        // entries are separated by a grey comma.
        for (PlayerProfile playerProfile : PlayerManager.getPlayers().values()) {
            playersList.add(playerProfile.getColoredRankPrefix() + playerProfile.getPlayer().getName());
        }
        sender.sendMessage("§8§m------------------------------------------");
        sender.sendMessage(String.join("§7, ", rankList));
        // The count comes from the proxy itself, while the names come from PlayerManager's
        // profiles. The 200 is a fixed figure in the text.
        sender.sendMessage("§f(" + ProxyServer.getInstance().getOnlineCount() + "§f/200) " + playersList);
        sender.sendMessage("§8§m------------------------------------------");
    }

    @Command(value = {"alts", "alt"})
    @CommandPermission("staff.chat")
    public void commandAlts(CommandSender sender, String playerName) {
        // The name is passed as typed, and MysqlPlayer does both the lookup and the reply to the
        // sender.
        MysqlPlayer.sendAllAltsFromPlayer(playerName, sender);
    }
}
