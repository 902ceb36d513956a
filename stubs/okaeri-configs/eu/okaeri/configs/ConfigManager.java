/*
 * Stand-in for okaeri-configs (see OkaeriConfig): creates a config and hands it to the
 * initializer, which binds and loads it.
 */
package eu.okaeri.configs;

public final class ConfigManager {

    private ConfigManager() {
    }

    public static <T extends OkaeriConfig> T create(Class<T> type, OkaeriConfigInitializer initializer) {
        try {
            T config = type.getDeclaredConstructor().newInstance();
            initializer.apply(config);
            return config;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot create " + type.getSimpleName(), exception);
        }
    }

    @FunctionalInterface
    public interface OkaeriConfigInitializer {

        void apply(OkaeriConfig config) throws Exception;
    }
}
