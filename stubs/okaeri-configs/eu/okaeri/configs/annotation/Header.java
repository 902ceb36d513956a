/*
 * Stand-in for okaeri-configs (see OkaeriConfig): lines written as YAML comments.
 */
package eu.okaeri.configs.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Header {

    String[] value();
}
