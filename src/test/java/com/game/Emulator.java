package com.game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the game's MIDlet in MicroEmulator without a window, once per test JVM, and drives it. */
final class Emulator {
   private static DisplayAccess display;

   /** Starts the MIDlet at 320x240 and waits for its title menu. */
   static void start() throws Exception {
      if (display != null) {
         return;
      }
      final String[] args = {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240",
            "--propertiesjad", "game.jad", "com.game.GameMIDlet"};
      new Thread(new Runnable() {
         public void run() {
            Headless.main(args);
         }
      }).start();
      for (int i = 0; i < 400 && (MIDletBridge.getMIDletAccess() == null || GameCanvas.title == null); ++i) {
         Thread.sleep(50);
      }
      display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      frames(2);
   }

   /** Presses and releases a key, then lets the loop handle it. */
   static void key(int code) {
      press(code);
      frames(3);
   }

   static void press(int code) {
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

   /** Waits until the game loop has run n more frames. */
   static void frames(int n) {
      int end = GameCanvas.frame + n;
      while (GameCanvas.frame < end) {
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** Runs code between two frames of the game loop. */
   static void between(Runnable code) {
      synchronized (display.getCurrent()) {
         code.run();
      }
      frames(2);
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
            GameCanvas.screenId = 8;
            GameCanvas.title = null;
         }
      });
   }

   static BufferedImage screen() {
      frames(2);
      J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      return (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
   }

   /** The value of a private field of a screen. */
   static Object get(Object owner, String name) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static Object getStatic(Class owner, String name) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Opens the pause menu from the field and the tab, and lets its opening run. */
   static void openTab(int tab) {
      key(-6);
      while (getInt(GameCanvas.menu, "tabIndex") != tab) {
         key(-4);
      }
      key(-5);
      frames(6);
   }

   /** How many of id the shared bag's row holds. */
   static int held(int row, int id) {
      Inventory bag = GameState.roles[0].inventory;
      int held = 0;
      for (int i = 0; i < bag.ids[row].length; ++i) {
         held += bag.ids[row][i] == id ? bag.counts[row][i] : 0;
      }
      return held;
   }

   static int getInt(Object owner, String name) {
      return ((Number) get(owner, name)).intValue();
   }
}
