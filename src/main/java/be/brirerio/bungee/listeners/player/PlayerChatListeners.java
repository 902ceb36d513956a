package be.brirerio.bungee.listeners.player;

import be.brirerio.bungee.api.player.PlayerManager;
import be.brirerio.bungee.api.player.profile.PlayerProfile;
import be.brirerio.bungee.api.utils.DiscordLogger;
import be.brirerio.bungee.clan.ClanUtils;

import java.util.regex.Pattern;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Handles all chat-related events globally (Bungeecord).
 * Includes regex filters, staff commands, clan chat and spam protections.
 */
public class PlayerChatListeners implements Listener {

    /** Regex to detect links in chat (used to block ads). */
    private final Pattern linkPattern = Pattern.compile("((http|ftp|https)://)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?§/=]*)");

    /** Simple list of insults that should be filtered, as whole words (accented letters included). */
    private final Pattern insultPattern = Pattern.compile(".*\\b(fdp|ntm|pute|enculer|fils de pute|mange tes morts|sale chien|f d p|bfn|salope|connard|enfoiré|trou du cul|saloperie|dégage|niquer|ta mère|ta gueule|va te faire foutre|foutre|chienne|baiseur|baiser|putain|salut les pd|enflure|enflé|enflée|gros connard|gros porc|salopard|bâtard|bouffon|casse-toi|fuck|tg|négro|neger|negro|nigga|negresse|naigre|nègre|sale noir)\\b.*", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Triggered when a player sends a chat message (including commands).
     * Handles staff chat (@), clan chat (%), spam cooldown and insult/link filters.
     *
     * @param event the chat event
     */
    @EventHandler(priority = 1)
    public void onPlayerChat(ChatEvent event){
        // Only handle chat from a ProxiedPlayer
        if(!(event.getSender() instanceof ProxiedPlayer player)){
            return;
        }

        // Ignore commands
        if(event.getMessage().startsWith("/")){
            return;
        }

        // Load the player's profile from local cache; none is there until the join has loaded it
        PlayerProfile playerProfile = PlayerManager.get(player);
        if (playerProfile == null) {
            return;
        }

        // Cooldown check for non-staff players (anti-spam)
        long currentTime = System.currentTimeMillis();
        boolean chatStaff = player.hasPermission("staff.chat");

        // Staff skip the 1250 ms wait. Example: a last accepted message at 10 000 ms and a new one
        // at 11 000 ms gives 1000 < 1250, so it is cancelled. A cancelled message does not restart
        // the wait, and commands returned above are never rate-limited here.
        if(!chatStaff && currentTime - playerProfile.getChatCooldown() < 1250){
            event.setCancelled(true);
            player.sendMessage("§cPatiente un moment avant de réécrire ton message!");
            return;
        }

        // Update player's cooldown
        playerProfile.setChatCooldown(currentTime);

        // Base message content
        String message = event.getMessage();
        // The cooldown is already stamped at this point, so a message the filters block below
        // still counts as the last one sent.
        String messageLowerCased = message.toLowerCase();

        // Apply link and insult filters when not staff
        if (!chatStaff) {
            // find() catches a link anywhere in the lower-cased message.
            if (linkPattern.matcher(messageLowerCased).find()) {
                event.setCancelled(true);
                DiscordLogger.printChat(player,"~~"+event.getMessage()+"~~ **(bloqué par l'anti lien)**");
                player.sendMessage("§cIl est strictement interdit d'utiliser des liens dans le chat !");
                return;
            }

            // The .* at both ends of insultPattern lets matches() hit a listed word anywhere in
            // the message, and the word boundaries keep it from matching inside another word.
            if (insultPattern.matcher(messageLowerCased).matches()) {
                event.setCancelled(true);
                DiscordLogger.printChat(player,"~~"+event.getMessage()+"~~ **(bloqué par l'anti insulte)**");
                player.sendMessage("§cLes insultes sont bloquées.");
                return;
            }
        }

        // Clan chat (uses '%' prefix)
        if(playerProfile.getClanRank() != null && message.startsWith("%") && event.getMessage().length() > 1){
            // Clan chat is checked before staff chat, so a staff member's '%' message goes to the
            // clan. A bare "%" fails the length test and is sent as public chat.
            event.setCancelled(true);
            String coloredRank = new ClanUtils().getColoredRank(playerProfile.getClanRank());

            for (PlayerProfile pl : PlayerManager.getPlayers().values()){
                if (pl.getClanName() == null) {
                    continue;
                }
                if (pl.getClanId() == playerProfile.getClanId()) {
                    pl.getPlayer().sendMessage("§c[CLAN] " + coloredRank +" " + player.getName()+" §8➜ §7"+message.substring(1));
                }
            }
            return;
        }

        // Staff chat (uses '@' prefix)
        if(chatStaff && message.startsWith("@")){
            event.setCancelled(true);

            // The message is already cancelled, so a staff member with staff chat turned off
            // reaches nobody, not even public chat.
            if(!playerProfile.isCanSeeStaffMessage()){
                player.sendMessage("§d§lSTAFF §f§l▏ §cErreur ! Tu as désactivé le chat staff.");
                return;
            }

            String staffmessage = "§d§lSTAFF §f§l▏ " + playerProfile.getRankPrefix() + " " + player.getName()+ "§f: §d" + message;

            for (PlayerProfile pl : PlayerManager.getPlayers().values()){
                if (pl.getPlayer().hasPermission("staff.chat") && pl.isCanSeeStaffMessage()){
                    pl.getPlayer().sendMessage(staffmessage);
                }
            }
            return;
        }

        // Only messages that passed the filters and were neither clan nor staff chat reach this
        // log.
        DiscordLogger.printChat(player,event.getMessage());
    }
}
