/*
 * Keeps each player's loaded PlayerProfile in a static map keyed by UUID. addPlayer stores a
 * profile, get reads it and removePlayer drops it. The map is a plain HashMap, so use from several
 * threads needs outside coordination.
 */
package be.brirerio.bungee.api.player;

import be.brirerio.bungee.api.player.profile.PlayerProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlayerManager {

    private static final Map<UUID, PlayerProfile> players = new HashMap<>();

    /**
     * Returns null when no profile was added for this player's UUID.
     */
    public static PlayerProfile get(ProxiedPlayer p) {
        return getPlayers().get(p.getUniqueId());
    }

    public static PlayerProfile get(UUID u) {
        return getPlayers().get(u);
    }

    @Deprecated
    public static Optional<PlayerProfile> get(String playerName) {
        // Scans every profile linearly for a case-sensitive exact name match and returns the first
        // one found.
        for (PlayerProfile profile : getPlayers().values()) {
            if (profile.getPlayer().getName().equals(playerName)) {
                return Optional.of(profile);
            }
        }
        return Optional.empty();
    }

    public static void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    /**
     * Replaces any profile already stored for the same UUID.
     */
    public static PlayerProfile addPlayer(ProxiedPlayer p) {
        PlayerProfile profile = new PlayerProfile(p);
        players.put(p.getUniqueId(), profile);
        return profile;
    }

    public static PlayerProfile addPlayer(PlayerProfile playerProfile) {
        players.put(playerProfile.getPlayer().getUniqueId(), playerProfile);
        return playerProfile;
    }

    /**
     * Returns the live map rather than a copy, so changes through it affect every caller.
     */
    public static Map<UUID, PlayerProfile> getPlayers() {
        return players;
    }

}
