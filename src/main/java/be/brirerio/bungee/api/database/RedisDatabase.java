/*
 * Runs the Redis side. connect builds a Jedis pool from RedisConfig, deletes the players hash, and
 * starts a thread that pattern-subscribes to every channel and turns each message into a
 * RedisMessageEvent on the proxy's plugin manager. hdel and hdelAsync borrow connections from the
 * same pool, and stop ends the subscription before closing the pool. All state is static, so one
 * pool serves the whole plugin.
 */
package be.brirerio.bungee.api.database;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.config.DatabaseConfig;
import be.brirerio.bungee.api.event.redis.RedisMessageEvent;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.plugin.PluginManager;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

public class RedisDatabase 
{
    private static JedisPool pool;

    private static JedisPubSub subscriber;

    private static JedisPoolConfig buildPoolConfig() 
    {
        final JedisPoolConfig poolConfig = new JedisPoolConfig();

        // Allows up to 128 connections, all of which may stay idle, keeps 16 open, and checks
        // connections on borrow, on return and while idle; once all 128 are in use, getResource
        // waits for one to be returned.
        poolConfig.setMaxTotal(128);
        poolConfig.setMaxIdle(128);
        poolConfig.setMinIdle(16);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        // Every 30 seconds the evictor checks 3 idle connections and drops those idle for more
        // than 60 seconds.
        poolConfig.setMinEvictableIdleTimeMillis(Duration.ofSeconds(60).toMillis());
        poolConfig.setTimeBetweenEvictionRunsMillis(Duration.ofSeconds(30).toMillis());
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);

        return poolConfig;
    }

    @SuppressWarnings("deprecation")
    public static void connect(
        PluginManager pluginManager,
        DatabaseConfig.RedisConfig config    
    )
    {
        // Disabled means the pool stays null, so every user of getJedis must handle null, as
        // DatabaseManager.stop does.
        if(!config.isEnable()) return;

        // 9000 is the connection and socket timeout in milliseconds, and false turns SSL off.
        if(config.getPassword() == null) RedisDatabase.pool = 
        new JedisPool(RedisDatabase.buildPoolConfig(), config.getHost(), config.getPort(), 9000, false);
        else RedisDatabase.pool = 
        new JedisPool(RedisDatabase.buildPoolConfig(), config.getHost(), config.getPort(), 9000, config.getPassword(), false);
        RedisDatabase.clearValues();

        // psubscribe blocks for as long as the subscription lasts, so it needs its own thread; the
        // connection it borrows goes back to the pool once stop unsubscribes.
        RedisDatabase.subscriber = new JedisPubSub()
            {

                @Override
                public void onPMessage(
                    String pattern, 
                    String channel, 
                    String message
                )
                {
                    // Runs on the subscriber thread, so RedisMessageEvent listeners are called on
                    // that thread.
                    pluginManager.callEvent(new RedisMessageEvent(channel, message));
                }

            };
        new Thread(() -> 
        {
            try(Jedis subscriberJedis = RedisDatabase.pool.getResource())
            {
                subscriberJedis.psubscribe(RedisDatabase.subscriber, "*");
            }

        }, "UCoreRedisPubSub").start();
    }

    private static void clearValues()
    {

        try(Jedis jedis = RedisDatabase.pool.getResource())
        { 
        
        Map<String, String> data = jedis.hgetAll("players");
        // Drops the players hash at connect, so the hash only holds entries written after this
        // start.
        if(data != null) jedis.del("players"); 
        
        }

    }

    public static void hdel(
        String key,
        String... fields
    )
    {

        // Requires Redis to be enabled, because getJedis returns null otherwise.
        try(Jedis jedis = RedisDatabase.getJedis().getResource())
        {

            jedis.hdel(key, fields);

        } 
    }

    public static void hdelAsync(
        String key,
        String... fields
    )
    {
        // Runs on the common fork-join pool, which DatabaseManager.stop does not wait for.
        CompletableFuture.runAsync(() -> RedisDatabase.hdel(key, fields));
    }

    public void stop()
    {
        UBungee.getInstance().getLogger().warning("Arrêt Redis !");
        // Ending the subscription lets the subscriber thread end and give its connection back.
        RedisDatabase.subscriber.punsubscribe();
        // Closing the pool makes later getResource calls fail, so hdel must not run after stop.
        RedisDatabase.pool.close();
    }

    public static JedisPool getJedis()
    {
        return RedisDatabase.pool;
    }

}
