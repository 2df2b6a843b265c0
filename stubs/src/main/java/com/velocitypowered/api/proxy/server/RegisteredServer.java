// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy.server;

import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.audience.Audience;

public interface RegisteredServer extends Audience {
    ServerInfo getServerInfo();

    CompletableFuture<ServerPing> ping();

    CompletableFuture<ServerPing> ping(PingOptions pingOptions);
}
