// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {
    Optional<String> getVersion();
}
