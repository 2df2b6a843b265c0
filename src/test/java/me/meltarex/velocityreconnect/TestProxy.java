package me.meltarex.velocityreconnect;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.proxy.VelocityServer;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in proxy with the plug-in loaded as its start loads it, and backends that are TCP
 * listeners on 127.0.0.1 which a test closes and opens.
 */
final class TestProxy implements AutoCloseable {

    /**
     * Short timings; a test appends keys, and a later key wins. The initial delay leaves the
     * redirect time to land before the first look at the player.
     */
    static final String FAST_TIMING = "initial-delay-millis: 500, scan-interval-millis: 100, attempt-interval-millis: 100, title-update-rate-millis: 100, max-reconnect-seconds: 10, connect-finalization-millis: 300";
    static final String BASE = "holding-server: limbo\ntiming: {" + FAST_TIMING + "}\nqueue: {batch-interval-millis: 300}\n";

    final VelocityServer proxy = new VelocityServer();
    final Path dataDirectory;
    final Map<String, Backend> backends = new HashMap<>();
    final VelocityReconnectPlugin plugin;

    /** A null config keeps the plug-in's own default. */
    TestProxy(Path directory, String config, String... servers) throws IOException {
        dataDirectory = directory.resolve("plugins").resolve("velocityreconnect");
        for (String name : servers) {
            Backend backend = new Backend();
            backends.put(name, backend);
            proxy.registerServer(new ServerInfo(name, new InetSocketAddress("127.0.0.1", backend.port)));
        }
        if (config != null) {
            Files.createDirectories(dataDirectory);
            Files.writeString(dataDirectory.resolve("config.yml"), BASE + config);
        }
        plugin = (VelocityReconnectPlugin) proxy.loadPlugin(VelocityReconnectPlugin.class, dataDirectory);
        proxy.initialize();
    }

    ConnectedPlayer join(String name, String server) {
        return proxy.join(name, server, Locale.US);
    }

    void kick(String server) {
        proxy.kick(server, Component.text("Server closed"));
    }

    /** The backend closes its port, then kicks everyone on it, as a restart does. */
    void restart(String server) throws IOException {
        backends.get(server).close();
        kick(server);
    }

    static String serverOf(Player player) {
        return player.getCurrentServer().map(connection -> connection.getServer().getServerInfo().getName()).orElse(null);
    }

    boolean online(Player player) {
        return proxy.getPlayer(player.getUniqueId()).isPresent();
    }

    static void await(BooleanSupplier condition, String what) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("Timed out waiting: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    static boolean saw(ConnectedPlayer player, String text) {
        return player.output().stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws IOException {
        proxy.shutdown();
        for (Backend backend : backends.values()) {
            backend.close();
        }
    }

    /** A command source that keeps what it is told. */
    static final class Source implements CommandSource {
        final List<String> said = new CopyOnWriteArrayList<>();
        final boolean permitted;

        Source(boolean permitted) {
            this.permitted = permitted;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permitted;
        }

        @Override
        public void sendMessage(Component message) {
            said.add(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    static final class Backend {
        private static final AtomicInteger PORTS = new AtomicInteger(ThreadLocalRandom.current().nextInt(10000));
        final int port;
        private volatile ServerSocket socket;

        /**
         * A free port below the ephemeral range, so no probe's own source port can take it while
         * the backend is closed.
         */
        Backend() throws IOException {
            int candidate;
            do {
                candidate = 20000 + PORTS.getAndIncrement() % 10000;
            } while (!tryOpen(candidate));
            port = candidate;
        }

        private boolean tryOpen(int candidate) {
            try {
                open(candidate);
                return true;
            } catch (IOException taken) {
                return false;
            }
        }

        /** Connections just closed can hold the port for a moment. */
        void open() {
            await(() -> tryOpen(port), "port " + port + " free again");
        }

        private void open(int localPort) throws IOException {
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
            socket = listener;
            Thread acceptor = new Thread(() -> {
                while (!listener.isClosed()) {
                    try (Socket ignored = listener.accept()) {
                        // Accepting is all a backend does here.
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
