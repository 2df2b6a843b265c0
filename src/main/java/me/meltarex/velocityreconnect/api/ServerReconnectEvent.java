package me.meltarex.velocityreconnect.api;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Fired before a reconnect session starts for a kicked player. Cancelling it leaves the kick to the
 * proxy.
 */
public final class ServerReconnectEvent {

    private final Player player;
    private final RegisteredServer server;
    private volatile boolean cancelled;

    public ServerReconnectEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
