/*
 * Drives the shops, the ranking, the achievement claims and alchemy, each opened from the field by
 * a digit key, and checks gold, bag rows and scores after each step. A new game starts with 1000
 * gold, and the tests trace prices and counts from there.
 */
package com.game;

import static com.game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Shops, ranking, achievements and alchemy: jobs B1 to B6, and the rules they rest on. */
public class ShopTest {
   @BeforeClass
   public static void boot() throws Exception {
      start();
   }

   @Before
   public void freshGame() {
      newGame();
   }

   private static Inventory bag() {
      return GameState.roles[0].inventory;
   }

   private static int money() {
      return GameState.roles[0].money;
   }

   private static MenuScreen shop() {
      return GameCanvas.shop;
   }

   /** Buys count of the list's entry at index from the open buy list. */
   private static void buy(int index, int count) {
      // Down presses move to the entry and confirm opens the quantity. Each right press raises it
      // by one, and the last confirm buys.
      for (int i = 0; i < index; ++i) {
         key(-2);
      }
      key(-5);
      for (int i = 0; i < count; ++i) {
         key(-4);
      }
      key(-5);
   }

   @Test
   public void chooserOffersBuySellAndLeave() {
      // Digit key 51 opens the chooser with buy, sell and leave tabs. Up from the first tab wraps
      // to the third, and down wraps back.
      key(51);
      assertEquals(3, GameCanvas.subState);
      assertEquals(0, getInt(shop(), "state"));
      key(-1);
      assertEquals(2, getInt(shop(), "tabIndex"));
      key(-2);
      assertEquals(0, getInt(shop(), "tabIndex"));
      key(-5);
      assertEquals(1, getInt(shop(), "state"));
      // Key 49 opens the same chooser; its second tab opens selling and its third leaves to the
      // field.
      keys(-7, 49, -2, -5);
      assertEquals(2, getInt(shop(), "state"));
      keys(-7, 49, -1, -5);
      assertEquals(0, GameCanvas.subState);
   }

   @Test
   public void buyingPutsTheGoodsInTheirRowAndTakesTheGold() {
      keys(49, -5);
      // Three of entry 2 at 20 each cost 60 and join the 2 already in row 2's first slot, making
      // 5.
      buy(2, 3);
      assertTrue((Boolean) get(shop(), "purchased"));
      assertEquals(5, bag().counts[2][0]);
      assertEquals(1000 - 3 * 20, money());
      keys(-5, -7, 51, -5);
      // Shop 51's entry 2 is a piece costing 800 that lands in row 1, leaving 940 - 800 = 140.
      buy(2, 1);
      assertEquals(1, held(1, 3));
      assertEquals(940 - 800, money());
      // Key 53 opens a buy list directly. Two of its entry at 60 each cost 120 and stack on the 5
      // of id 2 already held.
      keys(-5, -7, 53);
      buy(1, 2);
      assertEquals(7, held(0, 2));
      assertEquals(140 - 120, money());
      keys(-5, -7);
      assertEquals(0, GameCanvas.subState);
   }

   @Test
   public void aQuantityPastTheGoldIsNotSold() {
      keys(49, -5);
      // Two of entry 11 cost more than the gold held. notEnough is set, the count stays 1, and
      // neither gold nor goods change.
      buy(11, 2);
      assertTrue((Boolean) get(shop(), "notEnough"));
      assertEquals(1, getInt(shop(), "buyCount"));
      assertEquals(1000, money());
      assertEquals(0, bag().counts[2][9]);
   }

   @Test
   public void buyingStacksOrTakesTheFirstFreeSlotAndAFullBagTakesNothing() {
      bag().ids[0][1] = 0;
      bag().counts[0][1] = 0;
      key(53);
      // With slot 1 freed, id 3 goes to the first free slot. buy(0, 1) leaves the cursor on the
      // same entry, so the second copy stacks there.
      buy(2, 1);
      assertEquals(3, bag().ids[0][1]);
      key(-5);
      buy(0, 1);
      assertEquals(2, bag().counts[0][1]);
      // With every row 0 slot holding id 1, the next entry has nowhere to go: nothing is bought
      // and gold stays at 1000 - 2·120.
      for (int i = 0; i < bag().ids[0].length; ++i) {
         bag().ids[0][i] = 1;
      }
      key(-5);
      buy(1, 1);
      assertFalse((Boolean) get(shop(), "purchased"));
      assertEquals(1000 - 240, money());
   }

   @Test
   public void sellingPaysHalfPriceAndFreesAnEmptiedSlot() {
      // Price 25 makes the half-price sums odd. Three sold pay 75/2 = 37 with integer division,
      // and the second round's three presses sell only the 2 left, paying 25 and emptying the
      // slot.
      GameState.itemTable.get(1).price = 25;
      keys(49, -2, -5);
      assertEquals(2, getInt(shop(), "state"));
      assertEquals(7, getInt(shop(), "listSize"));
      keys(-5, -4, -4, -4);
      key(-5);
      assertEquals(2, bag().counts[0][0]);
      assertEquals(1000 + 37, money());
      keys(-5, -4, -4, -4, -5);
      assertEquals(0, bag().ids[0][0]);
      assertEquals(6, getInt(shop(), "listSize"));
      assertEquals(1000 + 37 + 25, money());
   }

   @Test
   public void anEmptyBagHasNothingToSell() {
      // With rows 0 and 1 cleared, the sell list is empty and confirm opens no dialog.
      bag().ids[0] = new int[44];
      bag().ids[1] = new int[44];
      keys(51, -2, -5);
      assertEquals(0, getInt(shop(), "listSize"));
      key(-5);
      assertFalse((Boolean) get(shop(), "sellDialog"));
   }

   @Test
   public void theRankingPlacesThePlayerByScore() {
      int[] scores = {0, 60, 64, 100};
      // Scores and places pair by index. Row id 14 is the player's, with the score held in its
      // price.
      int[] places = {13, 6, 13, 0};
      for (int i = 0; i < scores.length; ++i) {
         GameCanvas.achievementPoints = scores[i];
         keys(55, -5);
         assertTrue((Boolean) get(shop(), "detailView"));
         MenuItem[] rows = (MenuItem[]) get(shop(), "menuItems");
         assertEquals("score " + scores[i], 14, rows[places[i]].id);
         assertEquals(scores[i], rows[places[i]].price);
         for (int r = 1; r < rows.length; ++r) {
            // Rows stay in descending score order, except the last row, index 13.
            assertTrue(rows[r].price <= rows[r - 1].price || r == 13);
         }
         keys(-7, -7);
      }
   }

   @Test
   public void aClaimPaysOnceAndAFailedConditionPaysNothing() {
      // Key 57 opens the claims, and up from the first wraps to claim 12. That claim is met in a
      // new game and pays 8 points plus one of row 2 slot 9.
      keys(57, -5, -1);
      keys(-5, -5);
      assertEquals(2, getInt(shop(), "dialogState"));
      assertEquals(8, GameCanvas.getScore());
      assertEquals(1, bag().counts[2][9]);
      assertEquals(0, shop().rewardFlags[12]);
      // Claiming it again pays nothing and leaves dialogState 0.
      keys(-5, -5);
      assertEquals(0, getInt(shop(), "dialogState"));
      assertEquals(8, GameCanvas.getScore());
      // Claim 9's condition fails (dialogState 3) and its flag stays 1, while the claimed row 12
      // shows category 0 when the list is reopened.
      keys(-1, -1, -1, -5, -5);
      assertEquals(3, getInt(shop(), "dialogState"));
      assertEquals(1, shop().rewardFlags[9]);
      keys(-5, -7, -7, 57, -5);
      assertEquals(0, ((MenuItem[]) get(shop(), "menuItems"))[12].category);
   }

   @Test
   public void eachClaimChecksItsOwnConditionAndTakesWhatItUses() {
      // Claims 0 to 7 need tokens in these row 2 slots, in these amounts, and take them. Claims 8
      // to 12 need 5000 gold, level 45, one in slot 11, a three-member party and level 3.
      int[] tokenSlots = {38, 39, 40, 41, 42, 37, 43, 32};
      int[] tokensUsed = {1, 1, 1, 1, 1, 4, 1, 6};
      // Level 2, a two-member party and an empty slot 11 make every claim fail on its first try.
      GameState.roles[0].level = 2;
      GameState.party = new Role[]{GameState.roles[0], GameState.roles[1]};
      bag().counts[2][11] = 0;
      keys(57, -5);
      for (int i = 0; i < 13; ++i) {
         keys(-5, -5);
         assertEquals("claim " + i, 3, getInt(shop(), "dialogState"));
         key(-5);
         if (i < tokenSlots.length) {
            bag().counts[2][tokenSlots[i]] = tokensUsed[i];
         } else if (i == 8) {
            GameState.roles[0].money = 5000;
         } else if (i == 9 || i == 12) {
            GameState.roles[0].level = i == 9 ? 45 : 3;
         } else if (i == 10) {
            bag().counts[2][11] = 1;
         } else if (i == 11) {
            GameState.party = new Role[]{GameState.roles[0], GameState.roles[1], GameState.roles[2]};
         }
         keys(-5, -5);
         assertEquals("claim " + i, 2, getInt(shop(), "dialogState"));
         assertEquals("claim " + i, 8 * (i + 1), GameCanvas.getScore());
         if (i < tokenSlots.length) {
            assertEquals("claim " + i, 0, bag().counts[2][tokenSlots[i]]);
         }
         keys(-5, -2);
         // Level goes back to 2, so the next claim's level condition fails until it is set.
         GameState.roles[0].level = 2;
      }
      // Gold is checked but never taken, and slots 9 and 8 hold the rewards of all thirteen claims
      // between them.
      assertEquals(5000, money());
      assertEquals(7, bag().counts[2][9]);
      assertEquals(6, bag().counts[2][8]);
   }

   @Test
   public void alchemyMakesTheProductFromTheMaterialsOrSaysTheyLack() {
      // Key 48 opens alchemy. From a new game, the first recipe uses up row 2 slot 0, keeps the
      // one in slot 11 and gives one item 3 in row 0.
      keys(48, -5, -5);
      assertTrue((Boolean) get(shop(), "selectMode"));
      keys(-5, -5);
      assertEquals(2, getInt(shop(), "alchemyStep"));
      assertEquals(0, bag().counts[2][0]);
      assertEquals(1, bag().counts[2][11]);
      assertEquals(1, held(0, 3));
      // A second try lacks the material, giving alchemyStep 3 and no second product.
      keys(-5, -5, -5);
      assertEquals(3, getInt(shop(), "alchemyStep"));
      assertEquals(1, held(0, 3));
   }

   @Test
   public void eachRecipeUsesItsAmountsAndMakesItsProduct() {
      // Each recipe lists (row 2 slot, amount) pairs. A positive product is a row 0 item id; a
      // negative one, -p, names row 2 slot p - 1, so -34 is slot 33.
      int[][] needs = {{0, 2}, {1, 2}, {2, 1, 3, 1}, {0, 2, 1, 1}, {0, 2, 4, 1}, {0, 2, 5, 1}, {5, 1, 6, 1}, {4, 1, 6, 1},
            {7, 2, 8, 1}, {8, 2, 7, 1}, {7, 1, 8, 1}, {9, 2, 10, 1}, {9, 1, 10, 2}, {9, 2, 10, 2}, {9, 4, 10, 4}};
      int[] products = {3, 4, -34, -35, 5, 6, -36, -37, 7, 8, -38, 9, 10, 11, 12};
      bag().counts[2] = new int[44];
      bag().ids[0] = new int[44];
      keys(48);
      for (int r = 0; r < needs.length; ++r) {
         // Slot 11 + r holds recipe r, and the first material is set one short so the first try
         // fails.
         bag().counts[2][11 + r] = 1;
         for (int m = 0; m < needs[r].length; m += 2) {
            bag().counts[2][needs[r][m]] = needs[r][m + 1] - (m == 0 ? 1 : 0);
         }
         keys(-1, -5);
         if (r > 0) {
            key(-2);
         }
         keys(-5, -5, -5);
         assertEquals("recipe " + r, 3, getInt(shop(), "alchemyStep"));
         // One more of the first material meets the recipe. Afterwards slots 0 to 10 must all be
         // empty, which shows the exact amounts were taken.
         ++bag().counts[2][needs[r][0]];
         keys(-5, -5, -5);
         assertEquals("recipe " + r, 2, getInt(shop(), "alchemyStep"));
         for (int m = 0; m < 11; ++m) {
            assertEquals("recipe " + r + " material " + m, 0, bag().counts[2][m]);
         }
         assertEquals("recipe " + r, 1, products[r] > 0 ? held(0, products[r]) : bag().counts[2][-products[r] - 1]);
         key(-5);
      }
   }
}
