/*
 * Handles private messages: /msg sends to a named online player, and /r replies to the last
 * recipient stored on the sender's profile. Both refuse a target on the server named login, the
 * sender themselves, or a target whose togglemessage flag is false.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import revxrsal.commands.annotation.Command;

/**
 * Has no class-level command; each method declares its own command and aliases.
 */
public class MsgCommand {

    @Command({"msg", "m", "tell", "message"})
    public void messageCommand(ProxiedPlayer player, ProxiedPlayer target, String message) {
        if (target.getServer().getInfo().getName().equals("login")) {
            player.sendMessage("§cCe joueur est dans le serveur de login !");
            return;
        }

        // Self-messages are detected by reference comparison of the two ProxiedPlayer objects.
        if (target == player) {
            player.sendMessage("§cTu ne peux pas t'envoyer de message à toi-même.");
            return;
        }

        final PlayerProfile targetPlayerProfile = PlayerManager.get(target);
        if (targetPlayerProfile.getJson().has("togglemessage")) {
            if (!targetPlayerProfile.getJson().getBoolean("togglemessage")) {
                player.sendMessage("§cCe joueur n'accepte pas les MP !");
                return;
            }
        }

        final PlayerProfile playerProfile = PlayerManager.get(player);
        // Both profiles are set, so the sender and the recipient can each use /r to reach the
        // other.
        playerProfile.setLastDm(target);
        targetPlayerProfile.setLastDm(player);
        // Each side sees the other's rank prefix: the sender sees the target's, and the recipient
        // sees the sender's.
        player.sendMessage("§7Envoyé à " + targetPlayerProfile.getRankPrefix() + " " + target.getName() + " §8» §6" + message);
        target.sendMessage("§7Reçu de " + playerProfile.getRankPrefix() + " " + player.getName() + " §8» §6" + message);
    }

    @Command({"respond", "r"})
    public void replyCommand(ProxiedPlayer player, String message) {
        final PlayerProfile playerProfile = PlayerManager.get(player);
        if (playerProfile.getLastDm() == null) {
            player.sendMessage("§cAucun destinataire.");
            return;
        }
        final ProxiedPlayer target = playerProfile.getLastDm();
        // A stored recipient may have disconnected since the last /msg; isConnected catches that
        // before any message is sent.
        if (!target.isConnected() || target.getServer().getInfo().getName().equals("login")) {
            player.sendMessage("§cAucun destinataire.");
            return;
        }

        if (target == player) {
            player.sendMessage("§cTu ne peux pas t'envoyer de message à toi-même.");
            return;
        }

        final PlayerProfile targetPlayerProfile = PlayerManager.get(target);
        if(targetPlayerProfile.getJson().has("togglemessage")){
            if(!targetPlayerProfile.getJson().getBoolean("togglemessage")){
                player.sendMessage("§cCe joueur n'accepte pas les MP !");
                return;
            }
        }
        // Unlike /msg, a reply does not update either profile's last DM, so the pair set by the
        // latest /msg stays in place.
        player.sendMessage("§7Envoyé à " + targetPlayerProfile.getRankPrefix() + " " + target.getName() + " §8» §6" + message);
        target.sendMessage("§7Reçu de " + PlayerManager.get(player).getRankPrefix() + " " + player.getName() + " §8» §6" + message);

    }

}
