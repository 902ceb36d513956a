/*
 * Integration tests for the plug-in's start, stop and player listeners, all run against one proxy
 * process per class. Tests without @Order get JUnit's default order value, which is lower than the
 * two explicit values, so the crowd test and then the stop test always run last. The stop test
 * shuts the proxy down, so no test can follow it. Assertions read printed lines, the generated
 * files under the proxy folder, database rows through the harness, and Redis directly.
 */
package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import redis.clients.jedis.Jedis;

/**
 * Start and stop, and the player listeners: join, leave, kick, ping, plug-in messages.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayersIT {

    /**
     * Shared by all tests; after disableClosesTheDatabases runs, the process is gone.
     */
    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("players");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void enableWritesTheConfigFiles() throws Exception {
        proxy.expectFrom(0, "[UBungee] Loaded.");
        String secret = Files.readString(proxy.folder.resolve("plugins/UBungee/secret.yml"));
        // The second argument makes a failed assertion print the whole file.
        assertTrue(secret.contains("# Alert: These values must remain private") && secret.contains("port: 6379"), secret);
        assertTrue(Files.readString(proxy.folder.resolve("plugins/UBungee/core.yml")).contains("test_save_mysql_join: true"));
        assertTrue(Files.readString(proxy.folder.resolve("plugins/UBungee/config.yml")).contains("Ranks:"));
    }

    @Test
    void firstJoinCreatesTheRowAndMirrorsItInRedis() throws Exception {
        proxy.join("Newbie");
        proxy.expect("[discord join] 🟢 `Newbie`");
        // A first join with no existing row must store the default rank name.
        assertEquals("Joueur", proxy.sql("SELECT rankname FROM player WHERE uuid=?", uuid("Newbie")));
        try (Jedis jedis = proxy.redis()) {
            // The Redis hash "players" is keyed by the UUID string and holds JSON that includes
            // the player name.
            assertTrue(jedis.hget("players", uuid("Newbie")).contains("\"playername\":\"Newbie\""));
        }
    }

    @Test
    void laterJoinLoadsTheRankAndGrantsItsPermissions() throws Exception {
        // joinAs writes the row with the rank before joining, so the join loads an existing player
        // instead of creating one.
        proxy.joinAs("Warden", "Modo");
        // status is polled because it can be written after the tab header that join waits for.
        proxy.awaitSql("1", "SELECT status FROM player WHERE uuid=?", uuid("Warden"));
        proxy.send("Warden: /staff");
        proxy.expect("[Warden]   ▏ Modo Warden •");
    }

    @Test
    void joinAfterANameChangeRenamesFriendsAndTellsThem() throws Exception {
        // Renamed's row is stored under an older name, so the join sees a name that differs from
        // the stored one.
        proxy.update("INSERT INTO player (uuid, playername, firstjoin, lastjoin) VALUES (?, 'OldName', 0, 0)", uuid("Renamed"));
        // A friends row for Pal that points at Renamed's UUID under the old name; the test checks
        // that this name is updated too.
        proxy.update("INSERT INTO friends VALUES (?, 'Pal', ?, 'OldName')", uuid("Pal"), uuid("Renamed"));
        proxy.join("Pal");
        // Typed directly because join would wait for Renamed's tab header; the wait here is on
        // Pal's friend notice instead.
        proxy.send("join Renamed");
        proxy.expect("[Pal] AMI ▏ Ton ami Renamed s'est connecté");
        proxy.awaitSql("Renamed", "SELECT friend_name FROM friends WHERE player_uuid=?", uuid("Pal"));
        proxy.awaitSql("Renamed", "SELECT playername FROM player WHERE uuid=?", uuid("Renamed"));
    }

    @Test
    void leaveDropsRedisEntryAndSavesTheSession() throws Exception {
        proxy.join("Leaver");
        proxy.send("leave Leaver");
        proxy.expect("[discord join] 🔴 `Leaver`");
        // Expecting null passes whether status was set to SQL NULL or no row matches, since sql
        // gives null in both cases.
        proxy.awaitSql(null, "SELECT status FROM player WHERE uuid=?", uuid("Leaver"));
        assertNotNull(proxy.sql("SELECT timeplayed FROM player WHERE uuid=?", uuid("Leaver")));
        try (Jedis jedis = proxy.redis()) {
            assertNull(jedis.hget("players", uuid("Leaver")));
        }
    }

    @Test
    void kickFromAGameServerSendsToTheLobbyButNotFromTheLobby() {
        proxy.join("Kicked");
        proxy.send("send Kicked game");
        proxy.send("refuse Kicked lobby plein");
        proxy.expect("[Kicked] could not connect to lobby: plein");
        // Kicked is on the game server here, so the kick sends the player to the lobby with the
        // reason instead of disconnecting.
        proxy.send("kick Kicked crash");
        proxy.expect("[Kicked] Tu as été kick pour: crash");
        proxy.expect("[Kicked] connected to lobby");
        // Now on the lobby, the same kind of kick disconnects the player.
        proxy.send("kick Kicked bye");
        proxy.expect("[Kicked] disconnected: bye");
    }

    @Test
    void maintenanceKicksUnlistedNamesAndTheWhitelistLetsThemIn() {
        proxy.send("ping");
        proxy.expect("[ping] description: UBUNGEE - Réseau Minecraft");
        proxy.expect("[ping] version: BungeeCord");
        // Typed as the console; the test turns maintenance off again at its end so the later joins
        // in this class are let in.
        proxy.send("/maintenance");
        proxy.expect("[broadcast] Maintenance activée par CONSOLE !");
        // Typed without join, because join would wait for a tab header that a kicked player never
        // gets.
        proxy.send("join Outsider");
        proxy.expect("[Outsider] disconnected: Tu as été éjecté du serveur.");
        proxy.send("ping");
        proxy.expect("[ping] version: Maintenance");
        proxy.send("/wl add Outsider");
        proxy.expect("[broadcast] UBUNGEE ▏ Outsider a été ajouté dans la maintenance !");
        proxy.send("/wl add Outsider");
        proxy.expect("[CONSOLE] Outsider est déjà dans la maintenance !");
        proxy.send("/wl list");
        proxy.expect("[CONSOLE] (1) Outsider");
        // Now on the whitelist, Outsider reaches the tab header that join waits for.
        proxy.join("Outsider");
        proxy.send("/wl remove Outsider");
        // No bracketed prefix is given, so any line holding the message matches.
        proxy.expect("Outsider a été retiré de la maintenance !");
        proxy.send("/wl remove Outsider");
        proxy.expect("[CONSOLE] Outsider n'est pas dans la maintenance !");
        proxy.send("/maintenance");
        proxy.expect("[broadcast] Maintenance désactivée par CONSOLE !");
    }

    @Test
    void worldDownloaderIsDisconnectedAndLogged() {
        proxy.join("Copier");
        // A plug-in message on the WDL|INIT channel must disconnect the player and report it to
        // the join webhook.
        proxy.send("plugin Copier WDL|INIT");
        proxy.expect("[Copier] disconnected: Raison: Utilisation d'un WDL");
        proxy.expect("[discord join] 🚪 WORLD DOWNLOADER DETECTED ! `Copier`");
    }

    @Test
    void serverCommandRelayRunsTheCommandAsThePlayer() {
        proxy.join("Relayed");
        // The text after the player name is handled as a relayed command, and the help it runs
        // must be printed to the player.
        proxy.send("server Relayed send:command help");
        proxy.expect("[Relayed] /clan: Afficher le clan.");
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void joinsKeepLoadingPastTheRedisPoolSize() {
        // 140 joins are typed without waiting between them, and only the last one's tab header is
        // awaited, so a join blocked on a used-up Redis pool would show as a timeout.
        for (int i = 0; i < 140; i++)
            proxy.send("join Crowd" + i);
        proxy.expect("[Crowd139] tab header");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableClosesTheDatabases() {
        // Stops the proxy, so this must be the last test; close then finds the process already
        // ended and does nothing.
        proxy.send("stop");
        proxy.expect("[UBungee] Unloaded.");
    }
}
