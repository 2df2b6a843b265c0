// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    TaskStatus status();

    void cancel();
}
