// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;
import com.velocitypowered.proxy.command.VelocityCommandManager;
import com.velocitypowered.proxy.connection.backend.VelocityServerConnection;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;
import com.velocitypowered.proxy.event.VelocityEventManager;
import com.velocitypowered.proxy.plugin.VelocityPluginManager;
import com.velocitypowered.proxy.scheduler.VelocityScheduler;
import com.velocitypowered.proxy.server.VelocityRegisteredServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.LoggerFactory;

/** The proxy, plus small public methods for the console start and the plug-in's tests. */
public class VelocityServer implements ProxyServer {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Velocity Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final VelocityScheduler scheduler = new VelocityScheduler(pool);
    private final VelocityEventManager eventManager = new VelocityEventManager(pool);
    private final VelocityCommandManager commandManager = new VelocityCommandManager();
    private final VelocityPluginManager pluginManager = new VelocityPluginManager();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final Map<UUID, ConnectedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    /**
     * A second server with the same name, in any case, silently replaces the first, where Velocity
     * refuses a different server under a name already registered.
     */
    public RegisteredServer registerServer(ServerInfo info) {
        RegisteredServer server = new VelocityRegisteredServer(info, pool);
        servers.put(info.getName().toLowerCase(Locale.ROOT), server);
        return server;
    }

    /** Creates the plug-in's main class with Guice and registers it as plug-in and listener. */
    public Object loadPlugin(Class<?> mainClass, Path dataDirectory) {
        Plugin plugin = mainClass.getAnnotation(Plugin.class);
        if (plugin == null) {
            throw new IllegalArgumentException(mainClass + " has no @Plugin");
        }
        // The stand-in sends no metrics: bStats reads this file (and rewrites it without a server-uuid).
        Path bstats = dataDirectory.toAbsolutePath().getParent().resolve("bStats").resolve("config.txt");
        try {
            if (!Files.exists(bstats)) {
                Files.createDirectories(bstats.getParent());
                Files.write(bstats, List.of("enabled=false", "server-uuid=" + UUID.randomUUID()));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Only ProxyServer, the Logger and the data folder can be injected, while Velocity's
        // plug-in module also binds its managers and the plug-in's container and description.
        Object instance = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(VelocityServer.this);
                bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(plugin.id()));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(mainClass);
        pluginManager.register(plugin.id(), plugin.version(), instance);
        eventManager.register(instance, instance);
        return instance;
    }

    /** Loads each plugins/*.jar by its velocity-plugin.json ("id", "main"), all in one class loader. */
    public void loadPlugins(Path pluginsDirectory) {
        if (!Files.isDirectory(pluginsDirectory)) {
            return;
        }
        List<URL> urls = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginsDirectory, "*.jar")) {
            for (Path jar : jars) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    ZipEntry entry = file.getEntry("velocity-plugin.json");
                    if (entry != null) {
                        urls.add(jar.toUri().toURL());
                        descriptions.add(new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            }
            // One loader for every jar, so that plug-ins see each other's classes.
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
            // Plug-ins are built in directory-listing order, with no sorting by their declared
            // dependencies as Velocity does.
            for (String json : descriptions) {
                Class<?> mainClass = Class.forName(jsonString(json, "main"), true, loader);
                loadPlugin(mainClass, pluginsDirectory.resolve(jsonString(json, "id")));
            }
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not load plug-ins", exception);
        }
    }

    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalStateException("velocity-plugin.json has no " + key);
        }
        return matcher.group(1);
    }

    public void initialize() {
        eventManager.fire(new ProxyInitializeEvent()).join();
    }

    public void shutdown() {
        // Players still online are not disconnected first, so they get no DisconnectEvent, unlike
        // Velocity's shutdown.
        eventManager.fire(new ProxyShutdownEvent()).join();
        scheduler.shutdown();
    }

    /** A player logs in and connects to that server; waits for the connect. */
    public ConnectedPlayer join(String name, String serverName, Locale locale) {
        // No LoginEvent, PostLoginEvent or PlayerChooseInitialServerEvent is fired, unlike a login
        // through Velocity.
        RegisteredServer target = server(serverName);
        ConnectedPlayer player = new ConnectedPlayer(this, pool, name, locale);
        if (getPlayer(name).isPresent() || players.putIfAbsent(player.getUniqueId(), player) != null) {
            throw new IllegalArgumentException("Already online: " + name);
        }
        ConnectionRequestBuilder.Result result = player.createConnectionRequest(target).connect().join();
        if (result.getStatus() != ConnectionRequestBuilder.Status.SUCCESS) {
            System.out.println("[" + name + "] could not connect to " + serverName + ": " + result.getStatus());
        }
        return player;
    }

    /** That backend kicks everyone on it, as a restart does; does not wait for the events. */
    public void kick(String serverName, Component reason) {
        RegisteredServer from = server(serverName);
        for (ConnectedPlayer player : players.values()) {
            VelocityServerConnection connection = player.getConnectedServer();
            if (connection != null && connection.getServer() == from) {
                player.handleBackendKick(from, reason);
            }
        }
    }

    private RegisteredServer server(String name) {
        return getServer(name).orElseThrow(() -> new IllegalArgumentException("Unknown server: " + name));
    }

    /** Removes the player; false if he was not online. */
    public boolean unregisterConnection(ConnectedPlayer player) {
        return players.remove(player.getUniqueId(), player);
    }

    public CommandSource getConsoleCommandSource() {
        return console;
    }

    /** Runs a typed proxy command (without "/"); false when no command has that name. */
    public boolean executeCommand(CommandSource source, String line) {
        return commandManager.execute(source, line);
    }

    public List<String> suggest(CommandSource source, String line) {
        return commandManager.suggest(source, line);
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(username))
                .map(Player.class::cast).findFirst();
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public VelocityCommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public VelocityEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public VelocityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public VelocityPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ProxyConfig getConfiguration() {
        // Online mode is always off in the stub, while Velocity takes it from its configuration.
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        // Fixed values, where Velocity reports its own name, vendor and build version.
        return new ProxyVersion("Velocity stand-in", "stand-in", "1.1.0");
    }
}
