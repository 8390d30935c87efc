package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the game's map, scripting and battle engine, which is not in this repository.
 * It shows the current scene's number and name and the party's actors; the arrow keys (and 2, 4,
 * 6, 8) move the leader, the left soft key opens the pause menu, the right soft key the system
 * list, and in place of the map's shopkeepers the digit keys 1, 3, 5, 7, 9 and 0 open the shop
 * and board modes 0, 1, 4, 2, 5 and 6.
 */
public final class FieldScreen {
   private static final int[] SHOP_KEYS = new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
   private static final int[] SHOP_TYPES = new int[]{0, 1, 4, 2, 5, 6};

   public final void paint(Graphics g) {
      g.setColor(0x1f3f2f);
      g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.setColor(16777215);
      int scene = GameState.saveData.mapId;
      GraphicsUtil.drawText(g, "场景 " + scene + " " + GameState.mapTable.get(scene).name, 6, 6, 0);
      for (int i = 0; i < GameState.party.length; ++i) {
         Actor actor = GameState.party[i].actor;
         g.setColor(i == 0 ? 0xe0c040 : 0x80a0e0);
         g.fillRect(actor.x - 6, actor.y - 16, 12, 16);
         g.setColor(16777215);
         GraphicsUtil.drawText(g, GameState.party[i].name, actor.x, actor.y + 2, Graphics.TOP | Graphics.HCENTER);
      }
      GraphicsUtil.drawText(g, "左软键 菜单   右软键 系统", 6, GameState.screenHeight - 40, 0);
      GraphicsUtil.drawText(g, "1材料 3装备 5药铺 7济世榜 9成就 0炼丹", 6, GameState.screenHeight - 22, 0);
   }

   public final void handleKey(int key) {
      Actor leader = GameState.party[0].actor;
      switch (key) {
      case -1:
      case Canvas.KEY_NUM2:
         leader.setPosition(leader.x, leader.y - 8);
         return;
      case -2:
      case Canvas.KEY_NUM8:
         leader.setPosition(leader.x, leader.y + 8);
         return;
      case -3:
      case Canvas.KEY_NUM4:
         leader.setPosition(leader.x - 8, leader.y);
         return;
      case -4:
      case Canvas.KEY_NUM6:
         leader.setPosition(leader.x + 8, leader.y);
         return;
      case -6:
         this.openMenu(1);
         return;
      case -7:
         this.openMenu(2);
         return;
      }
      for (int i = 0; i < SHOP_KEYS.length; ++i) {
         if (key == SHOP_KEYS[i]) {
            GameCanvas.shop.setMode(SHOP_TYPES[i], 0);
            GameCanvas.subState = 3;
         }
      }
   }

   /** Stores every actor's position and state, as the menus put them back on leaving. */
   private void openMenu(int subState) {
      for (int i = 0; i < GameState.party.length; ++i) {
         GameState.savedX[i] = GameState.party[i].actor.x;
         GameState.savedY[i] = GameState.party[i].actor.y;
         GameState.savedStates[i] = GameState.party[i].actor.getState();
      }
      GameCanvas.menuOpen = true;
      GameCanvas.subState = subState;
   }
}
