/*
 * Walks the title menu into its exit question, backs out once to check the question can be
 * cancelled, then confirms and ends the MIDlet.
 */
package com.game;

import static com.game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job T8: exit asks, shows the final page, and back there ends the MIDlet. */
public class ExitTest {
   @Test
   public void exitAsksThenEndsTheMidlet() throws Exception {
      start();
      key(-5);
      key(-3);
      MenuScreen3 title = GameCanvas.title;
      key(-5);
      assertEquals(6, getInt(title, "state"));
      key(-7);
      assertEquals(1, getInt(title, "state"));
      keys(-5, -5);
      assertEquals(7, getInt(title, "state"));
      // press, not key: key waits for a painted frame, and once the MIDlet ends no further frame
      // comes.
      press(-7);
      until(() -> !(Boolean) get(canvas(), "running"));
      assertFalse((Boolean) get(canvas(), "running"));
   }
}
