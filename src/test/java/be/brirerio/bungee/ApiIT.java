/*
 * Starts one proxy with UBungee and the test plug-in, using a config that enables only
 * enabledmodule, and joins Dev as Admin for every test. The tests share that proxy and player. The
 * removal test carries Order(Integer.MAX_VALUE), which sorts it after the unannotated tests, so
 * the apitest commands still exist while the others use them.
 */
package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * UBungee's API as another plug-in calls it (src/test/java/apitest, loaded beside UBungee).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiIT {

    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        // The module config enables enabledmodule and leaves freshmodule for the plug-in to add.
        proxy = new ProxyHarness("api", "modules:\n  enabledmodule:\n    enable: true\n", true, false);
        proxy.joinAs("Dev", "Admin");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void aNewModuleIsWrittenDisabledAndAnEnabledOneRegistersItsCommands() throws Exception {
        // Searches from output position 0 because these lines are printed at startup, before any
        // test runs.
        proxy.expectFrom(0, "Module named freshmodule cannot load because is the new module");
        proxy.expectFrom(0, "[UBungee] Enable module: enabledmodule");
        String config = Files.readString(proxy.folder.resolve("plugins/UBungee/config.yml"));
        // The match covers the YAML indentation exactly: two spaces before the module and four
        // before enable.
        assertTrue(config.contains("freshmodule:\n    enable: false"), config);
        proxy.send("Dev: /moduleping");
        proxy.expect("[Dev] module pong");
    }

    @Test
    void registeredListenersGetCalledEventsAndTheSchedulerRuns() {
        proxy.send("Dev: /apitest events");
        proxy.expect("[UBungee] api event received");
        proxy.expect("[UBungee] §ascheduled ran");
    }

    @Test
    void playerHelpersAnswer() {
        proxy.send("Dev: /apitest player");
        proxy.expect("[Dev] cooldown true true");
        proxy.expect("[Dev] cooldown false");
        proxy.expect("[Dev] builder <click: /help>");
        proxy.expect("[Dev] rank Admin 10 true false Default L'administrateur %player% est là !");
        proxy.published("movePlayer {\"server\":\"game\",\"playername\":\"Dev\"}");
        proxy.expect("[Dev] connected to game");
    }

    @Test
    void settersWriteThePlayerRow() throws Exception {
        proxy.send("Dev: /apitest setters");
        // CONCAT_WS joins the five columns with single spaces, so one string compares all of the
        // setters' writes at once.
        proxy.awaitSql("Salut wave 0 0 99", "SELECT CONCAT_WS(' ', welcome, chattag, msg, friendrequest, discordid) FROM player WHERE uuid=?", uuid("Dev"));
        proxy.expect("[discord report] embed: **Report à Suspect**");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void unregisteredCommandsAreGone() {
        proxy.join("Late");
        proxy.send("Late: /apitest unregister");
        proxy.expect("[Late] unregistered 4");
        proxy.send("Late: /apitest events");
        // With its commands removed, the proxy no longer handles /apitest, so the backend's log
        // shows it ran there instead.
        proxy.expect("[lobby] Late ran /apitest events");
    }
}
