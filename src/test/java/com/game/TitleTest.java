/*
 * Checks the game's start and its title menu by driving the emulator: the game is booted once for
 * the whole class, and each test then returns to the title splash, sends key codes with key or
 * keys, and checks the menu's fields (read by name through getInt and get) or pixels of the drawn
 * screen. menuAt and buttonDown are shared helpers that every menu test builds on.
 */
package com.game;

import static com.game.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the title menu: jobs P1, T1 and T4 to T7. */
public class TitleTest {
   @BeforeClass
   public static void boot() throws Exception {
      // Runs once for the class, so every test shares one running game and its game loop.
      start();
   }

   @Before
   public void freshTitle() {
      // Puts the game back on the title splash before each test, so each one starts in state 0
      // whatever the previous test left open.
      title();
   }

   /** Leaves the splash and moves the cursor right to entry. */
   private static MenuScreen3 menuAt(int entry) {
      key(-5);
      for (int i = 0; i < entry; ++i) {
         // Each -4 moves the cursor one entry to the right, so entry 2 takes two presses and
         // leaves selected at 2.
         key(-4);
      }
      return GameCanvas.title;
   }

   /** Whether button i hangs low, as the selected one does (its frame reaches y 58). */
   private static boolean buttonDown(int i) {
      // The probe x is 45 + i * 33 + 2, so button 6 is tested at x 245; the mask drops the alpha
      // byte before the compare.
      return (screen().getRGB(45 + i * 33 + 2, 58) & 0xffffff) == 0x8b5a2b;
   }

   @Test
   public void startShowsTheSplashAndTheLoopRuns() {
      int frame = GameCanvas.frame;
      assertEquals(8, GameCanvas.screenId);
      assertEquals(0x303848, screen().getRGB(10, 10) & 0xffffff);
      // The frame count was read before the checks above and has grown by now, which shows that
      // the loop keeps running while the test does.
      assertTrue(GameCanvas.frame > frame);
      assertEquals(0, getInt(GameCanvas.title, "state"));
   }

   @Test
   public void anyKeyShowsTheMenuAndTheCursorWrapsBothWays() {
      key(42);
      MenuScreen3 title = GameCanvas.title;
      assertEquals(1, getInt(title, "state"));
      assertTrue(buttonDown(0));
      // From entry 0, left wraps to the last entry (6) and right wraps back to 0; -1 and 56 then
      // move back and forward in the same way.
      key(-3);
      assertEquals(6, getInt(title, "selected"));
      assertTrue(buttonDown(6));
      assertFalse(buttonDown(0));
      key(-4);
      assertEquals(0, getInt(title, "selected"));
      key(-1);
      assertEquals(6, getInt(title, "selected"));
      key(56);
      assertEquals(0, getInt(title, "selected"));
   }

   @Test
   public void moreGamesHandsTheLinkToThePhone() {
      menuAt(2);
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Auto-flush makes each print show up in the buffer at once, which the polling in until
      // depends on.
      System.setOut(new PrintStream(printed, true));
      try {
         key(-5);
         // The emulator prints the link from a thread of its own.
         until(() -> printed.toString().contains("http://localhost/more-games"));
      } finally {
         // Restored in finally, so a failed or timed-out wait does not leave System.out redirected
         // for later tests.
         System.setOut(out);
      }
      assertTrue(printed.toString(), printed.toString().contains("http://localhost/more-games"));
   }

   @Test
   public void settingsToggleTheSoundAndTheMusic() {
      MenuScreen3 title = menuAt(3);
      key(-5);
      assertEquals(4, getInt(title, "state"));
      assertEquals("声音：开 ", get(title, "soundStatus"));
      key(-5);
      assertEquals(0, SoundSettings.soundOn);
      assertEquals("声音：关", get(title, "soundStatus"));
      // Turning the sound off leaves the sound player with no player, and 53 turns it back on and
      // creates one again.
      assertNull(get(GameCanvas.soundPlayer, "player"));
      key(53);
      assertEquals(1, SoundSettings.soundOn);
      assertEquals("声音：开", get(title, "soundStatus"));
      assertNotNull(get(GameCanvas.soundPlayer, "player"));
      key(-7);
      assertEquals(1, getInt(title, "state"));
   }

   @Test
   public void aboutIsWrappedAtTheLetterNAndPagesDownAndUp() {
      MenuScreen3 title = menuAt(4);
      key(-5);
      assertEquals(3, getInt(title, "state"));
      String[] lines = (String[]) get(title, "wrappedLines");
      assertEquals("开发商：示范软件工作室", lines[0]);
      assertEquals("客服电话：010-12345678", lines[1]);
      keys(-2, -2, -2);
      assertEquals(2, getInt(title, "scrollOffset"));
      key(-1);
      assertEquals(1, getInt(title, "scrollOffset"));
      key(-7);
      assertEquals(1, getInt(title, "state"));
      // Leaving with -7 returns to the menu (state 1) and resets the scroll, so the page does not
      // carry over to the next visit.
      assertEquals(0, getInt(title, "scrollOffset"));
   }

   @Test
   public void helpIsWrappedToTheBoxAndPages() {
      MenuScreen3 title = menuAt(5);
      key(-5);
      assertEquals(2, getInt(title, "state"));
      String[] lines = (String[]) get(title, "wrappedLines");
      StringBuffer joined = new StringBuffer();
      for (int i = 0; i < lines.length; ++i) {
         // Every wrapped line must fit the 250-pixel box, and the joined lines must equal
         // controlHelp, so wrapping neither drops nor adds a character.
         assertTrue(lines[i], GameState.font.stringWidth(lines[i]) <= 250);
         joined.append(lines[i]);
      }
      assertTrue(lines.length > 1);
      assertEquals(MenuScreen3.controlHelp, joined.toString());
      // Key 56 scrolls down like -2, moving the page by one line.
      key(56);
      assertEquals(1, getInt(title, "scrollOffset"));
      key(-7);
      assertEquals(1, getInt(title, "state"));
   }
}
