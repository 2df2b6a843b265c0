// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.proxy.connection;

import io.netty.channel.DefaultEventLoop;
import io.netty.channel.EventLoop;
import io.netty.util.concurrent.DefaultThreadFactory;

/** Only the player's event loop; there is no channel. */
public class MinecraftConnection {
    private final EventLoop eventLoop = new DefaultEventLoop(new DefaultThreadFactory("Velocity player loop", true));

    public EventLoop eventLoop() {
        return eventLoop;
    }
}
