/*
 * Keeps animations keyed by placeholder and runs a session's text through each of them in turn,
 * where each animation's output becomes the next one's input.
 */
package me.meltarex.velocityreconnect.animation;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.meltarex.velocityreconnect.reconnect.ReconnectSession;

public final class Animations {

    private final Map<String, Animation> animations = new ConcurrentHashMap<>();

    public void setAll(Collection<Animation> values) {
        this.animations.clear();
        for (Animation animation : values) {
            // If two animations share a placeholder, the later one in the collection replaces the
            // earlier.
            this.animations.put(animation.getPlaceholder(), animation);
        }
    }

    public String animate(ReconnectSession session, String input) {
        String animated = input;
        for (Animation animation : animations.values()) {
            animated = animation.animate(session, animated);
        }
        return animated;
    }

}
