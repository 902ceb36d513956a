/*
 * Stand-in for Lamp's BungeeCord module (see BungeeLamp): thrown when a player argument names
 * nobody online.
 */
package revxrsal.commands.bungee.exception;

import org.jetbrains.annotations.NotNull;

import revxrsal.commands.exception.InvalidValueException;

public class InvalidPlayerException extends InvalidValueException {

    public InvalidPlayerException(@NotNull String input) {
        super(input);
    }
}
