package me.meltarex.velocityreconnect.queue;

/**
 * Requires an offline-then-online transition, so a backend that is reachable from the start never
 * passes.
 */
final class BackendAvailabilityGate {

    private boolean observedOffline;

    // Reports reachability only once the backend has been seen offline at least once
    boolean update(boolean reachable) {
        if (!observedOffline) {
            if (!reachable) {
                observedOffline = true;
            }
            return false;
        }
        return reachable;
    }

    void reset() {
        observedOffline = false;
    }
}
