/*
 * Drives whole restarts through TestProxy. A backend closes its port and kicks its players, the
 * plug-in holds them on limbo or on the proxy itself, and reopening the port brings them back. The
 * tests also cover the fail path after max-reconnect-seconds, the release queue's canary and
 * batches, and automatic mode waiting to see the backend offline. A cancelled PlayerQueueEvent and
 * the Simple Voice Chat hook are covered too. Every wait goes through await, which polls every 20
 * ms and fails after 10 s.
 */
package me.meltarex.velocityreconnect;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.meltarex.velocityreconnect.api.PlayerQueueEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static me.meltarex.velocityreconnect.TestProxy.FAST_TIMING;
import static me.meltarex.velocityreconnect.TestProxy.await;
import static me.meltarex.velocityreconnect.TestProxy.saw;
import static me.meltarex.velocityreconnect.TestProxy.serverOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReconnectTest {

    /**
     * An empty holding-server with virtual-holding on keeps a kicked player on the proxy with no
     * backend, instead of sending them to limbo.
     */
    static final String BUILT_IN = "holding-server: \"\"\nvirtual-holding: true\n";
    /**
     * FAST_TIMING is repeated inside the map because this timing key follows the one in BASE and
     * wins. With automatic false the player goes back as soon as a probe succeeds, even if the
     * backend was never seen offline.
     */
    static final String MANUAL = "timing: {" + FAST_TIMING + ", automatic: false}\n";

    @Test
    void aRestartSendsThePlayerToTheHoldingServerAndBack(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, MANUAL, "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> "limbo".equals(serverOf(steve)), "redirect to the holding server");
            await(() -> saw(steve, "title: Server restarting / You will be sent back"), "waiting title");
            t.backends.get("game").open();
            await(() -> "game".equals(serverOf(steve)), "reconnect");
            await(() -> saw(steve, "title cleared"), "titles cleared");
        }
    }

    /** Simple Voice Chat's hook, found by name on the voicechat plug-in. */
    public static final class VoiceChat {
        /**
         * A copy-on-write list, since the plug-in adds to it while await reads it from the test
         * thread.
         */
        final List<UUID> disconnected = new CopyOnWriteArrayList<>();

        void onPlayerServerDisconnected(UUID player) {
            disconnected.add(player);
        }
    }

    @Test
    void builtInHoldingKeepsThePlayerOnTheProxyUntilTheBackendIsBack(@TempDir Path dir) throws Exception {
        // With only game registered and built-in holding on, a held player has no current server
        // yet stays online. The hold is released once the reconnect lands.
        try (TestProxy t = new TestProxy(dir, MANUAL + BUILT_IN, "game")) {
            VoiceChat voiceChat = new VoiceChat();
            t.proxy.getPluginManager().register("voicechat", "1.0", voiceChat);
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> !voiceChat.disconnected.isEmpty(), "Simple Voice Chat told");
            assertEquals(List.of(steve.getUniqueId()), voiceChat.disconnected);
            assertTrue(t.plugin.isBuiltInHoldingActive(steve));
            assertNull(serverOf(steve));
            await(() -> saw(steve, "title: Server restarting"), "waiting title");
            assertTrue(t.online(steve), "the kick was handed back to the proxy");
            t.backends.get("game").open();
            await(() -> "game".equals(serverOf(steve)), "reconnect");
            await(() -> !t.plugin.isBuiltInHoldingActive(steve), "hold released");
        }
    }

    @Test
    void aBackendThatNeverComesBackEndsOnAFallbackOrInAKick(@TempDir Path dir) throws Exception {
        // With max-reconnect-seconds at 1, each wait ends about a second after the kick, since
        // these backends are never reopened.
        String shortWait = "timing: {" + FAST_TIMING + ", max-reconnect-seconds: 1}\n";
        // Each case gets its own subfolder, so each TestProxy writes its own config.yml.
        // fallback-servers lists game first, but game is the target, so lobby is chosen.
        try (TestProxy t = new TestProxy(dir.resolve("fallback"), shortWait + BUILT_IN + "fallback-servers: [game, lobby]\n", "lobby", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> "lobby".equals(serverOf(steve)), "sent to the first fallback that is not the target");
            assertTrue(saw(steve, "title: Reconnect failed / The server did not come back in time"));
        }
        // The holding server counts as a fallback, so a player waiting there stays.
        try (TestProxy t = new TestProxy(dir.resolve("stay"), shortWait + "fallback-servers: [lobby]\n", "limbo", "lobby", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> saw(steve, "title: Reconnect failed"), "fail title");
            assertEquals("limbo", serverOf(steve));
            assertTrue(t.online(steve));
        }
        // With built-in holding and no fallback at all, the failed wait ends in a disconnect with
        // the timeout message.
        try (TestProxy t = new TestProxy(dir.resolve("kick"), shortWait + BUILT_IN, "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            await(() -> !t.online(steve), "kicked");
            assertTrue(saw(steve, "disconnected: The server you were on did not come back in time."));
        }
    }

    /**
     * Times are milliseconds from System.nanoTime, so wall-clock changes cannot skew the gaps.
     * Callers register this after restartWith, so the players' first joins are not counted.
     */
    private static List<Long> arrivals(TestProxy t, String server) {
        List<Long> arrivals = new CopyOnWriteArrayList<>();
        t.proxy.getEventManager().register(t.plugin, new Object() {
            @Subscribe
            public void onConnected(ServerConnectedEvent event) {
                if (event.getServer().getServerInfo().getName().equals(server)) {
                    arrivals.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
                }
            }
        });
        return arrivals;
    }

    /**
     * Waiting for every player's waiting title makes sure all of them are held before the caller
     * opens the backend. The release order then comes from the queue, not from join timing.
     */
    private static List<ConnectedPlayer> restartWith(TestProxy t, int players) throws Exception {
        List<ConnectedPlayer> joined = new ArrayList<>();
        for (int i = 0; i < players; i++) {
            joined.add(t.join("P" + i, "game"));
        }
        t.restart("game");
        for (ConnectedPlayer player : joined) {
            await(() -> saw(player, "title: Server restarting"), "waiting title");
        }
        return joined;
    }

    @Test
    void theQueueLetsOneCanaryInThenBatchesAtTheInterval(@TempDir Path dir) throws Exception {
        // Five players in batches of two arrive as the canary, then two, then two. Gaps are
        // checked against 600 ms, 100 ms under the 700 ms interval, and each pair must land within
        // 300 ms; times are sorted first.
        try (TestProxy t = new TestProxy(dir, MANUAL + "queue: {players-per-batch: 2, batch-interval-millis: 700}\n", "limbo", "game")) {
            restartWith(t, 5);
            List<Long> arrivals = arrivals(t, "game");
            t.backends.get("game").open();
            await(() -> arrivals.size() == 5, "everyone back");
            List<Long> at = arrivals.stream().sorted().toList();
            assertTrue(at.get(1) - at.get(0) >= 600, "the first batch waits an interval after the canary: " + at);
            assertTrue(at.get(2) - at.get(1) < 300, "a batch goes together: " + at);
            assertTrue(at.get(3) - at.get(2) >= 600, "batches are an interval apart: " + at);
            assertTrue(at.get(4) - at.get(3) < 300, "a batch goes together: " + at);
        }
    }

    @Test
    void aDisabledQueueReleasesEveryoneAtOnce(@TempDir Path dir) throws Exception {
        // With the queue on, batches of 1 every 5000 ms would bring the third player about 10 s
        // after the first. With the queue off, all three arrive within 1 s.
        try (TestProxy t = new TestProxy(dir, MANUAL + "queue: {enabled: false, players-per-batch: 1, batch-interval-millis: 5000}\n", "limbo", "game")) {
            restartWith(t, 3);
            List<Long> arrivals = arrivals(t, "game");
            t.backends.get("game").open();
            await(() -> arrivals.size() == 3, "everyone back");
            assertTrue(arrivals.get(2) - arrivals.get(0) < 1000, "released together: " + arrivals);
        }
    }

    @Test
    void automaticModeWaitsForTheBackendToGoOfflineAndComeBack(@TempDir Path dir) throws Exception {
        // No timing key follows BASE, so the plug-in's default applies. The outcome shows that the
        // default waits to see the backend offline.
        try (TestProxy t = new TestProxy(dir, "debug: true\n", "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            // t.kick leaves the port open, so the backend never looks offline.
            t.kick("game");
            await(() -> saw(steve, "title: Server restarting"), "waiting title");
            // 600 ms outlasts the 500 ms initial delay, so scans have already found game online,
            // yet no reconnect happened.
            Thread.sleep(600);
            assertEquals("limbo", serverOf(steve), "a backend never seen offline is not trusted");
            t.backends.get("game").close();
            Thread.sleep(400);
            t.backends.get("game").open();
            await(() -> "game".equals(serverOf(steve)), "reconnect after offline then online");
        }
        // The same kick under MANUAL reconnects although the port never closed.
        try (TestProxy t = new TestProxy(dir.resolve("manual"), MANUAL, "limbo", "game")) {
            ConnectedPlayer steve = t.join("Steve", "game");
            t.kick("game");
            await(() -> "game".equals(serverOf(steve)), "manual mode probes and reconnects");
        }
    }

    @Test
    void aCancelledQueueEventKeepsThePlayerOutOfTheQueue(@TempDir Path dir) throws Exception {
        try (TestProxy t = new TestProxy(dir, MANUAL, "limbo", "game")) {
            AtomicBoolean cancel = new AtomicBoolean(true);
            AtomicInteger events = new AtomicInteger();
            t.proxy.getEventManager().register(t.plugin, new Object() {
                @Subscribe
                public void onQueue(PlayerQueueEvent event) {
                    event.setCancelled(cancel.get());
                    events.incrementAndGet();
                }
            });
            ConnectedPlayer steve = t.join("Steve", "game");
            t.restart("game");
            t.backends.get("game").open();
            // Three or more events while Steve stays on limbo show the event fires again on later
            // attempts. A cancel holds back only that attempt, and clearing the flag lets a later
            // one through.
            await(() -> events.get() >= 3, "queue events");
            assertEquals("limbo", serverOf(steve));
            cancel.set(false);
            await(() -> "game".equals(serverOf(steve)), "queued once no longer cancelled");
        }
    }
}
