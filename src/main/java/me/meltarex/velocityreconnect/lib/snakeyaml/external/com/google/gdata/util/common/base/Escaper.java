/*
 * Declares escaping both for a whole String and for an Appendable output.
 */
package me.meltarex.velocityreconnect.lib.snakeyaml.external.com.google.gdata.util.common.base;

public interface Escaper {
    String escape(String string);
    Appendable escape(Appendable out);
}
