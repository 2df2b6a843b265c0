package me.meltarex.velocityreconnect.queue;

import me.meltarex.velocityreconnect.reconnect.ReconnectSession;

/**
 * An interface defining what a {@code ServerQueue} is
 */
public interface ServerQueue {

    /**
     * Enqueue an action on this queue
     *
     * @return the {@link QueueTicket} tracking the enqueued action
     */
    public QueueTicket enqueue(ReconnectSession session, Runnable action);
}
