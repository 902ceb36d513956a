/*
 * Wraps a connected proxy player as player data, forwarding permission checks and chat messages to
 * the ProxiedPlayer given at construction. Every method goes through the same final player field,
 * so a profile stays bound to one connection.
 */
package be.brirerio.bungee.api.player.profile;

import be.brirerio.bungee.api.player.PlayerData;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlayerProfile extends PlayerData {

  private final ProxiedPlayer player;

  public PlayerProfile(ProxiedPlayer player) {
    this.player = player;
  }

  public boolean hasPermission(String permission) {
    return this.getPlayer().hasPermission(permission);
  }

  public void sendMessage(String message) {
    this.getPlayer().sendMessage(message);
  }

  public void sendMessage(BaseComponent baseComponent) {
    this.getPlayer().sendMessage(baseComponent);
  }

  public void sendMessage(BaseComponent... baseComponents) {
    this.getPlayer().sendMessage(baseComponents);
  }

  /**
   * Sends each string as its own chat line, in array order; an empty array sends nothing.
   */
  public void sendMessage(String... messages) {
    for (String message : messages) {
      this.getPlayer().sendMessage(message);
    }
  }

  public ProxiedPlayer getPlayer() {
    return player;
  }
}
