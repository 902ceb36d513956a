/*
 * Integration tests that drive the friend commands through one proxy process, started before all
 * tests and stopped after them, by typing player commands and waiting for printed lines. Each test
 * joins its own names, so the tests can share the database and proxy in any order. A button click
 * is imitated by cutting the command out of the printed "<click: ...>" markup and typing it as the
 * receiving player. Stored friendships and the toggle are confirmed by polling the database.
 */
package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The friend commands and the buttons their requests show.
 */
class FriendsIT {

    /**
     * Shared by every test in the class; since each test uses names no other test joins, rows left
     * by one test do not change another's results.
     */
    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("friends");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void requestAcceptedByItsButtonMakesFriendsOnBothSides() throws Exception {
        proxy.join("Anna");
        proxy.join("Ben");
        proxy.send("Anna: /ami add Ben");
        // expect returns the whole printed line, and that line carries the button markup used
        // below.
        String buttons = proxy.expect("[Ben] [✔ Accepter]");
        proxy.expect("[Anna] Requête envoyée à Ben.");
        // The +8 skips the eight characters of "<click: ", so the substring is the command of the
        // first button up to the first '>', which must close that same tag.
        String accept = buttons.substring(buttons.indexOf("<click: ") + 8, buttons.indexOf('>'));
        proxy.send("Ben: " + accept);
        proxy.expect("[Anna] Tu es désormais ami avec Ben.");
        // Polled rather than read once, because the reply can be printed before the friendship row
        // is written.
        proxy.awaitSql("Anna", "SELECT friend_name FROM friends WHERE player_uuid=?", uuid("Ben"));
        proxy.send("Anna: /friends list");
        proxy.expect("[Anna] - Ben");
        proxy.send("Ben: /a list");
        proxy.expect("[Ben] - Anna");
        // Ben received the request, so this refusal shows the friendship is stored for both
        // players.
        proxy.send("Ben: /f add Anna");
        proxy.expect("[Ben] Tu possèdes déjà cette personne en ami !");
    }

    @Test
    void requestRefusedByItsButtonIsConsumed() {
        proxy.join("Cleo");
        proxy.join("Dave");
        proxy.send("Cleo: /f add Dave");
        String buttons = proxy.expect("[Dave] [✔ Accepter]");
        // Takes the last click tag on the line, the refuse button, where the other test used the
        // first one to accept.
        proxy.send("Dave: " + buttons.substring(buttons.lastIndexOf("<click: ") + 8, buttons.lastIndexOf('>')));
        proxy.expect("[Dave] Tu as refusé la requête de Cleo.");
        // Accepting after the refusal must find no pending request, showing that the refusal
        // removed it.
        proxy.send("Dave: /friend accept Cleo");
        proxy.expect("[Dave] Tu n'as reçu aucune demande.");
        proxy.send("Dave: /f list");
        proxy.expect("[Dave] Liste vide.");
    }

    @Test
    void toggleTurnsRequestsOffAndOn() throws Exception {
        proxy.join("Eve");
        proxy.join("Finn");
        proxy.send("Finn: /f toggle");
        proxy.expect("[Finn] Requêtes d'amis désactivées.");
        // 0 is the stored value once requests are off; polled because the write can land after the
        // reply.
        proxy.awaitSql("0", "SELECT friendrequest FROM player WHERE uuid=?", uuid("Finn"));
        proxy.send("Eve: /f add Finn");
        proxy.expect("[Eve] Ce joueur a désactivé les requêtes d'amis.");
        proxy.send("Finn: /f toggle");
        proxy.expect("[Finn] Requêtes d'amis activées.");
        proxy.send("Eve: /f add Finn");
        proxy.expect("[Finn] Requête reçue de Eve");
    }

    @Test
    void requestsToOneselfToOfflinePlayersOrTwiceAreRefused() {
        proxy.join("Gus");
        proxy.join("Hana");
        proxy.send("Gus: /f add Gus");
        proxy.expect("[Gus] Tu ne peux pas t'envoyer une demande d'ami toi-même...");
        proxy.send("Gus: /f add Nobody");
        proxy.expect("[Gus] Ce joueur est hors ligne.");
        proxy.send("Gus: /f add Hana");
        proxy.expect("[Gus] Requête envoyée à Hana.");
        // Gus sent this request, so he has none received to accept.
        proxy.send("Gus: /f accept Hana");
        proxy.expect("[Gus] Tu n'as reçu aucune demande.");
        proxy.send("Gus: /f add Hana");
        proxy.expect("[Gus] Requête déjà envoyée au joueur.");
        proxy.send("Hana: /f add Gus");
        proxy.expect("[Hana] Cette personne vous a déjà envoyé une demande d'ami");
        proxy.send("Hana: /f help");
        proxy.expect("[Hana] /friend toggle - Toggle friend requests");
    }
}
