/*
 * Starts one proxy and joins three players of different ranks before all tests: Boss as Admin,
 * Guard as Modo and Pleb as a plain player. Tests reuse them and add their own players where state
 * changes. The tests check the replies players and the console get, player rows in the database,
 * Redis publications and hashes, and Discord posts. Only prefix and discordid changes are made on
 * these shared players. Any other state change uses a player joined inside the test.
 */
package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The plain, private message, staff, admin and rank commands, and tab completion.
 */
class CommandsIT {

    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("commands");
        // The three ranks make permission checks differ between the players.
        proxy.joinAs("Boss", "Admin");
        proxy.joinAs("Guard", "Modo");
        proxy.join("Pleb");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void helpAndDiscordAnswer() {
        proxy.send("Pleb: /help");
        proxy.expect("[Pleb] /report [pseudo]: Signaler un joueur.");
        proxy.send("Pleb: /discord");
        proxy.expect("[Pleb] https://discord.gg/invite <click: https://discord.gg/invite>");
    }

    @Test
    void privateMessagesAndReplies() {
        proxy.send("Pleb: /msg Guard tu es là ?");
        // The sender sees the recipient's rank name, and the recipient sees the sender's, with
        // "Joueur" for a plain player.
        proxy.expect("[Pleb] Envoyé à Modo Guard » tu es là ?");
        proxy.expect("[Guard] Reçu de Joueur Pleb » tu es là ?");
        // /r answers the last player who messaged Guard.
        proxy.send("Guard: /r oui");
        proxy.expect("[Pleb] Reçu de Modo Guard » oui");
        // /tell is another name for the same command, and sending to oneself is refused.
        proxy.send("Pleb: /tell Pleb moi");
        proxy.expect("[Pleb] Tu ne peux pas t'envoyer de message à toi-même.");
    }

    @Test
    void privateMessagesAreRefusedOnLoginAndWhenTurnedOff() {
        proxy.join("Quiet");
        // An unknown name is refused while the arguments are read.
        proxy.send("Pleb: /m Nobody salut");
        proxy.expect("[Pleb] Invalid player: Nobody");
        // Publishes a data update that turns togglemessage off for Quiet. The pause gives the
        // proxy time to apply it before the next message.
        proxy.publish("ucoreupdateplayerdata", "{\"playerName\":\"Quiet\",\"dataName\":\"togglemessage\",\"value\":false}");
        ProxyHarness.pause(500);
        proxy.send("Pleb: /message Quiet salut");
        proxy.expect("[Pleb] Ce joueur n'accepte pas les MP !");
        // Quiet still has messages off, yet the login reply comes back, so the login check runs
        // before the toggle check.
        proxy.send("send Quiet login");
        proxy.send("Pleb: /msg Quiet salut");
        proxy.expect("[Pleb] Ce joueur est dans le serveur de login !");
    }

    @Test
    void staffCommands() {
        proxy.send("Guard: /staff");
        proxy.expect("[Guard]   ▏ Admin Boss •");
        proxy.send("Guard: /list");
        proxy.expect("[Guard] Joueur, Modo, Admin");
        proxy.expect("/200) ");
        // Toggling twice puts Guard's report reception back where it was.
        proxy.send("Guard: /togglereport");
        proxy.expect("[Guard] Réception des reports désactivée.");
        proxy.send("Guard: /togglereport");
        proxy.expect("[Guard] Réception des reports activée.");
        // Both accounts join from the same address, and waiting for each tab header confirms the
        // join finished. /alt then lists both but not Pleb.
        proxy.send("join Twin1 192.0.2.50");
        proxy.expect("[Twin1] tab header");
        proxy.send("join Twin2 192.0.2.50");
        proxy.expect("[Twin2] tab header");
        proxy.send("Guard: /alt Twin1");
        proxy.expect("[Guard] Doubles Comptes de Twin1");
        proxy.expect("[Guard] • Twin1 (First: ");
        proxy.expect("[Guard] • Twin2 (First: ");
        proxy.absent("• Pleb");
    }

    @Test
    void commandsNeedTheirPermissionAndPlayerCommandsAPlayer() {
        proxy.send("Pleb: /staff");
        proxy.expect("[Pleb] You do not have permission to execute this command!");
        proxy.send("Guard: /maintenance");
        proxy.expect("[Guard] You do not have permission to execute this command!");
        proxy.send("Guard: /rank list");
        // Modo lacks the rank list permission, so the list is not shown.
        proxy.absent("[Guard] UBUNGEE ▏ Liste des ranks disponibles:");
        // Sent without a player prefix, so it comes from the console, and the player-only command
        // refuses it.
        proxy.send("/togglereport");
        proxy.expect("[CONSOLE] You must be a player to use this command!");
    }

    @Test
    void infoShowsThePlayerOrSaysItIsUnknown() {
        proxy.send("Guard: /info Pleb");
        proxy.expect("[Guard] Connecté: Oui");
        proxy.expect("[Guard] Grade: Joueur");
        // With secToTime's "%dh %02dm %02ds" format, stopping after the first seconds digit
        // accepts anywhere from 0 to 9 seconds of playtime.
        proxy.expect("[Guard] Temps de jeu total: 0h 00m 0");
        proxy.send("Guard: /i Ghost");
        proxy.expect("[Guard] Le joueur Ghost ne s'est jamais connecté sur le serveur !");
    }

    @Test
    void unlinkClearsTheDiscordId() throws Exception {
        // Sets an id directly, so unlink has a value to clear.
        proxy.update("UPDATE player SET discordid=42 WHERE uuid=?", uuid("Guard"));
        proxy.send("Boss: /unlink Guard");
        proxy.expect("[Boss] DISCORD ▏ Compte Discord de Guard reset avec succès !");
        proxy.awaitSql(null, "SELECT discordid FROM player WHERE uuid=?", uuid("Guard"));
    }

    @Test
    void whoisLooksTheAddressUp() {
        // Roamer joins from a fixed address, so whois has one to look up. Waiting for the tab
        // header ensures the join finished first.
        proxy.send("join Roamer 192.0.2.44");
        proxy.expect("[Roamer] tab header");
        proxy.send("Guard: /whois Roamer");
        proxy.expect("[Guard] Pays: Netherlands");
        proxy.expect("[Guard] Proxy/vpn: Oui");
        proxy.expect("[Guard] Mobile connection: Non");
    }

    @Test
    void rankSetChangesRowRedisAndTellsOtherServers() throws Exception {
        proxy.join("Promoted");
        proxy.send("/rank set Promoted Modo");
        proxy.expect("[CONSOLE] BWR ▏ Changement du grade de Promoted pour le grade Modo");
        proxy.awaitSql("Modo", "SELECT rankname FROM player WHERE uuid=?", uuid("Promoted"));
        // The published updateRank message carries Modo's tab priority as a JSON string.
        assertTrue(proxy.published("updateRank").contains("\"tabpriority\":\"20\""));
        try (Jedis jedis = proxy.redis()) {
            // The Redis "players" hash, keyed by uuid, holds the player's JSON with the new rank
            // name.
            assertTrue(jedis.hget("players", uuid("Promoted")).contains("\"rankname\":\"Modo\""));
        }
        proxy.expect("[discord join] Changement du grade de **Promoted** pour le grade **Modo**");
        proxy.send("/rank plist Modo");
        proxy.expect("Promoted");
        proxy.send("/rank list");
        proxy.expect("[CONSOLE] Joueur, Modo, Admin");
    }

    @Test
    void rankPrefixIsSetAndReset() throws Exception {
        proxy.join("Styled");
        proxy.send("Boss: /rank prefix Styled &bVIP");
        proxy.expect("[Boss] UBUNGEE ▏ Changement du prefix de Styled pour VIP");
        // The "&b" given in the command is stored as "§b".
        proxy.awaitSql("§bVIP", "SELECT prefix FROM player WHERE uuid=?", uuid("Styled"));
        proxy.send("Boss: /rank resetprefix Styled");
        // resetprefix leaves the column null.
        proxy.awaitSql(null, "SELECT prefix FROM player WHERE uuid=?", uuid("Styled"));
    }

    @Test
    void rankRefusesBadNamesRanksAndPrefixes() {
        // The hyphen makes "a-b" an invalid player name.
        proxy.send("/rank set a-b Modo");
        proxy.expect("n'est pas un pseudo Minecraft valide !");
        proxy.send("/rank set Pleb King");
        proxy.expect("[CONSOLE] UBUNGEE ▏ Le nom du rank auquel tu as mises n'est pas valide:");
        proxy.send("/rank prefix Pleb §§");
        proxy.expect("Le préfix que tu veux mettre n'est pas valide !");
        // The name is valid, but no player of that name has ever joined.
        proxy.send("/rank set Unknown1 Modo");
        proxy.expect("[CONSOLE] Le joueur Unknown1 n'existe pas !");
    }

    @Test
    void playerArgumentsCompleteWithOnlineNames() {
        // Asks the proxy for completions of "/msg Gu" as Pleb, and only Guard matches.
        proxy.send("tab Pleb /msg Gu");
        proxy.expect("[Pleb] completions: [Guard]");
    }
}
