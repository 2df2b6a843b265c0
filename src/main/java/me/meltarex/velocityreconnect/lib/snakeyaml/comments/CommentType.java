/*
 * Names three comment kinds: blank lines, block comments and in-line comments.
 */
package me.meltarex.velocityreconnect.lib.snakeyaml.comments;

public enum CommentType {
    BLANK_LINE, BLOCK, IN_LINE
}
