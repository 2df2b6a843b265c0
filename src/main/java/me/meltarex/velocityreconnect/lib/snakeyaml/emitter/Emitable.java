/*
 * Accepts output events one at a time; writing an event may fail with IOException.
 */
package me.meltarex.velocityreconnect.lib.snakeyaml.emitter;

import java.io.IOException;

import me.meltarex.velocityreconnect.lib.snakeyaml.events.Event;

public interface Emitable {
    void emit(Event event) throws IOException;
}
