/*
 * Validates and routes the /rank subcommands. Each handler checks the player name against a
 * Minecraft name pattern and, where a rank is given, checks that rank against the Ranks section of
 * the plugin configuration. Only input that passes both checks reaches MysqlPlayer, which does the
 * storage work and replies to the sender. Prefix changes and resets are also announced to the
 * sender and logged to a Discord webhook before the database call. The whole class sits behind the
 * rank permission node.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.utils.DiscordLogger;

import java.util.LinkedList;
import java.util.regex.Pattern;

import net.md_5.bungee.api.CommandSender;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.Named;
import revxrsal.commands.annotation.Subcommand;
import revxrsal.commands.bungee.annotation.CommandPermission;

@Deprecated
@Command("rank")
@CommandPermission("rank")
public class RankCommand {

    /**
     * Read once when the command object is built, so a later change to discord.rank in the
     * configuration is not seen by this instance.
     */
    private final String webhookLink = UBungee.getInstance().getConfig().getString("discord.rank");

    @Subcommand("help")
    public void helpCommand(CommandSender actor) {
        actor.sendMessage(" ");
        actor.sendMessage("§c/§frank §cset §e[pseudo] §b[rank]§f: §7Set le rank d'un joueur");
        actor.sendMessage("§c/§frank §cprefix §e[pseudo] §b[rank]§f: §7Set le prefix d'un joueur.");
        actor.sendMessage("§c/§frank §cresetprefix §e[pseudo]§f: §7Reset le prefix d'un joueur.");
        actor.sendMessage("§c/§frank §cplist §b[rank]§f: §7Lister les joueurs ayant le même grade");
        actor.sendMessage("§c/§frank §clist§f: §7Voir tous les rank.");
        actor.sendMessage(" ");
    }

    @Subcommand("set")
    public void handleSetCommand(CommandSender actor, @Named("pseudo") String playerName,
                                 @Named("rank") String rankName) {
        // The name is checked before the rank, so a bad name and a bad rank given together only
        // report the name.
        if (isInvalidPlayerName(playerName)) {
            actor.sendMessage("§c§lUBUNGEE §f§l▏ §7§nLe pseudo auquel tu as mises n'est pas un pseudo Minecraft valide !");
            return;
        }
        if (isUnknownRank(rankName)) {
            actor.sendMessage("§c§lUBUNGEE §f§l▏ §7Le nom du rank auquel tu as mises n'est pas valide:");
            sendAvailableRanks(actor);
            return;
        }
        MysqlPlayer.changePlayerRank(playerName, rankName, actor);
    }

    @Subcommand("prefix")
    public void handlePrefixCommand(CommandSender actor, @Named("pseudo") String playerName, @Named("prefix") String prefix) {
        if (isInvalidPlayerName(playerName)) {
            actor.sendMessage("§c§lUBUNGEE §f§l▏ §7§nLe pseudo auquel tu as mises n'est pas un pseudo Minecraft valide !");
            return;
        }
        if (!isValidPrefix(prefix)) {
            actor.sendMessage("§c§lUBUNGEE §f§l▏ §7§nLe préfix que tu veux mettre n'est pas valide !");
            return;
        }
        // Example: "&cVIP" passes validation and becomes "§cVIP" here, while the Discord log below
        // keeps the typed form with '&'.
        String parsedPrefix = prefix.replace("&", "§");
        actor.sendMessage("§c§lUBUNGEE §f§l▏ §fChangement du prefix de §a" + playerName + " §fpour §a" + parsedPrefix);
        DiscordLogger.print("Changement du prefix de **" + playerName + "** pour **" + prefix + "** éffectuer par " + actor.getName(), webhookLink);
        MysqlPlayer.changePlayerPrefix(playerName, parsedPrefix, actor);
    }

    @Subcommand("resetprefix")
    public void handleResetPrefixCommand(CommandSender actor, @Named("pseudo") String playerName) {
        if (isInvalidPlayerName(playerName)) {
            actor.sendMessage("§c§lUBUNGEE §f§l▏ §cLe pseudo auquel tu as mises n'est pas un pseudo Minecraft valide !");
            return;
        }
        actor.sendMessage("§c§lUBUNGEE §f§l▏ §7Reset du préfix de §b" + playerName);
        DiscordLogger.print("Reset du prefix de **" + playerName + "** éffectuer par " + actor.getName(), webhookLink);
        // null is passed in place of a prefix, and the message and log above are sent before this
        // call, whatever its outcome.
        MysqlPlayer.changePlayerPrefix(playerName, null, actor);
    }

    @Subcommand("plist")
    public void handlePlistCommand(CommandSender actor, @Named("rank") String rankName) {
        if (isUnknownRank(rankName)) {
            actor.sendMessage("§c§lUBUNGEE §f§l▏ §cLe nom du rank auquel tu as mises n'est pas valide:");
            sendAvailableRanks(actor);
            return;
        }
        MysqlPlayer.sendAllRankByPlayer(rankName, actor);
    }

    @Subcommand("list")
    public void handleListCommand(CommandSender actor) {
        actor.sendMessage("§c§lUBUNGEE §f§l▏ §7Liste des ranks disponibles:");
        sendAvailableRanks(actor);
    }

    private boolean isInvalidPlayerName(String playerName) {
        // Three to sixteen letters, digits or underscores: "Steve_1" passes, while "ab" and "a-b"
        // fail. The pattern is compiled on every call.
        return !Pattern.compile("^[a-zA-Z0-9_]{3,16}$").matcher(playerName).matches();
    }

    private boolean isUnknownRank(String rankName) {
        // A rank counts as known only if Ranks.<name>.prefix holds a non-empty string. For
        // example, "vip" looks up Ranks.vip.prefix, and a missing key falls back to "" and is
        // rejected.
        return UBungee.getInstance().getConfig().getString("Ranks." + rankName + ".prefix", "").isEmpty();
    }

    /**
     * Only 3 to 13 characters from letters, digits, '_', '+' and '&' pass, so '§' must be typed
     * as '&'.
     */
    private boolean isValidPrefix(String prefix) {
        return Pattern.compile("^[a-zA-Z0-9_+&]{3,13}$").matcher(prefix).matches();
    }

    private void sendAvailableRanks(CommandSender actor) {
        LinkedList<String> list = new LinkedList<>();
        // Lists each rank's configured prefix rather than its key, in the order the section
        // returns its keys, joined by a grey comma.
        for (String rank : UBungee.getInstance().getConfig().getSection("Ranks").getKeys()) {
            list.add(UBungee.getInstance().getConfig().getString("Ranks." + rank + ".prefix"));
        }
        actor.sendMessage(String.join("§7, ", list));
    }
}
