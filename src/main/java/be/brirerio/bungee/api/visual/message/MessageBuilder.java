/*
 * Assembles a chat message from text pieces; click and hover events always attach to the most
 * recently added piece, and build returns the pieces as an array for sending.
 */
package be.brirerio.bungee.api.visual.message;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

public class MessageBuilder {

  private final List<TextComponent> components = new ArrayList<>();

  public MessageBuilder addText(String text) {
    components.add(new TextComponent(text));
    return this;
  }

  /**
   * Called before any addText, this does nothing; calling it twice on the same piece keeps only
   * the last event.
   */
  public MessageBuilder setClickEvent(ClickEvent.Action action, String value) {
    if (!components.isEmpty()) {
      components.get(components.size() - 1).setClickEvent(new ClickEvent(action, value));
    }
    return this;
  }

  public MessageBuilder setHoverEvent(String hoverText) {
    if (!components.isEmpty()) {
      BaseComponent[] hoverComponents = new ComponentBuilder(hoverText).create();
      components.get(components.size() - 1).setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverComponents));
    }
    return this;
  }

  public TextComponent[] build() {
    return components.toArray(new TextComponent[0]);
  }

  /**
   * Returns the live list, so pieces added through it also appear in later build results.
   */
  public List<TextComponent> getComponents() {
    return components;
  }
}
