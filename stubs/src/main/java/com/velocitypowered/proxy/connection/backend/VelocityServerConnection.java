// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.connection.backend;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public class VelocityServerConnection implements ServerConnection {
    private final RegisteredServer server;

    public VelocityServerConnection(RegisteredServer server) {
        this.server = server;
    }

    @Override
    public RegisteredServer getServer() {
        return server;
    }

    /** There is no backend socket to close in the stand-in. */
    public void disconnect() {
    }
}
