// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

/**
 * Declares only some of the real Velocity Player methods.
 */
public interface Player extends CommandSource {
    String getUsername();

    UUID getUniqueId();

    Locale getEffectiveLocale();

    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);

    void disconnect(Component reason);
}
