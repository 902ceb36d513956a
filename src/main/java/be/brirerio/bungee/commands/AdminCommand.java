/*
 * Registers staff commands for the proxy: looking up a player's stored information, clearing a
 * Discord link, toggling maintenance mode and showing where a connected player's address comes
 * from. Each command is bound by its annotation and gated by the named permission. Maintenance
 * writes the flipped flag to the configuration and announces it both in game and to the join
 * webhook. Whois fetches address details from a public geolocation service off the command thread
 * and prints them when the reply arrives.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.utils.DiscordLogger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.Optional;
import revxrsal.commands.bungee.annotation.CommandPermission;

@SuppressWarnings("unused")
public class AdminCommand {

    private final UBungee instance;
    private final Configuration config;

    /**
     * Needs UBungee to be initialized already, since the configuration reference is taken here and
     * kept for the life of the command object.
     */
    public AdminCommand() {
        this.instance = UBungee.getInstance();
        this.config = getInstance().getConfig();
    }

    @Command({"i", "info"})
    @CommandPermission("staff.chat")
    public void infoCommand(CommandSender sender, String playerName) {
        MysqlPlayer.sendAllInformationFromPlayer(playerName, sender);
    }

    @Command("unlink")
    @CommandPermission("unlink")
    public void unLinkCommand(CommandSender sender, String playerName) {
        MysqlPlayer.setDiscordID(playerName, null, sender);
    }

    @Command("maintenance")
    @CommandPermission("maintenance")
    public void maintenanceCommand(CommandSender sender, @Optional String args) {
        // enable holds the state before the toggle: false means maintenance is being switched on,
        // so the branch below announces activation.
        boolean enable = getConfig().getBoolean("maintenance");
        String joinWebhook = getConfig().getString("discord.join");
        getConfig().set("maintenance", !enable);
        getInstance().saveConfig();
        if (!enable) {
            ProxyServer.getInstance().broadcast("§cMaintenance activée par %player% !".replace("%player%", sender.getName()));
            String message = "🟥 **Maintenance activée par** `%player%` !".replace("%player%", sender.getName());
            // Queued through DiscordLogger, so it reaches Discord only at a later poll.
            DiscordLogger.print(message, joinWebhook);
        } else {
            ProxyServer.getInstance().broadcast("§aMaintenance désactivée par %player% !".replace("%player%", sender.getName()));
            String message = "🟩 **Maintenance désactivée par** `%player%` !".replace("%player%", sender.getName());
            DiscordLogger.print(message, joinWebhook);
        }
    }

    @Command("whois")
    @CommandPermission("staff.chat")
    public void whoisCommand(CommandSender sender, ProxiedPlayer proxiedPlayer) {
        // The player's address is turned into a plain host string; the callbacks run on the thread
        // that completes the lookup, not the thread that ran the command.
        fetchIpInfo(proxiedPlayer.getAddress().getHostString()).thenAccept(data -> {
            sender.sendMessage("§8§m------------------------------------------");
            sender.sendMessage("§f§lInformations de connexion de " + proxiedPlayer.getName());
            sender.sendMessage(" ");
            sender.sendMessage("§7Pays: §e" + data.get("country"));
            sender.sendMessage("§7Organisation: §6" + data.get("org"));
            sender.sendMessage("§7AS: §e" + data.get("as"));
            sender.sendMessage("§7Proxy/vpn: " + this.getColoredBoolean(data.get("proxy")));
            sender.sendMessage("§7Mobile connection: " + this.getColoredBoolean(data.get("mobile")));
            sender.sendMessage("§7Hébergement connection: " + this.getColoredBoolean(data.get("hosting")));
            sender.sendMessage("§8§m------------------------------------------");

        }).exceptionally(ex -> {
            // Any failure in the lookup or parsing ends here; the message comes from the wrapping
            // exception, so it includes the class names of the wrapped exceptions.
            sender.sendMessage(ChatColor.RED + "An error occurred: " + ex.getMessage());
            return null;
        });
    }

    private String getColoredBoolean(String bool) {
        // Missing fields (e.g. failed lookups) are reported as not found
        if (bool == null) {
            return "§cIntrouvable";
        }
        // Gson reads every JSON value as a string for this map type, so JSON booleans arrive as
        // "true" or "false"; anything else counts as not found.
        switch (bool) {
            case "true":
                return "§aOui";
            case "false":
                return "§cNon";
            default:
                return "§cIntrouvable";
        }
    }

    private CompletableFuture<Map<String, String>> fetchIpInfo(String ip) {
        // Runs on the default async pool, so the blocking HTTP read never stalls the command
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The fields query parameter selects which properties the service returns;
                // whoisCommand reads the keys country, org, as, proxy, mobile and hosting from the
                // reply.
                URL url = new URL("http://ip-api.com/json/" + ip + "?fields=21221123");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder content = new StringBuilder();
                    String inputLine;
                    // Lines are joined without separators, which is enough for JSON since line
                    // breaks there are only whitespace.
                    while ((inputLine = in.readLine()) != null) {
                        content.append(inputLine);
                    }
                    return new Gson().fromJson(content.toString(), new TypeToken<Map<String, String>>(){}.getType());
                }
            } catch (Exception e) {
                // Checked exceptions are wrapped so the future completes exceptionally and the
                // exceptionally handler in whoisCommand reports them.
                throw new RuntimeException(e);
            }
        });
    }

    public UBungee getInstance() {
        return instance;
    }

    public Configuration getConfig() {
        return config;
    }
}
