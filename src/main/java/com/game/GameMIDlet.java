/*
 * Creates the canvas once and starts its loop; destroyApp stops both the loop and the music.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's MIDlet: shows GameCanvas full-screen and runs its loop. */
public final class GameMIDlet extends MIDlet {
   private GameCanvas canvas;

   protected final void startApp() {
      // startApp runs again after a pause, so the null check keeps a single canvas and loop
      // thread.
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      }
   }

   protected final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      this.canvas.stop();
      GameCanvas.soundPlayer.stop();
   }
}
