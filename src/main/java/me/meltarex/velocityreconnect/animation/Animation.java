/*
 * Picks one frame of a looping text animation from the time since a reconnect session started, and
 * puts it in place of every occurrence of the placeholder in a string. Frames cycle in list order,
 * and each frame lasts frameMillis.
 */
package me.meltarex.velocityreconnect.animation;

import java.util.List;
import java.util.concurrent.TimeUnit;

import me.meltarex.velocityreconnect.reconnect.ReconnectSession;

/**
 * Replaces its placeholder with the frame for the time since the session started.
 */
public final class Animation {

    private final String placeholder;
    private final List<String> frames;
    private final long frameMillis;

    public Animation(String placeholder, List<String> frames, long frameMillis) {
        this.placeholder = placeholder;
        this.frames = List.copyOf(frames);
        // Clamped to at least 1 so the frame division below can never divide by zero.
        this.frameMillis = Math.max(1L, frameMillis);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String animate(ReconnectSession session, String input) {
        if (frames.isEmpty() || !input.contains(placeholder)) {
            return input;
        }
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - session.getStartNanos());
        // Example: 3 frames, frameMillis 500, 1700 ms elapsed gives 1700/500 = 3, and 3 % 3 = 0,
        // so the first frame is shown.
        return input.replace(placeholder, frames.get((int) ((elapsedMillis / frameMillis) % frames.size())));
    }
}
