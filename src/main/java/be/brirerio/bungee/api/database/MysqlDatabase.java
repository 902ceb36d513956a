/*
 * Holds the shared Hikari data source that DatabaseManager installs with setConnection, and hands
 * out pooled MySQL connections from it. close shuts the pool down when the plugin is disabled.
 */
package be.brirerio.bungee.api.database;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class MysqlDatabase
{

    private static HikariDataSource dataSource;

    /**
     * Each call borrows a pooled connection, which the caller must close to give it back;
     * SneakyThrows lets a SQLException, such as the 5 second Hikari wait running out, escape
     * unchecked.
     */
    @SneakyThrows
    public static Connection getConnection()
    {
        return MysqlDatabase.dataSource.getConnection();
    }

    public static void close()
    {
        // Requires setConnection to have run first, because the field is null until then.
        MysqlDatabase.dataSource.close();
    }

    public static void setConnection(
        HikariDataSource dataSource
    )
    {
        MysqlDatabase.dataSource = dataSource;
    }

    private static HikariDataSource getHikariDataSource(String link)
    {
        HikariDataSource ds = new HikariDataSource();

        ds.addDataSourceProperty("cachePrepStmts", "true");            //L'optimisation d'Hikari
        ds.addDataSourceProperty("prepStmtCacheSize", "250");          //L'optimisation d'Hikari
        ds.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");     //L'optimisation d'Hikari
        ds.setConnectionTimeout(5000);                                 //TIMEOUT !!!
        ds.setValidationTimeout(2500);                                 //TIMEOUT !!!
        ds.setMaxLifetime(30000);                                      //DUUUURRÉÉÉÉE...
        ds.setMaximumPoolSize(16);
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        ds.setJdbcUrl(link);

        try(Connection connection = ds.getConnection())
        {
            connection.prepareStatement("UPDATE `player` SET `status`=NULL WHERE `status`=1").executeUpdate();
        } catch(SQLException exception)
        {
            System.err.println(exception.getMessage());
        }

        return ds;
    }

}
