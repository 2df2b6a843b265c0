// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.text.Component;

/**
  * The start: java -jar velocity-stand-in-all.jar name=host:port... in a folder holding plugins/.
  * Console lines: join <player> <server> [locale], perm <player> <permission>,
  * kick <server> [reason...], as <player> <command...>, tab <player> <partial command...>, quit <player>, end,
  * or a proxy command.
  */
public final class Velocity {
    private Velocity() {
    }

    /**
     * Unlike Velocity, which reads its servers from velocity.toml, the stub takes servers only
     * from the arguments, and one malformed argument ends the start before any plug-in loads.
     */
    public static void main(String[] args) throws Exception {
        VelocityServer server = new VelocityServer();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            int colon = arg.lastIndexOf(':');
            if (equals < 1 || colon < equals) {
                System.out.println("Expected name=host:port, got " + arg);
                return;
            }
            server.registerServer(new ServerInfo(arg.substring(0, equals),
                    new InetSocketAddress(arg.substring(equals + 1, colon), Integer.parseInt(arg.substring(colon + 1)))));
        }
        server.loadPlugins(Path.of("plugins"));
        server.initialize();
        System.out.println("Ready.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            line = line.trim();
            String[] words = line.split("\\s+");
            String[] rest = line.split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> server.join(words[1], words[2], Locale.forLanguageTag(words.length > 3 ? words[3] : "en-US"));
                    case "perm" -> player(server, words[1]).grantPermission(words[2]);
                    case "kick" -> server.kick(words[1], Component.text(rest.length > 2 ? rest[2] : "Server closed"));
                    case "as" -> {
                        if (!server.executeCommand(player(server, words[1]), rest[2])) {
                            System.out.println("Unknown command: " + rest[2]);
                        }
                    }
                    case "tab" -> {
                        List<String> suggestions = server.suggest(player(server, words[1]), rest[2]);
                        System.out.println(suggestions.isEmpty() ? "No suggestions." : String.join(" ", suggestions));
                    }
                    case "quit" -> player(server, words[1]).disconnect(Component.text("Left the proxy"));
                    default -> {
                        if (!server.executeCommand(server.getConsoleCommandSource(), line)) {
                            System.out.println("Unknown command: " + line);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
                System.out.println("Missing argument: " + line);
            } catch (RuntimeException exception) {
                System.out.println(exception instanceof IllegalArgumentException ? exception.getMessage() : exception.toString());
            }
        }
        server.shutdown();
        System.exit(0);
    }

    private static ConnectedPlayer player(VelocityServer server, String name) {
        return (ConnectedPlayer) server.getPlayer(name)
                .orElseThrow(() -> new IllegalArgumentException("Unknown player: " + name));
    }
}
