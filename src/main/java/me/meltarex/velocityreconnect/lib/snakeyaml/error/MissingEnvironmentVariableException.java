package me.meltarex.velocityreconnect.lib.snakeyaml.error;

/**
 * Thrown when an environment variable is missing during scanning tokens.
 */
public class MissingEnvironmentVariableException extends YAMLException {

    /**
     * Constructs a new MissingEnvironmentVariableException with the given
     * message.
     *
     * @param message The exception detail message
     */
    public MissingEnvironmentVariableException(String message) {
        // The message is passed unchanged to YAMLException, and no cause is attached.
        super(message);
    }
}
