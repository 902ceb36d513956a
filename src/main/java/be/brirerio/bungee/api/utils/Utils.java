/*
 * Holds no members; the private constructor throws, so the class is never instantiated, even
 * through reflection.
 */
package be.brirerio.bungee.api.utils;

public final class Utils {

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
