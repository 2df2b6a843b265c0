package me.meltarex.velocityreconnect.lib.snakeyaml.parser;

import me.meltarex.velocityreconnect.lib.snakeyaml.events.Event;

/**
 * A Parser transforms a stream of tokens into a series of {@code Event}s.
 */
public interface Parser {
    /**
     * A cursor over the event stream: peek inspects the next event, get consumes it.
     */
    boolean checkEvent(Event.ID choice);
    Event peekEvent();
    Event getEvent();
}
