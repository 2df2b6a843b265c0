package me.meltarex.velocityreconnect.config;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The loaded config.yml. Patterns are null when unset, holdingServerName is blank for none.
 */
public record PluginConfig(
    String shutdownMessage,
    Pattern shutdownPattern,
    Pattern excludePattern,
    List<String> filteredServers,
    boolean serverListIsWhitelist,
    String holdingServerName,
    List<String> fallbackServers,
    boolean virtualHoldingEnabled,
    int maxReconnects,
    Map<String, String> reconnectPermissions,
    String defaultLocaleTag,
    boolean debug,
    ServerTiming timing,
    Map<String, ServerTiming> serverTimings,
    QueueSettings queue,
    Map<String, QueueSettings> serverQueues
) {

    /**
     * The server's own section, already merged over the defaults on load, else the defaults.
     */
    public ServerTiming timingFor(String serverName) {
        return serverTimings.getOrDefault(serverName, timing);
    }

    public QueueSettings queueFor(String serverName) {
        return serverQueues.getOrDefault(serverName, queue);
    }
}
