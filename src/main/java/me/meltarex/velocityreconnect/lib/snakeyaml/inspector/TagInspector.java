package me.meltarex.velocityreconnect.lib.snakeyaml.inspector;

import me.meltarex.velocityreconnect.lib.snakeyaml.nodes.Tag;

/**
 * Decides whether a global tag may be used to construct an object.
 */
public interface TagInspector {
    /**
     * Returning false rejects the global tag for object construction.
     */
    boolean isGlobalTagAllowed(Tag tag);
}
