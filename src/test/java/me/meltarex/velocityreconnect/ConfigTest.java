/*
 * Checks config loading end to end through a running test proxy: defaults written and applied on
 * first start, every key reaching PluginConfig with per-server sections overriding the shared
 * ones, a broken file leaving the running config in place, message locale fallback with an
 * animated placeholder, and the chart values derived from the config. The private chart getters
 * are reached by reflection.
 */
package me.meltarex.velocityreconnect;

import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.meltarex.velocityreconnect.config.PluginConfig;
import me.meltarex.velocityreconnect.config.QueueSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.meltarex.velocityreconnect.TestProxy.await;
import static me.meltarex.velocityreconnect.TestProxy.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    @Test
    void firstStartWritesDefaultsThatTakeEffectAndRegistersTheCommand(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, null, "game")) {
            assertTrue(Files.exists(t.dataDirectory.resolve("config.yml")));
            assertTrue(Files.exists(t.dataDirectory.resolve("lang").resolve("en-US.yml")));
            PluginConfig config = t.plugin.getConfig();
            // The default shutdown-message "Server closed" counts as a reconnect kick and an
            // unrelated reason does not.
            assertTrue(t.plugin.isReconnectKick("Server closed"));
            assertFalse(t.plugin.isReconnectKick("Banned"));
            assertTrue(t.plugin.usesBuiltInHoldingOnly());
            assertEquals(3, config.maxReconnects());
            assertTrue(config.timingFor("game").automatic());
            // All three aliases must answer the same status reply.
            for (String alias : List.of("velocityreconnect", "vreconnect", "reconnect")) {
                TestProxy.Source console = new TestProxy.Source(true);
                assertTrue(t.proxy.executeCommand(console, alias + " status"));
                assertEquals(List.of("VelocityReconnect is currently enabled."), console.said);
            }
        }
    }

    @Test
    void everyKeyReachesTheCodeAndAServerSectionWins(@TempDir Path dir) throws Exception {
        // Each key gets a distinct value, timing numbers 11 to 18 included, so a key read into the
        // wrong field shows up as a mismatch.
        String config = """
            shutdown-message: "Restarting"
            shutdown-pattern: "Restart.*"
            exclude-pattern: "Ban.*"
            servers: [game, lobby]
            server-list-is-whitelist: true
            holding-server: limbo
            fallback-servers: [lobby, hub]
            virtual-holding: false
            max-reconnects: 7
            reconnect-permissions: {game: vr.game}
            default-locale: de-DE
            debug: true
            timing: {automatic: false, initial-delay-millis: 11, attempt-interval-millis: 12, scan-interval-millis: 13, reconnect-timeout-millis: 14, title-update-rate-millis: 15, max-reconnect-seconds: 16, manual-switch-to-connecting-text-after-seconds: 17, connect-finalization-millis: 18, servers: {game: {initial-delay-millis: 99}}}
            queue: {enabled: false, players-per-batch: 4, batch-interval-millis: 21, servers: {game: {players-per-batch: 9}}}
            """;
        try (TestProxy t = new TestProxy(dir, config, "game")) {
            PluginConfig c = t.plugin.getConfig();
            assertEquals("Restarting", c.shutdownMessage());
            assertEquals("Restart.*", c.shutdownPattern().pattern());
            assertEquals("Ban.*", c.excludePattern().pattern());
            assertEquals(List.of("game", "lobby"), c.filteredServers());
            assertTrue(c.serverListIsWhitelist());
            assertEquals("limbo", c.holdingServerName());
            assertEquals(List.of("lobby", "hub"), c.fallbackServers());
            assertFalse(c.virtualHoldingEnabled());
            assertEquals(7, c.maxReconnects());
            assertEquals(Map.of("game", "vr.game"), c.reconnectPermissions());
            assertEquals("de-DE", c.defaultLocaleTag());
            assertTrue(c.debug());
            // "other" has no section of its own, so it must get exactly the shared timing.
            var other = c.timingFor("other");
            assertEquals(List.of(false, 11L, TimeUnit.MILLISECONDS.toNanos(12), 13L, 14L, 15L, TimeUnit.SECONDS.toNanos(16), 17L, TimeUnit.MILLISECONDS.toNanos(18)),
                List.of(other.automatic(), other.initialDelayMillis(), other.attemptIntervalNanos(), other.scanIntervalMillis(), other.reconnectTimeoutMillis(),
                    other.titleUpdateRateMillis(), other.maxReconnectNanos(), other.manualSwitchToConnectingTextAfterSeconds(), other.connectFinalizationNanos()));
            // game's section sets only initial-delay-millis; its title rate of 15 comes from the
            // shared section, not the built-in 500.
            assertEquals(99L, c.timingFor("game").initialDelayMillis());
            assertEquals(15L, c.timingFor("game").titleUpdateRateMillis());
            assertEquals(new QueueSettings(false, 4, 21L), c.queueFor("other"));
            // game overrides only players-per-batch; enabled false and the 21 ms interval come
            // from the shared queue section.
            assertEquals(new QueueSettings(false, 9, 21L), c.queueFor("game"));
            // default-locale de-DE makes load write lang/de-DE.yml.
            assertTrue(Files.exists(t.dataDirectory.resolve("lang").resolve("de-DE.yml")));
        }
    }

    @Test
    void aBrokenFileFailsTheReloadAndKeepsTheRunningConfig(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "", "game")) {
            PluginConfig running = t.plugin.getConfig();
            // Four failures: an unclosed flow list, text where a number belongs, an invalid regex,
            // and a scalar where a section belongs. assertSame checks that the same instance is
            // kept, not just an equal one.
            for (String broken : List.of("servers: [game", "max-reconnects: many", "shutdown-pattern: \"(\"", "timing: 5")) {
                Files.writeString(t.dataDirectory.resolve("config.yml"), broken);
                assertFalse(t.plugin.reload(), broken);
                assertSame(running, t.plugin.getConfig(), broken);
            }
            // The running config came from an empty file, so no shutdown pattern was set.
            assertNull(running.shutdownPattern());
            Files.writeString(t.dataDirectory.resolve("config.yml"), "");
            // The config is now valid but a message file is broken, and the reload must still
            // fail.
            Files.writeString(t.dataDirectory.resolve("lang").resolve("fr.yml"), "reconnecting: [");
            assertFalse(t.plugin.reload());
        }
    }

    @Test
    void messagesFollowThePlayersLocaleElseTheDefault(@TempDir Path dir) throws Exception {
        // Created before the proxy starts so de.yml is present at the first load.
        Path lang = dir.resolve("plugins").resolve("velocityreconnect").resolve("lang");
        Files.createDirectories(lang);
        Files.writeString(lang.resolve("de.yml"), "reconnecting: {title: \"<gold>Neustart\", subtitle: \"Bitte warten %spin%\"}\n");
        // Two frames at 100 ms, so the subtitle alternates between | and / about every tenth of a
        // second.
        String spin = "animations: {spin: {placeholder: \"%spin%\", frame-millis: 100, frames: [\"|\", \"/\"]}}\n";
        try (TestProxy t = new TestProxy(dir, spin, "limbo", "game")) {
            ConnectedPlayer german = t.proxy.join("Hans", "game", Locale.GERMANY);
            ConnectedPlayer french = t.proxy.join("Jean", "game", Locale.FRANCE);
            t.restart("game");
            // Both frames must appear, proving the animation advances; the <gold> tag is gone from
            // the plain text.
            await(() -> saw(german, "title: Neustart / Bitte warten |") && saw(german, "title: Neustart / Bitte warten /"), "German animated title");
            // The French player has no fr or French-language file, so the default locale's texts
            // apply.
            await(() -> saw(french, "title: Server restarting / You will be sent back"), "default title");
        }
    }

    @Test
    void bStatsChartsComeFromTheLoadedConfig(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, "fallback-servers: [lobby]\nshutdown-pattern: \".*\"\n", "game")) {
            // With fallback servers and a regex set, the three charts read real_holding_server,
            // yes and regex. After the file is rewritten to a blank holding-server only and
            // reloaded, they read built_in_proxy_holding, no and plain_text.
            assertEquals(List.of("real_holding_server", "yes", "regex"), charts(t.plugin));
            Files.writeString(t.dataDirectory.resolve("config.yml"), "holding-server: \"\"\n");
            assertTrue(t.plugin.reload());
            assertEquals(List.of("built_in_proxy_holding", "no", "plain_text"), charts(t.plugin));
        }
    }

    /**
     * Calls the three private getters in a fixed order; setAccessible is needed because they are
     * private.
     */
    private static List<Object> charts(VelocityReconnectPlugin plugin) throws Exception {
        List<Object> values = new java.util.ArrayList<>();
        for (String name : List.of("getConfiguredWaitingMode", "getFallbackConfiguredValue", "getShutdownMatchMode")) {
            Method method = VelocityReconnectPlugin.class.getDeclaredMethod(name);
            method.setAccessible(true);
            values.add(method.invoke(plugin));
        }
        return values;
    }
}
