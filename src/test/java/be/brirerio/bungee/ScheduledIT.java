package be.brirerio.bungee;

import static be.brirerio.bungee.ProxyHarness.uuid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The clan XP task and the Quartz crons, on a clock that starts on Sunday 1 August 2027 at 05:57
 * and runs twenty times faster (faster, the MySQL log-in times out), so that the 6:00 crons and the 15-minute XP task come in seconds.
 */
class ScheduledIT {

    static ProxyHarness proxy;

    @BeforeAll
    static void start() throws Exception {
        proxy = new ProxyHarness("scheduled", "", false, true,
                "INSERT INTO clan (id, name, tag, prefix, createdby, createdbyuuid, datecreated, xp, xpday, xpweek) VALUES (7, 'Timers', 'timers', '[Timers]', 'Ticker', '" + uuid("Ticker") + "', 'x', 100, 50, 50)",
                "INSERT INTO player (uuid, playername, firstjoin, lastjoin, clanid, clanprefix, clanrank) VALUES ('" + uuid("Ticker") + "', 'Ticker', 0, 0, 7, '[Timers]', 'Owner')",
                "INSERT INTO blocksumo VALUES ('a', 1, 2, 3, 4)",
                "INSERT INTO fightffa VALUES ('a', 1, 2, 3, 4)",
                "INSERT INTO oneshot VALUES ('a', 1, 2, 3, 4)");
        proxy.join("Ticker");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    @Test
    void sixOClockCronsResetClanXpAndLeaderboards() throws Exception {
        proxy.expectFrom(0, "Reset Stats Month effectué à Sun Aug 01 06:00");
        proxy.expectFrom(0, "Reset Stats Week effectué à Sun Aug 01 06:00");
        proxy.expectFrom(0, "Reset XP Day effectué à Sun Aug 01 06:00");
        for (String table : new String[]{"blocksumo", "fightffa", "oneshot"})
            proxy.awaitSql("0", "SELECT kills_week + deads_week + kills_month + deads_month FROM " + table);
    }

    @Test
    void everyFifteenMinutesOnlineMembersEarnTheirClanXp() throws Exception {
        proxy.expectFrom(0, "[Ticker] CLAN ▏ Ton clan a reçu 10 XP !", 90_000);
        proxy.awaitSql("110", "SELECT xp FROM clan WHERE id=7");
        proxy.awaitSql("10", "SELECT xpday FROM clan WHERE id=7");
        proxy.awaitSql("10", "SELECT xpweek FROM clan WHERE id=7");
    }
}
