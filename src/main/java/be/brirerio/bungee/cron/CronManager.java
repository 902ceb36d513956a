/*
 * Registers the leaderboard reset schedules, then the clan ones; a scheduler failure is rethrown
 * unchecked, skipping any registration not yet done.
 */
package be.brirerio.bungee.cron;

import be.brirerio.bungee.cron.clan.ClanCron;
import be.brirerio.bungee.cron.leaderboard.LeaderboardCron;

import org.quartz.SchedulerException;

public class CronManager {


    public static void start() {
        try {
            new LeaderboardCron();
            new ClanCron();
        } catch (SchedulerException e) {
           throw new RuntimeException(e);
        }
    }

}
