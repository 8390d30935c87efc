/*
 * Drives the game on its own thread: run calls step, which takes at most one queued key, applies a
 * freshly read save and ticks the shop, message and fade timers, then repaints and waits for that
 * paint before sleeping 60 ms. Game state lives in static fields shared with the screens, which
 * call back into startGame, startFade, showMessage and the like to switch what is shown. step and
 * paint are both synchronized on the canvas, so one frame's update and its drawing never overlap.
 * startGame must run before field, menu or shop are used, and putLoadInPlay writes into menu and
 * shop too.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.SaveData;

/**
 * The game's full-screen canvas and loop. Each frame it handles the next key pressed, ticks and
 * paints the current screen: the title menu (screenId 8), or in the game the field with the
 * screen of subState over it (1 pause menu, 2 system list, 3 shop).
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static SoundPlayer soundPlayer = new SoundPlayer();
   public static Resources resources;
   public static MenuScreen3 title;
   public static MenuScreen2 menu;
   public static MenuScreen shop;
   public static FieldScreen field;
   public static int screenId = 8;
   /** 0 the field, 1 the pause menu, 2 the system list, 3 a shop or board. */
   public static int subState;
   /** Set to 1 to send the player back to the field. */
   public static int pauseState;
   public static boolean menuOpen;
   public static int questIndex;
   /** Set to 1 when a save has been read; the next frame puts it in play. */
   public static int loadedFlag;
   public static int achievementPoints;
   /** Frames run so far. */
   public static int frame;
   private static String message;
   private static int messageTime;
   private static int fadeMode;
   private static int fadeAlpha;
   private static int fadeFrom;
   private static int fadeTo;
   private static int fadeSpeed;
   /**
    * Filled by keyPressed on the UI thread and drained by step on the loop thread; Vector's own
    * locking keeps the two from clashing.
    */
   private static final Vector keys = new Vector();
   private static GameMIDlet midlet;
   /**
    * Cleared by stop; run checks it once a frame, so the loop ends after the frame in progress.
    */
   private boolean running;

   public GameCanvas(GameMIDlet owner) {
      midlet = owner;
      this.setFullScreenMode(true);
      GameState.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }

   public final void start() {
      this.running = true;
      new Thread(this).start();
   }

   public final void stop() {
      this.running = false;
   }

   public final void run() {
      while (this.running) {
         this.step();
         this.repaint();
         // serviceRepaints blocks until paint has run, so each step is drawn before the next one
         // starts.
         this.serviceRepaints();
         try {
            // The 60 ms sleep on top of the frame's work sets the frame length; an interrupt ends
            // the loop for good.
            Thread.sleep(60);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   protected final void keyPressed(int key) {
      keys.addElement(new Integer(key));
   }

   private synchronized void step() {
      // The title is built lazily on the first frame; startGame sets title to null only once
      // screenId has left 8, so it is not rebuilt in the game.
      if (screenId == 8 && title == null) {
         showTitle();
      }
      // One key a frame: some screens read what the frame before painted (the highlighted slot).
      if (!keys.isEmpty()) {
         int key = ((Integer) keys.elementAt(0)).intValue();
         keys.removeElementAt(0);
         handleKey(key);
      }
      if (loadedFlag == 1) {
         loadedFlag = 0;
         putLoadInPlay();
      }
      // Only the shop gets a tick each frame here; the field and the menus change only through
      // keys.
      if (screenId != 8 && subState == 3) {
         shop.tick();
      }
      // A messageTime of -1 (showMessage with untilKey) fails the > 0 test, so it never counts
      // down and only a key clears the message; 25 counts down to 0 and clears it.
      if (messageTime > 0 && --messageTime == 0) {
         message = null;
      }
      // Alpha moves one step a frame until it passes either bound; it is then left past the bound,
      // but fadeSpeed 0 keeps paint from drawing it.
      if (fadeSpeed > 0) {
         fadeAlpha += fadeMode == 1 ? -fadeSpeed : fadeSpeed;
         if (fadeAlpha < fadeFrom || fadeAlpha > fadeTo) {
            fadeSpeed = 0;
         }
      }
      ++frame;
   }

   private static void handleKey(int key) {
      if (screenId == 8) {
         title.handleKey(key);
      } else if (message != null) {
         message = null;
      } else if (subState == 0) {
         field.handleKey(key);
      } else if (subState == 1) {
         menu.handleKey(key);
      } else if (subState == 2) {
         menu.handleMenuKey(key);
      } else {
         shop.handleKey(key);
      }
      // Checked after every handler, so whichever screen sets pauseState to 1 returns the game to
      // the field on that same key.
      if (pauseState == 1) {
         pauseState = 0;
         subState = 0;
      }
   }

   protected final synchronized void paint(Graphics g) {
      GameState.screenWidth = this.getWidth();
      GameState.screenHeight = this.getHeight();
      // Centres the title's 270 x 162 box; on a 320 x 240 screen the offsets are 25 and 39.
      GameState.offsetX = (GameState.screenWidth - 270) / 2;
      GameState.offsetY = (GameState.screenHeight - 162) / 2;
      g.setFont(GameState.font);
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      if (screenId == 8) {
         if (title != null) {
            title.paint(g);
         }
         // The title is drawn alone: no field, fade or message on screenId 8.
         return;
      }
      field.paint(g);
      if (subState == 1) {
         menu.paint(g);
      } else if (subState == 2) {
         menu.paintMenu(g);
      } else if (subState == 3) {
         shop.render(g);
      }
      // The subscreens may leave a narrower clip behind, so it is widened again before the
      // full-screen shade and the message.
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      if (fadeSpeed > 0) {
         // One row of black pixels with fadeAlpha in the alpha byte is blended onto every screen
         // line; with startFade(0, 0, 255, 4) alpha climbs 32, 64 … 224, and the step to 256 ends
         // the fade before it is drawn.
         int[] shade = new int[GameState.screenWidth];
         for (int i = 0; i < shade.length; ++i) {
            shade[i] = fadeAlpha << 24;
         }
         for (int y = 0; y < GameState.screenHeight; ++y) {
            g.drawRGB(shade, 0, shade.length, 0, y, shade.length, 1, true);
         }
      }
      if (message != null) {
         // The box is 10 px wider than the text on each side and centred, since >> binds after the
         // subtraction; on a 320 wide screen with 80 px of text the box starts at x 110 and the
         // text at 120.
         int width = TextMeasure.getInstance().stringWidth(message) + 20;
         MenuScreen2.drawFrame(g, GameState.screenWidth - width >> 1, GameState.contentTop + 64, width, 20, 1, 13535547, menu.uiImages[27]);
         g.setColor(16777215);
         GraphicsUtil.drawText(g, message, GameState.screenWidth - width + 20 >> 1, GameState.contentTop + 70, 0);
      }
   }

   /** A new title menu, with its images, and its music. */
   private static void showTitle() {
      resources = new Resources();
      fill(resources.frameImages, 0, "/ui/frame");
      fill(resources.iconImages, 0, "/ui/ju");
      title = new MenuScreen3();
      soundPlayer.play(0);
   }

   /** Fills images[from..] with prefix + index + ".png". */
   private static void fill(Image[] images, int from, String prefix) {
      for (int i = from; i < images.length; ++i) {
         images[i] = GraphicsUtil.loadImage(prefix + i + ".png");
      }
   }

   /** Leaves the title for the field of the game GameState holds. */
   public static void startGame() {
      menu = new MenuScreen2();
      fill(menu.panelImages, 0, "/ui/tab");
      fill(menu.iconImages, 0, "/ui/icon");
      // uiImages is filled from index 20 up; this call loads nothing into the slots below 20.
      fill(menu.uiImages, 20, "/ui/ju");
      shop = new MenuScreen();
      Image row = GraphicsUtil.loadImage("/ui/row.png");
      // Every shop icon shares the one row image; rowIcons then takes the first rowIcons.length
      // entries, so rowIcons must be no longer than itemIcons.
      for (int i = 0; i < shop.itemIcons.length; ++i) {
         shop.itemIcons[i] = row;
      }
      System.arraycopy(shop.itemIcons, 0, shop.rowIcons, 0, shop.rowIcons.length);
      field = new FieldScreen();
      // prepareScene needs GameState.party built, as newGame does, and places the party before the
      // field is shown.
      prepareScene();
      subState = 0;
      screenId = 0;
      // Dropping title lets its screen go; step does not rebuild it while screenId is 0.
      title = null;
      playMusic();
   }

   /** Rebuilds the party and the progress from the save just read and shows its field. */
   private static void putLoadInPlay() {
      SaveData save = GameState.saveData;
      // save.party holds indexes into GameState.roles, so the roles must already exist, which
      // loadGame ensures by calling newGame first.
      GameState.party = new Role[save.party.length];
      for (int i = 0; i < save.party.length; ++i) {
         GameState.party[i] = GameState.roles[save.party[i]];
      }
      questIndex = save.questIndex;
      achievementPoints = save.points;
      System.arraycopy(save.rewardFlags, 0, shop.rewardFlags, 0, shop.rewardFlags.length);
      // Positions copy the save's lengths and reward flags the shop's, so save.x, y and states
      // must hold at most four entries and save.rewardFlags at least as many as shop.rewardFlags.
      System.arraycopy(save.x, 0, GameState.savedX, 0, save.x.length);
      System.arraycopy(save.y, 0, GameState.savedY, 0, save.y.length);
      System.arraycopy(save.states, 0, GameState.savedStates, 0, save.states.length);
      menu.reset();
      subState = 0;
      screenId = 0;
   }

   public static void exitGame(boolean unconditional) throws MIDletStateChangeException {
      // destroyApp stops the loop and the music before notifyDestroyed tells the platform the
      // MIDlet has ended.
      midlet.destroyApp(unconditional);
      midlet.notifyDestroyed();
   }

   /** Hands the operator's more-games link, the MIDlet's More-Games-URL setting, to the phone. */
   public static void openMoreGames() {
      try {
         // Any failure, including the phone refusing the request, is printed and otherwise
         // ignored.
         midlet.platformRequest(midlet.getAppProperty("More-Games-URL"));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** Frees the title menu's images. */
   public static void releaseResources() {
      resources = null;
   }

   /** The game's music, tune 1. */
   public static void playMusic() {
      soundPlayer.play(1);
   }

   public static void resetKeys() {
      keys.removeAllElements();
   }

   /** Stands the party at the scene's entrance, one beside the other. */
   public static void prepareScene() {
      for (int i = 0; i < GameState.party.length; ++i) {
         // Members stand 30 px apart from x 60 on y 150, so a party of three is at 60, 90 and 120;
         // the saved arrays get the same values so a menu opened now finds them.
         GameState.party[i].actor.setPosition(60 + i * 30, 150);
         GameState.party[i].actor.setState(0);
         GameState.savedX[i] = 60 + i * 30;
         GameState.savedY[i] = 150;
         GameState.savedStates[i] = 0;
      }
   }

   /**
    * Shades the screen over a few frames: mode 1 lightens it from alpha {@code to} down to
    * {@code from}, any other mode darkens it from {@code from} up to {@code to}; speed times 8 is
    * the step a frame.
    */
   public static void startFade(int mode, int from, int to, int speed) {
      fadeMode = mode;
      fadeFrom = from;
      fadeTo = to;
      // Mode 1 starts at to and counts down; every other mode starts at from and counts up.
      fadeAlpha = mode == 1 ? to : from;
      fadeSpeed = speed * 8;
   }

   /** Makes scene the current one and shows it. */
   public static void changeScene(int scene) {
      // Only the scene id in saveData and the return to the field view change here.
      GameState.saveData.mapId = scene;
      subState = 0;
   }

   /** Shows text over the screen until a key is pressed or, unless untilKey, 25 frames pass. */
   public static void showMessage(String text, boolean untilKey) {
      message = text;
      // -1 marks a message that waits for a key; step never counts it down.
      messageTime = untilKey ? -1 : 25;
   }

   public static void closeMenu() {
      subState = 0;
   }

   public static int getScore() {
      return achievementPoints;
   }

   public static void addAchievementPoints(int points) {
      achievementPoints += points;
   }

   /** Every role's figures, equipment and skills, then the shared bag and the money. */
   public static byte[] saveRoles(Role[] roles) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try {
         for (int i = 0; i < roles.length; ++i) {
            Role r = roles[i];
            // Twelve figures in a fixed order that loadRoles reads back by position; skills, skill
            // levels and skill exp follow with no length prefix, so those arrays must have the
            // same lengths when read.
            int[] figures = new int[]{r.level, r.hp, r.mp, r.exp, r.attackBoosts, r.hpBoosts, r.mpBoosts, r.levelBoosts, r.weaponId, r.armorId, r.necklaceId, r.treasureId};
            writeInts(out, figures);
            writeInts(out, r.skills);
            writeInts(out, r.skillLevels);
            writeInts(out, r.skillExp);
         }
         // Only roles[0] carries the bag: each of the three rows writes its 44 ids and then its 44
         // counts, and the money comes last.
         for (int row = 0; row < 3; ++row) {
            writeInts(out, roles[0].inventory.ids[row]);
            writeInts(out, roles[0].inventory.counts[row]);
         }
         out.writeInt(roles[0].money);
      } catch (IOException e) {
         e.printStackTrace();
      }
      return bytes.toByteArray();
   }

   /** Reads what saveRoles wrote back into GameState.roles and refills the skill table. */
   public static void loadRoles(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      Role[] roles = GameState.roles;
      // No role count is stored: the data is read for however many roles GameState.roles holds
      // now, which must match the count at save time.
      for (int i = 0; i < roles.length; ++i) {
         Role r = roles[i];
         int[] figures = new int[12];
         readInts(in, figures);
         r.level = figures[0];
         r.exp = figures[3];
         r.attackBoosts = figures[4];
         r.hpBoosts = figures[5];
         r.mpBoosts = figures[6];
         r.levelBoosts = figures[7];
         r.weaponId = figures[8];
         r.armorId = figures[9];
         r.necklaceId = figures[10];
         r.treasureId = figures[11];
         // levelUp runs after level, boosts and equipment are set and before hp and mp, so the
         // stored hp and mp are what remain whatever levelUp sets them to.
         r.levelUp();
         r.hp = figures[1];
         r.mp = figures[2];
         readInts(in, r.skills);
         readInts(in, r.skillLevels);
         readInts(in, r.skillExp);
      }
      for (int row = 0; row < 3; ++row) {
         readInts(in, roles[0].inventory.ids[row]);
         readInts(in, roles[0].inventory.counts[row]);
      }
      roles[0].money = in.readInt();
      // The skill rows of /data.txt are then read again into skillTable.
      GameState.readData("skill");
   }

   /** Writes the values one int after the other; readInts reads them back. */
   public static void writeInts(DataOutputStream out, int[] values) throws IOException {
      for (int i = 0; i < values.length; ++i) {
         out.writeInt(values[i]);
      }
   }

   public static void readInts(DataInputStream in, int[] values) throws IOException {
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readInt();
      }
   }
}
