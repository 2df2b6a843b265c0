/*
 * Keeps players online when a backend kicks them with a reason that looks like a shutdown, by
 * redirecting them to a real holding server or holding them inside the proxy while a
 * ReconnectSession runs. The kick handler checks each kick in turn: the reason matchers, the
 * server filter, a per-server permission, a per-player attempt limit and a cancellable
 * ServerReconnectEvent. It then stores one session per player UUID in a concurrent map. Config,
 * animations and localized messages are swapped in by reload and read through volatile fields, and
 * a global flag stops all handling at shutdown or when turned off. Public helpers render text,
 * choose fallback servers, probe backends, build reconnect requests and tear down leftover backend
 * connections on a player's own connection thread.
 */
package me.meltarex.velocityreconnect;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.proxy.connection.MinecraftConnection;
import com.velocitypowered.proxy.connection.backend.VelocityServerConnection;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import me.meltarex.velocityreconnect.animation.Animations;
import me.meltarex.velocityreconnect.api.ServerReconnectEvent;
import me.meltarex.velocityreconnect.command.VelocityReconnectCommand;
import me.meltarex.velocityreconnect.compat.SimpleVoiceChatCompat;
import me.meltarex.velocityreconnect.config.ConfigLoader;
import me.meltarex.velocityreconnect.config.PluginConfig;
import me.meltarex.velocityreconnect.holding.BuiltInHoldingManager;
import me.meltarex.velocityreconnect.lang.DependentData;
import me.meltarex.velocityreconnect.lang.DependentDataProvider;
import me.meltarex.velocityreconnect.lib.bstats.charts.SimplePie;
import me.meltarex.velocityreconnect.lib.bstats.velocity.Metrics;
import me.meltarex.velocityreconnect.queue.ServerQueueManager;
import me.meltarex.velocityreconnect.reconnect.ReconnectSession;
import me.meltarex.velocityreconnect.text.AdventureUtil;

import net.kyori.adventure.text.Component;

import org.slf4j.LoggerFactory;

@Plugin(
    id = "velocityreconnect",
    name = "VelocityReconnect",
    version = "1.1.0",
    description = "Reconnect players to restarted backends while keeping them online on a real holding server or in a built-in proxy holding mode.",
    authors = "Example Author"
)
public final class VelocityReconnectPlugin {

    /**
     * Identifier handed to the metrics factory when initializeMetrics registers its charts.
     */
    private static final int BSTATS_PLUGIN_ID = 30732;
    /**
     * Resolved once when the class loads. If this lookup fails, the
     * ExceptionInInitializerError stops the whole plugin class from loading, rather than failing
     * on the first reconnect.
     */
    private static final Method INTERNAL_CREATE_CONNECTION_REQUEST = resolveInternalCreateConnectionRequest();

    private final ProxyServer server;
    private final Path dataDirectory;
    private final Logger julLogger = Logger.getLogger("VelocityReconnect");
    private final org.slf4j.Logger logger = LoggerFactory.getLogger("VelocityReconnect");
    private final Metrics.Factory metricsFactory;
    /**
     * At most one active session per player UUID; a new one replaces the old one in
     * createReconnectSession, and entries leave on disconnect, on cancellation, or through
     * removeSession.
     */
    private final Map<UUID, ReconnectSession> sessions = new ConcurrentHashMap<>();
    /**
     * Per-player attempt counters, incremented each time a session is created and removed only on
     * disconnect, so the limit applies to the player's whole stay on the proxy rather than to one
     * backend.
     */
    private final Map<UUID, AtomicInteger> reconnectAttempts = new ConcurrentHashMap<>();

    /**
     * Null until the first successful reload; every config-reading method except the metrics
     * suppliers, isReconnectKick, usesBuiltInHoldingOnly and debug assumes it is set.
     */
    private volatile PluginConfig config;
    /**
     * Starts as an empty Animations so render works even before any config has loaded.
     */
    private volatile Animations animations = new Animations();
    private volatile DependentDataProvider dependentDataProvider;
    private volatile ServerQueueManager queueManager;
    /**
     * Cleared on proxy shutdown or through setReconnectHandlingEnabled(false); while false, no new
     * session is started.
     */
    private volatile boolean reconnectHandlingEnabled = true;
    private final BuiltInHoldingManager builtInHoldingManager = new BuiltInHoldingManager();
    private final SimpleVoiceChatCompat simpleVoiceChatCompat;

    @Inject
    public VelocityReconnectPlugin(ProxyServer server, @DataDirectory Path dataDirectory, Metrics.Factory metricsFactory) {
        this.server = server;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
        this.simpleVoiceChatCompat = new SimpleVoiceChatCompat(server, logger);
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Created before the first reload, so getQueueManager returns an instance even when
        // loading fails.
        this.queueManager = new ServerQueueManager(this);
        // On failure config can stay null, and isReconnectKick then rejects every reason, so
        // Velocity's own kick handling applies.
        if (!reload()) {
            logger.error("VelocityReconnect failed to load correctly. Reconnect handling is disabled until reload succeeds.");
        }
        // Charts are registered even after a failed load; their suppliers report "unknown" while
        // config is null.
        initializeMetrics();
        CommandManager commandManager = this.server.getCommandManager();
        CommandMeta commandMeta = commandManager.metaBuilder("velocityreconnect")
            .aliases("vreconnect", "reconnect")
            .plugin(this)
            .build();
        commandManager.register(commandMeta, new VelocityReconnectCommand(this));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // false because the player has left and there is no UI left to clear.
        cancelSession(playerId, false);
        // Dropping the counter gives the player a fresh reconnect limit on their next login.
        reconnectAttempts.remove(playerId);
        cleanupDisconnectedPlayer(player);
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        // Only creates a counter when none exists; an existing count is kept, so connecting to a
        // server does not reset the limit.
        reconnectAttempts.computeIfAbsent(event.getPlayer().getUniqueId(), ignored -> new AtomicInteger());
        ReconnectSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            session.handleServerConnected(event.getServer());
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The flag is cleared first so that kicks arriving during shutdown cannot start new
        // sessions while the old ones are being cancelled.
        reconnectHandlingEnabled = false;
        cancelAllSessions(false);
        if (queueManager != null) {
            queueManager.shutdown();
        }
    }

    /**
     * LAST order runs this after other listeners, so the result it sets is not overwritten by a
     * later plugin.
     */
    @Subscribe(order = PostOrder.LAST)
    public EventTask onKickedFromServer(KickedFromServerEvent event) {
        // Any exception is passed to resumeWithException so that Velocity can complete the event
        // instead of waiting.
        return EventTask.withContinuation(continuation -> {
            try {
                if (handleBuiltInHoldingKick(event)) {
                    return;
                }
                // Kicks during the initial connect to a server are left to Velocity; only kicks
                // from a running backend are handled here.
                if (event.kickedDuringServerConnect()) {
                    continuation.resume();
                    return;
                }

                Player player = event.getPlayer();
                RegisteredServer kickedFrom = event.getServer();
                // A missing reason becomes an empty component, so its plain text is ""; with an
                // empty configured shutdown message and no regex, that still counts as a reconnect
                // kick.
                Component kickReason = event.getServerKickReason().orElse(Component.empty());
                String reason = extractKickReason(kickReason);

                // With handling disabled, a shutdown-style kick disconnects the player instead of
                // letting Velocity move them elsewhere; an empty reason becomes "Server closed".
                if (!reconnectHandlingEnabled && isReconnectKick(reason)) {
                    Component disconnectReason = kickReason.equals(Component.empty()) ? Component.text("Server closed") : kickReason;
                    event.setResult(KickedFromServerEvent.DisconnectPlayer.create(disconnectReason));
                    continuation.resume();
                    return;
                }

                // A false return covers every rejection (reason, filter, permission, limit, no
                // holding server, cancelled event), and Velocity's default result then stands.
                if (!beginReconnect(player, kickedFrom, reason, false)) {
                    continuation.resume();
                    return;
                }

                ReconnectSession session = sessions.get(player.getUniqueId());
                RegisteredServer holdingServer = session == null ? null : session.getHoldingServer();
                // The session may already be gone from the map; with no holding server there is
                // nowhere to redirect, so the session is cancelled with its UI cleared.
                if (holdingServer == null) {
                    cancelSession(player.getUniqueId(), true);
                    continuation.resume();
                    return;
                }

                // The redirect message is the player's localized reconnection action bar, passed
                // through the animations for this session.
                event.setResult(
                    KickedFromServerEvent.RedirectPlayer.create(
                        holdingServer,
                        deserialize(render(session, getDataFor(player).reconnectionTitle().actionBar()))
                    )
                );
                continuation.resume();
            } catch (Throwable throwable) {
                continuation.resumeWithException(throwable);
            }
        });
    }

    /**
     * Config and animations are assigned before the messages load, so a failure while loading
     * messages keeps the new config alongside the previous message provider.
     */
    public boolean reload() {
        try {
            ConfigLoader.LoadedConfig loaded = new ConfigLoader(dataDirectory, julLogger).load();
            this.config = loaded.config();
            this.animations = loaded.animations();
            // The provider is fully loaded before it is assigned, so readers never see a
            // half-loaded message set.
            DependentDataProvider provider = new DependentDataProvider(dataDirectory, julLogger);
            provider.setDefaultLocale(config.defaultLocaleTag());
            provider.load();
            this.dependentDataProvider = provider;
            return true;
        } catch (Exception exception) {
            julLogger.log(Level.SEVERE, "Failed to reload VelocityReconnect", exception);
            return false;
        }
    }

    /**
     * Starts a reconnect to the player's current server without a kick. It skips the reason and
     * server-filter checks but keeps the holding-server, permission, attempt-limit and event
     * checks. Returns false when any check fails or the player has no current server.
     */
    public boolean startTestReconnect(Player player) {
        if (!reconnectHandlingEnabled) {
            return false;
        }

        Optional<RegisteredServer> currentServer = player.getCurrentServer().map(connection -> connection.getServer());
        if (currentServer.isEmpty()) {
            return false;
        }

        RegisteredServer target = currentServer.get();
        boolean virtualHolding = usesBuiltInHoldingOnly();
        // In built-in mode the holding server stays null and the player is held inside the proxy
        // instead.
        RegisteredServer holdingServer = virtualHolding ? null : resolveHoldingServer(target).orElse(null);
        if (!virtualHolding && holdingServer == null) {
            return false;
        }
        if (!canReconnectPlayer(player, target)) {
            return false;
        }
        if (!fireReconnectEvent(player, target)) {
            return false;
        }

        // This counts as an attempt against the player's limit, just like a real kick.
        createReconnectSession(player, target, holdingServer);
        // Read back from the map; null means the session was already removed.
        ReconnectSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }
        if (session.getHoldingServer() != null) {
            // connectWithIndication reports the connection result to the player in the usual
            // Velocity way.
            player.createConnectionRequest(session.getHoldingServer()).connectWithIndication();
            return true;
        }
        if (activateBuiltInHolding(player)) {
            return true;
        }
        // If holding inside the proxy cannot start, the fresh session is cancelled with its UI
        // cleared, so no session is left without somewhere to hold the player.
        cancelSession(player.getUniqueId(), true);
        return false;
    }

    /**
     * The checks run in this order: enabled flag, reason match, server filter, permission and
     * limit, holding server, and finally the event. A session is created only if all of them pass.
     * With virtualHolding true the holding server is left null on purpose.
     */
    public boolean beginReconnect(Player player, RegisteredServer kickedFrom, String reason, boolean virtualHolding) {
        if (!reconnectHandlingEnabled) {
            return false;
        }
        if (!isReconnectKick(reason) || isIgnoredServer(kickedFrom)) {
            return false;
        }
        if (!canReconnectPlayer(player, kickedFrom)) {
            return false;
        }

        RegisteredServer holdingServer = virtualHolding ? null : resolveHoldingServer(kickedFrom).orElse(null);
        if (!virtualHolding && holdingServer == null) {
            debug("No holding server available for reconnecting " + player.getUsername());
            return false;
        }

        // The event is fired last, so listeners only see reconnects that would otherwise go ahead.
        if (!fireReconnectEvent(player, kickedFrom)) {
            return false;
        }

        createReconnectSession(player, kickedFrom, holdingServer);
        return true;
    }

    public void cancelSession(UUID playerId, boolean clearUi) {
        // Removed before cancel runs, so the map no longer holds the session while it is being
        // cancelled.
        ReconnectSession session = sessions.remove(playerId);
        if (session != null) {
            session.cancel(clearUi);
        }
    }

    public void removeSession(UUID playerId, ReconnectSession session) {
        // The two-argument remove deletes the entry only while it still maps to this exact
        // session, so an older session ending late cannot remove its replacement.
        sessions.remove(playerId, session);
    }

    /**
     * The exclude pattern always wins. A regex must match the whole plain-text reason. With no
     * regex, an empty shutdown message treats every non-excluded kick as a reconnect kick. While no
     * config or messages are loaded, no kick counts, so Velocity keeps its own handling.
     */
    public boolean isReconnectKick(String reason) {
        if (config == null || dependentDataProvider == null || isExcludedKick(reason)) {
            return false;
        }
        Pattern pattern = config.shutdownPattern();
        if (pattern != null) {
            return pattern.matcher(reason).matches();
        }
        String shutdownMessage = config.shutdownMessage();
        return shutdownMessage.isEmpty() || shutdownMessage.equals(reason);
    }

    /**
     * Reads config without a null check, so it requires a loaded config; isReconnectKick checks
     * for null before calling it.
     */
    public boolean isExcludedKick(String reason) {
        Pattern pattern = config.excludePattern();
        return pattern != null && pattern.matcher(reason).matches();
    }

    public boolean isIgnoredServer(RegisteredServer server) {
        // XOR of whitelist mode and membership: in whitelist mode a listed server is handled and
        // an unlisted one ignored; in blacklist mode a listed server is ignored.
        boolean listed = config.filteredServers().contains(server.getServerInfo().getName());
        return config.serverListIsWhitelist() ^ listed;
    }

    /**
     * Tries the configured holding server first, then the fallbacks in config order. Any candidate
     * with the same name as the target, or unknown to the proxy, is skipped, so a player is never
     * held on the server being waited for. Returns empty if none remain.
     */
    public Optional<RegisteredServer> resolveHoldingServer(RegisteredServer targetServer) {
        if (!config.holdingServerName().isBlank()) {
            Optional<RegisteredServer> configured = server.getServer(config.holdingServerName());
            if (configured.isPresent() && !configured.get().getServerInfo().getName().equals(targetServer.getServerInfo().getName())) {
                return configured;
            }
        }

        for (String name : config.fallbackServers()) {
            Optional<RegisteredServer> fallback = server.getServer(name);
            if (fallback.isPresent() && !fallback.get().getServerInfo().getName().equals(targetServer.getServerInfo().getName())) {
                return fallback;
            }
        }
        return Optional.empty();
    }

    /**
     * Collects every known fallback except the target, in config order; the holding server is
     * added only when that list comes out empty.
     */
    public List<RegisteredServer> getFallbackServersFor(Player player, RegisteredServer targetServer, RegisteredServer holdingServer) {
        List<RegisteredServer> servers = new ArrayList<>();
        for (String name : config.fallbackServers()) {
            server.getServer(name)
                .filter(candidate -> !candidate.getServerInfo().getName().equals(targetServer.getServerInfo().getName()))
                .ifPresent(servers::add);
        }
        if (servers.isEmpty() && holdingServer != null) {
            servers.add(holdingServer);
        }
        return servers;
    }

    /**
     * Null-safe; true for the holding server or any listed fallback, compared by server name.
     */
    public boolean isFallbackServer(RegisteredServer registeredServer) {
        if (registeredServer == null) {
            return false;
        }
        if (config.holdingServerName().equals(registeredServer.getServerInfo().getName())) {
            return true;
        }
        return config.fallbackServers().contains(registeredServer.getServerInfo().getName());
    }

    /**
     * Requires messages to be loaded; the lookup for the locale is delegated to the provider.
     */
    public DependentData getDataFor(Player player) {
        Locale locale = player.getEffectiveLocale();
        return dependentDataProvider.getForLocale(locale);
    }

    public String render(ReconnectSession session, String text) {
        // A null template renders as an empty string rather than failing.
        return animations.animate(session, text == null ? "" : text);
    }

    public String extractKickReason(Component component) {
        return AdventureUtil.plain(component);
    }

    public Component deserialize(String text) {
        return AdventureUtil.deserialize(text);
    }

    public boolean usesVirtualHoldingOnly() {
        return usesBuiltInHoldingOnly();
    }

    public boolean usesBuiltInHoldingOnly() {
        // True only when virtual holding is enabled and no holding server name is set; a
        // configured real holding server takes precedence.
        return config != null && config.virtualHoldingEnabled() && config.holdingServerName().isBlank();
    }

    public void debug(String message) {
        // The caller builds the message string even when debug output is off.
        if (config != null && config.debug()) {
            logger.info("[debug] {}", message);
        }
    }

    public ProxyServer getServer() {
        return server;
    }

    public boolean isReconnectHandlingEnabled() {
        return reconnectHandlingEnabled;
    }

    public void setReconnectHandlingEnabled(boolean enabled) {
        this.reconnectHandlingEnabled = enabled;
        // Turning handling off cancels every session and clears its UI; turning it on only sets
        // the flag.
        if (!enabled) {
            cancelAllSessions(true);
        }
    }

    public PluginConfig getConfig() {
        return config;
    }

    public ServerQueueManager getQueueManager() {
        return queueManager;
    }

    public boolean activateBuiltInHolding(Player player) {
        // Voice chat is notified only when holding actually starts.
        boolean activated = builtInHoldingManager.activate(player);
        if (activated) {
            simpleVoiceChatCompat.notifyBackendDisconnected(player.getUniqueId());
        }
        return activated;
    }

    public void releaseBuiltInHolding(Player player) {
        builtInHoldingManager.release(player);
    }

    public VelocityServerConnection prepareBuiltInHoldingReconnect(Player player) {
        return builtInHoldingManager.prepareReconnect(player);
    }

    public boolean isBuiltInHoldingActive(Player player) {
        return builtInHoldingManager.isHeld(player);
    }

    /**
     * For Velocity's own player class with a known previous backend, the internal
     * createConnectionRequest is called with that connection. Any reflective failure, including an
     * exception thrown inside the call, is logged at debug level and falls back to the public
     * builder.
     */
    public ConnectionRequestBuilder createReconnectRequest(Player player, RegisteredServer targetServer, VelocityServerConnection previousServer) {
        if (player instanceof ConnectedPlayer connectedPlayer && previousServer != null) {
            try {
                return (ConnectionRequestBuilder) INTERNAL_CREATE_CONNECTION_REQUEST.invoke(connectedPlayer, targetServer, previousServer);
            } catch (ReflectiveOperationException exception) {
                debug("Falling back to public connection request builder for " + player.getUsername() + ": " + exception.getClass().getSimpleName());
            }
        }
        return player.createConnectionRequest(targetServer);
    }

    /**
     * A blocking TCP probe with a 350 ms timeout; the calling thread waits up to that long, plus
     * any DNS lookup. It only shows that the port accepts connections.
     */
    public boolean isBackendReachable(RegisteredServer registeredServer) {
        InetSocketAddress address = registeredServer.getServerInfo().getAddress();
        // An unresolved address is rebuilt from its host and port, which makes InetSocketAddress
        // attempt name resolution before connecting.
        InetSocketAddress target = address.isUnresolved()
            ? new InetSocketAddress(address.getHostString(), address.getPort())
            : address;
        try (Socket socket = new Socket()) {
            socket.connect(target, 350);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Releases proxy holding first. Then, for Velocity's own player class, any in-flight and
     * connected backend connections are closed on the player's connection event loop, the thread
     * that owns that state.
     */
    public void cleanupDisconnectedPlayer(Player player) {
        releaseBuiltInHolding(player);
        if (!(player instanceof ConnectedPlayer connectedPlayer)) {
            return;
        }

        runOnConnectionThread(connectedPlayer.getConnection(), () -> {
            VelocityServerConnection inFlight = connectedPlayer.getConnectionInFlight();
            if (inFlight != null) {
                debug("Cleaning up in-flight backend connection for disconnected player " + connectedPlayer.getUsername());
                inFlight.disconnect();
                // The in-flight reference is reset only after disconnecting, so the connection is
                // closed before the player stops tracking it.
                connectedPlayer.resetInFlightConnection();
            }

            VelocityServerConnection connectedServer = connectedPlayer.getConnectedServer();
            if (connectedServer != null) {
                debug("Cleaning up backend connection for disconnected player " + connectedPlayer.getUsername());
                connectedServer.disconnect();
                connectedPlayer.setConnectedServer(null);
            }
        });
    }

    private void initializeMetrics() {
        // Chart suppliers are called at report time, so they show whatever config is loaded at
        // that moment.
        Metrics metrics = metricsFactory.make(this, BSTATS_PLUGIN_ID);
        metrics.addCustomChart(new SimplePie("waiting_mode", this::getConfiguredWaitingMode));
        metrics.addCustomChart(new SimplePie("fallback_configured", this::getFallbackConfiguredValue));
        metrics.addCustomChart(new SimplePie("shutdown_match_mode", this::getShutdownMatchMode));
    }

    private boolean canReconnectPlayer(Player player, RegisteredServer target) {
        // Permissions are keyed by target server name; a missing or blank entry means no
        // permission is needed.
        String requiredPermission = config.reconnectPermissions().get(target.getServerInfo().getName());
        if (requiredPermission != null && !requiredPermission.isBlank() && !player.hasPermission(requiredPermission)) {
            debug("Player " + player.getUsername() + " lacks reconnect permission " + requiredPermission);
            return false;
        }

        AtomicInteger attempts = reconnectAttempts.computeIfAbsent(player.getUniqueId(), ignored -> new AtomicInteger());
        // With maxReconnects 3, counts 0, 1 and 2 pass and 3 is refused; a limit of 0 refuses
        // every reconnect.
        if (attempts.get() >= config.maxReconnects()) {
            debug("Player " + player.getUsername() + " reached reconnect limit");
            return false;
        }

        return true;
    }

    private String getConfiguredWaitingMode() {
        if (config == null) {
            return "unknown";
        }
        // A named real holding server is reported even when virtual holding is also enabled,
        // matching usesBuiltInHoldingOnly.
        if (!config.holdingServerName().isBlank()) {
            return "real_holding_server";
        }
        return config.virtualHoldingEnabled() ? "built_in_proxy_holding" : "disabled";
    }

    private String getFallbackConfiguredValue() {
        if (config == null) {
            return "unknown";
        }
        return config.fallbackServers().isEmpty() ? "no" : "yes";
    }

    private String getShutdownMatchMode() {
        if (config == null) {
            return "unknown";
        }
        return config.shutdownPattern() == null ? "plain_text" : "regex";
    }

    private boolean fireReconnectEvent(Player player, RegisteredServer target) {
        ServerReconnectEvent reconnectEvent = new ServerReconnectEvent(player, target);
        // join blocks the calling thread, including the kick continuation, until every listener
        // has run.
        server.getEventManager().fire(reconnectEvent).join();
        if (reconnectEvent.isCancelled()) {
            debug("Reconnect event was cancelled for " + player.getUsername());
            return false;
        }
        return true;
    }

    private void createReconnectSession(Player player, RegisteredServer target, RegisteredServer holdingServer) {
        // The attempt is counted before the session exists, so a session that fails right after
        // creation still uses up an attempt.
        reconnectAttempts.computeIfAbsent(player.getUniqueId(), ignored -> new AtomicInteger()).incrementAndGet();

        // Any earlier session is cancelled with its UI cleared before the new one takes its place.
        ReconnectSession existing = sessions.remove(player.getUniqueId());
        if (existing != null) {
            existing.cancel(true);
        }

        ReconnectSession session = new ReconnectSession(this, player, target, holdingServer);
        // Stored before start so the session can already be found in the map while it starts.
        sessions.put(player.getUniqueId(), session);
        session.start();
    }

    /**
     * Runs only in built-in mode. When the player's virtual session already targets the kicking
     * server, the kick counts as a failed attempt of that session and the player goes back into
     * holding, with no new session and no extra attempt counted. Otherwise a normal virtual
     * reconnect is started.
     */
    private boolean handleBuiltInHoldingKick(KickedFromServerEvent event) {
        if (!usesBuiltInHoldingOnly()) {
            return false;
        }
        if (!reconnectHandlingEnabled) {
            return false;
        }

        Player player = event.getPlayer();
        ReconnectSession existingSession = sessions.get(player.getUniqueId());
        if (existingSession != null && existingSession.getHoldingServer() == null && existingSession.handlesTarget(event.getServer())) {
            existingSession.handleFailedAttempt();
            return activateBuiltInHolding(player);
        }

        String reason = extractKickReason(event.getServerKickReason().orElse(Component.empty()));
        if (!beginReconnect(player, event.getServer(), reason, true)) {
            return false;
        }

        ReconnectSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }
        // If holding cannot start, the new session is cancelled and false lets the normal kick
        // path continue.
        if (!activateBuiltInHolding(player)) {
            cancelSession(player.getUniqueId(), true);
            return false;
        }
        return true;
    }

    private void runOnConnectionThread(MinecraftConnection connection, Runnable action) {
        // If already on the event loop, the action runs right away; otherwise it is queued on that
        // loop.
        if (connection.eventLoop().inEventLoop()) {
            action.run();
            return;
        }
        connection.eventLoop().execute(action);
    }

    private void cancelAllSessions(boolean clearUi) {
        // Snapshot and clear first, so the map is already empty when each session's cancel runs.
        List<ReconnectSession> activeSessions = new ArrayList<>(sessions.values());
        sessions.clear();
        for (ReconnectSession session : activeSessions) {
            session.cancel(clearUi);
        }
    }

    /**
     * Looks up the exact two-argument signature; setAccessible lets it be called whatever its
     * access modifier. Failure becomes an ExceptionInInitializerError thrown while the class
     * initializes.
     */
    private static Method resolveInternalCreateConnectionRequest() {
        try {
            Method method = ConnectedPlayer.class.getDeclaredMethod(
                "createConnectionRequest",
                RegisteredServer.class,
                VelocityServerConnection.class
            );
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }
}
