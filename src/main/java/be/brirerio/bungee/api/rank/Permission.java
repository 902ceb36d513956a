/*
 * Reads per-rank settings from the Ranks section of the plugin configuration by building dotted
 * keys such as Ranks.Admin.prefix, and grants a rank's proxy permissions to a player.
 */
package be.brirerio.bungee.api.rank;

import be.brirerio.bungee.UBungee;

import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class Permission {

    /**
     * Captured once when the class loads, so UBungee must already hold its configuration, and a
     * configuration object replaced later is not seen here.
     */
    private static final Configuration config = UBungee.getInstance().getConfig();

    public static String getPrefixByRank(String rankName) {
        return getConfig().getString("Ranks." + rankName + ".prefix");
    }

    public static String getWelcomeByRank(String rankName) {
        return getConfig().getString("Ranks." + rankName + ".welcome");
    }

    public static String getStringPriorityByRank(String rankName) {
        return String.valueOf(getPriorityByRank(rankName));
    }

    public static int getPriorityByRank(String rankName) {
        return getConfig().getInt("Ranks." + rankName + ".priority");
    }

    /**
     * Each listed permission is set to true on the player; this method revokes nothing.
     */
    public static void setupPermissions(ProxiedPlayer player, String playerRank) {
        List<String> perms = getConfig().getStringList("Ranks." + playerRank + ".bungeepermission");
        for (String perm : perms) {
            player.setPermission(perm, true);
        }
    }

    public static Configuration getConfig() {
        return config;
    }
}
