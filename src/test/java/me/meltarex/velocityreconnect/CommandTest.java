/*
 * Drives the plugin command through a test proxy and checks its replies. The tests cover the
 * answers and tab completions of each subcommand, the test subcommand sending a player to the
 * holding server and back, and disable ending a session already under way. Each test gets a fresh
 * temp directory and a proxy closed by try-with-resources.
 */
package me.meltarex.velocityreconnect;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.meltarex.velocityreconnect.TestProxy.await;
import static me.meltarex.velocityreconnect.TestProxy.saw;
import static me.meltarex.velocityreconnect.TestProxy.serverOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandTest {

    /**
     * Clears earlier output first so the result holds only this command's replies, asserts the
     * command was handled, and copies the list so later commands cannot change it.
     */
    private static List<String> run(TestProxy t, TestProxy.Source source, String line) {
        source.said.clear();
        assertTrue(t.proxy.executeCommand(source, line));
        return List.copyOf(source.said);
    }

    @Test
    void eachSubcommandAnswersAndOnePermissionGatesThemAll(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "", "limbo", "game")) {
            TestProxy.Source console = new TestProxy.Source(true);
            assertEquals(List.of("Usage: /velocityreconnect <reload|test|enable|disable|status>"), run(t, console, "velocityreconnect"));
            assertEquals(List.of("Unknown subcommand."), run(t, console, "velocityreconnect restart"));
            // The uppercase RELOAD shows that subcommands are matched case-insensitively.
            assertEquals(List.of("Reloading VelocityReconnect...", "Reload complete."), run(t, console, "velocityreconnect RELOAD"));
            assertEquals(List.of("VelocityReconnect is now disabled."), run(t, console, "velocityreconnect disable"));
            // A repeated disable reports the current state instead of toggling.
            assertEquals(List.of("VelocityReconnect is already disabled."), run(t, console, "velocityreconnect disable"));
            assertEquals(List.of("VelocityReconnect is currently disabled."), run(t, console, "velocityreconnect status"));
            assertEquals(List.of("VelocityReconnect is now enabled."), run(t, console, "velocityreconnect enable"));
            assertEquals(List.of("VelocityReconnect is already enabled."), run(t, console, "velocityreconnect enable"));
            // The test subcommand needs a player, so the console is refused.
            assertEquals(List.of("You must use this command in-game."), run(t, console, "velocityreconnect test"));
            assertEquals(List.of("You do not have permission to use this command."), run(t, new TestProxy.Source(false), "velocityreconnect disable"));
            // Still enabled, so the refused disable by the source without permission had no
            // effect.
            assertTrue(t.plugin.isReconnectHandlingEnabled());

            // Suggestions come in declared order. A case-insensitive prefix narrows them, and none
            // are offered once an argument follows a subcommand or without permission.
            assertEquals(List.of("reload", "test", "enable", "disable", "status"), t.proxy.suggest(console, "velocityreconnect "));
            assertEquals(List.of("reload"), t.proxy.suggest(console, "velocityreconnect RE"));
            assertEquals(List.of(), t.proxy.suggest(console, "velocityreconnect reload x"));
            assertEquals(List.of(), t.proxy.suggest(new TestProxy.Source(false), "velocityreconnect "));
        }
    }

    @Test
    void testSendsThePlayerToTheHoldingServerAndBack(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, ReconnectTest.MANUAL, "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            // Granted so the player may run the command, here through its reconnect alias.
            steve.grantPermission("velocityreconnect.command");
            assertTrue(t.proxy.executeCommand(steve, "reconnect test"));
            assertTrue(saw(steve, "message: Started a reconnect test for your current server."));
            await(() -> saw(steve, "connected to limbo"), "sent to the holding server");
            // Polls until both hold: the player is back on game and the title was cleared.
            await(() -> "game".equals(serverOf(steve)) && saw(steve, "title cleared"), "back on the backend");
        }
    }

    @Test
    void disablingEndsEverySessionAndClearsItsTitles(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, ReconnectTest.MANUAL, "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> saw(steve, "title: Server restarting"), "waiting title");
            CommandSource console = t.proxy.getConsoleCommandSource();
            // Disabled through the vreconnect alias while a session is waiting.
            assertTrue(t.proxy.executeCommand(console, "vreconnect disable"));
            await(() -> saw(steve, "title cleared"), "titles cleared");
            // Re-enabling must not revive the ended session.
            t.proxy.executeCommand(console, "vreconnect enable");
            t.backends.get("game").open();
            // A fixed wait, because the absence of a reconnect cannot be awaited like an event.
            Thread.sleep(1000);
            assertEquals("limbo", serverOf(steve), "the ended session does not reconnect");
        }
    }
}
