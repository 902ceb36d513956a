/*
 * Quartz job, fired monthly by LeaderboardCron, that zeroes kills_month and deads_month on every
 * row of the blocksumo, fightffa and oneshot tables. execute only logs and hands the work to the
 * shared thread pool, so it returns before any update runs.
 */
package be.brirerio.bungee.cron.leaderboard;

import be.brirerio.bungee.api.database.MysqlDatabase;
import be.brirerio.bungee.api.utils.MultiThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class LeaderboardMonthlyJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext){
        // Printed when the job fires, before the resets, so it shows even when all three updates
        // fail.
        System.out.println("Reset Stats Month effectué à " + new Date());
        CompletableFuture.runAsync(() -> {
            // The three tables reset in order on one connection. A failed table is printed and
            // the others are still reset.
            try (Connection connection = MysqlDatabase.getConnection()) {
                // With no WHERE clause, every row of the table is zeroed.
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE `blocksumo` SET `kills_month`=0, `deads_month`=0")) {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE `fightffa` SET `kills_month`=0, `deads_month`=0")) {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE `oneshot` SET `kills_month`=0, `deads_month`=0")) {
                    ps.executeUpdate();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } catch (SQLException e) {
                // Reached when no connection is obtained or closing it fails; in the first case no
                // table is reset.
                e.printStackTrace();
            }
        },MultiThread.getThreadPool());
    }

}
