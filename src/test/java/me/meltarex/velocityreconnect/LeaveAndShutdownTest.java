/*
 * Covers the plug-in letting go. A player who leaves while in built-in holding is released. After
 * a ProxyShutdownEvent the plug-in stops handling kicks, so a kick from the holding server
 * disconnects the player.
 */
package me.meltarex.velocityreconnect;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.meltarex.velocityreconnect.TestProxy.await;
import static me.meltarex.velocityreconnect.TestProxy.saw;
import static me.meltarex.velocityreconnect.TestProxy.serverOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeaveAndShutdownTest {

    @Test
    void leavingReleasesTheHoldAndClosesBackendConnections(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, ReconnectTest.BUILT_IN, "game", "lobby")) {
            ConnectedPlayer held = t.join("Held", "game");
            // Other is never held, so the check on Other shows that leaving also closes the
            // backend connection of a player who was only on lobby.
            ConnectedPlayer other = t.join("Other", "lobby");
            t.restart("game");
            await(() -> t.plugin.isBuiltInHoldingActive(held), "built-in holding");
            held.disconnect(Component.text("Left"));
            other.disconnect(Component.text("Left"));
            await(() -> !t.plugin.isBuiltInHoldingActive(held), "hold released");
            await(() -> other.getConnectedServer() == null, "backend connection closed");
        }
    }

    @Test
    void afterShutdownRestartKicksDisconnectPlayers(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "shutdown-message: \"\"\n", "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> "limbo".equals(serverOf(steve)), "redirect to the holding server");
            // Joining the fired event waits for the plug-in's shutdown handling before the checks.
            t.proxy.getEventManager().fire(new ProxyShutdownEvent()).join();
            assertFalse(t.plugin.isReconnectHandlingEnabled());
            // With shutdown-message empty, this empty-reason kick would otherwise be handled.
            // After shutdown it disconnects, and the player sees "Server closed" although the kick
            // carried no text.
            t.proxy.kick("limbo", Component.empty());
            await(() -> !t.online(steve), "disconnected");
            assertTrue(saw(steve, "disconnected: Server closed"));
        }
    }
}
