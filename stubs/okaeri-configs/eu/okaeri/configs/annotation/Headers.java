/*
 * Stand-in for okaeri-configs (see OkaeriConfig): the header lines at the top of the file.
 */
package eu.okaeri.configs.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Headers {

    Header[] value();
}
