package me.meltarex.velocityreconnect.holding;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.proxy.connection.backend.VelocityServerConnection;
import com.velocitypowered.proxy.connection.client.ConnectedPlayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps players on the proxy with no backend while their server restarts. The backend connection
 * they had when holding began is kept, to be handed on as the previous connection of a reconnect.
 */
public final class BuiltInHoldingManager {

    private final Map<UUID, Hold> holds = new ConcurrentHashMap<>();

    /**
     * Takes the backend connection off the player, so the player is between servers. A player
     * already held stays held and keeps the first connection.
     */
    public boolean activate(Player player) {
        if (!(player instanceof ConnectedPlayer connectedPlayer)) {
            return false;
        }
        holds.computeIfAbsent(player.getUniqueId(), ignored -> {
            VelocityServerConnection connection = connectedPlayer.getConnectedServer();
            if (connection != null) {
                connection.disconnect();
                connectedPlayer.setConnectedServer(null);
            }
            return new Hold(connection);
        });
        return true;
    }

    public VelocityServerConnection prepareReconnect(Player player) {
        Hold hold = holds.get(player.getUniqueId());
        return hold == null ? null : hold.previousConnection();
    }

    public void release(Player player) {
        holds.remove(player.getUniqueId());
    }

    public boolean isHeld(Player player) {
        return holds.containsKey(player.getUniqueId());
    }

    private record Hold(VelocityServerConnection previousConnection) {
    }
}
