/*
 * Sends a JSON body to a webhook URL with one HTTP POST per call. send builds the body from the
 * content set earlier, and subclasses pass their own body to post.
 */
package be.brirerio.bungee.api.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a plain message to a Discord webhook.
 */
public class DiscordWebhook {

    private final String url;
    /**
     * Stays null until setContent is called. org.json's put drops a key whose value is null, so
     * the body is then an empty object.
     */
    private String content;

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public DiscordWebhook setContent(String content) {
        this.content = content;
        return this;
    }

    public void send() {
        post(new JSONObject().put("content", content));
    }

    /**
     * A failed post, or one that the webhook answers with an error status, throws unchecked.
     */
    protected void post(JSONObject json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The stream is closed before asking for the status. getResponseCode is what completes
            // the request and waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Any status from 300 up fails, redirects included. For example, 204 passes and 400
            // throws.
            if (status >= 300) {
                throw new IllegalStateException("Discord webhook answered " + status);
            }
        } catch (IOException e) {
            // Rewrapping the IOException as unchecked keeps send free of a throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
