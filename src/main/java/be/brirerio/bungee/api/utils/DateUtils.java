package be.brirerio.bungee.api.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Epoch seconds as a date and time in the proxy's time zone, e.g. "17/12/2026 15:04:28".
     */
    public static String unixToTime(int unix) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(unix * 1000L));
    }

    /**
     * A number of seconds as a duration, e.g. 3725 gives "1h 02m 05s".
     */
    public static String secToTime(int seconds) {
        return String.format("%dh %02dm %02ds", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
