// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.command;

public interface Command {
}
