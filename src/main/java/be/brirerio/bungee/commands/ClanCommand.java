/*
 * Handles the /clan command tree for proxied players. Most subcommands pass the player and
 * arguments straight to ClanDatabase, and the bare /clan publishes the player's UUID on the Redis
 * channel "openClanGui". Invites are the one flow kept here. invite checks both profiles, records
 * the target's UUID under the clan id in INVITES, sends a clickable message that runs "/clan
 * accept <id>" and schedules a five-minute expiry. accept consumes that entry, cancels its expiry
 * and calls ClanDatabase.forceJoinClan. Expiry and accept both drop a clan's list once it is
 * empty, so the map holds only clans that still have pending invites.
 */
package be.brirerio.bungee.commands;

import be.brirerio.bungee.UBungee;
import be.brirerio.bungee.api.database.RedisDatabase;
import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.clan.ClanDatabase;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

import revxrsal.commands.annotation.Command;
import revxrsal.commands.annotation.CommandPlaceholder;
import revxrsal.commands.annotation.Default;
import revxrsal.commands.annotation.Optional;
import revxrsal.commands.annotation.Subcommand;

/**
 * Every method here is a subcommand of clan, except clanGuiCommand, which as the placeholder runs
 * for the bare /clan.
 */
@Command("clan")
public class ClanCommand {

    /**
     * Pending clan invites, keyed by clan id, each holding the UUIDs invited to that clan. The map
     * is static and in memory only, so invites are shared across instances and lost on proxy
     * restart. An entry leaves the map on accept or after five minutes. Both maps are shared by
     * the command threads and the scheduler's expiry tasks.
     */
    private static final Map<Integer, List<UUID>> INVITES = new ConcurrentHashMap<>();

    /**
     * The expiry task of each pending invite, keyed by "clanId:uuid", cancelled on accept so that
     * it cannot remove a later invite of the same player.
     */
    private static final Map<String, ScheduledTask> INVITE_EXPIRIES = new ConcurrentHashMap<>();

    /**
     * Opening the GUI happens elsewhere: this only publishes the player's UUID string on
     * "openClanGui". try-with-resources returns the Jedis connection to its pool once the publish
     * is done.
     */
    @CommandPlaceholder
    public void clanGuiCommand(ProxiedPlayer player) {
        try (Jedis jedis = RedisDatabase.getJedis().getResource()) {
            jedis.publish("openClanGui", player.getUniqueId().toString());
        }
    }

    /**
     * The page defaults to 1. A page other than 1 or 2 matches no case, so only the frame and the
     * page line are sent: /clan help 3 shows "Page 3/2" and no commands.
     */
    @Subcommand("help")
    public void handleHelpCommand(ProxiedPlayer player, @Default("1") int page) {
        player.sendMessage("§8§m-------------------------");
        player.sendMessage(" ");
        switch (page) {
            case 1 -> {
                player.sendMessage("§9/§fclan §9create §f[nom]§f: §7Permet de créer une team.");
                player.sendMessage("§9/§fclan §9join §f[nom]§f: §7Rejoindre une team public.");
                player.sendMessage("§9/§fclan §9invite §f[joueur]§f: §7Inviter un joueur dans son clan.");
                player.sendMessage("§9/§fclan §9description §f[message]§f: §7Changer la desc d'une team.");
                player.sendMessage("§9/§fclan §9motd §f[message]§f: §7Changer le motd de la team.");
                player.sendMessage("§9/§fclan §9info §f[nom]§f: §7Afficher les informations d'une team.");
                player.sendMessage("§9/§fclan §9members §f[nom]§f: §7Afficher les membres présents d'une team.");
            }
            case 2 -> {
                player.sendMessage("§9/§fclan §9kick §f[nom]§f: §7Expulser un joueur de sa team.");
                player.sendMessage("§9/§fclan §9list §f[nom]§f: §7Afficher la liste des teams.");
                player.sendMessage("§9/§fclan §9setrank §f[nom]§f: §7Changer le rang de team d'un membre.");
                player.sendMessage("§9/§fclan §9rename §f[message]§f: §7Changer le nom de la team.");
                player.sendMessage("§9/§fclan §9tag §f[message]§f: §7Modifier le tag de la team.");
                player.sendMessage("§9/§fclan §9leave§f: §7Quitter une team.");
                player.sendMessage("§9/§fclan §9delete§f: §7Supprimer la team.");
            }
        }
        player.sendMessage(" ");
        player.sendMessage(" §fPage §b" + page + "/2");
        player.sendMessage("§8§m-------------------------");
    }

    @Subcommand("create")
    public void handleCreateCommand(ProxiedPlayer player, String clanName) {
        ClanDatabase.createClan(player, clanName);
    }

    /**
     * motd and description share ClanDatabase.changeStringVariable and differ only in the field
     * name string they pass.
     */
    @Subcommand("motd")
    public void handleMotdCommand(ProxiedPlayer player, String description) {
        ClanDatabase.changeStringVariable(player, "motd", description);
    }

    @Subcommand("description")
    public void handleDescriptionCommand(ProxiedPlayer player, String description) {
        ClanDatabase.changeStringVariable(player, "description", description);
    }

    @Subcommand("tag")
    public void handleTagCommand(ProxiedPlayer player, String clanTag) {
        ClanDatabase.changePrefixClan(player, clanTag);
    }

    @Subcommand("rename")
    public void handleRenameCommand(ProxiedPlayer player, String clanName) {
        ClanDatabase.changeNameClan(player, clanName);
    }

    @Subcommand("join")
    public void handleJoinCommand(ProxiedPlayer player, String clanName) {
        // join lowercases the clan name, as info and members do, while create and rename pass the
        // name as typed.
        ClanDatabase.joinClan(player, clanName.toLowerCase(), false);
    }

    @Subcommand("invite")
    public void handleInviteCommand(ProxiedPlayer player, String playerName) {
        ProxiedPlayer toInvite = UBungee.getInstance().getProxy().getPlayer(playerName);
        // The checks run in order and each ends the command with a message: target online and not
        // the sender (compared by name), sender in a clan, target in no clan, and target's
        // clanrequest flag not false. A missing flag allows invites.
        if (toInvite == null || !toInvite.isConnected() || toInvite.getName().equals(player.getName())) {
            player.sendMessage("§cThe player is not online!");
            return;
        }
        PlayerProfile profile = PlayerManager.get(player);
        if (profile.getClanName() == null) {
            player.sendMessage("§cYou do not have a clan!");
            return;
        }
        PlayerProfile targetProfile = PlayerManager.get(toInvite);
        if (targetProfile.getClanName() != null) {
            player.sendMessage("§cThe player is already in a clan!");
            return;
        }
        JSONObject jsonObject = targetProfile.getJson();
        if(jsonObject.has("clanrequest")){
            if(!jsonObject.getBoolean("clanrequest")){
                player.sendMessage("§cCe joueur a désactivé les requêtes de clan");
                return;
            }
        }
        // A repeat invite of a player still listed under this clan is refused here, before a
        // second expiry task would be scheduled for the same key.
        List<UUID> clanInvites = INVITES.get(profile.getClanId());
        if (clanInvites != null && clanInvites.contains(toInvite.getUniqueId())) {
            player.sendMessage("§cYou have already invited this player!");
            return;
        }
        // merge adds the invite inside the map's lock, so an expiry that drops an emptied list at
        // the same time cannot lose it.
        INVITES.merge(profile.getClanId(), new CopyOnWriteArrayList<>(List.of(toInvite.getUniqueId())), (pending, added) -> {
            pending.addAll(added);
            return pending;
        });
        sendInviteMessage(toInvite, player, profile.getClanName(), profile.getClanId());
        player.sendMessage("§d§lCLAN §f▏ §fRequest sent to §b§l" + profile.getClanName() + "§f.");
        player.sendMessage("§8Expires in 5 minutes");
        // Expiry task for this one invite, five minutes later. Accepting the invite cancels it.
        int clanId = profile.getClanId();
        // inviteKey joins the clan id and the target UUID, so clan 7 gives "7:" followed by the
        // UUID. handleAcceptCommand rebuilds the same string to find and cancel this task.
        String inviteKey = clanId + ":" + toInvite.getUniqueId();
        INVITE_EXPIRIES.put(inviteKey, UBungee.getInstance().getProxy().getScheduler().schedule(UBungee.getInstance(), () -> {
            INVITE_EXPIRIES.remove(inviteKey);
            // The list is looked up again when the task runs, because the clan's entry may have
            // been dropped and recreated in the five minutes since. Only this one UUID is removed,
            // so other pending invites of the clan stay.
            List<UUID> invited = INVITES.get(clanId);
            if (invited != null) {
                invited.remove(toInvite.getUniqueId());
            }
            // Drop the clan's entry once no invite is pending
            INVITES.computeIfPresent(clanId, (id, list) -> list.isEmpty() ? null : list);
        }, 5L, TimeUnit.MINUTES));
    }

    /**
     * The accept button carries the numeric clan id, not the name, so clicking it runs /clan
     * accept with the key that handleAcceptCommand looks up in INVITES. The same spacer component
     * is sent on both sides of the button.
     */
    private void sendInviteMessage(ProxiedPlayer toInvite, ProxiedPlayer player, String clanName, int clanId) {
        toInvite.sendMessage(" ");
        toInvite.sendMessage(new TextComponent("   §d§lCLAN §f▏ §fRequest received from §e§l" + player.getName() + " for the clan §f" + clanName + "§f."));
        TextComponent spacer = new TextComponent("   ");
        TextComponent accept = new TextComponent("§a§l[✔ Accept]");
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§a§lACCEPT\n§fInteract with the button\n to accept.\n§a\n§e► Click: §aAccept").create()));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan accept " + clanId));
        TextComponent clickHint = new TextComponent(" §8(§a⚑ Click§8)");
        toInvite.sendMessage(spacer, accept, spacer, clickHint);
        toInvite.sendMessage(" ");
    }

    @Subcommand("accept")
    public void handleAcceptCommand(ProxiedPlayer player, int clanId) {
        PlayerProfile profile = PlayerManager.get(player);
        if (profile.getClanName() != null) {
            player.sendMessage("§cYou are already in a clan!");
            return;
        }
        List<UUID> clanInvites = INVITES.get(clanId);
        // remove returns true only if the UUID was listed, so one call both checks and consumes
        // the invite. A second accept of the same invite therefore gets the "not invited" message.
        if (clanInvites != null && clanInvites.remove(player.getUniqueId())) {
            ScheduledTask expiry = INVITE_EXPIRIES.remove(clanId + ":" + player.getUniqueId());
            if (expiry != null) {
                expiry.cancel();
            }
            // Same cleanup as the expiry task, run before the database call so an emptied list
            // does not stay in the map.
            INVITES.computeIfPresent(clanId, (id, list) -> list.isEmpty() ? null : list);
            ClanDatabase.forceJoinClan(player, clanId);
        } else {
            player.sendMessage("§cYou are not invited to this clan!");
        }
    }

    @Subcommand("status")
    public void handleStatusCommand(ProxiedPlayer player, String status) {
        ClanDatabase.changeStatus(player, status);
    }

    @Subcommand("leave")
    public void handleLeaveCommand(ProxiedPlayer player) {
        PlayerProfile profile = PlayerManager.get(player);
        // Only the exact rank string "Owner" blocks leaving. A null rank still reaches
        // ClanDatabase.leaveClan.
        if (profile.getClanRank() != null && profile.getClanRank().equals("Owner")) {
            player.sendMessage("§9§lCLAN §f§l▏ §cYou cannot leave your own clan.");
        } else {
            ClanDatabase.leaveClan(player);
        }
    }

    @Subcommand("setrank")
    public void handleSetRankCommand(ProxiedPlayer player, String playerName, String rankName) {
        ClanDatabase.setRank(player, playerName, rankName);
    }

    @Subcommand("delete")
    public void handleDeleteCommand(ProxiedPlayer player) {
        // delete makes the same call as leave but skips the Owner check.
        ClanDatabase.leaveClan(player);
    }

    @Subcommand("kick")
    public void handleKickCommand(ProxiedPlayer player, String playerName) {
        ClanDatabase.kickPlayer(player, playerName);
    }

    @Subcommand("members")
    public void handleMembersCommand(ProxiedPlayer player, @Optional String clanName) {
        // With a name, sendMemberList gets the lowercased name and false. Without one, it gets a
        // freshly generated random UUID string and true; info below follows the same pattern.
        if (clanName != null) {
            ClanDatabase.sendMemberList(player, clanName.toLowerCase(), false);
        } else {
            ClanDatabase.sendMemberList(player, String.valueOf(UUID.randomUUID()), true);
        }
    }

    @Subcommand("list")
    public void handleListCommand(ProxiedPlayer player, int num) {
        // num goes to sendClansList unchanged; no range check is done here.
        ClanDatabase.sendClansList(player, num);
    }

    @Subcommand("info")
    public void handleInfoCommand(ProxiedPlayer player, @Optional String clanName) {
        if (clanName != null) {
            ClanDatabase.sendClanInformation(player, clanName.toLowerCase(), false);
        } else {
            ClanDatabase.sendClanInformation(player, String.valueOf(UUID.randomUUID()), true);
        }
    }

}
