/*
 * Converts one Java object into a Node for later serialization.
 */
package me.meltarex.velocityreconnect.lib.snakeyaml.representer;

import me.meltarex.velocityreconnect.lib.snakeyaml.nodes.Node;

public interface Represent {
    Node representData(Object data);
}
