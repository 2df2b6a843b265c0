package me.meltarex.velocityreconnect.config;

import java.util.Map;

/**
 * How a server's queue lets players back in: one canary, then batches.
 */
public record QueueSettings(boolean enabled, int playersPerBatch, long batchIntervalMillis) {

    static final QueueSettings DEFAULTS = new QueueSettings(true, 5, 2000L);

    /**
     * Keys missing from the section keep the given defaults.
     */
    static QueueSettings read(Map<String, Object> section, QueueSettings defaults) {
        return new QueueSettings(
            ConfigLoader.bool(section, "enabled", defaults.enabled()),
            (int) ConfigLoader.number(section, "players-per-batch", defaults.playersPerBatch()),
            ConfigLoader.number(section, "batch-interval-millis", defaults.batchIntervalMillis())
        );
    }
}
