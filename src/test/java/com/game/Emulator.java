/*
 * Boots MicroEmulator headless with the game's MIDlet and gives the tests blocking helpers. These
 * are key taps that wait until the game loop has consumed the key and painted, waits for a number
 * of loop steps, reflective reads of private fields, and code run between steps. Every read and
 * change holds the current canvas's monitor, so it lands between two steps of the loop and never
 * sees a half-finished one.
 */
package com.game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, once per test JVM, and drives it. The
 * waits wait for what they check, never for a time: the loop steps and paints at its own pace.
 */
final class Emulator {
   /** How long a wait may last before the test fails: far past any busy machine, so only a stuck game reaches it. */
   private static final long PATIENCE = 120000;
   private static DisplayAccess display;

   /** Starts the MIDlet at 320x240 and waits for its title menu. */
   static void start() throws Exception {
      // Every test class calls start from @BeforeClass. The first call boots the emulator and
      // later calls reuse it, so game state carries over between classes unless a test resets it.
      if (display != null) {
         return;
      }
      final String[] args = {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240",
            "--propertiesjad", "game.jad", "com.game.GameMIDlet"};
      // Headless.main runs on a thread of its own so this one can poll for the MIDlet.
      new Thread(new Runnable() {
         public void run() {
            Headless.main(args);
         }
      }).start();
      // The title menu existing shows the MIDlet has started and built its first screen.
      until(() -> MIDletBridge.getMIDletAccess() != null && GameCanvas.title != null);
      display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      painted();
   }

   /** Presses and releases a key, and waits until the loop has taken it and painted the frame after it. */
   static void key(int code) {
      press(code);
      // The emulator hands keys to the canvas on its event thread, in order: a call queued after
      // them runs once they are in the loop's queue.
      CountDownLatch handedOn = new CountDownLatch(1);
      display.getDisplay().callSerially(handedOn::countDown);
      // This is the canvas's private key queue. Once it is empty and the serial call has run, the
      // loop has taken the key.
      Vector waiting = (Vector) getStatic(GameCanvas.class, "keys");
      until(() -> handedOn.getCount() == 0 && waiting.isEmpty());
      frames(1);
   }

   static void press(int code) {
      // Press and release go out back to back, so the game sees a tap, not a held key. press alone
      // does not wait, for callers whose key ends the loop.
      display.keyPressed(code);
      display.keyReleased(code);
   }

   static Object canvas() {
      return display.getCurrent();
   }

   static void keys(int... codes) {
      for (int code : codes) {
         key(code);
      }
   }

   /**
    * Waits until the loop has ended n more steps. The count is read between two steps, so the step
    * that took the last key has ended; the loop paints each step's frame before the next step.
    */
   private static void frames(int n) {
      int end = frame() + n;
      until(() -> frame() >= end);
   }

   private static int frame() {
      // Reading under the canvas's monitor keeps the read out of the middle of a step.
      synchronized (canvas()) {
         return GameCanvas.frame;
      }
   }

   /** Waits until a frame begun after this call has been painted. */
   static void painted() {
      // Two steps are needed because the first may have begun before the call; the second surely
      // began after it.
      frames(2);
   }

   /** Waits until check holds; fails only past PATIENCE. */
   static void until(BooleanSupplier check) {
      // Polls every 5 ms; the deadline only turns a hang into a failure.
      long end = System.currentTimeMillis() + PATIENCE;
      while (!check.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not get there");
         }
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** Runs code between two frames of the game loop. */
   static void between(Runnable code) {
      // Holding the canvas's monitor keeps the loop from stepping while code changes game state;
      // painted then waits until a frame shows the change.
      synchronized (display.getCurrent()) {
         code.run();
      }
      painted();
   }

   /** A new game on the field, as the title's entry 0 starts one. */
   static void newGame() {
      between(new Runnable() {
         public void run() {
            GameState.newGame();
            GameCanvas.startGame();
         }
      });
   }

   /** A new title menu, as returning to the title shows one. */
   static void title() {
      between(new Runnable() {
         public void run() {
            // Screen id 8 is the title, and clearing the menu object makes a fresh one appear.
            GameCanvas.screenId = 8;
            GameCanvas.title = null;
         }
      });
   }

   /** A copy of the screen once a frame begun after this call is painted, taken while no frame is being painted. */
   static BufferedImage screen() {
      painted();
      J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      // The display's backing image is live and the loop paints into it, so the copy is taken
      // under the canvas's monitor.
      BufferedImage image = (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
      synchronized (canvas()) {
         return new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
      }
   }

   /** The value of a private field of a screen, read between two steps, as paint sets some of them. */
   static Object get(Object owner, String name) {
      return read(owner.getClass(), owner, name);
   }

   static Object getStatic(Class owner, String name) {
      return read(owner, null, name);
   }

   private static Object read(Class type, Object owner, String name) {
      try {
         // getDeclaredField finds only fields declared on the exact class given, not inherited
         // ones.
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         synchronized (canvas()) {
            return field.get(owner);
         }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Opens the pause menu from the field and the tab, and waits until its opening has run. */
   static void openTab(int tab) {
      key(-6);
      // Each right press moves the tab on by one, wrapping past the last, so this loop always
      // reaches the wanted tab.
      while (getInt(GameCanvas.menu, "tabIndex") != tab) {
         key(-4);
      }
      key(-5);
      // The tab's opening scroll must end before its fields hold the screen's values.
      until(() -> !(Boolean) get(GameCanvas.menu, "scrolling"));
   }

   /** How many of id the shared bag's row holds. */
   static int held(int row, int id) {
      Inventory bag = GameState.roles[0].inventory;
      int held = 0;
      // Counts are summed over every slot of the row, since the same id can sit in more than one
      // slot.
      for (int i = 0; i < bag.ids[row].length; ++i) {
         held += bag.ids[row][i] == id ? bag.counts[row][i] : 0;
      }
      return held;
   }

   static int getInt(Object owner, String name) {
      return ((Number) get(owner, name)).intValue();
   }
}
