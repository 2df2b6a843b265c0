// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {
    boolean isOnlineMode();
}
