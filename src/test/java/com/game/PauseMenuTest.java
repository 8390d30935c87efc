/*
 * Drives the pause menu from the field through the emulator, one test per screen, and checks the
 * Role arithmetic directly. Each test starts a new game. Helpers refill the bag and walk the menu,
 * so a test only has to set the figures it checks and read the results.
 */
package com.game;

import static com.game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** New game, the field and the pause menu: jobs T2, P2 and M1 to M7, and the rules they rest on. */
public class PauseMenuTest {
   @BeforeClass
   public static void boot() throws Exception {
      start();
   }

   @Before
   public void freshGame() {
      // A new game for each test keeps the bag, figures and menus from carrying over between
      // tests.
      newGame();
   }

   private static Role hero() {
      return GameState.party[0];
   }

   /** Leaves only count of item id in the bag's row 0, in its first slot. */
   private static void bagHolds(final int id, final int count) {
      // Fresh zeroed arrays of the same length replace row 0, inside between, so the loop never
      // paints a half-filled bag.
      between(new Runnable() {
         public void run() {
            Inventory bag = hero().inventory;
            bag.ids[0] = new int[bag.ids[0].length];
            bag.counts[0] = new int[bag.counts[0].length];
            bag.ids[0][0] = id;
            bag.counts[0][0] = count;
         }
      });
   }

   /** Uses the item in the first bag slot on party member target, from the field. */
   private static void useFirstItemOn(int target) {
      openTab(1);
      key(-5);
      // Some items open a sub menu that needs one more confirm before the target list shows.
      if (getInt(GameCanvas.menu, "subMenu") == 1) {
         key(-5);
      }
      // Each down press moves the target one member further along the party.
      for (int i = 0; i < target; ++i) {
         key(-2);
      }
      key(-5);
   }

   @Test
   public void newGameFromTheTitleShowsTheField() {
      title();
      keys(-5, -5);
      assertEquals(0, GameCanvas.screenId);
      assertEquals(0, GameCanvas.subState);
      assertEquals(3, GameState.party.length);
      assertSame(GameState.roles[0], GameState.party[0]);
      assertEquals(1, GameState.saveData.mapId);
      // The mask drops the alpha byte; this pixel's colour is taken as the sign that the field is
      // drawn.
      assertEquals(0x1f3f2f, screen().getRGB(300, 100) & 0xffffff);
   }

   @Test
   public void menusOpenFromTheFieldAndLeaveThePartyWhereItStood() {
      int x = hero().actor.x;
      // One right press walks the hero 8 pixels.
      key(-4);
      assertEquals(x + 8, hero().actor.x);
      openTab(0);
      assertEquals(1, GameCanvas.subState);
      // Moving the hero while a menu is open does not stick: the first back press already puts the
      // hero on the spot where it stood.
      hero().actor.setPosition(0, 0);
      key(-7);
      assertEquals(x + 8, hero().actor.x);
      key(-7);
      assertEquals(0, GameCanvas.subState);
      // Back on the field opens the system list (subState 2), and back again closes it.
      key(-7);
      assertEquals(2, GameCanvas.subState);
      key(-7);
      assertEquals(0, GameCanvas.subState);
      assertEquals(x + 8, hero().actor.x);
   }

   @Test
   public void tabBarWrapsAndBackResumesTheField() {
      key(-6);
      // Left from the first tab wraps to the last, 5, and right from there wraps to 0.
      key(-3);
      assertEquals(5, getInt(GameCanvas.menu, "tabIndex"));
      key(-4);
      assertEquals(0, getInt(GameCanvas.menu, "tabIndex"));
      key(-7);
      assertEquals(0, GameCanvas.subState);
   }

   @Test
   public void statusSwitchesMemberBothWays() {
      openTab(0);
      assertEquals(1, getInt(GameCanvas.menu, "screenState"));
      key(-4);
      assertEquals(1, getInt(GameCanvas.menu, "characterIndex"));
      // From member 1, two left presses pass member 0 and wrap to the last member, 2.
      keys(-3, -3);
      assertEquals(2, getInt(GameCanvas.menu, "characterIndex"));
   }

   @Test
   public void potionRaisesHpUpToTheCapAndTakesOneFromTheBag() {
      bagHolds(1, 2);
      Role princess = GameState.party[1];
      princess.hp = 10;
      useFirstItemOn(1);
      // The potion adds 30% of maxHp with integer division. With maxHp 140 it would add 42,
      // raising HP from 10 to 52.
      assertEquals(10 + 30 * princess.maxHp / 100, princess.hp);
      assertEquals(1, hero().inventory.counts[0][0]);
      princess.hp = princess.maxHp - 1;
      // Two back presses return to the field so that useFirstItemOn can open the menu again.
      keys(-7, -7);
      useFirstItemOn(1);
      // One HP short of the cap, the potion stops at maxHp, and using the last potion empties its
      // slot to id 0.
      assertEquals(princess.maxHp, princess.hp);
      assertEquals(0, hero().inventory.ids[0][0]);
   }

   @Test
   public void everyRestoringTypeStopsAtTheCap() {
      // Types 1, 2 and 9 restore HP, and types 3, 4 and 10 restore MP. Each round uses the first
      // item of that type in itemTable.
      int[] restoring = {1, 2, 3, 4, 9, 10};
      for (int type : restoring) {
         int id = 1;
         while (GameState.itemTable.get(id).type != type) {
            ++id;
         }
         bagHolds(id, 1);
         for (int i = 0; i < GameState.party.length; ++i) {
            // Everyone starts 1 HP and 1 MP short, so a figure found at its cap proves it was
            // restored and stopped there.
            GameState.party[i].hp = GameState.party[i].maxHp - 1;
            GameState.party[i].mp = GameState.party[i].maxMp - 1;
         }
         useFirstItemOn(0);
         keys(-7, -7);
         assertEquals("type " + type, hero().maxHp, hero().hp + (type == 1 || type == 2 || type == 9 ? 0 : 1));
         assertEquals("type " + type, hero().maxMp, hero().mp + (type == 3 || type == 4 || type == 10 ? 0 : 1));
         // Member 1's total shortfall starts at 2. Types 2 and 4 cut it to 1, so they reach the
         // rest of the party; the other types leave it at 2.
         assertEquals("type " + type, type == 2 || type == 4 ? 0 : 1, GameState.party[1].maxHp + GameState.party[1].maxMp - GameState.party[1].hp - GameState.party[1].mp - 1);
      }
   }

   @Test
   public void boostItemsShowTheirMessageAndChangeTheirFigure() {
      // Ids and messages pair by index: item 7 raises attack by 400, 8 raises maxHp by 350, 10
      // adds one level and 9 raises maxMp by 150.
      int[] ids = {7, 8, 10, 9};
      String[] messages = {"攻击力提升400", "生命值上限提升350", "等级提升一级", "气值上限提升150"};
      for (int i = 0; i < ids.length; ++i) {
         int attack = hero().attackMin;
         int maxHp = hero().maxHp;
         int maxMp = hero().maxMp;
         int level = hero().level;
         bagHolds(ids[i], 1);
         useFirstItemOn(0);
         assertEquals(messages[i], getStatic(GameCanvas.class, "message"));
         // Confirm closes the message and clears GameCanvas.message.
         key(-5);
         assertNull(getStatic(GameCanvas.class, "message"));
         keys(-7, -7);
         assertEquals(0, hero().inventory.counts[0][0]);
         if (i == 0) {
            assertEquals(attack + 400, hero().attackMin);
         } else if (i == 1) {
            assertEquals(maxHp + 350, hero().maxHp);
         } else if (i == 2) {
            assertEquals(level + 1, hero().level);
         } else {
            assertEquals(maxMp + 150, hero().maxMp);
         }
      }
   }

   @Test
   public void itemCategoriesListTheirRowsAndAnEmptyOneKeepsTheCursor() {
      openTab(1);
      // maxIndex is the last valid index, so 3 means four entries; right presses move to the next
      // category pages.
      assertEquals(3, getInt(GameCanvas.menu, "maxIndex"));
      key(-4);
      assertEquals(2, getInt(GameCanvas.menu, "maxIndex"));
      key(-4);
      assertEquals(1, getInt(GameCanvas.menu, "maxIndex"));
      // Emptying the counts of the shown row takes effect at the next paint, which sets maxIndex
      // to -1. Pressing down on the empty list keeps selectedIndex at 0.
      hero().inventory.counts[2] = new int[44];
      painted();
      assertEquals(-1, getInt(GameCanvas.menu, "maxIndex"));
      key(-2);
      assertEquals(0, getInt(GameCanvas.menu, "selectedIndex"));
   }

   @Test
   public void skillsAreListedPerMember() {
      openTab(2);
      // The first member has two skills (maxIndex 1), and down wraps from the last back to 0. Two
      // right presses reach the third member, who has one skill.
      assertEquals(1, getInt(GameCanvas.menu, "maxIndex"));
      key(-2);
      assertEquals(1, getInt(GameCanvas.menu, "selectedIndex"));
      key(-2);
      assertEquals(0, getInt(GameCanvas.menu, "selectedIndex"));
      keys(-4, -4);
      assertEquals(0, getInt(GameCanvas.menu, "maxIndex"));
   }

   @Test
   public void changingEquipmentSwapsWithTheBagAndTheFiguresFollow() {
      int attack = hero().baseAttack;
      openTab(3);
      // Confirm on the first slot row, then on its first action, lists the weapons in the bag that
      // could go there.
      keys(-5, -5);
      assertEquals(2, getInt(GameCanvas.menu, "itemCount"));
      key(-5);
      assertEquals(2, hero().weaponId);
      // attackMin becomes baseAttack plus the new piece's attack of 25. The two weapons trade
      // places between the hand and bag row 1.
      assertEquals(attack + 25, hero().attackMin);
      assertEquals(1, held(1, 1));
      assertEquals(0, held(1, 2));
   }

   @Test
   public void aPieceAboveTheLevelIsRefused() {
      openTab(3);
      keys(-5, -5, -2);
      // The second listed weapon, id 4, needs a higher level than the hero has. Choosing it shows
      // the refusal (actionStep 3) and keeps weapon 1.
      assertEquals(4, ((MenuItem[]) get(GameCanvas.menu, "menuItems"))[1].id);
      key(-5);
      assertEquals(3, getInt(GameCanvas.menu, "actionStep"));
      assertEquals(1, hero().weaponId);
      key(-5);
      assertEquals(0, getInt(GameCanvas.menu, "actionStep"));
   }

   @Test
   public void withNothingToFitTheNoticeShowsAndConfirmLeaves() {
      openTab(3);
      // Moving up from the first slot row reaches a slot the bag has nothing for. Its list is
      // empty and the notice (actionStep 2) shows.
      keys(-1, -5, -5);
      assertEquals(0, getInt(GameCanvas.menu, "itemCount"));
      assertEquals(2, getInt(GameCanvas.menu, "actionStep"));
      key(-5);
      assertEquals(0, getInt(GameCanvas.menu, "actionStep"));
   }

   @Test
   public void unequippingPutsThePieceBackInTheBag() {
      openTab(3);
      // The slot's second action takes the piece off. That leaves id 0, a null equipment entry and
      // attackMin back at baseAttack, and it puts the piece back in the bag.
      keys(-5, -2, -5);
      assertEquals(0, hero().weaponId);
      assertNull(hero().equipment[0]);
      assertEquals(hero().baseAttack, hero().attackMin);
      assertEquals(1, held(1, 1));
   }

   @Test
   public void eachSlotListsOnlyItsSlotCode() {
      // Slot rows are weapon, armour, necklace and treasure, whose MenuItem.slot codes are 1, 4, 3
      // and 2. The added pieces give each slot something to list.
      int[] codes = {1, 4, 3, 2};
      int[] pieces = {3, 9, 15, 21};
      Inventory bag = hero().inventory;
      for (int i = 0; i < pieces.length; ++i) {
         bag.add(pieces[i]);
      }
      openTab(3);
      for (int slot = 0; slot < codes.length; ++slot) {
         keys(-5, -5);
         MenuItem[] listed = (MenuItem[]) get(GameCanvas.menu, "menuItems");
         for (int i = 0; i < getInt(GameCanvas.menu, "itemCount"); ++i) {
            assertEquals(codes[slot], listed[i].slot);
         }
         keys(-7, -5);
         // Each round backs out and steps down slot + 1 rows to reach the next slot row.
         for (int i = 0; i <= slot; ++i) {
            key(-2);
         }
      }
   }

   @Test
   public void questScreenShowsTheCurrentQuest() {
      openTab(4);
      assertEquals(18, getInt(GameCanvas.menu, "screenState"));
      // The title and the description: the description's length tells two quests apart even where
      // no CJK font draws the glyphs.
      int[] first = screen().getRGB(80, 30, 200, 185, null, 0, 200);
      // The quest is changed outside between; screen() still waits for a frame begun after the
      // change.
      GameCanvas.questIndex = 1;
      int[] second = screen().getRGB(80, 30, 200, 185, null, 0, 200);
      assertFalse(java.util.Arrays.equals(first, second));
   }

   @Test
   public void leavingChangesToSceneElevenWithAFadeOnce() {
      openTab(5);
      // Leaving switches to scene 11 at once and returns to the field, with a fade started.
      assertEquals(11, GameState.saveData.mapId);
      assertEquals(0, GameCanvas.subState);
      assertTrue((Integer) getStatic(GameCanvas.class, "fadeSpeed") > 0);
      GameState.saveData.mapId = 1;
      // Opening the menu and confirming again does not change the scene a second time, so mapId
      // keeps the value set just before.
      key(-6);
      key(-5);
      assertEquals(1, GameState.saveData.mapId);
   }

   @Test
   public void statsFollowLevelEquipmentAndBoosts() {
      Role role = new Role();
      role.level = 10;
      role.weaponId = 3;
      role.armorId = 9;
      role.necklaceId = 15;
      role.treasureId = 21;
      role.hpBoosts = 2;
      role.mpBoosts = 1;
      role.levelUp();
      // At level 10 with 2 HP boosts, maxHp is 100 + 10·40 + 2·350 = 1200 and maxMp is 50 + 150 +
      // 150 = 350. Base attack is 120, plus 50 from the four pieces.
      assertEquals(100 + 400 + 700, role.maxHp);
      assertEquals(50 + 150 + 150, role.maxMp);
      assertEquals(120 + 50, role.attackMin);
      assertEquals(role.attackMin + 10, role.attackMax);
      assertEquals(35 + 25, role.defense);
      // crit and dodge are each 5 + 10/5 = 7 before the pieces add 6.
      assertEquals(7 + 6, role.crit);
      assertEquals(7 + 6, role.dodge);
      role.hp = role.maxHp;
      role.hpBoosts = 0;
      // Dropping the boosts lowers maxHp to 500 and clamps hp from 1200 down to it.
      role.updateLimits();
      assertEquals(500, role.hp);
   }
}
