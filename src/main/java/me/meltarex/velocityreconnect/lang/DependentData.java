package me.meltarex.velocityreconnect.lang;

/**
 * The texts of one locale.
 */
public record DependentData(TitleViewEntry reconnectionTitle, TitleViewEntry connectionTitle, TitleViewEntry failTitle, String failKickMessage) {
}
