// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;

/**
 * Declares only part of the real Velocity ProxyServer interface, nothing beyond these lookups.
 */
public interface ProxyServer extends Audience {
    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    int getPlayerCount();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    PluginManager getPluginManager();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
