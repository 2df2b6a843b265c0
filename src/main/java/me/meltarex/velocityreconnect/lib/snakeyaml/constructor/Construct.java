package me.meltarex.velocityreconnect.lib.snakeyaml.constructor;

import me.meltarex.velocityreconnect.lib.snakeyaml.nodes.Node;

/**
 * The two-step contract lets an instance exist before construct2ndStep fills in its contents.
 */
public interface Construct {

    /**
     * Construct a Java instance from the given node.
     *
     * @param node - composed node
     * @return the constructed Java instance
     */
    Object construct(Node node);

    /**
     * Additional construction step applied to an already created instance.
     *
     * @param node - composed node
     * @param object - instance
     */
    void construct2ndStep(Node node, Object object);
}
