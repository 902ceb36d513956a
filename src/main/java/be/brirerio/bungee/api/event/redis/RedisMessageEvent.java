package be.brirerio.bungee.api.event.redis;

import net.md_5.bungee.api.plugin.Event;

/**
 * A message received on a Redis channel, called on the proxy's plugin manager.
 */
public class RedisMessageEvent extends Event {

    private final String channel;
    private final String message;

    public RedisMessageEvent(String channel, String message) {
        this.channel = channel;
        this.message = message;
    }

    public String getChannel() {
        return channel;
    }

    public String getMessage() {
        return message;
    }
}
