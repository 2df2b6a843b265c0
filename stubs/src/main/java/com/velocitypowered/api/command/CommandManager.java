// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);
}
