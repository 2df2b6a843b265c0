/*
 * Checks which kicks the plug-in takes over. Each case rewrites config.yml over BASE, reloads,
 * joins a fresh player on game and kicks them. The case is handled when the player ends on the
 * limbo holding server, and unhandled when the proxy has dropped them. The cases try reason
 * patterns, the server list, per-server permissions, holding and fallback servers, the reconnect
 * limit and a ServerReconnectEvent listener.
 */
package me.meltarex.velocityreconnect;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.nio.file.Files;
import java.nio.file.Path;

import me.meltarex.velocityreconnect.api.ServerReconnectEvent;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.meltarex.velocityreconnect.TestProxy.await;
import static me.meltarex.velocityreconnect.TestProxy.serverOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A handled kick sends the player to the holding server; any other keeps Velocity's own handling. */
class KickRulesTest {

    /**
     * Numbers the joins P0, P1 and so on, so each case uses a new player.
     */
    private int players;

    /**
     * Settings are reloaded and permissions granted before the kick, so the player is judged by
     * this case's settings alone.
     */
    private boolean handled(TestProxy t, String config, String reason, String... permissions) throws Exception {
        Files.writeString(t.dataDirectory.resolve("config.yml"), TestProxy.BASE + config);
        assertTrue(t.plugin.reload());
        ConnectedPlayer player = t.join("P" + players++, "game");
        for (String permission : permissions) {
            player.grantPermission(permission);
        }
        return handled(t, player, reason);
    }

    /**
     * The wait ends on either outcome. Players from earlier cases already sit on limbo, so kicking
     * game reaches only this one.
     */
    private static boolean handled(TestProxy t, ConnectedPlayer player, String reason) {
        t.proxy.kick("game", Component.text(reason));
        await(() -> !t.online(player) || "limbo".equals(serverOf(player)), "the kick's outcome");
        return t.online(player);
    }

    @Test
    void theKickReasonDecides(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "", "limbo", "game")) {
            // By default only the shutdown message is handled. An empty shutdown-message then
            // takes any reason unless exclude-pattern matches it.
            assertTrue(handled(t, "", "Server closed"));
            assertFalse(handled(t, "", "Banned"));
            assertTrue(handled(t, "shutdown-message: \"\"\n", "Anything"));
            assertFalse(handled(t, "shutdown-message: \"\"\nexclude-pattern: \"Kicked.*\"\n", "Kicked by an admin"));
            // An exclude-pattern wins even over the shutdown message.
            assertFalse(handled(t, "exclude-pattern: \"Server.*\"\n", "Server closed"));
            assertTrue(handled(t, "shutdown-pattern: \"Server (closed|restarting)\"\n", "Server restarting"));
            // The shutdown pattern must match the whole reason, as the trailing "now" shows, and
            // once set it replaces the default message.
            assertFalse(handled(t, "shutdown-pattern: \"Server (closed|restarting)\"\n", "Server restarting now"));
            assertFalse(handled(t, "shutdown-pattern: \"Restart\"\n", "Server closed"));
        }
    }

    @Test
    void theServerListPermissionAndHoldingServerDecide(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "", "limbo", "lobby", "game")) {
            // A server list excludes its servers unless server-list-is-whitelist is true, which
            // flips both cases.
            assertFalse(handled(t, "servers: [game]\n", "Server closed"));
            assertTrue(handled(t, "servers: [lobby]\n", "Server closed"));
            assertTrue(handled(t, "servers: [game]\nserver-list-is-whitelist: true\n", "Server closed"));
            assertFalse(handled(t, "servers: [lobby]\nserver-list-is-whitelist: true\n", "Server closed"));
            // A permission named for game is required only for game; one named for lobby has no
            // effect here.
            assertFalse(handled(t, "reconnect-permissions: {game: vr.game}\n", "Server closed"));
            assertTrue(handled(t, "reconnect-permissions: {game: vr.game}\n", "Server closed", "vr.game"));
            assertTrue(handled(t, "reconnect-permissions: {lobby: vr.lobby}\n", "Server closed"));
            assertFalse(handled(t, "holding-server: game\n", "Server closed"), "the target is never its own holding server");
            // An unknown holding server, with built-in holding off, leaves the kick to the proxy.
            assertFalse(handled(t, "holding-server: nowhere\nvirtual-holding: false\n", "Server closed"));
            assertTrue(handled(t, "holding-server: \"\"\nvirtual-holding: false\nfallback-servers: [game, limbo]\n", "Server closed"),
                "with no holding server the first fallback that is not the target holds");
        }
    }

    @Test
    void theReconnectLimitCountsOneProxyLogin(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "max-reconnects: 1\n", "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            // With max-reconnects 1 the first kick is handled. The manual connect puts Steve back
            // on game, where the second kick of the same login is refused.
            assertTrue(handled(t, steve, "Server closed"));
            assertTrue(steve.createConnectionRequest(t.proxy.getServer("game").orElseThrow()).connectWithIndication().join());
            assertFalse(handled(t, steve, "Server closed"), "the second reconnect of one login");
            // Steve was disconnected, so this join is a new login with a fresh count.
            ConnectedPlayer again = t.join("Steve", "game");
            assertTrue(handled(t, again, "Server closed"), "leaving the proxy resets the count");
        }
    }

    @Test
    void aCancelledReconnectEventLeavesTheKickToTheProxy(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "", "limbo", "game")) {
            t.proxy.getEventManager().register(t.plugin, new Object() {
                @Subscribe
                public void onReconnect(ServerReconnectEvent event) {
                    // Only the player named Cancelled has the event cancelled, so the two joins
                    // differ in that alone.
                    event.setCancelled(event.getPlayer().getUsername().equals("Cancelled"));
                }
            });
            assertFalse(handled(t, t.join("Cancelled", "game"), "Server closed"));
            assertTrue(handled(t, t.join("Kept", "game"), "Server closed"));
        }
    }
}
