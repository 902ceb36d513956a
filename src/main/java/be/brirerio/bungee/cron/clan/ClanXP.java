package be.brirerio.bungee.cron.clan;

import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.clan.ClanDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * ClanXP is a scheduled task manager that awards XP to clans every 15 minutes.
 * Clan members receive 10 XP per player per cycle.
 */
public class ClanXP {

    private final Plugin plugin;
    private final TaskScheduler scheduler;

    public ClanXP(Plugin plugin) {
        this.plugin = plugin;
        this.scheduler = ProxyServer.getInstance().getScheduler();

        // Schedule the task to run every 15 minutes
        scheduleTask();
    }

    /**
     * The first run comes 15 minutes after construction, then every 15 minutes. For example, a
     * clan with 3 online members gets 30 XP per cycle; members with a null clan name add nothing.
     */
    private void scheduleTask() {
        scheduler.schedule(plugin, () -> {
            // Skip if there are no players online
            if (ProxyServer.getInstance().getOnlineCount() == 0) {
                // With nobody online, no XP is awarded and no database writes are scheduled.
                return;
            }

            // Map of clan IDs and their earned XP for this cycle
            HashMap<Integer, Integer> clanXpList = new HashMap<>();
            // Iterate through all online players and track clan XP
            for (PlayerProfile playerProfile : PlayerManager.getPlayers().values()) {
                if (playerProfile.getClanName() == null) {
                    continue;
                }

                if (clanXpList.containsKey(playerProfile.getClanId())) {
                    // Add 10 XP to existing clan entry
                    int oldXp = clanXpList.get(playerProfile.getClanId());
                    clanXpList.put(playerProfile.getClanId(), oldXp + 10);
                } else {
                    // First player from this clan -> start at 10 XP
                    clanXpList.put(playerProfile.getClanId(), 10);
                }
            }

            // Queue XP reward messages for all clans
            queueXpReward(clanXpList);
        }, 15, 15, TimeUnit.MINUTES); // Schedule every 15 minutes
    }

    private void queueXpReward(HashMap<Integer, Integer> clanXpList) {
        // Each clan's write and notice starts 20 s after the previous one, so the first clan goes
        // at 0 s and the third at 40 s.
        int n = 0; // Stagger execution timing to avoid spamming at once

        for (Map.Entry<Integer, Integer> entry : clanXpList.entrySet()) {
            // This runs later than the count was taken. The XP value is fixed from the cycle, but
            // the notice reaches only members online when this task runs.
            scheduler.schedule(plugin, () -> {
                // Add XP to the clan in the database
                ClanDatabase.addXpFromId(entry.getKey(), entry.getValue());
                // Notify online clan members about the XP reward
                for (PlayerProfile playerProfile : PlayerManager.getPlayers().values()) {
                    if (playerProfile.getClanName() == null) {
                        continue;
                    }

                    if (playerProfile.getClanId() == entry.getKey()) {
                        playerProfile.getPlayer().sendMessage(
                                "§9§lCLAN §f§l▏ §fTon clan a reçu §e" + entry.getValue() + " §fXP !"
                        );
                    }
                }
            }, n, TimeUnit.SECONDS);

            n += 20; // Delay next execution by 20 seconds
        }
    }
}
