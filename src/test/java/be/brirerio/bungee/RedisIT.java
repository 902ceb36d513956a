/*
 * Integration tests that publish JSON on the Redis channels the plug-in listens to and check what
 * follows for players, the database and the Discord webhook lines. One proxy process serves the
 * whole class, and each test uses its own names. publish moves the mark as send does, so the
 * expect after it looks only at output printed after the message.
 */
package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Redis channels: player moves, profile updates, reports and Discord link requests.
 */
class RedisIT {

    /**
     * Shared by every test in the class.
     */
    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("redis");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    private static String link(String player, String discordId) {
        // Values are inserted without escaping, so player names and ids must not contain quotes or
        // backslashes.
        return "{\"playername\":\"" + player + "\",\"discordid\":\"" + discordId + "\",\"discordnickname\":\"disco\"}";
    }

    @Test
    void movePlayerConnectsThePlayerToTheServer() {
        proxy.join("Mover");
        proxy.publish("movePlayer", "{\"playername\":\"Mover\",\"server\":\"game\"}");
        proxy.expect("[Mover] connected to game");
    }

    @Test
    void profileUpdateReplacesOneField() {
        proxy.join("Target");
        proxy.join("Asker");
        // Sets Target's friendrequest field to false through the update channel, the same field
        // the toggle command changes.
        proxy.publish("ucoreupdateplayerdata", "{\"uuid\":\"" + uuid("Target") + "\",\"dataName\":\"friendrequest\",\"value\":false}");
        // The update prints nothing, so a fixed half-second wait comes before the add command
        // shows whether it took effect.
        ProxyHarness.pause(500);
        proxy.send("Asker: /f add Target");
        proxy.expect("[Asker] Ce joueur a désactivé les requêtes d'amis.");
    }

    @Test
    void reportsReachStaffWhoHaveThemOnAndDiscord() throws Exception {
        proxy.joinAs("Judge", "Modo");
        proxy.joinAs("Busy", "Modo");
        proxy.send("Busy: /togglereport");
        proxy.expect("[Busy] Réception des reports désactivée.");
        proxy.publish("sendReport", "{\"byName\":\"Victim\",\"forName\":\"Cheater\",\"reason\":\"fly\"}");
        proxy.expect("[Judge] Joueur signalé: Cheater");
        proxy.expect("[discord report] embed: **Report à Cheater** | 🚩 Report par **Victim** / 📚 Raison du report: **fly**");
        // The embed colour is printed on a line of its own; 16711680 is 0xFF0000.
        proxy.expect("color 16711680");
        // absent waits and checks everything since the publish, so Busy, whose reports are off,
        // must not have been told.
        proxy.absent("[Busy] Joueur signalé");
    }

    @Test
    void linkRequestAcceptedByItsButtonLinksTheAccount() throws Exception {
        proxy.join("Linker");
        proxy.send("Linker: /link");
        proxy.expect("[Linker] DISCORD ▏ Tu n'as aucun compte discord lié à ton minecraft.");
        proxy.publish("sendLink", link("Linker", "123456789"));
        // The first click tag on this line is the accept button.
        String buttons = proxy.expect("<click: /link accept 123456789>");
        proxy.send("Linker: " + buttons.substring(buttons.indexOf("<click: ") + 8, buttons.indexOf('>')));
        proxy.expect("[Linker] DISCORD ▏ Tu as été connecté avec succès.");
        proxy.awaitSql("123456789", "SELECT discordid FROM player WHERE uuid=?", uuid("Linker"));
        proxy.send("Linker: /link");
        proxy.expect("[Linker] DISCORD ▏ Ton client Discord est lié.");
    }

    @Test
    void linkRequestRefusedByItsButtonIsConsumed() {
        proxy.join("Refuser");
        proxy.join("Other");
        proxy.publish("sendLink", link("Refuser", "777"));
        String buttons = proxy.expect("<click: /link refuse 777>");
        // Other refuses a request made for Refuser and must be turned away, which leaves the
        // request in place.
        proxy.send("Other: /link refuse 777");
        proxy.expect("[Other] DISCORD ▏ Le compte Minecraft n'est pas le même demandé par le compte Discord.");
        // The last click tag on the line is the refuse button.
        proxy.send("Refuser: " + buttons.substring(buttons.lastIndexOf("<click: ") + 8, buttons.lastIndexOf('>')));
        proxy.expect("[Refuser] DISCORD ▏ Demande de connexion refusée.");
        // The refusal removed the request, so accepting it now gives the expiry message.
        proxy.send("Refuser: /link accept 777");
        proxy.expect("[Refuser] DISCORD ▏ La demande de liaison à expirée !");
    }
}
