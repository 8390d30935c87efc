/*
 * Holds one party figure's field position in public fields and an animation state number that
 * GameCanvas.prepareScene resets to 0.
 */
package com.game;

/** A party member's figure on the field: its position and animation state. */
public final class Actor {
   public int x;
   public int y;
   private int state;

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setState(int state) {
      this.state = state;
   }

   public final int getState() {
      return this.state;
   }
}
