/*
 * Builds a red embed describing a player report and posts it to the webhook named by
 * discord.report in the configuration.
 */
package be.brirerio.bungee.api.utils;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.discord.DiscordEmbedWebhook;

import java.awt.Color;

public class DiscordUtils {

  public static void sendReport(String from, String to, String reason) {
    DiscordEmbedWebhook discordEmbedWebhook = new DiscordEmbedWebhook(UBungee.getInstance().getConfig().getString("discord.report"));
    String description = "";
    description += "🚩 Report par" + " **" + from + "**";
    description += "\n📚 Raison du report: **" + reason + "**";
    description += "\n👤 Historique de(s) pseudo(s): https://laby.net/@" + to;
    DiscordEmbedWebhook.EmbedBuilder embed = new DiscordEmbedWebhook.EmbedBuilder()
            .setTitle("**Report à " + to + "**")
            .setDescription(description)
            .setColor(Color.RED);

    discordEmbedWebhook.addEmbed(embed);

    // Sending goes through the DiscordLogger queue, so the report leaves only after
    // DiscordLogger.start has been called, at a later one-second poll.
    DiscordLogger.addTask(discordEmbedWebhook::send);
  }

}
