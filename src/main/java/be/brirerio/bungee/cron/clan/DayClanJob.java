/*
 * Quartz job, fired daily by ClanCron, that zeroes the xpday column on every clan row.
 */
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
        // execute returns once the update is handed to the shared pool, so the Quartz worker
        // thread is not held by the database call.
        CompletableFuture.runAsync(() -> {
            try (Connection connection = MysqlDatabase.getConnection();
                 PreparedStatement ps = connection.prepareStatement("UPDATE `clan` SET `xpday`=0")) {
                ps.executeUpdate();
                // Printed only after a successful update.
                System.out.println("Reset XP Day effectué à " + new Date());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        },MultiThread.getThreadPool());
    }

}
