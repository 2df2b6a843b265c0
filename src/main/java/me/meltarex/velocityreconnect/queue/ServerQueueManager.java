package me.meltarex.velocityreconnect.queue;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.meltarex.velocityreconnect.VelocityReconnectPlugin;
import me.meltarex.velocityreconnect.reconnect.ReconnectSession;

public final class ServerQueueManager {

    private final VelocityReconnectPlugin plugin;
    /**
     * Keyed by server name, so distinct RegisteredServer instances with the same name share one
     * queue.
     */
    private final Map<String, StandardServerQueue> queues = new ConcurrentHashMap<>();

    public ServerQueueManager(VelocityReconnectPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Get or create the queue associated with the given {@link RegisteredServer} instance
     */
    public StandardServerQueue getQueueFor(RegisteredServer server) {
        // computeIfAbsent on ConcurrentHashMap creates at most one queue per name, even under
        // concurrent calls.
        return queues.computeIfAbsent(server.getServerInfo().getName(), k -> new StandardServerQueue(this, server));
    }

    /**
     * The plugin that created this manager
     *
     * @return our plugin
     */
    public VelocityReconnectPlugin getPlugin() {
        return plugin;
    }

    /**
     * Register a session to broadcast to when a queue finds the server to be online
     *
     * @param server the server to track
     * @param session the session to broadcast to
     */
    public void registerSession(RegisteredServer server, ReconnectSession session) {
        StandardServerQueue queue = getQueueFor(server);
        queue.registerSession(session);
    }

    public void unregisterSession(RegisteredServer server, ReconnectSession session) {
        // Lookup only, so unregistering never creates a queue.
        StandardServerQueue queue = queues.get(server.getServerInfo().getName());
        if (queue != null) {
            queue.unregisterSession(session);
        }
    }

    public void shutdown() {
        for (StandardServerQueue queue : queues.values()) {
            queue.shutdown();
        }
        // Cleared after shutdown, so later getQueueFor calls build fresh queues.
        queues.clear();
    }
}
