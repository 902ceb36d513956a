/*
 * Stand-in for Lamp's BungeeCord module (see BungeeLamp): the actor wrapping a proxy CommandSender.
 */
package revxrsal.commands.bungee.actor;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.jetbrains.annotations.NotNull;

import revxrsal.commands.Lamp;
import revxrsal.commands.command.CommandActor;
import revxrsal.commands.exception.CommandErrorException;

public final class BungeeCommandActor implements CommandActor {

    private static final UUID CONSOLE = new UUID(0, 0);

    private final CommandSender sender;
    private final Lamp<BungeeCommandActor> lamp;

    public BungeeCommandActor(CommandSender sender, Lamp<BungeeCommandActor> lamp) {
        this.sender = sender;
        this.lamp = lamp;
    }

    public CommandSender sender() {
        return sender;
    }

    /**
     * The sender as a player; the console is refused with a message.
     */
    public ProxiedPlayer requirePlayer() {
        if (sender instanceof ProxiedPlayer player)
            return player;
        // The console gets a CommandErrorException here, whereas Lamp's own actor throws its
        // SenderNotPlayerException.
        throw new CommandErrorException("You must be a player to use this command!");
    }

    @Override
    public @NotNull String name() {
        return sender.getName();
    }

    @Override
    public @NotNull UUID uniqueId() {
        return sender instanceof ProxiedPlayer player ? player.getUniqueId() : CONSOLE;
    }

    @Override
    public void sendRawMessage(@NotNull String message) {
        sender.sendMessage(message);
    }

    @Override
    public void sendRawError(@NotNull String message) {
        sender.sendMessage(ChatColor.RED + message);
    }

    @Override
    public Lamp<BungeeCommandActor> lamp() {
        return lamp;
    }
}
