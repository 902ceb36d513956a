/*
 * Stand-in for okaeri-configs' BungeeCord YAML configurer (see OkaeriConfig): YAML through
 * bungeecord-config's YamlConfiguration.
 */
package eu.okaeri.configs.yaml.bungee;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class YamlBungeeConfigurer {

    public ConfigurationProvider getProvider() {
        return ConfigurationProvider.getProvider(YamlConfiguration.class);
    }
}
