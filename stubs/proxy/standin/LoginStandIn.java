/*
 * Stand-in for the network's login plug-in, which records every login in its table user_profiles
 * (stubs/user_profiles.sql) before the proxy's PostLoginEvent; UBungee only reads that table
 * (/alts). Offline mode: premiumId stays NULL. Setting: -Dstandin.database=<jdbc url>; without it
 * nothing is recorded.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class LoginStandIn {

    private static final String DATABASE = System.getProperty("standin.database");

    /**
     * Creates the name's row on its first login, or updates its last address and time.
     */
    static void record(String name, String address) {
        if (DATABASE == null)
            return;
        try (Connection connection = DriverManager.getConnection(DATABASE);
             PreparedStatement statement = connection.prepareStatement("INSERT INTO user_profiles (lastNickname, firstAddress, lastAddress, firstSeen, lastSeen)"
                     + " VALUES (?, ?, ?, NOW(), NOW()) ON DUPLICATE KEY UPDATE lastAddress = VALUES(lastAddress), lastSeen = VALUES(lastSeen)")) {
            statement.setString(1, name);
            statement.setString(2, address);
            statement.setString(3, address);
            statement.executeUpdate();
        } catch (SQLException exception) {
            exception.printStackTrace(System.out);
        }
    }
}
