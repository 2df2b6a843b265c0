package me.meltarex.velocityreconnect.lib.snakeyaml.inspector;

import me.meltarex.velocityreconnect.lib.snakeyaml.nodes.Tag;

/**
 * Implementation of {@link TagInspector} that doesn't allow any global tag.
 */
public final class UnTrustedTagInspector implements TagInspector {

    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        // Rejects every global tag whatever its value, null included, since the tag is never read.
        return false;
    }

}
