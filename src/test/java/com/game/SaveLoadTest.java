/*
 * Exercises the system list, which back opens from the field. It covers saving and loading through
 * the record store, the refusal and failure messages, continuing from the title, the sound switch,
 * paged help and the return to the title. Each test starts a new game on the one shared emulator.
 */
package com.game;

import static com.game.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Save and load and the system list: jobs T3 and S1 to S5, and the rules they rest on. */
public class SaveLoadTest {
   @BeforeClass
   public static void boot() throws Exception {
      start();
   }

   @Before
   public void freshGame() {
      newGame();
   }

   private static Role hero() {
      return GameState.party[0];
   }

   /** Opens the system list from the field and moves to row. */
   private static void systemRow(int row) {
      // Back from the field opens the list, and down presses move rowIndex until it matches.
      key(-7);
      while (getInt(GameCanvas.menu, "rowIndex") != row) {
         key(-2);
      }
   }

   /** Saves from the system list and closes the message. */
   private static void save() {
      systemRow(0);
      key(-5);
      // saveDone and the message show the save went through. Confirm then closes the message, and
      // back returns to the field.
      assertTrue((Boolean) get(GameCanvas.menu, "saveDone"));
      assertEquals("存档成功！", get(GameCanvas.menu, "message"));
      key(-5);
      assertFalse((Boolean) get(GameCanvas.menu, "subMenuOpen"));
      key(-7);
      assertEquals(0, GameCanvas.subState);
   }

   @Test
   public void loadBringsBackTheLatestSave() {
      // The second save overwrites the first, so loading must bring back the later values, not
      // money 1.
      hero().money = 1;
      save();
      hero().money = 1234;
      hero().weaponId = 2;
      hero().inventory.counts[0][0] = 9;
      GameCanvas.questIndex = 2;
      // The hero steps right before the second save, so the saved position differs from the spot
      // it is moved to later.
      key(-4);
      int x = hero().actor.x;
      save();
      hero().money = 5;
      hero().weaponId = 0;
      hero().inventory.counts[0][0] = 1;
      GameCanvas.questIndex = 0;
      hero().actor.setPosition(0, 0);
      systemRow(1);
      key(-5);
      assertEquals(0, GameCanvas.subState);
      assertEquals(1234, hero().money);
      assertEquals(2, hero().weaponId);
      // The equipment array is rebuilt on load, so the weapon's entry and name follow id 2, not
      // just the id.
      assertEquals("铁剑", hero().equipment[0].name);
      assertEquals(9, hero().inventory.counts[0][0]);
      assertEquals(2, GameCanvas.questIndex);
      assertEquals(x, hero().actor.x);
      assertEquals(3, GameState.party.length);
      // Skill ids come back through the load as well, since each still finds a skill table entry.
      assertNotNull(GameState.skillTable.get(hero().skills[0]));
   }

   @Test
   public void savingIsRefusedWhereTheSceneForbidsIt() {
      // Scene 11 refuses saving, and the save flag stays unset after the message is closed.
      GameState.saveData.mapId = 11;
      systemRow(0);
      key(-5);
      assertEquals("此地不能存档！", get(GameCanvas.menu, "message"));
      key(-5);
      assertFalse((Boolean) get(GameCanvas.menu, "saveDone"));
   }

   @Test
   public void aSaveThatCannotBeWrittenIsReportedAsFailed() throws Exception {
      // The store is replaced by one holding a single one-byte record, and saving into it reports
      // failure. The finally block leaves an empty store for the tests that follow.
      RecordStore.deleteRecordStore(GameState.recordStoreName);
      RecordStore store = RecordStore.openRecordStore(GameState.recordStoreName, true);
      store.addRecord(new byte[1], 0, 1);
      store.closeRecordStore();
      try {
         systemRow(0);
         key(-5);
         assertEquals("存档失败！", get(GameCanvas.menu, "message"));
      } finally {
         RecordStore.deleteRecordStore(GameState.recordStoreName);
         RecordStore.openRecordStore(GameState.recordStoreName, true).closeRecordStore();
      }
   }

   @Test
   public void continueLoadsTheSaveAndDoesNothingWithoutOne() throws Exception {
      // With no save, choosing the title's second entry leaves the title shown. After a save, the
      // title opens with that entry selected, and confirming loads into the field.
      RecordStore.deleteRecordStore(GameState.recordStoreName);
      title();
      keys(-5, -4, -5);
      assertEquals(8, GameCanvas.screenId);
      newGame();
      hero().money = 777;
      save();
      title();
      key(-5);
      assertEquals(1, getInt(GameCanvas.title, "selected"));
      key(-5);
      assertEquals(0, GameCanvas.screenId);
      assertEquals(777, hero().money);
      assertEquals(1, GameState.saveData.mapId);
   }

   @Test
   public void soundRowTogglesSoundAndMusic() {
      systemRow(2);
      // Toggling sound off closes the player; toggling it on plays a tune again.
      key(-5);
      assertEquals(0, SoundSettings.soundOn);
      assertNull(get(GameCanvas.soundPlayer, "player"));
      key(-5);
      assertEquals(1, SoundSettings.soundOn);
      assertNotNull(get(GameCanvas.soundPlayer, "player"));
      key(-7);
      assertFalse((Boolean) get(GameCanvas.menu, "soundOpen"));
   }

   @Test
   public void helpRowShowsTheHelpPaged() {
      systemRow(3);
      key(-5);
      assertTrue((Boolean) get(GameCanvas.menu, "helpOpen"));
      assertTrue(((String[]) get(GameCanvas.menu, "lines")).length > 1);
      // Three down presses end at offset 2, and one up press goes back to 1.
      keys(-2, -2, -2);
      assertEquals(2, getInt(GameCanvas.menu, "scrollOffset"));
      key(-1);
      assertEquals(1, getInt(GameCanvas.menu, "scrollOffset"));
      key(-7);
      assertFalse((Boolean) get(GameCanvas.menu, "helpOpen"));
   }

   @Test
   public void returnToTitleAsksFirst() {
      systemRow(4);
      key(-5);
      assertTrue((Boolean) get(GameCanvas.menu, "confirmOpen"));
      // The first confirm only opens the question; the second returns to the title with a fresh
      // title menu.
      assertEquals(0, GameCanvas.screenId);
      key(-5);
      assertEquals(8, GameCanvas.screenId);
      assertNotNull(GameCanvas.title);
   }
}
