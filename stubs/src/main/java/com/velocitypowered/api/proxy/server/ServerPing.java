// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.proxy.server;

/** Only says that the backend answered. */
public final class ServerPing {
}
