package me.meltarex.velocityreconnect.lib.snakeyaml.emitter;

import java.io.IOException;

/**
 * One state of the emitter's state machine; each state handles its own expected output.
 */
interface EmitterState {

    /**
     * Handle the next expected part of the output.
     */
    void expect() throws IOException;

}
