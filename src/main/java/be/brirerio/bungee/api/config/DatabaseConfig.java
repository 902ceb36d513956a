/*
 * Defines the keys of secret.yml, which DatabaseManager loads through okaeri. Public fields become
 * YAML keys with their initial values as defaults. The nested MysqlConfig and RedisConfig are
 * OkaeriConfig types themselves, so they become the mysql and redis sections.
 */
package be.brirerio.bungee.api.config;

import eu.okaeri.configs.OkaeriConfig;
import eu.okaeri.configs.annotation.Comment;
import eu.okaeri.configs.annotation.Header;
import eu.okaeri.configs.annotation.Headers;

@Headers(
    {
        @Header("##################################################################"),
        @Header("#                                                                #"),
        @Header("# Alerte : Ces valeurs doivent rester privées le plus possible!  #"),
        @Header("# Alert: These values must remain private as much as possible!   #"),
        @Header("#                                                                #"),
        @Header("##################################################################")
    }
)
public class DatabaseConfig extends OkaeriConfig 
{

    @Comment("Your liscense")
    public String token = "soon";

    public String getToken()
    {
        return this.token;
    }
    
    public MysqlConfig mysql = new MysqlConfig();

    public MysqlConfig getMysql()
    {
        return this.mysql;
    }

    public RedisConfig redis = new RedisConfig();

    public RedisConfig getRedis()
    {
        return this.redis;
    }

    public static class MysqlConfig extends OkaeriConfig 
    {

        @Comment("Enable Mysql Connection, don't disable for now (causing big issue)")
        public boolean enable = true;

        public boolean isEnable()
        {
            return this.enable;
        }

        @Comment("MYSQL EXEMPLE : jdbc:mysql://localhost:3306/db?user=root&password=1234")
        public String jbdc = "jdbc:mysql://localhost:3306/db?user=root&password=1234";

        public String getJbdc()
        {
            return this.jbdc;
        }

    }

    public static class RedisConfig extends OkaeriConfig 
    {

        @Comment("Enable Redis Connection")
        public boolean enable = false;

        public boolean isEnable()
        {
            return this.enable;
        }

        public String host = "localhost";

        public String getHost()
        {
            return this.host;
        }

        /**
         * Used with host both for the data pool and for the subscriber thread's connection.
         */
        public int port = 6379;

        public int getPort()
        {
            return this.port;
        }

        /**
         * Null selects the JedisPool constructor without a password; any non-null value is sent to
         * authenticate.
         */
        public String password = null;

        public String getPassword()
        {
            return this.password;
        }

    }

}
