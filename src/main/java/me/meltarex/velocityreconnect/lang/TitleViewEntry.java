/*
 * Three texts shown together: a title, its subtitle and an action bar.
 */
package me.meltarex.velocityreconnect.lang;

public record TitleViewEntry(String title, String subTitle, String actionBar) {
}
