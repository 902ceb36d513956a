package revxrsal.commands.bungee.parameters;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.jetbrains.annotations.NotNull;

import revxrsal.commands.autocomplete.SuggestionProvider;
import revxrsal.commands.bungee.actor.BungeeCommandActor;
import revxrsal.commands.bungee.exception.InvalidPlayerException;
import revxrsal.commands.node.ExecutionContext;
import revxrsal.commands.parameter.ParameterType;
import revxrsal.commands.stream.MutableStringStream;
import revxrsal.commands.util.Collections;

/**
 * A {@link ParameterType} for {@link ProxiedPlayer}s.
 */
public final class ProxiedPlayerParameterType implements ParameterType<BungeeCommandActor, ProxiedPlayer> {

  /**
   * Parses a player from {@link ProxyServer} by either using the input as
   * a player name, or as a selector.
   *
   * @return The player that this input references.
   * @throws InvalidPlayerException If the player cannot be found
   */
  @Override
  public ProxiedPlayer parse(@NotNull MutableStringStream input, @NotNull ExecutionContext<BungeeCommandActor> context) {
    String name = input.readString();
    if (name.equals("self") || name.equals("me") || name.equals("@s")) {
      BungeeCommandActor actor = context.actor();
      return actor.requirePlayer();
    }
    ProxiedPlayer player = ProxyServer.getInstance().getPlayer(name);
    if (player != null)
      return player;
    throw new InvalidPlayerException(name);
  }

  /**
   * Returns a suggestion provider for available players
   *
   * @return A suggestion provider for players
   */
  @Override
  public @NotNull SuggestionProvider<BungeeCommandActor> defaultSuggestions() {
    return context -> Collections.map(ProxyServer.getInstance().getPlayers(), CommandSender::getName);
  }
}
