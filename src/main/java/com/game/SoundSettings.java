/*
 * A global flag that SoundPlayer.play checks before opening a tune.
 */
package com.game;

/** The sound switch: 1 on, 0 off. */
public final class SoundSettings {
   public static int soundOn = 1;
}
