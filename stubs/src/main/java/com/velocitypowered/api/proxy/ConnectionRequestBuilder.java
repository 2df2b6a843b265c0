// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

public interface ConnectionRequestBuilder {
    CompletableFuture<Result> connect();

    CompletableFuture<Boolean> connectWithIndication();

    interface Result {
        Status getStatus();
    }

    enum Status {
        SUCCESS, ALREADY_CONNECTED, CONNECTION_IN_PROGRESS, CONNECTION_CANCELLED, SERVER_DISCONNECTED
    }
}
