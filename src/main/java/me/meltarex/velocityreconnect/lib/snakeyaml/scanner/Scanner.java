package me.meltarex.velocityreconnect.lib.snakeyaml.scanner;

import me.meltarex.velocityreconnect.lib.snakeyaml.tokens.Token;

/**
 * This interface represents an input stream of {@link Token}s.
 */
public interface Scanner {
    /**
     * Matches the next token against any of the given IDs.
     */
    boolean checkToken(Token.ID... choices);
    Token peekToken();
    Token getToken();
    void resetDocumentIndex();
}
