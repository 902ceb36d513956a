/*
 * Registers DayClanJob for every day and WeekClanJob for every Sunday on the default Quartz
 * scheduler, both at 06:00 in the JVM time zone, then starts the clan XP task. Starting the
 * scheduler between the two registrations does not delay the Sunday job, since Quartz honours
 * triggers added after start.
 */
package be.brirerio.bungee.cron.clan;

import be.brirerio.bungee.UBungee;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class ClanCron {

    public ClanCron() throws SchedulerException {

        // This is the same instance LeaderboardCron gets; the job and trigger names here match its
        // ones, and only the group keeps the keys unique.
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

        // Définir le travail quotidien à 6h
        JobDetail dailyJob = JobBuilder.newJob(DayClanJob.class)
                .withIdentity("dailyMinecraftJob", "group1")
                .build();

        Trigger dailyTrigger = TriggerBuilder.newTrigger()
                .withIdentity("dailyTrigger", "group1")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 6 * * ?")) // 6h tous les jours
                .build();

        scheduler.scheduleJob(dailyJob, dailyTrigger);
        // Définir le travail hebdomadaire du dimanche à 6h
        JobDetail sundayJob = JobBuilder.newJob(WeekClanJob.class)
                .withIdentity("sundayMinecraftJob", "group2")
                .build();

        Trigger sundayTrigger = TriggerBuilder.newTrigger()
                .withIdentity("sundayTrigger", "group2")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 6 ? * SUN")) // 6h tous les dimanches
                .build();

        // Démarrer le scheduler
        scheduler.start();


        scheduler.scheduleJob(sundayJob, sundayTrigger);

        // ClanXP schedules its own 15-minute repeating proxy task, outside Quartz.
        new ClanXP(UBungee.getInstance());
    }



}
