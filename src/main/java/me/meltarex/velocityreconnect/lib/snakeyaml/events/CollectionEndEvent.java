/*
 * Abstract base for collection-closing events, passing start and end marks up to Event.
 */
package me.meltarex.velocityreconnect.lib.snakeyaml.events;

import me.meltarex.velocityreconnect.lib.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {

    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
