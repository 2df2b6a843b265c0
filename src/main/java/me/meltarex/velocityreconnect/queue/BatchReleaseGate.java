/*
 * Decides per tick whether a queue waits, releases everyone, sends one canary ticket or sends a
 * batch. The caller reports canaryDispatched, then canaryCompleted, and batchDispatched after each
 * batch; reset returns to the unconfirmed state.
 */
package me.meltarex.velocityreconnect.queue;

import java.util.concurrent.TimeUnit;

import me.meltarex.velocityreconnect.config.QueueSettings;

final class BatchReleaseGate {

    enum Action { WAIT, RELEASE_ALL, DISPATCH_CANARY, DISPATCH_BATCH }

    private boolean canaryInFlight;
    private boolean canaryConfirmed;
    private long lastBatchNanos = -1L;

    Action nextAction(QueueSettings settings, long now) {
        if (!settings.enabled()) return Action.RELEASE_ALL;
        if (!canaryConfirmed) return canaryInFlight ? Action.WAIT : Action.DISPATCH_CANARY;

        long intervalNanos = TimeUnit.MILLISECONDS.toNanos(settings.batchIntervalMillis());
        // With a 500 ms interval, a batch at t=0 ms makes ticks before t=500 ms wait. A successful
        // canary also sets the timestamp, so the first batch waits a full interval; -1 skips the
        // check.
        if (lastBatchNanos > 0 && now - lastBatchNanos < intervalNanos) return Action.WAIT;
        return Action.DISPATCH_BATCH;
    }

    void canaryDispatched() { canaryInFlight = true; }
    void canaryCompleted(boolean successful, long now) {
        canaryInFlight = false;
        canaryConfirmed = successful;
        if (successful) lastBatchNanos = now;
    }
    void batchDispatched(long now) { lastBatchNanos = now; }
    boolean isCanaryConfirmed() { return canaryConfirmed; }
    void reset() {
        canaryInFlight = false;
        canaryConfirmed = false;
        lastBatchNanos = -1L;
    }
}
