package me.meltarex.velocityreconnect.lib.snakeyaml.serializer;

import me.meltarex.velocityreconnect.lib.snakeyaml.nodes.Node;

/**
 * Implementations decide how anchors are named; the node is passed for context.
 */
public interface AnchorGenerator {

    /**
     * Generates an anchor for a node.
     * @param node the node to generate an anchor for
     * @return the anchor
     */
    String nextAnchor(Node node);
}
