/*
 * Exposes one shared fixed thread pool sized at twice the available processors, e.g. 16 threads on
 * an 8-core machine.
 */
package be.brirerio.bungee.api.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiThread {

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    private static final ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

}
