package me.meltarex.velocityreconnect.lib.snakeyaml.nodes;

/**
 * Node identification:<br>
 * <ul>
 * <li>{@link ScalarNode},</li>
 * <li>{@link SequenceNode},</li>
 * <li>{@link MappingNode},</li>
 * <li>{@link AnchorNode}</li>
 * </ul>
 */
public enum NodeId {
    /**
     * Constant names are lower case; there is one per node kind listed above.
     */
    scalar, sequence, mapping, anchor
}
