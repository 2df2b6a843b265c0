/*
 * YAMLException carrying only a message, raised for serializer failures; serialVersionUID fixes
 * its serialized form.
 */
package me.meltarex.velocityreconnect.lib.snakeyaml.serializer;

import me.meltarex.velocityreconnect.lib.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {

    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }
}
