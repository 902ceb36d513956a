/*
 * Stand-in for Lamp's BungeeCord module (see BungeeLamp): the proxy permission a command needs,
 * on a method or on its class.
 */
package revxrsal.commands.bungee.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import revxrsal.commands.annotation.DistributeOnMethods;

@DistributeOnMethods
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CommandPermission {

    String value();
}
