/*
 * Holds one server's reconnect timing. read builds a value key by key from a config section,
 * falling back to another ServerTiming for each missing key. The attempt interval, maximum
 * reconnect time and connect finalization are kept in nanoseconds, so their fallbacks are
 * converted back to the config's unit for lookup and converted forward again after.
 */
package me.meltarex.velocityreconnect.config;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Timing of one server's reconnects. The config gives milliseconds and seconds; the nanosecond
 * values are converted on load.
 */
public record ServerTiming(
    boolean automatic,
    long initialDelayMillis,
    long attemptIntervalNanos,
    long scanIntervalMillis,
    long reconnectTimeoutMillis,
    long titleUpdateRateMillis,
    long maxReconnectNanos,
    long manualSwitchToConnectingTextAfterSeconds,
    long connectFinalizationNanos
) {

    /**
     * Built-in values: automatic, 1 s initial delay, 2 s attempts, 1 s scans, 10 s timeout, 500 ms
     * titles, 120 s maximum, 10 s manual switch, 1 s finalization.
     */
    static final ServerTiming DEFAULTS = new ServerTiming(true, 1000L, TimeUnit.MILLISECONDS.toNanos(2000L), 1000L,
        10000L, 500L, TimeUnit.SECONDS.toNanos(120L), 10L, TimeUnit.MILLISECONDS.toNanos(1000L));

    /**
     * Keys missing from the section keep the given defaults.
     */
    static ServerTiming read(Map<String, Object> section, ServerTiming defaults) {
        // Example: attempt-interval-millis: 12 is stored as 12,000,000 ns. When the key is absent,
        // a 2,000,000,000 ns fallback goes to 2000 ms and back unchanged.
        return new ServerTiming(
            ConfigLoader.bool(section, "automatic", defaults.automatic()),
            ConfigLoader.number(section, "initial-delay-millis", defaults.initialDelayMillis()),
            TimeUnit.MILLISECONDS.toNanos(ConfigLoader.number(section, "attempt-interval-millis", TimeUnit.NANOSECONDS.toMillis(defaults.attemptIntervalNanos()))),
            ConfigLoader.number(section, "scan-interval-millis", defaults.scanIntervalMillis()),
            ConfigLoader.number(section, "reconnect-timeout-millis", defaults.reconnectTimeoutMillis()),
            ConfigLoader.number(section, "title-update-rate-millis", defaults.titleUpdateRateMillis()),
            TimeUnit.SECONDS.toNanos(ConfigLoader.number(section, "max-reconnect-seconds", TimeUnit.NANOSECONDS.toSeconds(defaults.maxReconnectNanos()))),
            ConfigLoader.number(section, "manual-switch-to-connecting-text-after-seconds", defaults.manualSwitchToConnectingTextAfterSeconds()),
            TimeUnit.MILLISECONDS.toNanos(ConfigLoader.number(section, "connect-finalization-millis", TimeUnit.NANOSECONDS.toMillis(defaults.connectFinalizationNanos())))
        );
    }
}
