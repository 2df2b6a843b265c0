// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.event;

public interface Continuation {
    void resume();

    void resumeWithException(Throwable exception);
}
