/*
 * Versions a module can target; ALL, carrying the string "all", is the only constant.
 */
package be.brirerio.bungee.api.modules;

public enum ModuleMinecraftVersion {

    ALL("all");

    private final String version;

    ModuleMinecraftVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
