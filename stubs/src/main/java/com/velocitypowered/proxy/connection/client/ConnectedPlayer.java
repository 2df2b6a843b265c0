// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.connection.client;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder.Result;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder.Status;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.proxy.VelocityServer;
import com.velocitypowered.proxy.connection.MinecraftConnection;
import com.velocitypowered.proxy.connection.backend.VelocityServerConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

/** What the player sees is printed as "[name] ..." and kept in output(). */
public class ConnectedPlayer implements Player {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final VelocityServer server;
    private final Executor pool;
    private final String username;
    private final UUID uniqueId;
    private final Locale locale;
    private final MinecraftConnection connection = new MinecraftConnection();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private volatile VelocityServerConnection connectedServer;
    private volatile VelocityServerConnection connectionInFlight;

    public ConnectedPlayer(VelocityServer server, Executor pool, String username, Locale locale) {
        this.server = server;
        this.pool = pool;
        this.username = username;
        // Always the offline-mode UUID of the name, where Velocity takes the id from the login
        // profile.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        this.locale = locale;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Locale getEffectiveLocale() {
        return locale;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void grantPermission(String permission) {
        permissions.add(permission);
    }

    /** The lines printed for this player, oldest first. */
    public List<String> output() {
        return output;
    }

    private void print(String line) {
        String text = "[" + username + "] " + line;
        output.add(text);
        System.out.println(text);
    }

    @Override
    public void sendMessage(Component message) {
        print("message: " + PLAIN.serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title: " + PLAIN.serialize(title.title()) + " / " + PLAIN.serialize(title.subtitle()));
    }

    @Override
    public void clearTitle() {
        print("title cleared");
    }

    @Override
    public void sendActionBar(Component message) {
        print("actionbar: " + PLAIN.serialize(message));
    }

    public MinecraftConnection getConnection() {
        return connection;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(connectedServer);
    }

    public VelocityServerConnection getConnectedServer() {
        return connectedServer;
    }

    public void setConnectedServer(VelocityServerConnection serverConnection) {
        this.connectedServer = serverConnection;
    }

    public VelocityServerConnection getConnectionInFlight() {
        return connectionInFlight;
    }

    public void resetInFlightConnection() {
        connectionInFlight = null;
    }

    /** Drops the player from the proxy and fires DisconnectEvent (once). */
    @Override
    public void disconnect(Component reason) {
        if (!server.unregisterConnection(this)) {
            return;
        }
        print("disconnected: " + PLAIN.serialize(reason));
        server.getEventManager().fire(new DisconnectEvent(this))
                .whenComplete((event, failure) -> connection.eventLoop().shutdownGracefully());
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
        return createConnectionRequest(target, null);
    }

    /** Found by the plug-in through getDeclaredMethod; previousConnection null means the current one. */
    private ConnectionRequestBuilder createConnectionRequest(RegisteredServer target,
            VelocityServerConnection previousConnection) {
        return new ConnectionRequestBuilder() {
            @Override
            public CompletableFuture<Result> connect() {
                return CompletableFuture.supplyAsync(() -> connectNow(target, previousConnection), pool);
            }

            @Override
            public CompletableFuture<Boolean> connectWithIndication() {
                return connect().thenApply(result -> {
                    // Plain English text, where Velocity sends translatable messages.
                    if (result.getStatus() == Status.ALREADY_CONNECTED) {
                        sendMessage(Component.text("You are already connected to this server!"));
                    } else if (result.getStatus() != Status.SUCCESS) {
                        sendMessage(Component.text("Unable to connect you to " + target.getServerInfo().getName()
                                + ". Please try again later."));
                    }
                    return result.getStatus() == Status.SUCCESS;
                });
            }
        };
    }

    private Result connectNow(RegisteredServer target, VelocityServerConnection previousConnection) {
        // No ServerPreConnectEvent or ServerPostConnectEvent is fired, and a successful ping
        // stands in for the backend handshake Velocity performs.
        VelocityServerConnection attempt = new VelocityServerConnection(target);
        synchronized (this) {
            if (connectedServer != null && connectedServer.getServer().getServerInfo().getName()
                    .equals(target.getServerInfo().getName())) {
                return () -> Status.ALREADY_CONNECTED;
            }
            if (connectionInFlight != null) {
                return () -> Status.CONNECTION_IN_PROGRESS;
            }
            connectionInFlight = attempt;
        }
        boolean up = target.ping().handle((ping, failure) -> failure == null).join();
        VelocityServerConnection previous;
        synchronized (this) {
            if (connectionInFlight != attempt) {
                return () -> Status.CONNECTION_CANCELLED;
            }
            if (!up || server.getPlayer(uniqueId).orElse(null) != this) {
                connectionInFlight = null;
                return () -> up ? Status.CONNECTION_CANCELLED : Status.SERVER_DISCONNECTED;
            }
            previous = previousConnection != null ? previousConnection : connectedServer;
            if (previous != null) {
                previous.disconnect();
            }
            connectedServer = attempt;
            connectionInFlight = null;
        }
        print("connected to " + target.getServerInfo().getName());
        server.getEventManager().fire(new ServerConnectedEvent(this, target)).join();
        return () -> Status.SUCCESS;
    }

    /**
      * The backend this player is on kicked him. The connected server stays set during the event;
      * its result is applied once the event completes (never, if it is held).
      */
    public void handleBackendKick(RegisteredServer from, Component reason) {
        // The default result is always to disconnect, where Velocity by default redirects the
        // player to the next server in its try list when there is one.
        KickedFromServerEvent kick = new KickedFromServerEvent(this, from, reason, false,
                KickedFromServerEvent.DisconnectPlayer.create(reason));
        server.getEventManager().fire(kick).thenAccept(event -> {
            if (event.getResult() instanceof KickedFromServerEvent.DisconnectPlayer result) {
                disconnect(result.getReasonComponent());
            } else if (event.getResult() instanceof KickedFromServerEvent.RedirectPlayer result) {
                createConnectionRequest(result.getServer()).connect().thenAccept(connected -> {
                    if (connected.getStatus() != Status.SUCCESS) {
                        disconnect(reason);
                    } else if (result.getMessageComponent() != null && !Component.empty().equals(result.getMessageComponent())) {
                        sendMessage(result.getMessageComponent());
                    }
                });
            }
        });
    }
}
