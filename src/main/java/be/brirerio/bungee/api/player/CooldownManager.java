/*
 * Tracks per-player cooldowns as expiry timestamps in one shared static map. start schedules a
 * sweep that first runs after five minutes, then every five minutes, and drops expired entries.
 * isOnCooldown also drops an expired entry when it finds one. Each call to start schedules another
 * repeating task.
 */
package be.brirerio.bungee.api.player;

import be.brirerio.bungee.api.UBungeeAPI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CooldownManager {
    /**
     * Static, so every CooldownManager instance shares these entries. Values are expiry times in
     * epoch milliseconds. Concurrent, since the cleanup task runs beside the player threads.
     */
    private static final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public static void start() {
        UBungeeAPI.getScheduler().schedule(UBungeeAPI.getPlugin(), CooldownManager::cleanupCooldowns, 5L, 5L, TimeUnit.MINUTES);
    }

    private static void cleanupCooldowns() {
        long currentTime = System.currentTimeMillis();
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= currentTime);
    }

    public void addCooldown(UUID uuid, int seconds) {
        // The multiplication is done in long, so large second counts don't overflow int; 30
        // seconds at time T gives T+30000.
        long expiryTime = System.currentTimeMillis() + (seconds * 1000L);
        cooldowns.put(uuid, expiryTime);
    }

    public boolean isOnCooldown(UUID uuid) {
        Long expiryTime = cooldowns.get(uuid);
        if (expiryTime == null) {
            return false;
        }

        // The test is strict, so at exactly the expiry millisecond the player still counts as on
        // cooldown, whereas the sweep's <= would already remove the entry.
        if (System.currentTimeMillis() > expiryTime) {
            cooldowns.remove(uuid);
            return false;
        }

        return true;
    }

    public int getRemainingTime(UUID uuid) {
        if (!isOnCooldown(uuid)) {
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        // getOrDefault yields 0 if the sweep removed the entry after the check above. The division
        // truncates, so 2500 ms left returns 2.
        long remainingTimeMillis = cooldowns.getOrDefault(uuid, currentTime) - currentTime;
        return (int) (remainingTimeMillis / 1000);
    }

    public void removeCooldown(UUID uuid) {
        cooldowns.remove(uuid);
    }
}
