/*
 * Defines the keys of core.yml: okaeri maps each public field to a YAML key, with the field's
 * value as the default, writes the headers at the top of the file and puts each Comment above its
 * key.
 */
package be.brirerio.bungee.api.config;

import eu.okaeri.configs.OkaeriConfig;
import eu.okaeri.configs.annotation.Comment;
import eu.okaeri.configs.annotation.Header;
import eu.okaeri.configs.annotation.Headers;

@Headers(
{
    @Header("##################################################################"),
    @Header("#                                                                #"),
    @Header("# UBungee Config (tests)  #"),
    @Header("#                                                                #"),
    @Header("##################################################################")
})
public class CoreConfig extends OkaeriConfig 
{

    @Comment("Version (DON'T MODIFY !)")
    public String version = "alpha-build-001";

    public String getVersion() 
    {
        return version;
    }

    // Both flags default to true until they are set in core.yml.
    public boolean test_save_mysql_leave = true;
    public boolean test_save_mysql_join = true;

}
