/*
 * Sends chat through one shared proxy and checks what players see, what reaches the Discord chat
 * log, and what is blocked. Each test joins players with names of its own, so cooldowns and clan
 * or staff settings from one test don't affect another. A sender's prefix picks the channel: plain
 * text for public chat, % for clan chat and @ for staff chat.
 */
package be.brirerio.bungee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chat guard, clan chat and staff chat.
 */
class ChatIT {

    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("chat");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void passedChatIsLoggedAndTheNextMessageWaitsForTheCooldown() {
        proxy.join("Talker");
        // Records the current output position, so the later check for the Discord log line
        // searches only from here, even if that line arrives after the cooldown reply.
        int start = proxy.mark();
        proxy.send("Talker: bonjour tout le monde");
        proxy.expect("[lobby] <Talker> bonjour tout le monde");
        proxy.send("Talker: encore");
        // The second message comes within the cooldown, so it is refused and never reaches the
        // lobby.
        proxy.expect("[Talker] Patiente un moment avant de réécrire ton message!");
        proxy.expectFrom(start, "[lobby] Talker: `bonjour tout le monde`");
        proxy.absent("<Talker> encore");
        // Another player's first message passes while Talker is still cooling down, which shows
        // the cooldown is per player.
        proxy.send("join Hasty");
        proxy.send("Hasty: salut");
        proxy.expect("[lobby] <Hasty> salut");
        // The chat listener must not have thrown while handling any of these messages.
        proxy.absent("Error dispatching event ChatEvent");
    }

    @Test
    void discordPostsLeaveOneASecondInOrder() {
        proxy.join("First");
        proxy.join("Second");
        proxy.send("First: premier");
        proxy.send("Second: second");
        // Subtracts the two Discord post times. A gap of at most -800 ms means Second's post came
        // at least 800 ms after First's, which leaves slack under the one-second spacing.
        long gap = proxy.timeOf("First: `premier`") - proxy.timeOf("Second: `second`");
        assertTrue(gap <= -800, "gap " + gap);
    }

    @Test
    void linksAndInsultsAreBlockedForPlayers() {
        proxy.join("Spammer");
        proxy.send("Spammer: www.example.com");
        proxy.expect("[Spammer] Il est strictement interdit d'utiliser des liens dans le chat !");
        proxy.expect("~~www.example.com~~ **(bloqué par l'anti lien)**");
        // Waits out the cooldown, so the next message is judged by the link filter and not
        // answered with the cooldown reply.
        ProxyHarness.pause(1300);
        // A bare domain in the middle of a sentence, with no "www", is caught too.
        proxy.send("Spammer: viens sur monserveur.net ce soir");
        proxy.expect("[Spammer] Il est strictement interdit d'utiliser des liens dans le chat !");
        ProxyHarness.pause(1300);
        proxy.send("Spammer: espèce de connard");
        proxy.expect("[Spammer] Les insultes sont bloquées.");
        proxy.absent("<Spammer>");
    }

    @Test
    void staffSkipTheCooldownAndTheFilters() throws Exception {
        // A Modo sends two messages back to back: the first would be blocked as a link and the
        // second as an insult for a player. Both pass, with no cooldown reply.
        proxy.joinAs("Moderator", "Modo");
        proxy.send("Moderator: www.example.com");
        proxy.expect("[lobby] <Moderator> www.example.com");
        proxy.send("Moderator: fdp");
        proxy.expect("[lobby] <Moderator> fdp");
    }

    @Test
    void clanChatReachesOnlyClanMembers() {
        proxy.join("Chief");
        proxy.join("Member");
        proxy.join("Stranger");
        proxy.send("Chief: /clan create Talkers");
        proxy.expect("[Chief] Clan crée avec succès !");
        proxy.send("Member: /clan join talkers");
        proxy.expect("[Member] Clan » Le joueur Member a rejoint le clan.");
        proxy.send("Member: %on attaque");
        proxy.expect("[Chief] [CLAN] ⚒ Membre Member ➜ on attaque");
        proxy.expect("[Member] [CLAN] ⚒ Membre Member ➜ on attaque");
        proxy.absent("[Stranger] [CLAN]");
    }

    @Test
    void staffChatReachesStaffWhoHaveItOn() throws Exception {
        proxy.joinAs("Speaker", "Admin");
        proxy.joinAs("Listener", "Modo");
        proxy.joinAs("Muted", "Modo");
        proxy.join("Commoner");
        // /s turns staff chat reception off for Muted only.
        proxy.send("Muted: /s");
        proxy.expect("[Muted] Réception des messages du staff désactivée");
        proxy.send("Speaker: @réunion");
        proxy.expect("[Listener] STAFF ▏ Admin Speaker: @réunion");
        proxy.absent("[Muted] STAFF");
        proxy.absent("[Commoner] STAFF");
        proxy.send("Muted: @coucou");
        // With reception off, Muted cannot send to staff chat either.
        proxy.expect("[Muted] STAFF ▏ Erreur ! Tu as désactivé le chat staff.");
    }
}
