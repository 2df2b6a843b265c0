package me.meltarex.velocityreconnect.lib.snakeyaml.parser;

import me.meltarex.velocityreconnect.lib.snakeyaml.events.Event;

/**
 * One grammar step of the parser; each call yields a single event.
 */
interface Production {
    /**
     * Produce the next event.
     */
    Event produce();
}
