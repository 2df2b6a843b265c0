package me.meltarex.velocityreconnect.lib.snakeyaml.introspector;

/**
 * This enum type defines possible strategies to access Java Bean properties.
 */
public enum BeanAccess {
    /**
     * Strategy choice for reaching bean properties: default, fields or property accessors.
     */
    DEFAULT, FIELD, PROPERTY
}
