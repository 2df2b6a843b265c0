// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.scheduler;

public enum TaskStatus {
    SCHEDULED, CANCELLED, FINISHED
}
