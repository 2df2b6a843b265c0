// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
