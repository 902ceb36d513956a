/*
 * Test fixture that builds a fresh proxy folder, resets MySQL and Redis, starts the proxy as a
 * child JVM and lets tests drive it through its console. A daemon thread copies every output line
 * into lines (with its arrival time in times) and into proxy.log. Expectations scan lines from a
 * mark that send and publish move to the current end, so they match only output printed after the
 * last action. A second daemon thread subscribes to three Redis channels and keeps their messages
 * for published. A test class builds one harness, calls join, send and expect, and calls close at
 * the end to stop the process.
 */
package be.brirerio.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Starts the stand-in proxy with target/UBungee.jar in its own folder, a fresh database made from
 * schema.sql and stubs/user_profiles.sql, and an emptied Redis, types lines into it and waits for
 * what it prints.
 */
public class ProxyHarness implements AutoCloseable {

    /**
     * allowMultiQueries lets resetStores run each .sql file as one statement; it is stripped from
     * the URL given to the plug-in and the proxy.
     */
    static final String DATABASE = "jdbc:mysql://localhost:3306/ubungee_test?user=ubungee&password=ubungee&allowMultiQueries=true";
    /**
     * Default wait in milliseconds for expect, awaitSql and published.
     */
    private static final long WAIT = 20_000;

    private final Process process;
    private final PrintWriter input;
    /**
     * lines and times are parallel lists: times.get(i) is when lines.get(i) arrived, and both are
     * appended under the lines lock so they stay aligned.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> times = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled by the subscriber thread with "channel message" strings and never cleared.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index into lines where expect and absent start searching; written by send and publish.
     */
    private int mark;
    /**
     * The absolute target/it/<name> folder, which tests read generated files from.
     */
    final Path folder;

    /**
     * configExtra is appended to the plug-in's config.yml; with apiPlugin the test plug-in (package
     * apitest) is packed and loaded beside it; with faketime the proxy starts on Sunday 1 August
     * 2027 at 05:57, sped up twenty times; setup statements run on the fresh database before the start.
     */
    public ProxyHarness(String name, String configExtra, boolean apiPlugin, boolean faketime, String... setup) throws Exception {
        // Each name gets its own folder, so harnesses with different names never share files.
        folder = Path.of("target", "it", name).toAbsolutePath();
        Path data = folder.resolve("plugins/UBungee");
        // Walking in reverse order deletes children before their directories, since a directory
        // can only be deleted once it is empty; delete failures are ignored.
        if (Files.exists(folder))
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        Files.createDirectories(data);
        Files.copy(Path.of("target/UBungee.jar"), folder.resolve("plugins/UBungee.jar"));
        int web;
        // Binding port 0 lets the system pick a free port; the socket is closed at once and only
        // the number is kept for the web endpoint.
        try (ServerSocket socket = new ServerSocket(0)) {
            web = socket.getLocalPort();
        }
        Files.writeString(data.resolve("config.yml"), Files.readString(Path.of("src/main/resources/config.yml"))
                .replaceAll("  (join|chat|report|rank): ''", "  $1: 'http://localhost:" + web + "/webhook/$1'") + configExtra);
        // The plug-in gets the database URL without allowMultiQueries and Redis on localhost.
        Files.writeString(data.resolve("secret.yml"), "mysql:\n  jbdc: " + DATABASE.replace("&allowMultiQueries=true", "")
                + "\nredis:\n  enable: true\n  host: localhost\n");
        if (apiPlugin)
            packApiPlugin(folder.resolve("plugins/ApiTest.jar"));
        // The stores are reset before the setup statements run, so setup always lands in an empty
        // database.
        resetStores();
        for (String statement : setup)
            update(statement);

        List<String> command = new ArrayList<>();
        if (faketime)
            command.addAll(List.of("faketime", "-f", "@2027-08-01 05:57:00 x20"));
        // The same port is set as the JDK's standard HTTP proxy and as standin.web. The ':'
        // separator in the class path works on Unix-like systems only.
        command.addAll(List.of("java", "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + web, "-Dstandin.web=" + web,
                "-Dstandin.addresses=" + Path.of("stubs/addresses.tsv").toAbsolutePath(),
                "-Dstandin.database=" + DATABASE.replace("&allowMultiQueries=true", ""),
                "-cp", Path.of("target/UBungee-proxy.jar").toAbsolutePath() + ":" + Path.of("target/proxy-lib").toAbsolutePath() + "/*",
                "standin.StandInProxy"));
        // The working directory is the folder so the proxy finds plugins/ there; stderr is merged
        // into stdout so the reader sees both.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        // Autoflush makes each println reach the process at once.
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        PrintWriter log = new PrintWriter(Files.newBufferedWriter(folder.resolve("proxy.log")), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The loop ends when the process closes its output; an IOException also ends it
                // quietly.
                for (String line; (line = out.readLine()) != null; ) {
                    // Appending both under one lock keeps the indices aligned for timeOf and stops
                    // expectFrom from scanning during an append.
                    synchronized (lines) {
                        lines.add(line);
                        times.add(System.currentTimeMillis());
                    }
                    log.println(line);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive if a harness is never closed.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once the ready line is printed, or fails after WAIT; mark
        // is still 0 here, so all output is searched.
        expect("[proxy] ready");
        // subscribe blocks for as long as the subscription lasts, so it needs its own thread; it
        // starts after the ready line, so messages published earlier are not kept.
        Thread subscriber = new Thread(() -> {
            try (Jedis jedis = new Jedis("localhost", 6379)) {
                jedis.subscribe(new JedisPubSub() {
                    @Override
                    public void onMessage(String channel, String message) {
                        published.add(channel + " " + message);
                    }
                }, "updateRank", "openClanGui", "movePlayer");
            }
        });
        subscriber.setDaemon(true);
        subscriber.start();
    }

    public ProxyHarness(String name) throws Exception {
        // Plain harness: no config additions, no extra plug-in, real clock, no setup statements.
        this(name, "", false, false);
    }

    private static void resetStores() throws SQLException, IOException {
        // Removing the database name gives a server-level URL, needed to drop and recreate
        // ubungee_test.
        try (Connection connection = DriverManager.getConnection(DATABASE.replace("ubungee_test", ""));
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS ubungee_test");
            statement.execute("CREATE DATABASE ubungee_test");
        }
        try (Connection connection = DriverManager.getConnection(DATABASE); Statement statement = connection.createStatement()) {
            // Each file runs as a single execute, which works only because DATABASE has
            // allowMultiQueries on.
            statement.execute(Files.readString(Path.of("src/main/resources/schema.sql")));
            statement.execute(Files.readString(Path.of("stubs/user_profiles.sql")));
        }
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // flushAll empties every database on the Redis server at localhost:6379, not just the
            // plug-in's keys.
            jedis.flushAll();
        }
    }

    /**
     * Writes a generated plugin.yml and every compiled class under target/test-classes/apitest
     * into the jar. Entry names are relative to target/test-classes, so
     * target/test-classes/apitest/ApiTestPlugin.class becomes apitest/ApiTestPlugin.class, and
     * backslashes become '/' on Windows.
     */
    private static void packApiPlugin(Path jar) throws IOException {
        Path classes = Path.of("target/test-classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes.resolve("apitest"))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write("name: ApiTest\nmain: apitest.ApiTestPlugin\nversion: 1.0\ndepends: [UBungee]\n".getBytes(StandardCharsets.UTF_8));
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
        }
    }

    /**
     * A name-based (type 3) UUID of "OfflinePlayer:" + name; tests look rows up by it, so it has
     * to equal the UUID the proxy gives the player.
     */
    public static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Types one line; later expectations look at what is printed from here on.
     */
    public void send(String line) {
        // mark is taken before the line is written, so a reply printed however quickly still lies
        // at or after it.
        mark = lines.size();
        input.println(line);
    }

    public String expect(String fragment) {
        // Every expect after one send searches from the same mark, so several expected lines may
        // arrive in any order.
        return expectFrom(mark, fragment);
    }

    /**
     * Waits for a line holding the fragment, at or after the given line index.
     */
    public String expectFrom(int from, String fragment) {
        return expectFrom(from, fragment, WAIT);
    }

    public String expectFrom(int from, String fragment, long wait) {
        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end) {
            // Holding the lock keeps the reader from appending during the scan, and each pass
            // rescans from `from` so no line is missed.
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++)
                    if (lines.get(i).contains(fragment))
                        return lines.get(i);
            }
            pause(50);
        }
        // fail throws, so the return below is never reached; the message shows the last 30 lines.
        fail("No line with \"" + fragment + "\"; last lines:\n" + String.join("\n", lines.subList(Math.max(0, lines.size() - 30), lines.size())));
        return null;
    }

    /**
     * The time at which the first line holding the fragment was printed.
     */
    public long timeOf(String fragment) {
        String line = expectFrom(0, fragment);
        // Both scans start at 0, so indexOf finds the same first line that expectFrom returned.
        return times.get(lines.indexOf(line));
    }

    /**
     * Waits a moment and checks that no line since the last typed one holds the fragment.
     */
    public void absent(String fragment) {
        // Always waits the full 1.5 seconds, since there is no line to wait for, then checks
        // everything since the mark.
        pause(1500);
        synchronized (lines) {
            for (String line : lines.subList(mark, lines.size()))
                if (line.contains(fragment))
                    fail("Unexpected line: " + line);
        }
    }

    public int mark() {
        // Gives the current end without moving mark, for a later expectFrom from that point.
        return lines.size();
    }

    /**
     * Joins and waits until the plug-in has loaded the player.
     */
    public void join(String name) {
        send("join " + name);
        // The tab header shows that the plug-in has finished loading the player.
        expect("[" + name + "] tab header");
    }

    /**
     * A player whose row already holds the rank, so that the rank's permissions are granted.
     */
    public void joinAs(String name, String rank) throws SQLException {
        // firstjoin and lastjoin are required here and set to 0.
        update("INSERT INTO player (uuid, playername, rankname, firstjoin, lastjoin) VALUES (?, ?, ?, 0, 0)", uuid(name), name, rank);
        join(name);
    }

    public String sql(String query, Object... parameters) throws SQLException {
        // Opens a new connection on every call.
        try (Connection connection = DriverManager.getConnection(DATABASE); PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.length; i++)
                statement.setObject(i + 1, parameters[i]);
            try (ResultSet result = statement.executeQuery()) {
                // Only the first column of the first row is read; null stands for both no row and
                // SQL NULL.
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    public void update(String query, Object... parameters) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DATABASE); PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.length; i++)
                statement.setObject(i + 1, parameters[i]);
            statement.executeUpdate();
        }
    }

    /**
     * Polls the query until it gives the expected value.
     */
    public void awaitSql(String expected, String query, Object... parameters) throws SQLException {
        long end = System.currentTimeMillis() + WAIT;
        String value = sql(query, parameters);
        // Objects.equals lets null be awaited; the value is checked before the first pause, so a
        // condition already met returns at once.
        while (!java.util.Objects.equals(expected, value) && System.currentTimeMillis() < end) {
            pause(100);
            value = sql(query, parameters);
        }
        // Past the deadline the assertion fails with the query as its message.
        assertEquals(expected, value, query);
    }

    public Jedis redis() {
        // A new connection on each call, which the caller must close, as the tests do with
        // try-with-resources.
        return new Jedis("localhost", 6379);
    }

    public void publish(String channel, String message) {
        // Moves mark as send does, so the next expect sees only output after the message.
        mark = lines.size();
        try (Jedis jedis = redis()) {
            jedis.publish(channel, message);
        }
    }

    /**
     * Waits for a message that the plug-in published on updateRank, openClanGui or movePlayer.
     */
    public String published(String fragment) {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            // Unlike expect, this scans every message since the harness started, so a message from
            // an earlier test also matches.
            synchronized (published) {
                for (String message : published)
                    if (message.contains(fragment))
                        return message;
            }
            pause(50);
        }
        fail("Nothing published with " + fragment + ": " + published);
        return null;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the sleep ends early but the interrupt is not lost.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws Exception {
        // Does nothing when the process has already ended; otherwise types stop, waits up to 20
        // seconds, then kills it.
        if (process.isAlive()) {
            send("stop");
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
                process.destroyForcibly();
        }
    }
}
