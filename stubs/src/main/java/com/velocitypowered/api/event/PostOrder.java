// Stand-in for the Velocity proxy (plain, no Minecraft protocol).
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
