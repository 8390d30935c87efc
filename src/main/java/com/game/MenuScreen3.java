/*
 * Runs the title menu as a small state machine held in the byte state. handleKey moves between
 * these screens: a splash prompt, the seven-entry menu, paged help and about texts, a sound
 * toggle, and two exit screens. paint draws whichever state is current. The constructor loads
 * every logo and cover image up front and preselects the continue entry when a save exists.
 * handleKey and paint share selected, scrollOffset, wrappedLines and soundStatus, and the text
 * pages rely on the key handler filling wrappedLines before the state changes. Starting or loading
 * a game hands control to the game and then frees this screen's images.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;

// Title menu screen with splash, help, about, settings and exit confirmation
public final class MenuScreen3 extends ImageLoader {
   // Lines are separated by the letter 'n' for the text wrapper
   private String aboutText = "开发商：示范软件工作室n客服电话：010-12345678n客服邮箱：support@studio.examplen示范软件工作室为落跑驸马行侠记游戏的软件著作权人。授权样例网络运营商在中国大陆从事本游戏的商业运营。样例网络运营商同时负责处理本游戏运营的相关客户服务及技术支持。n";
   /**
    * Upper bound for selected, which wraps within 0..6. paint draws buttonImages.length - 1 = 7
    * buttons, one per entry.
    */
   private static byte menuCount = 7;
   /**
    * Index of the highlighted entry. The confirm switch maps 0 to new game, 1 to continue, 2 to
    * more games, 3 to settings, 4 to about, 5 to help and 6 to exit.
    */
   private byte selected = 0;
   /**
    * 0 splash, 1 menu, 2 help, 3 about, 4 settings, 6 exit question, 7 final exit screen; paint
    * also handles 5.
    */
   private byte state = 0;
   private Image[] bannerImages = new Image[1];
   /**
    * Slots 0..6 hold the entry labels, and slot 7 holds the shared button background that sets
    * each button's width and height.
    */
   private Image[] buttonImages = new Image[8];
   private Image[] coverImages = new Image[3];
   /**
    * Page index for the help and about texts, kept within 0..2 by handleKey and reset to 0 when
    * leaving either page.
    */
   private int scrollOffset;
   /**
    * Sound label shown in settings, rebuilt both on entering that screen and on each toggle.
    */
   private String soundStatus = "";
   public static String controlHelp = "方向键上下左右,数字键(2,4,6,8)控制人物移动,OK键,5键开启对话,商店";
   /**
    * Filled by handleKey just before switching to state 2 or 3, because paint reads its length in
    * those states.
    */
   private String[] wrappedLines;
   private Image logoImage = GraphicsUtil.loadImage("/logo/pslogo.png");
   /**
    * Corner and centre pictures for states 5, 6 and 7.
    */
   private Image[] logoImages = new Image[5];
   /**
    * Both paint and handleKey advance this, and paint shows the prompt only while it equals 1.
    */
   private byte splashStep = 0;

   public MenuScreen3() {
      for(int i = 0; i < this.logoImages.length; ++i) {
         this.logoImages[i] = GraphicsUtil.loadImage("/logo/a_" + i + ".png");
      }

      // With a save present the cursor starts on continue (1) instead of new game (0).
      if (MenuScreen2.hasSave(GameState.recordStore, GameState.recordStoreName)) {
         this.selected = 1;
      }

      for(int i = 0; i < this.bannerImages.length; ++i) {
         this.bannerImages[i] = GraphicsUtil.loadImage("/cover/m_" + i + ".png");
      }

      for(int i = 0; i < this.coverImages.length; ++i) {
         this.coverImages[i] = GraphicsUtil.loadImage("/cover/uuu" + i + ".png");
      }

      for(int i = 0; i < this.buttonImages.length; ++i) {
         this.buttonImages[i] = GraphicsUtil.loadImage("/cover/z" + i + ".png");
      }

   }

   /**
    * The digit keys share branches with the negative device codes, so both key sets act alike. -7
    * returns from every sub-screen to the menu.
    */
   public final void handleKey(int key) {
      // Each state reads the key differently. Only the menu state can start a game or enter
      // another screen.
      switch(this.state) {
      case 0:
         // Any key leaves the splash for the menu.
         ++this.splashStep;
         this.state = 1;
         break;
      case 1:
         switch(key) {
         case -7:
            this.state = 1;
            break;
         case -5:
         case Canvas.KEY_NUM5:
            switch(this.selected) {
            case 0:
               // Music stops before the new game starts. Images are released only after startGame
               // has taken over.
               GameCanvas.soundPlayer.stop();
               GameState.newGame();
               GameCanvas.startGame();
               this.releaseImages();
               break;
            case 1:
               // The save is checked again here. Without one, confirming does nothing and the menu
               // stays open.
               if (MenuScreen2.hasSave(GameState.recordStore, GameState.recordStoreName)) {
                  GameState.loadGame();
                  this.releaseImages();
               }
               break;
            case 2:
               GameCanvas.openMoreGames();
               break;
            case 3:
               // The label is built on entry so settings shows the current value at once.
               if (SoundSettings.soundOn == 1) {
                  this.soundStatus = "声音：开 ";
               } else {
                  this.soundStatus = "声音：关 ";
               }

               this.state = 4;
               break;
            case 4:
               // Text is wrapped to 250 px so it fits the 265 px clip window that paint sets.
               this.wrappedLines = GraphicsUtil.wrapText(this.aboutText, 250);
               this.state = 3;
               break;
            case 5:
               this.wrappedLines = GraphicsUtil.wrapText(controlHelp, 250);
               this.state = 2;
               break;
            default:
               break;
            case 6:
               this.state = 6;
            }
            break;
         // Left and down both step forward, while right and up step back, and selection wraps:
         // from 6, forward gives 0, and from 0, back gives 6.
         case -4:
         case Canvas.KEY_NUM6:
            ++this.selected;
            if (this.selected > menuCount - 1) {
               this.selected = 0;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            --this.selected;
            if (this.selected < 0) {
               this.selected = (byte)(menuCount - 1);
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            ++this.selected;
            if (this.selected > menuCount - 1) {
               this.selected = 0;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            --this.selected;
            if (this.selected < 0) {
               this.selected = (byte)(menuCount - 1);
            }
         }

         return;
      case 2:
         switch(key) {
         case -7:
            this.state = 1;
            this.scrollOffset = 0;
            break;
         case -2:
         case Canvas.KEY_NUM8:
            // The cap of 2 allows three pages, so the text can shift up by at most 2 × 153 = 306
            // px.
            if (this.scrollOffset < 2) {
               ++this.scrollOffset;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         }

         return;
      case 3:
         switch(key) {
         case -7:
            this.state = 1;
            this.scrollOffset = 0;
            break;
         case -2:
         case Canvas.KEY_NUM8:
            if (this.scrollOffset < 2) {
               ++this.scrollOffset;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         }

         return;
      case 4:
         switch(key) {
         case -7:
            this.state = 1;
            return;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            // Confirm flips soundOn between 1 and 0. Turning it on restarts track 0, and turning
            // it off stops the player. The case then falls into default and returns.
            if (SoundSettings.soundOn == 1) {
               SoundSettings.soundOn = 0;
               GameCanvas.soundPlayer.stop();
               this.soundStatus = "声音：关";
            } else {
               SoundSettings.soundOn = 1;
               this.soundStatus = "声音：开";
               GameCanvas.soundPlayer.play(0);
            }
         default:
            return;
         }
      case 5:
         switch(key) {
         case -7:
            this.state = 1;
            return;
         case -6:
         case -5:
         // Confirm opens more games and leaves the state unchanged.
         case Canvas.KEY_NUM5:
            GameCanvas.openMoreGames();
         default:
            return;
         }
      case 6:
         switch(key) {
         case -7:
            this.state = 1;
            return;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            // Confirm moves on to the final exit screen; back returns to the menu.
            this.state = 7;
         default:
            return;
         }
      case 7:
         switch(key) {
         // Here the back key exits the game. If exitGame throws, the trace is printed and the
         // screen stays in state 7.
         case -7:
            try {
               GameCanvas.exitGame(true);
            } catch (MIDletStateChangeException e) {
               e.printStackTrace();
            }
            break;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            GameCanvas.openMoreGames();
         }
      }

   }

   public final void paint(Graphics g) {
      switch(this.state) {
      case 0:
         // The first paint only advances splashStep and draws nothing, so the logo and prompt
         // appear from the second frame on.
         switch(this.splashStep) {
         case 0:
            ++this.splashStep;
            break;
         case 1:
            g.drawImage(this.logoImage, 0, 0, 0);
            // 16777215 is 0xFFFFFF, white. The prompt is centred with its bottom 10 px above the
            // screen edge.
            g.setColor(16777215);
            GraphicsUtil.drawText(g, "按任意键继续...", GameState.screenWidth >> 1, GameState.screenHeight - 10, Graphics.BOTTOM|Graphics.HCENTER);
         }

         return;
      case 1:
         // The menu clears to black, then draws the banner and the top frame before the buttons.
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.drawImage(this.bannerImages[0], 0, 0, 0);

         // Button i sits at x = 45 + i × (w + 3), where w is the background width. With w = 30,
         // button 2 lands at 45 + 60 + 6 = 111.
         for(int i = 0; i < this.buttonImages.length - 1; ++i) {
            g.drawImage(GameCanvas.resources.frameImages[1], 1, 4, 0);
            // The left corner is followed by an edge piece, and a second edge piece is placed to
            // end just inside the mirrored right corner.
            g.drawImage(GameCanvas.resources.frameImages[2], 1 + GameCanvas.resources.frameImages[1].getWidth(), 5, 0);
            g.drawImage(GameCanvas.resources.frameImages[2], GameState.screenWidth - GameCanvas.resources.frameImages[1].getWidth() - 1 - GameCanvas.resources.frameImages[2].getWidth(), 5, 0);
            // The right corner is the left corner image turned half round.
            g.drawRegion(GameCanvas.resources.frameImages[1], 0, 0, GameCanvas.resources.frameImages[1].getWidth(), GameCanvas.resources.frameImages[1].getHeight(), Sprite.TRANS_ROT180, GameState.screenWidth - 1 - GameCanvas.resources.frameImages[1].getWidth(), 4, 0);
            // The selected button is drawn 12 px lower (y 27 against 15). Its two strips from
            // frameImages[4] are 16 px tall instead of 5, so they reach down to it.
            if (i == this.selected) {
               g.drawImage(this.buttonImages[7], 45 + i * this.buttonImages[7].getWidth() + i * 3, 27, 0);
               g.drawRegion(GameCanvas.resources.frameImages[4], 0, 0, GameCanvas.resources.frameImages[4].getWidth(), 16, Sprite.TRANS_NONE, 45 + i * this.buttonImages[7].getWidth() + i * 3 + 5, 5 + GameCanvas.resources.frameImages[2].getHeight(), 0);
               g.drawRegion(GameCanvas.resources.frameImages[4], 0, 0, GameCanvas.resources.frameImages[4].getWidth(), 16, Sprite.TRANS_NONE, 45 + i * this.buttonImages[7].getWidth() + i * 3 + 22, 5 + GameCanvas.resources.frameImages[2].getHeight(), 0);
               // The label is centred horizontally at the button's x plus the width of
               // frameImages[3]. Vertically it sits at the button's mid-height plus 2 px.
               g.drawImage(this.buttonImages[i], 45 + i * this.buttonImages[7].getWidth() + i * 3 + GameCanvas.resources.frameImages[3].getWidth(), 27 + this.buttonImages[7].getHeight() / 2 + 2, Graphics.VCENTER|Graphics.HCENTER);
            } else {
               g.drawImage(this.buttonImages[7], 45 + i * this.buttonImages[7].getWidth() + i * 3, 15, 0);
               g.drawRegion(GameCanvas.resources.frameImages[4], 0, 0, GameCanvas.resources.frameImages[4].getWidth(), 5, Sprite.TRANS_NONE, 45 + i * this.buttonImages[7].getWidth() + i * 3 + 5, 5 + GameCanvas.resources.frameImages[2].getHeight(), 0);
               g.drawRegion(GameCanvas.resources.frameImages[4], 0, 0, GameCanvas.resources.frameImages[4].getWidth(), 5, Sprite.TRANS_NONE, 45 + i * this.buttonImages[7].getWidth() + i * 3 + 22, 5 + GameCanvas.resources.frameImages[2].getHeight(), 0);
               g.drawImage(this.buttonImages[i], 45 + i * this.buttonImages[7].getWidth() + i * 3 + GameCanvas.resources.frameImages[3].getWidth(), 15 + this.buttonImages[7].getHeight() / 2 + 2, Graphics.VCENTER|Graphics.HCENTER);
            }
         }

         return;
      case 2:
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.setColor(16777215);
         // The title is centred by subtracting half its measured width from the screen middle.
         GraphicsUtil.drawText(g, "帮助", GameState.screenWidth / 2 - TextMeasure.getInstance().stringWidth("帮助") / 2, GameState.offsetY - 4, Graphics.TOP|Graphics.LEFT);
         g.setColor(16777215);
         // The clip keeps the scrolled text inside a 265 × 153 window. A page shift of 153 px
         // therefore replaces exactly one window.
         g.setClip(GameState.offsetX + 2, GameState.offsetY + 28, 265, 153);

         // Lines above or below the window are still drawn but clipped away.
         for(int i = 0; i < this.wrappedLines.length; ++i) {
            // Each line sits 17 px below the one before, and the whole block moves up 153 px per
            // page.
            GraphicsUtil.drawText(g, this.wrappedLines[i], GameState.offsetX + 8, GameState.offsetY + 42 + i * 17 - this.scrollOffset * 153, Graphics.BOTTOM|Graphics.LEFT);
         }

         // The clip is restored so the icon below is not cut off.
         g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
         // The icon's right edge sits half its own width from the screen's right edge. Its centre
         // line is one iconImages[25] height above the bottom.
         g.drawImage(GameCanvas.resources.iconImages[26], GameState.screenWidth - GameCanvas.resources.iconImages[26].getWidth() / 2, GameState.screenHeight - GameCanvas.resources.iconImages[25].getHeight(), Graphics.VCENTER|Graphics.RIGHT);
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.setColor(16777215);
         GraphicsUtil.drawText(g, "关于", GameState.screenWidth / 2 - TextMeasure.getInstance().stringWidth("帮助") / 2, 5, Graphics.TOP|Graphics.LEFT);
         // The about page uses the same window and line spacing as help, shifted 30 px higher.
         g.setClip(GameState.offsetX + 2, GameState.offsetY + 28 - 30, 265, 153);

         for(int i = 0; i < this.wrappedLines.length; ++i) {
            GraphicsUtil.drawText(g, this.wrappedLines[i], GameState.offsetX + 8, GameState.offsetY + 42 - 30 + i * 17 - this.scrollOffset * 153, Graphics.BOTTOM|Graphics.LEFT);
         }

         g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.drawImage(GameCanvas.resources.iconImages[26], GameState.screenWidth - GameCanvas.resources.iconImages[26].getWidth() / 2, GameState.screenHeight - GameCanvas.resources.iconImages[25].getHeight(), Graphics.VCENTER|Graphics.RIGHT);
         break;
      case 4:
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.setColor(16777215);
         GraphicsUtil.drawText(g, "设置", GameState.screenWidth / 2 - TextMeasure.getInstance().stringWidth("帮助") / 2, GameState.offsetY - 4, Graphics.TOP|Graphics.LEFT);
         g.setColor(16777215);
         g.drawImage(GameCanvas.resources.iconImages[26], GameState.screenWidth - GameCanvas.resources.iconImages[26].getWidth() / 2, GameState.screenHeight - GameCanvas.resources.iconImages[25].getHeight(), Graphics.VCENTER|Graphics.RIGHT);
         // Subtraction binds before >>, so x = (screenWidth − textWidth) / 2. For example, a 240
         // px screen and a 60 px label give 90.
         GraphicsUtil.drawText(g, this.soundStatus, GameState.screenWidth - GameState.font.stringWidth(this.soundStatus) >> 1, GameState.offsetY + 100, Graphics.BOTTOM|Graphics.LEFT);
         break;
      case 5:
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         // A centre logo plus bottom-left and bottom-right pictures, each anchored to its screen
         // corner.
         g.drawImage(this.logoImages[4], GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER|Graphics.VCENTER);
         g.drawImage(this.logoImages[1], 0, GameState.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
         g.drawImage(this.logoImages[0], GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
         break;
      case 6:
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.setColor(16777215);
         // The question's top edge sits on the vertical middle, horizontally centred.
         g.drawString("是否退出游戏？", GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.TOP|Graphics.HCENTER);
         g.drawImage(this.logoImages[1], 0, GameState.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
         g.drawImage(this.logoImages[0], GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
         break;
      case 7:
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         // Like state 5, but the corners use images 3 and 2.
         g.drawImage(this.logoImages[4], GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER|Graphics.VCENTER);
         g.drawImage(this.logoImages[3], 0, GameState.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
         g.drawImage(this.logoImages[2], GameState.screenWidth, GameState.screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
      }

   }

   /**
    * Drops references to the menu images so they can be collected, then asks GameCanvas to release
    * its resources and requests a collection. logoImages is kept. The null checks make a second
    * call harmless, but the menu state of paint needs these arrays, so this must run only when
    * leaving the menu.
    */
   private void releaseImages() {
      this.logoImage = null;
      if (this.bannerImages != null) {
         for(int i = 0; i < this.bannerImages.length; ++i) {
            this.bannerImages[i] = null;
         }
      }

      this.bannerImages = null;
      if (this.buttonImages != null) {
         for(int i = 0; i < this.buttonImages.length; ++i) {
            this.buttonImages[i] = null;
         }
      }

      this.buttonImages = null;
      if (this.coverImages != null) {
         for(int i = 0; i < this.coverImages.length; ++i) {
            this.coverImages[i] = null;
         }
      }

      this.coverImages = null;
      GameCanvas.releaseResources();
      this.wrappedLines = null;
      System.gc();
   }
}
