// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.plugin;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class VelocityPluginManager implements PluginManager {
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

    /**
     * Velocity fills this manager by loading plugin files, while this stub holds only what these
     * calls add; a repeated id replaces the earlier entry.
     */
    public void register(String id, String version, Object instance) {
        plugins.put(id, new Container(version, instance));
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.values().stream().filter(c -> c.getInstance().orElse(null) == instance).findFirst();
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    private record Container(String version, Object instance)
            implements PluginContainer, PluginDescription {
        @Override
        public PluginDescription getDescription() {
            return this;
        }

        @Override
        public Optional<?> getInstance() {
            return Optional.of(instance);
        }

        @Override
        public Optional<String> getVersion() {
            return version.isEmpty() ? Optional.empty() : Optional.of(version);
        }
    }
}
