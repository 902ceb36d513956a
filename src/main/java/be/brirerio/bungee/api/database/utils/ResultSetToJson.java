/*
 * Copies the current row of a JDBC ResultSet into a JSONObject keyed by column name. The cursor
 * must already be on a row, for example after next(), since only that row is read.
 */
package be.brirerio.bungee.api.database.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultSetToJson {
    public static JSONObject convert(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        JSONObject row = new JSONObject();
        // JDBC columns are 1-based, so the loop runs from 1 to the column count inclusive.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            try {
                String columnName = md.getColumnName(i);
                Object value = rs.getObject(i);
                // org.json's put with a null value removes the key, so SQL NULL columns are absent
                // from the result.
                row.put(columnName, value);
            } catch (SQLException | JSONException e) {
                // Per-column failures become unchecked and name the failing column index.
                throw new RuntimeException("Error processing column " + i, e);
            }
        }
        return row;
    }
}
