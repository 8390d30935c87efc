/*
 * Keeps the party's bag as parallel id and count grids of three rows of 44 slots; rows 0 and 1
 * stack by id through put and take, while row 2 has fixed ids and only its counts change. getName
 * looks names up in GameState's tables and keyItems, so those must be read before it is called.
 */
package com.game;

/**
 * The party's shared bag: ids and counts per row, row 0 items, row 1 equipment and row 2 key
 * items. Row 2 has one slot per key item, so its ids never change: id = slot + 1.
 */
public final class Inventory {
   public int[][] ids = new int[3][44];
   public int[][] counts = new int[3][44];

   public Inventory() {
      // Row 2 ids are set once here, so slot i always means key item i + 1.
      for (int i = 0; i < this.ids[2].length; ++i) {
         this.ids[2][i] = i + 1;
      }
   }

   /** The name of what lies in the slot, or null when it is empty. */
   public final String getName(int row, int slot) {
      // A slot counts as empty on id 0 or a count of 0 or less, so a key item slot with count 0
      // names nothing.
      if (this.ids[row][slot] == 0 || this.counts[row][slot] <= 0) {
         return null;
      }
      switch (row) {
      case 0:
         return GameState.itemTable.get(this.ids[row][slot]).name;
      case 1:
         return GameState.equipTable.get(this.ids[row][slot]).name;
      default:
         // Row 2 names come from keyItems by slot, not through a table lookup.
         return GameState.keyItems[slot].name;
      }
   }

   /** Uses up one item of row 0. */
   public final void consume(int id) {
      this.take(0, id);
   }

   /** Puts one piece of equipment in row 1. */
   public final void add(int id) {
      this.put(1, id);
   }

   /** Takes one piece of equipment out of row 1. */
   public final void remove(int id) {
      this.take(1, id);
   }

   /** Puts one item, a product of alchemy, in row 0. */
   public final void addProduct(int id) {
      this.put(0, id);
   }

   /** Adds one key item to row 2. */
   public final void addItem(int id) {
      // id runs from 1 to 44; outside that range this throws ArrayIndexOutOfBoundsException.
      ++this.counts[2][id - 1];
   }

   /** Stacks onto the slot holding id, else takes the first free slot; a full row takes nothing. */
   private void put(int row, int id) {
      int free = -1;
      for (int i = 0; i < this.ids[row].length; ++i) {
         // An existing stack anywhere in the row wins over an earlier free slot, because free is
         // only used after the full scan.
         if (this.ids[row][i] == id) {
            ++this.counts[row][i];
            return;
         }
         if (this.ids[row][i] == 0 && free < 0) {
            free = i;
         }
      }
      // With no match and no free slot the item is dropped without notice.
      if (free >= 0) {
         this.ids[row][free] = id;
         this.counts[row][free] = 1;
      }
   }

   /** Takes one from the first slot holding id and frees the slot once it is empty. */
   private void take(int row, int id) {
      for (int i = 0; i < this.ids[row].length; ++i) {
         if (this.ids[row][i] == id) {
            // At zero the id is cleared too, so put can reuse the slot.
            if (--this.counts[row][i] <= 0) {
               this.counts[row][i] = 0;
               this.ids[row][i] = 0;
            }
            return;
         }
      }
   }
}
