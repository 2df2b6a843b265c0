package me.meltarex.velocityreconnect.api;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import me.meltarex.velocityreconnect.queue.ServerQueue;

/**
 * Fired before a player joins a server's reconnect queue. Cancelling it keeps the player out of the
 * queue for this attempt; a listener may also hand in another queue.
 */
public final class PlayerQueueEvent {

    private final RegisteredServer server;
    private final Player player;
    private volatile ServerQueue queue;
    private volatile boolean cancelled;

    public PlayerQueueEvent(RegisteredServer server, ServerQueue queue, Player player) {
        this.server = server;
        this.queue = queue;
        this.player = player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Player getPlayer() {
        return player;
    }

    public ServerQueue getQueue() {
        return queue;
    }

    public void setQueue(ServerQueue queue) {
        this.queue = queue;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
