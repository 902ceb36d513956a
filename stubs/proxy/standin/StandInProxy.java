/*
 * Stand-in for a BungeeCord proxy (bungeecord-proxy is not served here). It does the proxy's part
 * with the real bungeecord-api classes: the API's PluginManager loads plugins/*.jar, a scheduler
 * runs on real time, and the players and backend servers are played from lines typed on standard
 * input (see README). Everything sent to a player is printed with the player's name, without its
 * colour codes. Settings: -Dstandin.servers=lobby,login,game -Dstandin.web=8765 -Dstandin.limit=200
 * -Dstandin.database=<jdbc url> (for LoginStandIn)
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final CommandSender console = (CommandSender) proxy(CommandSender.class, new Sender("CONSOLE", true));
    private final int limit = Integer.getInteger("standin.limit", 200);

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        WebStandIn.start(Integer.getInteger("standin.web", 8765));
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        System.out.println("[proxy] ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!proxy.handle(line.strip()))
                    break;
            } catch (RuntimeException exception) {
                exception.printStackTrace(System.out);
            }
        }
        proxy.stop();
    }

    StandInProxy() {
        StreamHandler handler = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                java.io.StringWriter thrown = new java.io.StringWriter();
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(new java.io.PrintWriter(thrown));
                return "[" + record.getLevel() + "] " + formatMessage(record) + " " + thrown + "\n";
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        for (String name : System.getProperty("standin.servers", "lobby,login,game").split(","))
            servers.put(name, (ServerInfo) proxy(ServerInfo.class, (proxy, method, args) ->
                    method.getName().equals("getName") || method.getName().equals("toString") ? name : none(method, proxy, args)));
        pluginManager = new PluginManager(this);
    }

    /**
     * One typed line; false once the proxy should stop.
     */
    boolean handle(String line) {
        String[] words = line.split(" ", 3);
        if (line.isEmpty())
            return true;
        if (line.startsWith("/")) {
            if (!pluginManager.dispatchCommand(console, line.substring(1)))
                System.out.println("[console] unknown command: " + line);
            return true;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            chat(player(line.substring(0, colon)), line.substring(colon + 2));
            return true;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "leave" -> ((Player) handler(player(words[1]))).leave(null);
            case "kick" -> kick(player(words[1]), null, words.length > 2 ? words[2] : "");
            case "refuse" -> kick(player(words[1]), getServerInfo(words[2].split(" ", 2)[0]), words[2].contains(" ") ? words[2].split(" ", 2)[1] : "");
            case "ping" -> ping();
            case "send" -> player(words[1]).connect(getServerInfo(words[2]));
            case "tab" -> {
                List<String> completions = new ArrayList<>();
                pluginManager.dispatchCommand(player(words[1]), words[2].substring(1), completions);
                System.out.println("[" + words[1] + "] completions: " + completions);
            }
            case "plugin" -> pluginMessage(player(words[1]), words[2].split(" ", 2), false);
            case "server" -> pluginMessage(player(words[1]), words[2].split(" ", 2), true);
            case "stop" -> {
                return false;
            }
            default -> System.out.println("[proxy] unknown line: " + line);
        }
        return true;
    }

    private ProxiedPlayer player(String name) {
        ProxiedPlayer player = getPlayer(name);
        if (player == null)
            throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    private void join(String name, String address) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ProxiedPlayer player = (ProxiedPlayer) proxy(ProxiedPlayer.class, new Player(name, uuid, address));
        players.put(uuid, player);
        LoginStandIn.record(name, address);
        ServerInfo first = servers.values().iterator().next();
        // Only PostLoginEvent is fired. BungeeCord first fires PreLoginEvent and LoginEvent and
        // refuses logins past the player limit, but no such check is made here.
        pluginManager.callEvent(new PostLoginEvent(player, first, (event, error) -> {
            if (player.isConnected())
                player.connect(event.getTarget());
        }));
    }

    private void chat(ProxiedPlayer player, String message) {
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), message));
        if (event.isCancelled())
            return;
        String server = player.getServer().getInfo().getName();
        if (!message.startsWith("/"))
            System.out.println("[" + server + "] <" + player.getName() + "> " + message);
        else if (!pluginManager.dispatchCommand(player, message.substring(1)))
            System.out.println("[" + server + "] " + player.getName() + " ran " + message);
    }

    /**
     * A kick by the player's server, or (refusing) by the server it is connecting to, which leaves
     * it where it is unless the kick is cancelled.
     */
    private void kick(ProxiedPlayer player, ServerInfo refusing, String reason) {
        ServerKickEvent event = pluginManager.callEvent(new ServerKickEvent(player, refusing != null ? refusing : player.getServer().getInfo(),
                new BaseComponent[]{new TextComponent(reason)}, null, refusing != null ? ServerKickEvent.State.CONNECTING : ServerKickEvent.State.CONNECTED));
        if (event.isCancelled() && event.getCancelServer() != null)
            player.connect(event.getCancelServer());
        else if (refusing != null)
            System.out.println("[" + player.getName() + "] could not connect to " + refusing.getName() + ": " + reason);
        else
            player.disconnect(event.getReason());
    }

    private void ping() {
        ServerPing response = new ServerPing(new ServerPing.Protocol("BungeeCord 1.21", 767),
                new ServerPing.Players(limit, players.size(), null), new TextComponent("A Minecraft Proxy"), null);
        PendingConnection connection = (PendingConnection) proxy(PendingConnection.class, new Sender("ping", false));
        pluginManager.callEvent(new ProxyPingEvent(connection, response, (event, error) -> {
            ServerPing ping = event.getResponse();
            System.out.println("[ping] description: " + strip(ping.getDescriptionComponent()));
            System.out.println("[ping] version: " + strip(ping.getVersion().getName()) + " (" + ping.getVersion().getProtocol() + ")");
        }));
    }

    /**
     * From the player to its server, or (fromServer) from its server to the proxy, carrying the
     * text and the player's UUID as two UTF strings.
     */
    private void pluginMessage(ProxiedPlayer player, String[] tagAndText, boolean fromServer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(tagAndText.length > 1 ? tagAndText[1] : "");
            out.writeUTF(player.getUniqueId().toString());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        Connection sender = fromServer ? player.getServer() : player;
        Connection receiver = fromServer ? player : player.getServer();
        PluginMessageEvent event = pluginManager.callEvent(new PluginMessageEvent(sender, receiver, tagAndText[0], bytes.toByteArray()));
        if (!event.isCancelled())
            System.out.println("[proxy] plugin message " + tagAndText[0] + " passed on");
    }

    static String strip(String text) {
        return ChatColor.stripColor(text);
    }

    static String strip(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            text.append(component.toLegacyText());
            click(component, text);
        }
        return strip(text.toString());
    }

    private static void click(BaseComponent component, StringBuilder text) {
        if (component.getClickEvent() != null)
            text.append(" <click: ").append(component.getClickEvent().getValue()).append('>');
        if (component.getExtra() != null)
            component.getExtra().forEach(extra -> click(extra, text));
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return java.lang.reflect.Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    static InvocationHandler handler(Object proxy) {
        return java.lang.reflect.Proxy.getInvocationHandler(proxy);
    }

    /**
     * A default answer for the interface methods that a stand-in object does not play.
     */
    static Object none(Method method, Object proxy, Object[] args) {
        Class<?> type = method.getReturnType();
        return switch (method.getName()) {
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> type == boolean.class ? false : type == int.class ? 0 : type == long.class ? 0L
                    : type == Collection.class || type == List.class ? new ArrayList<>() : type == Map.class ? Map.of() : null;
        };
    }

    /**
     * The console (every permission) or a pending connection; messages are printed.
     */
    static class Sender implements InvocationHandler {

        final String name;
        private final boolean all;

        Sender(String name, boolean all) {
            this.name = name;
            this.all = all;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getName", "toString" -> name;
                case "hasPermission" -> all;
                case "sendMessage" -> print(args);
                default -> none(method, proxy, args);
            };
        }

        Object print(Object[] args) {
            Object last = args[args.length - 1];
            if (last instanceof String text)
                System.out.println("[" + name + "] " + strip(text));
            else
                System.out.println("[" + name + "] " + strip(last instanceof BaseComponent[] many ? many : new BaseComponent[]{(BaseComponent) last}));
            return null;
        }
    }

    /**
     * A player: its server, its permissions, and what it is sent.
     */
    class Player extends Sender {

        private final UUID uuid;
        private final InetSocketAddress address;
        private final Set<String> permissions = new HashSet<>();
        private Server server;
        private boolean connected = true;

        Player(String name, UUID uuid, String address) {
            super(name, false);
            this.uuid = uuid;
            this.address = new InetSocketAddress(address, 25565);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getDisplayName" -> name;
                case "getUniqueId" -> uuid;
                case "getAddress", "getSocketAddress" -> address;
                case "isConnected" -> connected;
                case "hasPermission" -> permissions.contains((String) args[0]);
                case "getPermissions" -> permissions;
                case "setPermission" -> (Boolean) args[1] ? permissions.add((String) args[0]) : permissions.remove(args[0]);
                case "getServer" -> server;
                case "connect" -> connect((ProxiedPlayer) proxy, (ServerInfo) args[0]);
                case "disconnect" -> leave(args[0] instanceof String text ? text
                        : strip(args[0] instanceof BaseComponent[] many ? many : new BaseComponent[]{(BaseComponent) args[0]}));
                case "setTabHeader" -> print(new Object[]{"tab header: " + strip((BaseComponent) args[0]) + " / footer: " + strip((BaseComponent) args[1])});
                default -> super.invoke(proxy, method, args);
            };
        }

        private Object connect(ProxiedPlayer player, ServerInfo info) {
            // The server is only swapped and printed. ServerConnectEvent, ServerConnectedEvent and
            // ServerSwitchEvent, which BungeeCord fires on a connect, are never called.
            server = (Server) proxy(Server.class, (proxy, method, args) ->
                    method.getName().equals("getInfo") ? info : none(method, proxy, args));
            System.out.println("[" + name + "] connected to " + info.getName());
            return null;
        }

        /**
         * Leaves the proxy: with a reason when disconnected by the proxy.
         */
        Object leave(String reason) {
            if (!connected)
                return null;
            if (reason != null)
                System.out.println("[" + name + "] disconnected: " + strip(reason));
            ProxiedPlayer player = players.get(uuid);
            connected = false;
            pluginManager.callEvent(new PlayerDisconnectEvent(player));
            players.remove(uuid);
            System.out.println("[proxy] " + name + " left");
            return null;
        }
    }

    /**
     * Runs plugin tasks on real time.
     */
    class Scheduler implements TaskScheduler {

        private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        record Task(int getId, Plugin getOwner, Runnable getTask, ScheduledFuture<?>[] future) implements ScheduledTask {
            @Override
            public void cancel() {
                // This stops the future but leaves the task in the scheduler's map, unlike a
                // BungeeCord task, whose cancel also removes it.
                future[0].cancel(false);
            }
        }

        private ScheduledTask add(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
            Task task = new Task(ids.incrementAndGet(), owner, runnable, new ScheduledFuture<?>[1]);
            Runnable safe = () -> {
                try {
                    runnable.run();
                } catch (Throwable throwable) {
                    logger.log(java.util.logging.Level.WARNING, "Task " + task.getId() + " failed", throwable);
                }
            };
            // One-shot tasks stay in the map after they run, so cancel(Plugin) also counts
            // finished tasks, which BungeeCord would already have dropped.
            tasks.put(task.getId(), task);
            task.future[0] = period > 0 ? executor.scheduleAtFixedRate(safe, delay, period, unit) : executor.schedule(safe, delay, unit);
            return task;
        }

        @Override
        public void cancel(int id) {
            // An unknown id is ignored here, where BungeeCord's scheduler throws
            // IllegalArgumentException.
            Task task = tasks.remove(id);
            if (task != null)
                task.cancel();
        }

        @Override
        public void cancel(ScheduledTask task) {
            cancel(task.getId());
        }

        @Override
        public int cancel(Plugin plugin) {
            List<Task> owned = tasks.values().stream().filter(task -> task.getOwner() == plugin).toList();
            owned.forEach(this::cancel);
            return owned.size();
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return add(owner, task, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return add(owner, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return add(owner, task, delay, period, unit);
        }

        @Override
        public Unsafe unsafe() {
            // Gives null, unlike BungeeCord's scheduler.
            return null;
        }
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        // The build and game versions and the protocol number are fixed values here rather than
        // taken from the proxy's protocol support.
        return "1.21-R0.4";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key comes back unchanged and the arguments are ignored, whereas BungeeCord formats
        // the key's message from its bundle with them.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        // No adapter is given, and the setter below ignores its argument, unlike BungeeCord.
        return null;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        // No reconnect handler is given, and the setter below ignores its argument.
        return null;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
    }

    @Override
    public void stop() {
        stop("Proxy stopping");
    }

    /**
     * Disconnects everyone, disables the plugins and ends the program.
     */
    @Override
    public void stop(String reason) {
        getPlayers().forEach(player -> player.disconnect(reason));
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable throwable) {
                throwable.printStackTrace(System.out);
            }
        }
        System.out.println("[proxy] stopped");
        System.exit(0);
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        // The live set is returned, where BungeeCord gives an unmodifiable view.
        return channels;
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        // Address, motd and restricted are ignored: only a server already named in standin.servers
        // is found, else null, whereas BungeeCord builds a new ServerInfo.
        return servers.get(name);
    }

    @Override
    public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) {
        return servers.get(name);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // A broadcast is printed once here, where BungeeCord sends it to the console and to every
        // player.
        System.out.println("[broadcast] " + strip(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        System.out.println("[broadcast] " + strip(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(new BaseComponent[]{message});
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, where BungeeCord reads this list from its configuration.
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        // Only getPlayerLimit is answered. Every other config method gets a default from none.
        return (ProxyConfig) proxy(ProxyConfig.class, (proxy, method, args) ->
                method.getName().equals("getPlayerLimit") ? limit : none(method, proxy, args));
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return players.values().stream().filter(player -> player.getName().toLowerCase().startsWith(partialName.toLowerCase())).toList();
    }

    @Override
    public Title createTitle() {
        // Gives null, where BungeeCord returns a new title.
        return null;
    }

    @Override
    public Unsafe unsafe() {
        return null;
    }
}
