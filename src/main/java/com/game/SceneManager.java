/*
 * Sets GameCanvas.subState to 0, the field, to leave a field-opened screen.
 */
package com.game;

/** Leaves a screen opened from the field. */
public final class SceneManager {
   /** Returns to the screen the player came from, the field. */
   public static void returnToPrevious() {
      GameCanvas.subState = 0;
   }
}
