/*
 * Gathers embed JSON objects built with EmbedBuilder into one array and posts them together
 * through the parent's post, sending `embeds` in place of a plain `content` field.
 */
package be.brirerio.bungee.api.discord;

import java.awt.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts embeds (title, description and colour) to a Discord webhook.
 */
public class DiscordEmbedWebhook extends DiscordWebhook {

    private final JSONArray embeds = new JSONArray();

    public DiscordEmbedWebhook(String url) {
        super(url);
    }

    public void addEmbed(EmbedBuilder embed) {
        // The builder's own object goes into the array, so setters called on that builder later
        // still change what is sent.
        embeds.put(embed.json);
    }

    @Override
    public void send() {
        // The array is never cleared, so each send posts every embed added so far.
        post(new JSONObject().put("embeds", embeds));
    }

    public static class EmbedBuilder {

        private final JSONObject json = new JSONObject();

        public EmbedBuilder setTitle(String title) {
            json.put("title", title);
            return this;
        }

        public EmbedBuilder setDescription(String description) {
            json.put("description", description);
            return this;
        }

        public EmbedBuilder setColor(Color color) {
            // getRGB puts alpha in the top byte, and the mask keeps the 24 colour bits. For
            // example, opaque red 0xFFFF0000 becomes 0xFF0000, which is 16711680.
            json.put("color", color.getRGB() & 0xFFFFFF);
            return this;
        }
    }
}
