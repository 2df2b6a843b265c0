/*
 * Converts between configured text and Adventure components: deserialize parses MiniMessage tags
 * into a Component, and plain flattens a Component back to its bare text with all styling dropped.
 */
package me.meltarex.velocityreconnect.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class AdventureUtil {

    private AdventureUtil() {
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Configured texts are MiniMessage.
     */
    public static Component deserialize(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }
}
