package be.brirerio.bungee.cron.clan;

import be.brirerio.bungee.api.database.MysqlDatabase;
import be.brirerio.bungee.api.utils.MultiThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class WeekClanJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext){
        System.out.println("Reset XP Day effectué à " + new Date());
        // The log line is printed before the update is attempted. The update runs on MultiThread's
        // pool, and an SQLException is dropped without any output.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection();
                 PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `xpweek`=0")) {
                ps2.executeUpdate();
            } catch (SQLException ignored) {}
        },MultiThread.getThreadPool());
    }

}
