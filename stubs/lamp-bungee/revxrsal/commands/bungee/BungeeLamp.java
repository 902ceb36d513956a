/*
 * Stand-in for Lamp's BungeeCord module (revxrsal.commands.bungee), which no registry served here.
 * Written from what UBungee calls, on top of the served lamp.common: each command root becomes a
 * proxy Command that dispatches into Lamp and tab-completes through it.
 */
package revxrsal.commands.bungee;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.jetbrains.annotations.NotNull;

import revxrsal.commands.Lamp;
import revxrsal.commands.bungee.actor.BungeeCommandActor;
import revxrsal.commands.bungee.annotation.CommandPermission;
import revxrsal.commands.bungee.exception.InvalidPlayerException;
import revxrsal.commands.bungee.parameters.ProxiedPlayerParameterType;
import revxrsal.commands.command.CommandParameter;
import revxrsal.commands.command.ExecutableCommand;
import revxrsal.commands.exception.DefaultExceptionHandler;
import revxrsal.commands.process.SenderResolver;

public final class BungeeLamp {

    private BungeeLamp() {
    }

    public static Lamp.Builder<BungeeCommandActor> builder(Plugin plugin) {
        Map<String, ProxyCommand> proxyCommands = new HashMap<>();
        return Lamp.<BungeeCommandActor>builder()
                .parameterTypes(types -> types.addParameterType(ProxiedPlayer.class, new ProxiedPlayerParameterType()))
                .senderResolver(new SenderResolver<>() {
                    @Override
                    public boolean isSenderType(@NotNull CommandParameter parameter) {
                        return parameter.type() == CommandSender.class || parameter.type() == ProxiedPlayer.class;
                    }

                    @Override
                    public @NotNull Object getSender(@NotNull Class<?> type, @NotNull BungeeCommandActor actor, @NotNull ExecutableCommand<BungeeCommandActor> command) {
                        return type == ProxiedPlayer.class ? actor.requirePlayer() : actor.sender();
                    }
                })
                .permissionForAnnotation(CommandPermission.class, permission -> actor -> actor.sender().hasPermission(permission.value()))
                .exceptionHandler(new BungeeExceptionHandler())
                .hooks(hooks -> hooks
                        .onCommandRegistered((command, cancel) -> {
                            String label = command.firstNode().name();
                            proxyCommands.computeIfAbsent(label, name -> {
                                ProxyCommand proxyCommand = new ProxyCommand(name, command.lamp());
                                plugin.getProxy().getPluginManager().registerCommand(plugin, proxyCommand);
                                return proxyCommand;
                            }).count++;
                        })
                        .onCommandUnregistered((command, cancel) -> {
                            ProxyCommand proxyCommand = proxyCommands.get(command.firstNode().name());
                            if (proxyCommand != null && --proxyCommand.count == 0) {
                                proxyCommands.remove(proxyCommand.getName());
                                plugin.getProxy().getPluginManager().unregisterCommand(proxyCommand);
                            }
                        }));
    }

    public static class BungeeExceptionHandler extends DefaultExceptionHandler<BungeeCommandActor> {

        @HandleException
        public void onInvalidPlayer(InvalidPlayerException exception, BungeeCommandActor actor) {
            actor.error("Invalid player: " + exception.input());
        }
    }

    /**
     * The proxy command for one root label; count is the number of Lamp commands under it.
     */
    private static final class ProxyCommand extends Command implements TabExecutor {

        private final Lamp<BungeeCommandActor> lamp;
        private int count;

        ProxyCommand(String label, Lamp<BungeeCommandActor> lamp) {
            super(label);
            this.lamp = lamp;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            lamp.dispatch(new BungeeCommandActor(sender, lamp), input(args));
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            return lamp.autoCompleter().complete(new BungeeCommandActor(sender, lamp), input(args));
        }

        private String input(String[] args) {
            return args.length == 0 ? getName() : getName() + " " + String.join(" ", args);
        }
    }
}
