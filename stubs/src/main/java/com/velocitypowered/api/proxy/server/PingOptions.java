// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy.server;

import java.util.concurrent.TimeUnit;

/**
 * Keeps only a timeout; Velocity's also takes protocol version and virtual host.
 */
public final class PingOptions {
    private final long timeout;

    private PingOptions(long timeout) {
        this.timeout = timeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Milliseconds; 0 means the proxy's default. */
    public long getTimeout() {
        return timeout;
    }

    public static final class Builder {
        private long timeout;

        private Builder() {
        }

        public Builder timeout(long time, TimeUnit unit) {
            this.timeout = unit.toMillis(time);
            return this;
        }

        public PingOptions build() {
            return new PingOptions(timeout);
        }
    }
}
