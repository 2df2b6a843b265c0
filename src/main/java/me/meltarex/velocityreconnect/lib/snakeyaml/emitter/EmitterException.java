package me.meltarex.velocityreconnect.lib.snakeyaml.emitter;

import me.meltarex.velocityreconnect.lib.snakeyaml.error.YAMLException;

/**
 * Exception thrown by the {@link Emitter}
 * <p>
 * whenever an invalid operation is performed.
 */
public class EmitterException extends YAMLException {

    /**
     * Fixed serialization id; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String message) {
        super(message);
    }
}
