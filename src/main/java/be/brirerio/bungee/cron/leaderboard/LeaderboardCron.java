/*
 * Registers LeaderboardMonthlyJob for 06:00 on the first day of each month and LeaderboardWeekJob
 * for 06:00 each Sunday, on the default Quartz scheduler that ClanCron also uses.
 */
package be.brirerio.bungee.cron.leaderboard;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class LeaderboardCron {
    public LeaderboardCron() throws SchedulerException {

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

        // The name dailyMinecraftJob is also ClanCron's; group3 keeps the key distinct, since
        // scheduleJob throws on a duplicate key.
        JobDetail dailyJob = JobBuilder.newJob(LeaderboardMonthlyJob.class)
                .withIdentity("dailyMinecraftJob", "group3")
                .build();

        // Fields are seconds, minutes, hours, day of month, month and weekday: 0 0 6 1 * ? fires
        // at 06:00:00 on day 1, with ? leaving the weekday free.
        Trigger dailyTrigger = TriggerBuilder.newTrigger()
                .withIdentity("dailyTrigger", "group3")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 6 1 * ?")) // 6h le 1er de chaque mois
                .build();

        scheduler.scheduleJob(dailyJob, dailyTrigger);
        // Définir le travail hebdomadaire du dimanche à 6h
        JobDetail sundayJob = JobBuilder.newJob(LeaderboardWeekJob.class)
                .withIdentity("sundayMinecraftJob", "group4")
                .build();

        Trigger sundayTrigger = TriggerBuilder.newTrigger()
                .withIdentity("sundayTrigger", "group4")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 6 ? * SUN")) // 6h tous les dimanches
                .build();

        // Démarrer le scheduler
        scheduler.start();


        scheduler.scheduleJob(sundayJob, sundayTrigger);
    }
}
