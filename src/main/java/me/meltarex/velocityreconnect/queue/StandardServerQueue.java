/*
 * Holds reconnect tickets for one backend server and releases them from a 25 ms scheduler task
 * that runs only while tickets wait. Each tick asks the release gate first, then checks readiness,
 * then dispatches. Readiness is either a periodic reachability check or, for automatic timing, an
 * offline-then-online observation followed by a ping. With queueing enabled one canary ticket goes
 * first; its completion, reported through handleCompletion, confirms the backend and tells each
 * registered session it is online, after which tickets go out in batches. Mutable state, including
 * the asynchronous ping callback, is guarded by the enqueued monitor.
 */
package me.meltarex.velocityreconnect.queue;

import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.TaskStatus;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.meltarex.velocityreconnect.config.QueueSettings;
import me.meltarex.velocityreconnect.reconnect.ReconnectSession;

/**
 * The server queue implementation. Once the backend is ready it releases a single canary ticket and, after that succeeds, releases the remaining tickets in batches
 */
public final class StandardServerQueue implements ServerQueue {

    /**
     * FIFO of tickets, and also the lock for every mutable field below and for both gates.
     */
    private final Queue<QueueTicket> enqueued = new LinkedList<>();
    /**
     * Sessions watching this server; once it becomes empty, the availability cycle resets.
     */
    private final Set<ReconnectSession> activeSessions = new HashSet<>();
    private final ServerQueueManager manager;
    private final RegisteredServer server;
    private final BackendAvailabilityGate availabilityGate = new BackendAvailabilityGate();
    private final BatchReleaseGate batchReleaseGate = new BatchReleaseGate();
    private volatile ScheduledTask ticker;
    private volatile long lastScanNanos = -1L;
    /**
     * Incremented on each reset so that a ping started in an earlier cycle is ignored when it
     * completes.
     */
    private volatile long availabilityGeneration;
    /**
     * Non-null while an automatic readiness ping is outstanding, which blocks starting another.
     */
    private volatile CompletableFuture<?> readinessPing;
    /**
     * Set by a readiness check and cleared before each dispatch, so every dispatch needs a fresh
     * check.
     */
    private volatile boolean backendReady;
    /**
     * handleCompletion compares against this to recognise the canary's result.
     */
    private volatile QueueTicket canaryTicket;

    public StandardServerQueue(ServerQueueManager manager, RegisteredServer server) {
        this.manager = manager;
        this.server = server;
    }

    @Override
    public QueueTicket enqueue(ReconnectSession session, Runnable callback) {
        QueueTicket ticket = new QueueTicket(this, session, callback);

        // Adding and starting the ticker under the lock tick uses means an empty-queue cancel
        // cannot interleave with an add.
        synchronized (enqueued) {
            enqueued.add(ticket);
            ensureTicker();
        }

        return ticket;
    }

    private void ensureTicker() {
        // Called with the lock held; a task that is still scheduled or running is reused rather
        // than duplicated.
        if (ticker != null && ticker.status() != TaskStatus.CANCELLED) return;
        ticker = manager.getPlugin().getServer().getScheduler()
                .buildTask(manager.getPlugin(), this::tick)
                .delay(25L, TimeUnit.MILLISECONDS)
                .repeat(25L, TimeUnit.MILLISECONDS)
                .schedule();
    }

    private void tick() {
        synchronized (enqueued) {
            // An idle queue stops its task, but availability state is kept while sessions remain
            // registered, so a later ticket does not restart the offline-then-online observation.
            if (enqueued.isEmpty()) {
                if (ticker != null) {
                    ticker.cancel();
                    ticker = null;
                }
                if (activeSessions.isEmpty()) resetAvailabilityCycle();
                return;
            }

            long now = System.nanoTime();
            QueueTicket head = peekNextTicket();
            // Every remaining ticket was already released; peekNextTicket dropped them and the
            // next tick stops the task.
            if (head == null) return;
            QueueSettings settings = manager.getPlugin().getConfig().queueFor(server.getServerInfo().getName());
            BatchReleaseGate.Action action = batchReleaseGate.nextAction(settings, now);
            // Readiness is checked only when the gate would dispatch, so no probes run while a
            // canary is in flight or between batches.
            if (action == BatchReleaseGate.Action.WAIT) return;
            if (!prepareReadiness(head, now)) return;

            backendReady = false;
            switch (action) {
                // Queueing disabled: every ticket not yet released goes out at once.
                case RELEASE_ALL -> dispatchBatch(Integer.MAX_VALUE);
                case DISPATCH_CANARY -> dispatchCanary();
                case DISPATCH_BATCH -> {
                    dispatchBatch(settings.playersPerBatch());
                    // Recorded even when fewer than playersPerBatch tickets were left.
                    batchReleaseGate.batchDispatched(now);
                }
            }
        }
    }

    public ServerQueueManager getManager() {
        return manager;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public void registerSession(ReconnectSession session) {
        synchronized (enqueued) {
            // The first session starts a fresh cycle; a later or duplicate session joining after a
            // confirmed canary is told at once that the backend is online.
            if (activeSessions.add(session) && activeSessions.size() == 1) resetAvailabilityCycle();
            else if (batchReleaseGate.isCanaryConfirmed()) session.markBackendOnline();
        }
    }

    public void unregisterSession(ReconnectSession session) {
        synchronized (enqueued) {
            activeSessions.remove(session);
            if (activeSessions.isEmpty()) resetAvailabilityCycle();
        }
    }

    void handleCompletion(QueueTicket ticket, boolean successful) {
        synchronized (enqueued) {
            // Batch completions, and a canary completing after a reset cleared canaryTicket, skip
            // this block.
            if (ticket == canaryTicket && ticket.isCanary()) {
                canaryTicket = null;
                batchReleaseGate.canaryCompleted(successful, System.nanoTime());
                backendReady = false;
                // A failed canary sends the gate back to DISPATCH_CANARY; these clears force a new
                // readiness check first, and -1 lets that check run immediately.
                lastScanNanos = -1L;
                if (successful) {
                    for (ReconnectSession session : activeSessions) {
                        session.markBackendOnline();
                    }
                }
            }
            // ensureTicker does nothing while the task is live, so this only restarts a stopped
            // one.
            if (!enqueued.isEmpty()) ensureTicker();
        }
    }

    public void shutdown() {
        synchronized (enqueued) {
            enqueued.clear();
            activeSessions.clear();
            if (ticker != null) {
                ticker.cancel();
                ticker = null;
            }
            resetAvailabilityCycle();
        }
    }

    private void resetAvailabilityCycle() {
        availabilityGeneration++;
        lastScanNanos = -1L;
        readinessPing = null;
        backendReady = false;
        // The old canary's later completion is then ignored and the gate starts again with a new
        // canary.
        canaryTicket = null;
        availabilityGate.reset();
        batchReleaseGate.reset();
    }

    /**
     * Released tickets at the head are removed permanently; returns the first unreleased ticket
     * without removing it, or null.
     */
    private QueueTicket peekNextTicket() {
        while (true) {
            QueueTicket ticket = enqueued.peek();
            if (ticket == null || !ticket.isReleased()) return ticket;
            enqueued.poll();
        }
    }

    /**
     * Unlike peekNextTicket, also removes the returned unreleased ticket.
     */
    private QueueTicket pollNextTicket() {
        QueueTicket ticket;
        do ticket = enqueued.poll();
        while (ticket != null && ticket.isReleased());
        return ticket;
    }

    private boolean prepareReadiness(QueueTicket ticket, long now) {
        if (backendReady) return true;
        if (ticket.getTiming().automatic()) {
            checkAutomaticReadiness(ticket, now);
            // Automatic readiness is asynchronous, so this tick never dispatches; a later tick
            // sees backendReady set by the ping callback.
            return false;
        }

        long retryIntervalNanos = ticket.getTiming().attemptIntervalNanos();
        // Example: with a 2 s attempt interval and a check at t=10 s, ticks before t=12 s return
        // false without probing.
        if (lastScanNanos > 0L && now - lastScanNanos < retryIntervalNanos) return false;
        lastScanNanos = now;
        backendReady = manager.getPlugin().isBackendReachable(server);
        return backendReady;
    }

    private void dispatchCanary() {
        QueueTicket ticket = pollNextTicket();
        if (ticket == null) return;

        canaryTicket = ticket;
        // Marked in flight before dispatch so the gate waits; if dispatch refuses because the
        // ticket is already released or dispatched, it counts as a failed canary and the next
        // ready tick tries another.
        batchReleaseGate.canaryDispatched();
        ticket.confirmBackendReadiness();
        if (!ticket.dispatch(true)) {
            canaryTicket = null;
            batchReleaseGate.canaryCompleted(false, System.nanoTime());
        }
    }

    private void dispatchBatch(int maximumPlayers) {
        int dispatched = 0;
        // Only accepted dispatches count toward the limit; refused tickets are still removed from
        // the queue.
        while (dispatched < maximumPlayers) {
            QueueTicket ticket = pollNextTicket();
            if (ticket == null) break;
            ticket.confirmBackendReadiness();
            if (ticket.dispatch(false)) dispatched++;
        }
    }

    private void checkAutomaticReadiness(QueueTicket ticket, long now) {
        // One ping at a time; reachability probes also pause until that ping settles.
        if (readinessPing != null) return;
        long scanIntervalNanos = TimeUnit.MILLISECONDS.toNanos(ticket.getTiming().scanIntervalMillis());
        if (lastScanNanos > 0L && now - lastScanNanos < scanIntervalNanos) return;
        lastScanNanos = now;
        boolean reachable = manager.getPlugin().isBackendReachable(server);
        // True only once the backend was seen unreachable in this cycle and is now reachable:
        // reachable, then unreachable, then reachable yields false, false, true.
        if (!availabilityGate.update(reachable)) return;

        // Ping timeout is the scan interval clamped to 1000 to 3000 ms: 500 gives 1000, 2000 gives
        // 2000, 5000 gives 3000.
        long pingTimeoutMillis = Math.max(1000L, Math.min(ticket.getTiming().scanIntervalMillis(), 3000L));
        PingOptions options = PingOptions.builder().timeout(pingTimeoutMillis, TimeUnit.MILLISECONDS).build();
        long generation = availabilityGeneration;
        CompletableFuture<?> ping = server.ping(options);
        readinessPing = ping;
        ping.whenComplete((ignored, failure) -> {
            synchronized (enqueued) {
                // Stale results are dropped; a failed ping leaves backendReady false but clears
                // readinessPing, so the next scan can ping again.
                if (generation != availabilityGeneration || readinessPing != ping) return;
                readinessPing = null;
                if (failure == null) backendReady = true;
            }
        });
    }
}
