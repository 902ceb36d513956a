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

public class DayClanJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext){
        System.out.println("Reset XP Day effectué à " + new Date());
        // The reset runs on MultiThread's pool after execute returns. An SQLException is
        // swallowed, so the log line above does not confirm the reset.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection();
                 PreparedStatement ps2 = connection.prepareStatement("UPDATE `clan` SET `xpday`=0")) {
                ps2.executeUpdate();
            } catch (SQLException ignored) {}
        },MultiThread.getThreadPool());
    }

}
