// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.event;

import java.util.function.Consumer;

/** An interface as in Velocity 3.x, so the static call links on the real proxy. */
public interface EventTask {
    void execute(Continuation continuation);

    static EventTask withContinuation(Consumer<Continuation> task) {
        return task::accept;
    }
}
