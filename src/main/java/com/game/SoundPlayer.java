/*
 * Keeps at most one MIDI player. play always closes the current one first; then, only while sound
 * is on, it opens the numbered tune and starts it.
 */
package com.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays one looping tune at a time, /sound/N.mid, while SoundSettings.soundOn is 1. */
public final class SoundPlayer {
   private Player player;

   public final void play(int tune) {
      this.stop();
      if (SoundSettings.soundOn != 1) {
         return;
      }
      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + tune + ".mid"), "audio/midi");
         // A loop count of -1 repeats the tune without end, until stop closes it.
         this.player.setLoopCount(-1);
         this.player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void stop() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }
}
