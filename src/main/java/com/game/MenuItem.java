/*
 * A plain record with public fields and no behaviour: each table row or menu entry fills only the
 * fields its screens read, and the others keep their zero or null defaults.
 */
package com.game;

/**
 * One row of the game's data tables (items, equipment, key items, skills, quests and scenes) and
 * one entry of a menu list. Each table fills the fields its screens read.
 */
public final class MenuItem {
   /**
    * A byte, so an id above 127 would wrap to a negative value.
    */
   public byte id;
   public String name;
   public String description;
   public int price;
   /** 0 potion (bag row 0), 1-4 equipment (row 1), 5 key item sold by the shop, 6 quest item. */
   public int category;
   public int quantity;
   /** Item use type 1-10, see MenuScreen2.handleKey. */
   public int type;
   public int hpValue;
   public int mpValue;
   /** Equipment slot code: 1 weapon, 2 treasure, 3 necklace, 4 armour. */
   public int slot;
   /** Level needed to wear a piece of equipment. */
   public int level;
   public int attack;
   public int defense;
   public int crit;
   public int dodge;
   /** Quest title. */
   public String title;
   /** 1 where a scene allows saving. */
   public int saveFlag;
}
