// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.server;

import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A backend is up when its address accepts a TCP connection. */
public final class VelocityRegisteredServer implements RegisteredServer {
    private final ServerInfo info;
    private final Executor pool;

    public VelocityRegisteredServer(ServerInfo info, Executor pool) {
        this.info = info;
        this.pool = pool;
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public CompletableFuture<ServerPing> ping() {
        return ping(PingOptions.builder().build());
    }

    /**
     * Velocity pings with a Minecraft status request and returns the backend's reply, while this
     * stub only opens a TCP connection and completes with a blank ServerPing.
     */
    @Override
    public CompletableFuture<ServerPing> ping(PingOptions options) {
        int timeout = options.getTimeout() > 0 ? (int) options.getTimeout() : 5000;
        CompletableFuture<ServerPing> ping = new CompletableFuture<>();
        pool.execute(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(info.getAddress(), timeout);
                ping.complete(new ServerPing());
            } catch (IOException exception) {
                ping.completeExceptionally(exception);
            }
        });
        return ping;
    }
}
