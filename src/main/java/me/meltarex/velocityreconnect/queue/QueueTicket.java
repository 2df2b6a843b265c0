package me.meltarex.velocityreconnect.queue;

import me.meltarex.velocityreconnect.config.ServerTiming;
import me.meltarex.velocityreconnect.reconnect.ReconnectSession;

/**
 * A ticket response to {@link ServerQueue#enqueue(ReconnectSession, Runnable)} that allows the user to check whether or not it has been released
 */
public final class QueueTicket {

    private final StandardServerQueue queue;
    private final ReconnectSession session;
    private final Runnable callback;
    /**
     * -1 means not started. It is set on the first tick or on dispatch, and timeouts are measured
     * from it.
     */
    private volatile long startNanos = -1L;
    private volatile boolean released;
    private volatile boolean dispatched;
    private volatile boolean completionReported;
    private volatile boolean canary;

    QueueTicket(StandardServerQueue queue, ReconnectSession session, Runnable callback) {
        this.queue = queue;
        this.session = session;
        this.callback = callback;
    }

    /**
     * Compute whether or not this ticket has been released (and should not get processed any further)
     *
     * @return whether or not this ticket has been released
     */
    public synchronized boolean tick() {
        if (released) return true;

        // The first tick runs the callback once and starts the finalization clock.
        if (startNanos < 0L) {
            startNanos = System.nanoTime();
            callback.run();
        }

        long timeoutNanos = session.getTiming().connectFinalizationNanos();

        // keep holding the ticket until the finalization timeout has elapsed
        if (timeoutNanos > 0L && System.nanoTime() - startNanos < timeoutNanos) return false;

        // Reached at once when the finalization timeout is zero or negative.
        release();
        return true;
    }

    /**
     * Release this queue ticket
     */
    public synchronized void release() {
        released = true;
    }

    /**
     * Returns false if the ticket is already released or dispatched, so the callback runs at most
     * once through dispatch.
     */
    boolean dispatch(boolean canary) {
        synchronized (this) {
            if (released || dispatched) return false;
            dispatched = true;
            this.canary = canary;
            startNanos = System.nanoTime();
        }
        // Runs outside the monitor so a slow callback does not block tick or release on this
        // ticket.
        callback.run();
        return true;
    }

    public void complete(boolean successful) {
        synchronized (this) {
            // Ignored unless dispatched; only the first report reaches the queue.
            if (!dispatched || completionReported) return;
            completionReported = true;
        }
        // Called after leaving the ticket lock: tick locks the queue and then the ticket, and the
        // reverse order here could deadlock.
        queue.handleCompletion(this, successful);
    }

    public long getStartNanos() {
        return startNanos;
    }

    public ServerTiming getTiming() {
        return session.getTiming();
    }

    public boolean isReleased() {
        return released;
    }

    boolean isCanary() {
        return canary;
    }

    public void confirmBackendReadiness() {
        session.confirmBackendReadiness();
    }
}
