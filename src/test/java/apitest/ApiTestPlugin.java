/*
 * A plug-in loaded beside UBungee that calls its public API from outside. On enable it builds two
 * modules and registers a listener and a command class. Each apitest subcommand then runs one
 * group of API calls and reports what it got as chat or log lines. ApiIT sends these commands and
 * matches the exact text, so a change to a message here needs the same change there. The
 * unregister subcommand removes this plug-in's own commands, so it has to run after the others.
 */
package apitest;

import be.brirerio.bungee.api.UBungeeAPI;
import be.brirerio.bungee.api.UBungeeAPIUtils;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.database.redis.RedisPlayer;
import be.brirerio.bungee.api.modules.Module;
import be.brirerio.bungee.api.player.CooldownManager;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.rank.Permission;
import be.brirerio.bungee.api.rank.Rank;
import be.brirerio.bungee.api.rank.RankManager;
import be.brirerio.bungee.api.utils.DiscordUtils;
import be.brirerio.bungee.api.visual.message.MessageBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.Subcommand;

/**
 * A plug-in that depends on UBungee and calls its API, printing what it gets for ApiIT to read.
 */
public class ApiTestPlugin extends Plugin {

    @Override
    public void onEnable() {
        // ApiIT expects freshmodule, which its config does not list, to be written as disabled and
        // not load. It expects enabledmodule, which that config enables, to run onEnable.
        new ApiModule("freshmodule");
        new ApiModule("enabledmodule");
        // ApiIT checks that the event fired by the events subcommand reaches this listener.
        UBungeeAPI.registerBukkitEvents(new ApiListener());
        UBungeeAPI.registerCommands(new ApiCommand());
    }

    public static class ApiEvent extends Event {
    }

    public static class ApiListener implements Listener {
        @EventHandler
        public void onApiEvent(ApiEvent event) {
            // ApiIT expects this line with a "[UBungee]" prefix.
            UBungeeAPIUtils.log("api event received");
        }
    }

    public static class ApiModule extends Module {
        ApiModule(String name) {
            super(name, "test module");
        }

        @Override
        public void onEnable() {
            // Both modules call this in onEnable, but only the enabled one runs it, so /moduleping
            // comes from enabledmodule alone.
            registerCommands(new ModuleCommand());
        }

        @Override
        public void onDisable() {
        }
    }

    public static class ModuleCommand {
        @Command("moduleping")
        public void ping(ProxiedPlayer player) {
            player.sendMessage("module pong");
        }
    }

    @Command("apitest")
    public static class ApiCommand {

        @Subcommand("events")
        public void events(ProxiedPlayer player) {
            UBungeeAPI.callEvent(new ApiEvent());
            // Runs 100 ms later under UBungee's plugin handle. ApiIT expects the "&a" in the text
            // to appear as "§a".
            UBungeeAPI.getScheduler().schedule(UBungeeAPI.getPlugin(), () -> UBungeeAPIUtils.coloredPrint("&ascheduled ran"), 100, TimeUnit.MILLISECONDS);
        }

        @Subcommand("player")
        public void player(ProxiedPlayer player) {
            // A new manager each call, so no cooldown from an earlier run is present.
            CooldownManager cooldowns = new CooldownManager();
            cooldowns.addCooldown(player.getUniqueId(), 30);
            // The remaining time is compared with 29, not 30, so time passing between addCooldown
            // and this call does not fail the check.
            player.sendMessage("cooldown " + cooldowns.isOnCooldown(player.getUniqueId()) + " " + (cooldowns.getRemainingTime(player.getUniqueId()) >= 29));
            cooldowns.removeCooldown(player.getUniqueId());
            player.sendMessage("cooldown " + cooldowns.isOnCooldown(player.getUniqueId()));
            player.sendMessage(new MessageBuilder().addText("builder").setClickEvent(ClickEvent.Action.RUN_COMMAND, "/help").setHoverEvent("aide").build());
            // The rank comes from the player's stored rank name. ApiIT joins Dev as Admin.
            Rank rank = RankManager.get(PlayerManager.get(player).getRankName());
            // ApiIT expects "Nope" to give false from isRankExist and to fall back to a rank named
            // Default from get.
            player.sendMessage("rank " + rank.getRankName() + " " + rank.getTabPriority() + " " + rank.getColor().equals("§c") + " " + RankManager.isRankExist("Nope")
                    + " " + RankManager.get("Nope").getRankName() + " " + Permission.getWelcomeByRank("Admin"));
            // ApiIT checks that this publishes a movePlayer message naming the server and the
            // player, and that Dev then connects to game.
            RedisPlayer.moveToServer(player.getName(), "game");
        }

        @Subcommand("setters")
        public void setters(ProxiedPlayer player) {
            // ApiIT reads these five writes back from the player row as "Salut wave 0 0 99".
            MysqlPlayer.changePlayerWelcomeMessage(player.getName(), "Salut", player);
            MysqlPlayer.changePlayerEmote(player.getName(), "wave", player);
            MysqlPlayer.toggleMessage(player, (byte) 0);
            MysqlPlayer.toggleFriendRequest(player, (byte) 0);
            MysqlPlayer.setDiscordID(player, 99L);
            // ApiIT expects a Discord embed titled as a report on Suspect.
            DiscordUtils.sendReport("Api", "Suspect", "test");
        }

        @Subcommand("unregister")
        public void unregister(ProxiedPlayer player) {
            // Keeps every registered command whose path starts with "apitest". That is the four
            // subcommands here, which is why ApiIT expects 4, while /moduleping does not match.
            List<?> mine = UBungeeAPI.getCommandHandler().registry().commands().stream()
                    .filter(command -> command.path().startsWith("apitest")).toList();
            // The list is fully collected before any removal, so the registry is not changed while
            // it is being streamed. The cast is needed because the list is typed List<?>.
            mine.forEach(command -> UBungeeAPI.unregisterCommand((revxrsal.commands.command.ExecutableCommand) command));
            player.sendMessage("unregistered " + mine.size());
        }
    }
}
