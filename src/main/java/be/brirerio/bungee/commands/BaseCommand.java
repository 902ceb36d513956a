/*
 * Provides player-facing commands: a help list, the Discord invite link, and the
 * Minecraft-to-Discord account link flow. Linking answers a pending request stored in
 * LinkListeners.listPlayers, keyed by Discord id and holding the UUID of the requested player.
 * Accepting writes the id to the player's Redis data and to MySQL, while refusing just drops the
 * request. Without both arguments, link only reports whether a discordid is already present in the
 * player's profile.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.RedisDatabase;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.database.redis.RedisPlayer;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.listeners.redis.LinkListeners;

import java.util.HashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import redis.clients.jedis.Jedis;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.Optional;

@SuppressWarnings("unused")
public class BaseCommand {

  @Command("help")
  public void helpCommand(CommandSender sender) {
    sender.sendMessage(" ");
    sender.sendMessage("§c/§ff§f: §7Ajouter un joueur en ami.");
    sender.sendMessage("§c/§fhub§f: §7Retourner sur le HUB du serveur");
    sender.sendMessage("§c/§freport §b[pseudo]§f: §7Signaler un joueur.");
    sender.sendMessage("§c/§fhost§f: §7Créer une partie personnalisée.");
    sender.sendMessage("§c/§fclan§f: §7Afficher le clan.");
    sender.sendMessage(" ");
  }

  @Command("discord")
  public void discordCommand(CommandSender sender) {
    String link = UBungee.getInstance().getConfig().getString("discord.link");
    // Falls back to a fixed invite link when discord.link is absent from the configuration.
    if (link == null) {
      link = "https://discord.network.example";
    }
    // The link is shown in red and opens in the browser when clicked.
    sender.sendMessage(new ComponentBuilder("§c" + link).event(new ClickEvent(ClickEvent.Action.OPEN_URL, link)).create());
  }

  @Command({"link"})
  public void discordLinkCommand(ProxiedPlayer player, @Optional String type, @Optional String stringDiscordId) {
    PlayerProfile playerProfile = PlayerManager.get(player);
    if(stringDiscordId != null && type != null){
      // Both accept and refuse are blocked once a discordid is stored, so an existing link cannot
      // be replaced here.
      if (playerProfile.getJson().has("discordid")) {
        player.sendMessage("§b§lDISCORD §f§l▏ §fTon client Discord est déjà §a§llié§f.");
        return;
      }
      switch (type) {
        case "accept":
          // A missing entry means the request expired or was already answered.
          if (LinkListeners.listPlayers.get(stringDiscordId) == null) {
            player.sendMessage("§b§lDISCORD §f§l▏ §cLa demande de liaison à expirée !");
            break;
          }
          // The request must have been made for this player's UUID, so one player cannot answer a
          // request meant for another.
          if (!LinkListeners.listPlayers.get(stringDiscordId).equals(player.getUniqueId())) {
            player.sendMessage("§b§lDISCORD §f§l▏ §cLe compte Minecraft n'est pas le même demandé par le compte Discord.");
            break;
          }
          // Removed before the id is parsed, so even an invalid id consumes the request.
          LinkListeners.listPlayers.remove(stringDiscordId);
          try {
            Long discordId = Long.parseLong(stringDiscordId);
            try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
              HashMap<String, String> playerDatas = RedisPlayer.getDatas(jedis, player);
              // With no Redis data for the player, nothing is saved and no message is sent, though
              // the request is already gone.
              if (playerDatas != null) {
                playerDatas.put("discordid", discordId.toString());
                RedisPlayer.saveDatas(jedis, player, playerDatas);
                // The id is written to the cached Redis data first and then to MySQL.
                MysqlPlayer.setDiscordID(player, discordId);
                player.sendMessage("§b§lDISCORD §f§l▏ §aTu as été §a§lconnecté §favec succès.");
              }
            }
          } catch (NumberFormatException ignored) {
            player.sendMessage("§b§lDISCORD §f§l▏ §cLe compte Discord-ID est invalide.");
          }
          return;
        case "refuse":
          if (LinkListeners.listPlayers.get(stringDiscordId) == null) {
            player.sendMessage("§b§lDISCORD §f§l▏ §fLa demande de liaison à déjà expirée.");
            break;
          }
          if (!LinkListeners.listPlayers.get(stringDiscordId).equals(player.getUniqueId())) {
            player.sendMessage("§b§lDISCORD §f§l▏ §cLe compte Minecraft n'est pas le même demandé par le compte Discord.");
            break;
          }
          LinkListeners.listPlayers.remove(stringDiscordId);
          player.sendMessage("§b§lDISCORD §f§l▏ §cDemande de connexion refusée.");
          break;
      }
      // Reached after any break, and for a type other than accept or refuse, which is silently
      // ignored.
      return;
    }
    // With either argument missing, the command only reports the current link state.
    if (playerProfile.getJson().has("discordid")) {
      player.sendMessage("§b§lDISCORD §f§l▏ §fTon client Discord est §a§llié§f.");
    } else player.sendMessage("§b§lDISCORD §f§l▏ §cTu n'as aucun compte discord lié à ton minecraft.");
  }
}
