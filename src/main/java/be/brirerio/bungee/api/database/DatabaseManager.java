/*
 * Loads secret.yml into a DatabaseConfig and opens the connections it describes: a Hikari pool for
 * MySQL that is handed to MysqlDatabase, then Redis through RedisDatabase.connect. stop drains the
 * MultiThread pool before closing Redis and MySQL, so tasks already queued still find open
 * connections.
 */
package be.brirerio.bungee.api.database;

import be.brirerio.bungee.api.config.DatabaseConfig;
import be.brirerio.bungee.api.utils.MultiThread;

import com.zaxxer.hikari.HikariDataSource;

import eu.okaeri.configs.ConfigManager;
import eu.okaeri.configs.yaml.bungee.YamlBungeeConfigurer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.SneakyThrows;

import net.md_5.bungee.api.plugin.Plugin;

public class DatabaseManager 
{

    private static DatabaseConfig config;

    public static void init(Plugin instance)
    {

        try 
        {
            DatabaseManager.config = ConfigManager.create(DatabaseConfig.class, (it) -> 
            {
                it.withConfigurer(new YamlBungeeConfigurer());
                it.withBindFile(new File(instance.getDataFolder(), "secret.yml"));
                it.saveDefaults();

                it.load(true);
            });
        } catch(Exception exception) 
        {
            // On a load failure the plugin's onDisable runs and init returns without creating
            // either pool, which leaves config null.
            instance.getLogger().log(Level.SEVERE, "Error loading config.yml", exception);
            instance.onDisable();

            return;
        }

        // The no-argument HikariDataSource starts its pool lazily, so a wrong URL or an
        // unreachable server only fails at the first getConnection.
        MysqlDatabase.setConnection(DatabaseManager.getHikariDataSource(DatabaseManager.getConfig().getMysql().getJbdc()));
        RedisDatabase.connect(instance.getProxy().getPluginManager(), DatabaseManager.getConfig().getRedis()); 
    }
   
    /**
     * Lets the queued database work finish, then closes both pools. SneakyThrows lets the
     * InterruptedException from the wait escape unchecked.
     */
    @SneakyThrows
    public static void stop(Plugin instance)
    {
        MultiThread.getThreadPool().shutdown();
        // Once the 10 seconds pass, the wait ends even if tasks are still running, and the pools
        // are closed under them.
        MultiThread.getThreadPool().awaitTermination(10, TimeUnit.SECONDS);
        // Redis pool only exists when Redis is enabled
        if(RedisDatabase.getJedis() != null)
            new RedisDatabase().stop();
        MysqlDatabase.close();
    }

    private static HikariDataSource getHikariDataSource(String link)
    {
        HikariDataSource ds = new HikariDataSource();

        ds.addDataSourceProperty("cachePrepStmts", "true"); //L'optimisation d'Hikari
        ds.addDataSourceProperty("prepStmtCacheSize", "250"); //L'optimisation d'Hikari
        ds.addDataSourceProperty("prepStmtCacheSqlLimit", "2048"); //L'optimisation d'Hikari
        
        ds.setConnectionTimeout(5000); //TIMEOUT !!!
        ds.setValidationTimeout(2500); //TIMEOUT !!!
        // Each connection is retired and replaced after 30 seconds of life, whether or not it was
        // used.
        ds.setMaxLifetime(30000); //DUUUURRÉÉÉÉE...
        // The pool size grows with the CPU count: with 4 processors it is 4 * 2 + 1 = 9
        // connections.
        ds.setMaximumPoolSize(Runtime.getRuntime().availableProcessors() * 2 + 1); //Le miracle des formules mathématiques
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        ds.setJdbcUrl(link);

        return ds;
    }

    public static DatabaseConfig getConfig() 
    {
        return config;
    }

}
