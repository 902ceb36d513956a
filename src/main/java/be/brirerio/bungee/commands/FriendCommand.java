/*
 * Handles the friend commands. Pending requests live only in memory as "sender.target" UUID keys
 * in friendRequests, while friendships are read and written through FriendDB. add checks that the
 * target is online, accepts requests, is not already a friend and has no pending request in either
 * direction. It then stores the key, schedules a 15-minute expiry and sends the target buttons
 * that run /friend accept or /friend deny with the sender's name. accept needs the reverse key,
 * clears both directions and calls FriendDB.addFriend, while deny clears whichever direction
 * exists. Friend-list lookups are asynchronous, so the rest of add and accept runs in their
 * thenAccept callbacks.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.FriendDB;
import be.brirerio.bungee.api.database.mysql.MysqlPlayer;
import be.brirerio.bungee.api.player.PlayerManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import org.json.JSONObject;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.Named;
import revxrsal.commands.annotation.Subcommand;

/**
 * Registered under the aliases f, friend, friends, ami and a.
 */
@Command({"f", "friend", "friends", "ami", "a"})
public class FriendCommand {

    // Pending requests stored as "senderUUID.targetUUID" strings, so the order shows who asked
    // whom. The set is per instance and in memory only, so it is lost on restart, and concurrent,
    // since commands, friend-list callbacks and expiry tasks all touch it.
    private final Set<String> friendRequests = ConcurrentHashMap.newKeySet(); //Dossier de toute les demandes d'amis

    // The expiry task of each pending request, by key; accept and deny cancel it so that it
    // cannot remove a later request between the same players.
    private final Map<String, ScheduledTask> requestExpiries = new ConcurrentHashMap<>();

    @Subcommand("help")
    public void helpCommand(ProxiedPlayer player) {
        player.sendMessage(new TextComponent("§8§m------------------------------------"));
        player.sendMessage(new TextComponent("§6§lFriend Help"));
        player.sendMessage(new TextComponent("§f/friend add <player> - Add a friend"));
        player.sendMessage(new TextComponent("§f/friend accept <player> - Accept a friend request"));
        player.sendMessage(new TextComponent("§f/friend deny <player> - Deny a friend request"));
        player.sendMessage(new TextComponent("§f/friend toggle - Toggle friend requests"));
        player.sendMessage(new TextComponent("§f/friend list - List all friends"));
        player.sendMessage(new TextComponent("§8§m------------------------------------"));
    }

    @Subcommand("add")
    public void handleAddCommand(ProxiedPlayer player, String friendName) {
        // The self check compares the typed name with the sender's account name.
        if (friendName.equals(player.getName())) {
            player.sendMessage("§cTu ne peux pas t'envoyer une demande d'ami toi-même...");
            return;
        }

        ProxiedPlayer target = UBungee.getInstance().getProxy().getPlayer(friendName);
        if(target == null || !target.isConnected()){
            player.sendMessage("§cCe joueur est hors ligne.");
            return;
        }

        // Only an explicit false under friendrequest blocks the request; a profile without the key
        // accepts requests.
        final JSONObject jsonObject = PlayerManager.get(target).getJson();
        if(jsonObject.has("friendrequest")){
            if(!jsonObject.getBoolean("friendrequest")){
                player.sendMessage("§cCe joueur a désactivé les requêtes d'amis.");
                return;
            }
        }

        // Everything below runs when the friend-list future completes, possibly on another thread.
        // The duplicate check looks for the target's current name, not its UUID, in the returned
        // list.
        FriendDB.getFriendListFromDatabase(player.getUniqueId()).thenAccept(friends -> {
            if (friends.contains(target.getName())) {
                player.sendMessage("§cTu possèdes déjà cette personne en ami !");
                return;
            }
                String playerStringUUID = player.getUniqueId().toString();
                String targetStringUUID = target.getUniqueId().toString();

                // Key order decides the case. "A.B" means A already asked B. "B.A" means B asked
                // first, so the sender is told to accept instead of creating a second, crossed
                // request.
                if (friendRequests.contains(playerStringUUID + "." + targetStringUUID)) {
                    player.sendMessage("§cRequête déjà envoyée au joueur.");
                    return;
                }

                if (friendRequests.contains(targetStringUUID + "." + playerStringUUID)) {
                    player.sendMessage("§fCette personne vous a déjà envoyé une demande d'ami, veuillez l'accepter avec /friend accept");
                    return;
                }
                // Expiry after 15 minutes removes both directions of the key, unless an accept or
                // a deny cancelled it first.
                requestExpiries.put(playerStringUUID + "." + targetStringUUID, UBungee.getInstance().getProxy().getScheduler().schedule(UBungee.getInstance(), () -> {
                    requestExpiries.remove(playerStringUUID + "." + targetStringUUID);
                    friendRequests.remove(playerStringUUID + "." + targetStringUUID);
                    friendRequests.remove(targetStringUUID + "." + playerStringUUID);
                }, 15, TimeUnit.MINUTES));

                friendRequests.add(playerStringUUID + "." + targetStringUUID);

                target.sendMessage(new TextComponent("§8§m------------------------------------"));
                target.sendMessage(new TextComponent("§fRequête reçue de §e§l" + player.getName()));
                TextComponent vide = new TextComponent("  ");
                TextComponent acceptButton = new TextComponent("§a§l[✔ Accepter]");
                acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder("§aClique pour accepter la demande d'ami").create()));
                // Both buttons carry the sender's name, which accept and deny resolve with
                // getPlayer, so clicking fails with the offline message once the sender has left.
                acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend accept " + player.getName()));

                TextComponent refuseButton = new TextComponent("§c§l[✖ Refuser]");
                refuseButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder("§cClique pour refuser la demande d'ami").create()));
                refuseButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/friend deny " + player.getName()));

                target.sendMessage(acceptButton, vide, refuseButton);
                target.sendMessage(new TextComponent("§8§m------------------------------------"));

                player.sendMessage(new TextComponent("§8§m------------------------------------"));
                // The confirmation echoes friendName as typed, not target.getName().
                player.sendMessage("§fRequête envoyée à §b§l" + friendName + "§f.");
                player.sendMessage(new TextComponent("§8§m------------------------------------"));
        });
    }

    // Only a request that the other player sent lets the accept go through.
    @Subcommand("accept")
    public void handleAcceptCommand(ProxiedPlayer player, @Named("friend") String friendName) {
        if (friendName.equals(player.getName())) {
            player.sendMessage("§cTu ne peux pas t'accepter toi-même.");
            return;
        }

        ProxiedPlayer target = UBungee.getInstance().getProxy().getPlayer(friendName);
        if (target == null || !target.isConnected()) {
            player.sendMessage("§cCe joueur a désactivé les requêtes d'amis/est hors ligne.");
            return;
        }

        String playerStringUUID = player.getUniqueId().toString();
        String targetStringUUID = target.getUniqueId().toString();

        // Only the reverse key counts. A request the player sent is stored as "player.target", so
        // its sender cannot accept it.
        if (!friendRequests.contains(targetStringUUID + "." + playerStringUUID)) {
            player.sendMessage("§cTu n'as reçu aucune demande.");
            return;
        }

        // The friend check is repeated in the callback. If the two are already friends, the method
        // returns before removeRequest, so the request stays until its expiry.
        FriendDB.getFriendListFromDatabase(player.getUniqueId()).thenAccept(friends -> {
            if (friends.contains(target.getName())) {
                player.sendMessage("§cTu possèdes déjà cette personne en ami !");
                return;
            }

            // Both directions go through removeRequest so that their expiry tasks are cancelled
            // too. The "player.target" key normally has no entry, because add refuses crossed
            // requests.
            removeRequest(playerStringUUID + "." + targetStringUUID);
            removeRequest(targetStringUUID + "." + playerStringUUID);

            target.sendMessage("§fTu es désormais ami avec §a§l" + player.getName() + "§f.");
            player.sendMessage("§fTu es désormais ami avec §a§l" + friendName + "§f.");
            // addFriend gets both UUIDs and display names. It runs after the messages are sent,
            // and its return value is not used.
            FriendDB.addFriend(player.getUniqueId(), player.getDisplayName(), target.getUniqueId(), target.getDisplayName());
        });
    }

    @Subcommand("deny")
    public void handleRefuseCommand(ProxiedPlayer player, @Named("friend") String friendName) {
        if (friendName.equals(player.getName())) {
            player.sendMessage("§cTu ne peux pas te refuser toi-même.");
            return;
        }

        ProxiedPlayer target = UBungee.getInstance().getProxy().getPlayer(friendName);
        if (target == null || !target.isConnected()) {
            player.sendMessage("§cCe joueur est hors ligne.");
            return;
        }

        String playerStringUUID = player.getUniqueId().toString();
        String targetStringUUID = target.getUniqueId().toString();

        // Unlike accept, either direction is enough here, so a sender can withdraw their own
        // pending request with deny.
        if (friendRequests.contains(playerStringUUID + "." + targetStringUUID) ||
            friendRequests.contains(targetStringUUID + "." + playerStringUUID)) {

            removeRequest(playerStringUUID + "." + targetStringUUID);
            removeRequest(targetStringUUID + "." + playerStringUUID);

            player.sendMessage("§fTu as refusé la requête de §c§l" + friendName + "§f.");
        } else {
            player.sendMessage("§cCe joueur n'est pas ton ami ou n'est pas connecté.");
        }
    }

    // Removes the key and cancels its stored expiry task. A key with no entry in either structure
    // changes nothing, so callers can pass both directions without checking first.
    private void removeRequest(String key) {
        friendRequests.remove(key);
        ScheduledTask expiry = requestExpiries.remove(key);
        if (expiry != null) {
            expiry.cancel();
        }
    }

    @Subcommand("toggle")
    public void handleToggleCommand(ProxiedPlayer player) {
        final JSONObject jsonObject = PlayerManager.get(player).getJson();
        // A missing "friendrequest" key counts as enabled, as handleAddCommand reads it.
        final boolean enable = jsonObject.has("friendrequest") && !jsonObject.getBoolean("friendrequest");
        // No key gives enable false, which is stored as false and as byte 0. A value of true
        // becomes false, and false becomes true and byte 1. The in-memory JSON is updated along
        // with MySQL, so later add checks on this proxy see the new value at once.
        jsonObject.put("friendrequest", enable);
        MysqlPlayer.toggleFriendRequest(player, (byte) (enable ? 1 : 0));
        player.sendMessage(enable ? "§fRequêtes d'amis §aactivées§f." : "§fRequêtes d'amis §cdésactivées§f.");
    }

    @Subcommand("list")
    public void handleListCommand(ProxiedPlayer player) {
        // An empty list prints "Liste vide."; otherwise each entry is printed as returned, in
        // FriendDB's order.
        FriendDB.getFriendListFromDatabase(player.getUniqueId()).thenAccept(friends -> {
            player.sendMessage(new TextComponent("§8§m------------------------------------"));
            player.sendMessage("§aListe des amis: ");
            if(friends.isEmpty()) {
                player.sendMessage("§fListe vide.");
            }else{
                friends.forEach(friend -> player.sendMessage("§f- §a" + friend));
            }
            player.sendMessage(new TextComponent("§8§m------------------------------------"));
        });
    }
}
