package be.brirerio.bungee.api;

import net.md_5.bungee.api.ChatColor;

/**
 * The {@link UBungeeAPIUtils} class is a class that contains useful basic functions
 */
public class UBungeeAPIUtils 
{

    /**
     * Send a message to the console.
     * @param s String to print
     */
    public static void log(String s)
    {
        // Goes straight to standard output with a "[UBungee]" prefix, not through the plugin
        // logger.
        System.out.println("[UBungee] " + s);
    }

    /**
     * Send a message to the console (supports colors).
     * @param s String to print
     */
    public static void coloredPrint(String s)
    {
        // Codes written with '&', such as "&a", are turned into chat colour codes before printing.
        log(ChatColor.translateAlternateColorCodes('&', s));
    }
    
}
