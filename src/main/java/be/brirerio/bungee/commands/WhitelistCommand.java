/*
 * Edits the maintenance whitelist, kept as a string list under the whitelist key of the plugin
 * configuration. Adding and removing both read the list and reject a no-op with a message to the
 * sender. Otherwise they write the changed list back, save the file, broadcast the change to every
 * player on the proxy and log it to the discord.join webhook. Listing only reads.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.utils.DiscordLogger;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.Description;
import revxrsal.commands.annotation.Subcommand;
import revxrsal.commands.bungee.annotation.CommandPermission;

@Command("wl")
@CommandPermission("maintenance")
public class WhitelistCommand {

    /**
     * These three fields are captured once, when the command object is built.
     */
    private final UBungee instance = UBungee.getInstance();
    private final String joinWebhook = UBungee.getInstance().getConfig().getString("discord.join");
    private final Configuration configuration = instance.getConfig();

    @Subcommand("add")
    @Description("Add a player to the whitelist.")
    public void onAdd(CommandSender sender, String playerName) {
        List<String> list = configuration.getStringList("whitelist");
        // Matching uses equals, so "Steve" and "steve" are separate entries.
        if (list.contains(playerName)) {
            sender.sendMessage("§c%player% est déjà dans la maintenance !".replace("%player%", playerName));
            return;
        }
        list.add(playerName);
        // The list is put back with set before saveConfig so that the saved configuration holds
        // the change.
        configuration.set("whitelist", list);
        instance.saveConfig();

        ProxyServer.getInstance().broadcast("§c§lUBUNGEE §f§l▏ §c%player% a été ajouté dans la maintenance !".replace("%player%", playerName));
        String message = "**Le joueur %player% à été ajouter de la maintenance !**".replace("%player%", playerName);
        DiscordLogger.print(message, joinWebhook);
    }

    @Subcommand("remove")
    @Description("Remove a player from the whitelist.")
    public void onRemove(CommandSender sender, String playerName) {
        List<String> list = configuration.getStringList("whitelist");
        if (!list.contains(playerName)) {
            sender.sendMessage("§c%player% n'est pas dans la maintenance !".replace("%player%", playerName));
            return;
        }
        list.remove(playerName);
        configuration.set("whitelist", list);
        instance.saveConfig();
        ProxyServer.getInstance().broadcast("§e§lUBUNGEE §f§l▏ §c%player% a été retiré de la maintenance !".replace("%player%", playerName));
        String message = "**Le joueur %player% à été retirer de la maintenance !**".replace("%player%", playerName);
        DiscordLogger.print(message, joinWebhook);
    }

    @Subcommand("list")
    @Description("List all players in the whitelist.")
    public void onList(CommandSender sender) {
        List<String> list = configuration.getStringList("whitelist");
        sender.sendMessage(" ");
        sender.sendMessage("§cWhite List");
        // Shows the entry count, then the names; an empty list prints "(0) " with nothing after
        // it.
        sender.sendMessage("§f(" + list.size() + ") " + String.join("§7,§9 ", list));
        sender.sendMessage(" ");
    }

}
