/*
 * Queues Discord webhook posts and sends them at a steady rate: callers add Runnables to a shared
 * concurrent queue, and once start has been called a single scheduler thread polls one task per
 * second and hands it to a four-thread pool. Failures inside a task are printed and dropped.
 * printChat formats a chat line and routes it to the chat webhook through the same queue.
 */
package be.brirerio.bungee.api.utils;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.discord.DiscordWebhook;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class DiscordLogger {

    private static final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();

    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private static final ExecutorService taskExecutor = Executors.newFixedThreadPool(4);

    /**
     * Read once at class load, so UBungee must be initialized before this class is first used.
     */
    private static final String chatLink = UBungee.getInstance().getConfig().getString("discord.chat");

    public static void addTask(Runnable task) {
        taskQueue.add(task);
    }

    public static void print(String message, String link) {
        addTask(() -> new DiscordWebhook(link).setContent(message).send());
    }

    /**
     * For example, a player Steve on server lobby saying hi at 14:03:27 becomes 14:03:27 [lobby]
     * Steve: `hi`; the backticks show the text as inline code in Discord.
     */
    public static void printChat(ProxiedPlayer player, String message) {
        print(
                LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) +
                        " [" + player.getServer().getInfo().getName() + "]" +
                        " " + player.getName() + ": " + "`" + message + "`"
                , chatLink);
    }

    public static void start() {
        // Only one task is taken per tick, so ten queued messages need about ten seconds to all be
        // dispatched; calling start twice schedules a second poller.
        scheduler.scheduleAtFixedRate(DiscordLogger::processTasks, 0, 1000, TimeUnit.MILLISECONDS);
    }

    private static void processTasks() {
        Runnable task = taskQueue.poll();
        if (task != null) {
            CompletableFuture.runAsync(task, taskExecutor)
                    .exceptionally(e -> {
                        e.printStackTrace();
                        return null;
                    });
        }
    }

    public void shutdown() {
        try {
            scheduler.shutdown();
            // Shutting down the scheduler stops polling, so tasks still in the queue are never
            // run; tasks already handed to the pool get up to one minute to finish.
            taskExecutor.shutdown();

            if (!scheduler.awaitTermination(1, TimeUnit.MINUTES)) {
                scheduler.shutdownNow();
            }
            if (!taskExecutor.awaitTermination(1, TimeUnit.MINUTES)) {
                taskExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            scheduler.shutdownNow();
            taskExecutor.shutdownNow();
        }
    }
}
