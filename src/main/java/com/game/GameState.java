/*
 * Holds the running game in static fields that the screens read and write directly, and builds it
 * from the classpath file /data.txt. newGame parses every row, takes the first up to three roles
 * as the party and fills every role's hp and mp. loadGame does the same, then lets
 * MenuScreen2.loadRecords fill saveData from the record store before GameCanvas.startGame shows
 * the field. readData with a kind re-reads a single row type, as GameCanvas.loadRoles does for
 * skills.
 */
package com.game;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import unnamed.SaveData;

/** The running game's state and data tables, read from /data.txt. */
public final class GameState {
   public static int screenWidth = 320;
   public static int screenHeight = 240;
   /** Top left of the title's 270 x 162 help and about box. */
   public static int offsetX;
   public static int offsetY;
   /** Top of the menu panels' contents. */
   public static int contentTop = 55;
   public static Font font;
   public static Role[] roles = new Role[0];
   /** Up to three members drawn from roles, the hero first. */
   public static Role[] party = new Role[0];
   public static DataTable itemTable = new DataTable();
   public static DataTable equipTable = new DataTable();
   public static DataTable skillTable = new DataTable();
   public static DataTable questTable = new DataTable();
   public static DataTable mapTable = new DataTable();
   /** Key items by bag slot of row 2. */
   public static MenuItem[] keyItems = new MenuItem[44];
   public static boolean visited;
   public static boolean firstVisit;
   /** Where each party actor stood, and its state, when a menu was opened. */
   public static int[] savedX = new int[4];
   public static int[] savedY = new int[4];
   public static int[] savedStates = new int[4];
   public static RecordStore recordStore;
   public static String recordStoreName = "save";
   public static SaveData saveData = new SaveData();

   /** Builds a new game from the data file: roles, party, bag, money, quest and scene. */
   public static void newGame() {
      readData(null);
      party = new Role[Math.min(3, roles.length)];
      System.arraycopy(roles, 0, party, 0, party.length);
      // Every role, not only the party, gets levelUp, and then hp and mp are set to its maxHp and
      // maxMp.
      for (int i = 0; i < roles.length; ++i) {
         roles[i].levelUp();
         roles[i].hp = roles[i].maxHp;
         roles[i].mp = roles[i].maxMp;
      }
      visited = false;
   }

   /** Starts the stored game: a new game whose state the save then replaces. */
   public static void loadGame() {
      // newGame comes first, so roles and tables exist for the save to index into and overwrite.
      newGame();
      MenuScreen2.loadRecords(recordStore, recordStoreName, saveData);
      GameCanvas.startGame();
   }

   /**
    * Reads /data.txt, one row a line with fields split by '|'. With kind null every table is
    * filled anew and the role, bag and start rows set up a new game; otherwise only the rows of
    * that kind are read into their table.
    */
   static void readData(String kind) {
      Vector rows = new Vector();
      try {
         Reader in = new InputStreamReader(GameState.class.getResourceAsStream("/data.txt"), "UTF-8");
         StringBuffer line = new StringBuffer();
         // Lines end only at '\n', and a last line with no newline after it is never added, so the
         // file must end with one.
         for (int c = in.read(); c != -1; c = in.read()) {
            if (c != '\n') {
               line.append((char) c);
            } else {
               rows.addElement(line.toString());
               line.setLength(0);
            }
         }
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      Vector newRoles = new Vector();
      for (int r = 0; r < rows.size(); ++r) {
         String[] f = split((String) rows.elementAt(r));
         // Blank lines and lines starting with '#' are skipped, as are rows of other kinds when
         // kind is set.
         if (f[0].length() == 0 || f[0].charAt(0) == '#' || kind != null && !kind.equals(f[0])) {
            continue;
         }
         MenuItem row = new MenuItem();
         if (!f[0].equals("role") && !f[0].equals("bag") && !f[0].equals("start")) {
            // Table rows share the layout kind|id|name|…|description: the id is cast to byte, so
            // ids above 127 wrap negative (200 becomes -56), and the last field is the description
            // whatever the field count.
            row.id = (byte) Integer.parseInt(f[1]);
            row.name = f[2];
            row.description = f[f.length - 1];
         }
         if (f[0].equals("item")) {
            row.type = Integer.parseInt(f[3]);
            row.hpValue = Integer.parseInt(f[4]);
            row.mpValue = Integer.parseInt(f[5]);
            row.price = Integer.parseInt(f[6]);
            itemTable.put(row);
         } else if (f[0].equals("equip")) {
            row.slot = Integer.parseInt(f[3]);
            // An equipment row's category always equals its slot.
            row.category = row.slot;
            row.level = Integer.parseInt(f[4]);
            row.price = Integer.parseInt(f[5]);
            row.attack = Integer.parseInt(f[6]);
            row.defense = Integer.parseInt(f[7]);
            row.crit = Integer.parseInt(f[8]);
            row.dodge = Integer.parseInt(f[9]);
            equipTable.put(row);
         } else if (f[0].equals("key")) {
            row.category = Integer.parseInt(f[3]);
            row.price = Integer.parseInt(f[4]);
            // Key items go by slot id - 1, the same place Inventory keeps them in row 2; an id of
            // 0 or above 44 throws.
            keyItems[row.id - 1] = row;
         } else if (f[0].equals("skill")) {
            skillTable.put(row);
         } else if (f[0].equals("quest")) {
            row.title = row.name;
            questTable.put(row);
         } else if (f[0].equals("scene")) {
            row.saveFlag = Integer.parseInt(f[3]);
            mapTable.put(row);
         } else if (f[0].equals("role")) {
            Role role = new Role();
            role.name = f[1];
            role.portrait = Integer.parseInt(f[2]);
            role.level = Integer.parseInt(f[3]);
            role.weaponId = Integer.parseInt(f[4]);
            role.armorId = Integer.parseInt(f[5]);
            role.necklaceId = Integer.parseInt(f[6]);
            role.treasureId = Integer.parseInt(f[7]);
            // Fields from f[8] on are the role's skill ids, so a role row can list no more skills
            // than role.skills holds.
            for (int s = 8; s < f.length; ++s) {
               role.skills[s - 8] = Integer.parseInt(f[s]);
            }
            newRoles.addElement(role);
            // Only the first role gets an Inventory, the party's shared bag that bag rows, start
            // rows and saveRoles all reach through roles[0]; those rows must come after the first
            // role row.
            if (newRoles.size() == 1) {
               role.inventory = new Inventory();
            }
         } else if (f[0].equals("bag")) {
            Inventory bag = ((Role) newRoles.elementAt(0)).inventory;
            int bagRow = Integer.parseInt(f[1]);
            int id = Integer.parseInt(f[2]);
            // Key items keep their fixed slot id - 1; other rows take the first empty slot, so a
            // row 0, id 5, count 3 entry lands in the first slot whose id is 0.
            int slot = bagRow == 2 ? id - 1 : firstFree(bag.ids[bagRow]);
            bag.ids[bagRow][slot] = id;
            bag.counts[bagRow][slot] = Integer.parseInt(f[3]);
         } else if (f[0].equals("start")) {
            ((Role) newRoles.elementAt(0)).money = Integer.parseInt(f[1]);
            saveData.mapId = Integer.parseInt(f[2]);
            GameCanvas.questIndex = Integer.parseInt(f[3]);
            GameCanvas.achievementPoints = 0;
         }
      }
      // Only a full read replaces roles; tables are not cleared, and DataTable.put replaces
      // earlier rows of the same id.
      if (kind == null) {
         roles = new Role[newRoles.size()];
         newRoles.copyInto(roles);
      }
   }

   private static int firstFree(int[] ids) {
      int i = 0;
      // Assumes a free slot: on a full row the scan runs past the end and throws
      // ArrayIndexOutOfBoundsException.
      while (ids[i] != 0) {
         ++i;
      }
      return i;
   }

   private static String[] split(String line) {
      Vector fields = new Vector();
      int start = 0;
      // Empty fields between bars are kept, so "a||b" gives "a", "" and "b"; only the last field
      // is trimmed, which also drops a trailing '\r'.
      for (int end = line.indexOf('|'); end >= 0; end = line.indexOf('|', start)) {
         fields.addElement(line.substring(start, end));
         start = end + 1;
      }
      fields.addElement(line.substring(start).trim());
      String[] result = new String[fields.size()];
      fields.copyInto(result);
      return result;
   }
}
