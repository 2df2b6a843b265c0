// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component originalReason;
    private final boolean duringServerConnect;
    private volatile ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component originalReason,
            boolean duringServerConnect, ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.originalReason = originalReason;
        this.duringServerConnect = duringServerConnect;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(originalReason);
    }

    public boolean kickedDuringServerConnect() {
        return duringServerConnect;
    }

    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    /**
     * Velocity's event implements ResultedEvent, and its ServerKickResult extends
     * ResultedEvent.Result with isAllowed. This empty interface and plain class have neither.
     */
    public interface ServerKickResult {
    }

    public static final class DisconnectPlayer implements ServerKickResult {
        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }

        public Component getReasonComponent() {
            return reason;
        }
    }

    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;
        private final Component message;

        private RedirectPlayer(RegisteredServer server, Component message) {
            this.server = server;
            this.message = message;
        }

        public static RedirectPlayer create(RegisteredServer server, Component message) {
            return new RedirectPlayer(server, message);
        }

        public RegisteredServer getServer() {
            return server;
        }

        public Component getMessageComponent() {
            return message;
        }
    }
}
