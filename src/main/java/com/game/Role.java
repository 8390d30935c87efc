/*
 * Keeps one party member's figures and derives the dependent ones from level, boosts and worn
 * equipment ids. levelUp sets base attack and nextExp, then calls updateLimits for the HP and MP
 * caps and updateStats for the rest. updateStats reads baseAttack, so it must run after levelUp
 * has set it. Worn pieces are looked up again from their ids in GameState.equipTable on every
 * call.
 */
package com.game;

/** A member of the party: figures, worn equipment, skills and the figure on the field. */
public final class Role {
   public String name;
   public int portrait;
   public int level;
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int exp;
   public int nextExp;
   public int attack;
   public int baseAttack;
   public int attackMin;
   public int attackMax;
   public int defense;
   public int crit;
   public int dodge;
   public int attackBoosts;
   public int hpBoosts;
   public int mpBoosts;
   public int levelBoosts;
   public int weaponId;
   public int armorId;
   public int necklaceId;
   public int treasureId;
   /** Worn pieces by slot: 0 weapon, 1 armour, 2 necklace, 3 treasure; null where none is worn. */
   public MenuItem[] equipment = new MenuItem[4];
   public int[] skills = new int[8];
   public int[] skillLevels = new int[8];
   public int[] skillExp = new int[8];
   public Actor actor = new Actor();
   /** The shared bag; only the hero, roles[0], carries it. */
   public Inventory inventory;
   public int money;

   /** Sets the figures of the current level: base attack (with the +400 boosts) and nextExp. */
   public final void levelUp() {
      // Example: level 10 with no boosts gives 20 + 100 = 120, and each attack boost adds 400.
      this.baseAttack = 20 + this.level * 10 + this.attackBoosts * 400;
      this.attack = this.baseAttack;
      // Level 5 needs 500 exp.
      this.nextExp = this.level * 100;
      this.updateLimits();
      this.updateStats();
   }

   /** maxHp and maxMp from the level, with 350 HP and 150 MP for each boost taken. */
   public final void updateLimits() {
      this.maxHp = 100 + this.level * 40 + this.hpBoosts * 350;
      this.maxMp = 50 + this.level * 15 + this.mpBoosts * 150;
      // Lowering a cap, as when a boost count drops, clamps the current HP or MP down to it;
      // raising a cap never fills them.
      if (this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }
      if (this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }
   }

   /** Attack range, defence, crit and dodge from the level and the worn equipment. */
   public final void updateStats() {
      // Ids are listed in the order of the equipment array (weapon, armour, necklace, treasure),
      // and id 0 leaves that slot empty.
      int[] worn = new int[]{this.weaponId, this.armorId, this.necklaceId, this.treasureId};
      this.attackMin = this.baseAttack;
      this.defense = 5 + this.level * 3;
      this.crit = 5 + this.level / 5;
      this.dodge = 5 + this.level / 5;
      for (int i = 0; i < worn.length; ++i) {
         // The array is rebuilt from the ids on every call, so changing an id and calling
         // updateStats is enough to swap a piece.
         this.equipment[i] = worn[i] == 0 ? null : GameState.equipTable.get(worn[i]);
         if (this.equipment[i] != null) {
            this.attackMin += this.equipment[i].attack;
            this.defense += this.equipment[i].defense;
            this.crit += this.equipment[i].crit;
            this.dodge += this.equipment[i].dodge;
         }
      }
      // The spread is always exactly 10 above attackMin.
      this.attackMax = this.attackMin + 10;
   }
}
