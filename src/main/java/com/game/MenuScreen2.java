/*
 * Runs an in-game menu drawn on a J2ME Graphics. A six-tab bar opens party stats, an inventory
 * with item use, a skill list, an equipment changer and a quest page. A separate five-row menu,
 * driven by paintMenu and handleMenuKey, covers saving, loading, sound, help and returning. Key
 * handlers move indices and flags, and the paint methods read them every frame; some paint
 * branches also write state that the next key press depends on, such as maxIndex, selectedSlot and
 * the unequip step. Party, inventory and lookup tables come from static GameState, and saves go to
 * a RecordStore with save data in record 1 and role data in record 2.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import unnamed.SaveData;

public final class MenuScreen2 {

    /**
     * Shared art indexed by number; initImages loads only indices 0 to 19, from /ui/ju0.png to
     * /ui/ju19.png. The quest page reads the same kind of array through GameCanvas.menu rather
     * than through this instance.
     */
    public Image[] uiImages;
    /**
     * Equipment candidates rebuilt by refreshItemList. Entries 0 to itemCount - 1 hold the items
     * that fit the slot in selectedIndex, and the rest stay null; itemIndex points into it during
     * the equipment flow.
     */
    private MenuItem[] menuItems;
    /**
     * Digit strip for the level number on the status page, drawn with 13 by 13 cells; the other
     * numbers use iconImages[2] with 6 by 7 cells.
     */
    public Image numberFont;
    /**
     * Labels for the five menu rows. Only index 2 is read, in the sound overlay of paintMenu,
     * where its trailing spaces put a gap before the 开 or 关 suffix.
     */
    private String[] menuLabels;
    /**
     * Portraits loaded from /ui/tx_0.png to /ui/tx_3.png and picked by the shown member's portrait
     * value on the status page.
     */
    private Image[] tabImages;
    /**
     * Corner image for the type-4 frame drawn behind the quest title.
     */
    private Image titleImage;
    /**
     * Arrow drawn between the lowest and highest attack values on the status page.
     */
    private Image arrowImage;
    /**
     * Icon set as used here: index 2 is the small digit strip, 4 to 6 are the inventory category
     * icons, 7 is the money icon and 1 is the image at the left of the skill page.
     */
    public Image[] iconImages;
    /**
     * Tab bar art: 1 and 2 build the top bar, 3 is one half of a tab, 4 is the connector strip,
     * and 5 to 10 are the labels of tabs 0 to 5.
     */
    public Image[] panelImages;
    /**
     * Anchor of the sub-screen layout. The three party cells start here and step right by
     * cellWidth + 7, so with the constructor values cell i starts at 83 + 52 * i.
     */
    private int originX;
    private int originY;
    /**
     * Size of each party cell; cellHeight is also subtracted or added when placing the panels
     * below the cells.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Panel anchor set by initImages: panelX is originX - 9, that is 74, and panelY is
     * GameState.contentTop.
     */
    private int panelX;
    private int panelY;
    /**
     * Highlighted row of the five-row menu, kept in 0..4 by wrapping in handleMenuKey.
     */
    private int rowIndex;
    /**
     * Arrow wobble in paintMenu: counts 0 to 5 and then back to 0, one step per paint.
     */
    private int animFrame;
    /**
     * While true, paint advances scrollStep once per frame and drawBackground slides the header
     * in; it is set when a tab opens and cleared when scrollStep reaches 5.
     */
    private boolean scrolling;
    private int scrollStep;
    /**
     * One entry per role, filled in the constructor from each role's actor state; it has room for
     * four roles.
     */
    private int[] slotValues;
    /**
     * Which sub-screen is shown while active: 1 stats, 2 inventory, 4 skills, 8 a toggle screen,
     * 18 quest, 21 leave, 22 equipment, 50 the save-slot list, and 100 set together with the help
     * lines.
     */
    private byte screenState;
    /**
     * False while the tab bar has focus, true once a tab's sub-screen has it; handleKey and paint
     * both branch on it first.
     */
    private boolean active;
    /**
     * Set when tab 5 starts its scene change, so that change runs once; reset and the load row of
     * handleMenuKey clear it again.
     */
    private boolean initialized;
    /**
     * Set by handleKey only in the press in which tab 5 starts its scene change, which keeps the
     * menu inactive; paint clears it at the start of every frame.
     */
    private boolean openedNow;
    /**
     * Flipped by select and -6 on screen 8, and cleared when the selection moves.
     */
    private boolean toggled;
    private boolean dirty;
    /**
     * Highlighted row of the current list: the rank among non-empty items on the inventory page,
     * the skill slot on the skill page, the equipment slot 0..3 on the equipment page and the row
     * on the save-slot list.
     */
    private byte selectedIndex;
    /**
     * On the inventory page paint uses it to count non-empty items; in the equipment flow it is
     * the highlighted candidate in menuItems.
     */
    private byte itemIndex;
    /**
     * Inventory category 0..2; descriptions come from itemTable for 0, equipTable for 1 and
     * GameState.keyItems for 2.
     */
    private byte categoryIndex;
    /**
     * Highest valid selectedIndex. The inventory and skill pages recompute it while painting, and
     * opening tabs 0 and 3 sets it to 4 and 3; on an empty inventory category it becomes -1.
     */
    private byte maxIndex;
    /**
     * Party member shown on the stats, skill and equipment pages, wrapped over
     * GameState.party.length.
     */
    private byte characterIndex;
    /**
     * Inventory step: 0 is the item list, 1 the use/back box, 2 choosing the target member.
     */
    private byte subMenu; // 二级菜单索引
    /**
     * Highlighted option inside a popup: 0 use and 1 back in the inventory box, or 0 change, 1
     * unequip and 2 back in the equipment box.
     */
    private int subIndex; // 三级菜单索引
    /**
     * Equipment page step: 0 the slot list, 1 the action box, 2 the chosen action, 3 the level
     * warning.
     */
    private int actionStep; // 当前操作流程
    /**
     * Raw inventory slot of the highlighted item. Paint writes it while drawing the list and
     * handleKey reads it when the item is used, so a press before the page's first paint sees the
     * previous value.
     */
    private int selectedSlot;
    /**
     * Holds two things: the number of valid entries in menuItems during the equipment flow, and
     * the party index of the target member while subMenu is 2 on the inventory page.
     */
    private int itemCount;
    /**
     * True while a save result or refusal message is shown; the next select press clears it and
     * closes the message.
     */
    private boolean saveDone;
    /**
     * True while the return confirmation is shown; the next select press sets GameCanvas.screenId
     * to 8.
     */
    private boolean confirmOpen;
    /**
     * Help text split into lines by GraphicsUtil.wrapText and drawn by drawScrollText.
     */
    private String[] lines;
    /**
     * Help page 0..2; each page moves the text up by 153 pixels, the height of the clip window.
     */
    private int scrollOffset;
    /**
     * Text for the save result box drawn by paintMenu.
     */
    private String message;
    private int pendingCode;
    /**
     * True once a row of the five-row menu has been opened; while false, handleMenuKey moves and
     * opens rows.
     */
    private boolean subMenuOpen;
    /**
     * Row opened last: 0 save, 1 load, 2 sound, 3 help, 4 return; paintMenu picks its overlay from
     * it.
     */
    private byte mode;
    /**
     * Shows the help overlay while mode is 3.
     */
    private boolean helpOpen;
    /**
     * Shows the sound overlay while mode is 2.
     */
    private boolean soundOpen;
    /**
     * Highlighted tab 0..5, wrapped by the left and right keys while inactive.
     */
    private int tabIndex;

    /**
     * Sets the layout constants, captures each role's actor state and allocates the image arrays
     * before initImages loads art into them; initImages reads originX, so the layout has to be set
     * first.
     */
    public MenuScreen2() {
        active = false;
        rowIndex = 0;
        originX = 83;
        originY = 47;
        cellWidth = 45;
        cellHeight = 17;
        scrollStep = 0;
        toggled = false;
        dirty = false;
        saveDone = false;
        confirmOpen = false;
        scrollOffset = 0;
        animFrame = 0;
        slotValues = new int[4];

        // Copies one state per role into the four-entry array.
        for (int i = 0; i < GameState.roles.length; i++) {
            slotValues[i] = GameState.roles[i].actor.getState();
        }

        iconImages = new Image[10];
        tabImages = new Image[4];
        panelImages = new Image[11];
        uiImages = new Image[44];
        initImages();
    }

    private void initImages() {
        // Derived from originX, so 83 - 9 = 74; panelY follows the top of the content area.
        panelX = originX - 9;
        panelY = GameState.contentTop;

        int i;
        for (i = 0; i < tabImages.length; ++i) {
            tabImages[i] = GraphicsUtil.loadImage("/ui/tx_" + i + ".png");
        }

        // uiImages.length - 24 is 20, so ju0 to ju19 are loaded and indices 20 to 43 are left as
        // they are.
        for (i = 0; i < uiImages.length - 24; ++i) {
            uiImages[i] = GraphicsUtil.loadImage("/ui/ju" + i + ".png");
        }

        titleImage = GraphicsUtil.loadImage("/ui/zd21.png");
        numberFont = ImageLoader.loadImage("/num02.png");
        arrowImage = GraphicsUtil.loadImage("/ui/jian.png");
        // Five row labels; index 2 carries trailing spaces for the sound overlay.
        menuLabels = new String[]{"存档", "读档", "声音     ", "帮助", "返回主菜单"};
    }

    /**
     * Draws one of three things: the tab bar while inactive, the open sub-screen while active and
     * screenState is not 21, or, while state 21 is set with initialized true, nothing but a drop
     * back to the tab bar. Some branches change state as they draw, so the next key press depends
     * on the last frame.
     */
    public final void paint(Graphics g) {
        // Cleared every frame; handleKey sets and reads it within one call, so it never carries
        // over into the next frame.
        openedNow = false;
        int i;
        if (!active) {
            // Six tabs; the four top-bar pieces are redrawn on every pass of the loop.
            for (i = 0; i < 6; ++i) {
                g.drawImage(panelImages[1], 1, 4, Graphics.TOP | Graphics.LEFT);
                g.drawImage(panelImages[2], 1 + panelImages[1].getWidth(), 5, Graphics.TOP | Graphics.LEFT);
                // The left pieces start at x 1 and the right ones are placed back from screenWidth
                // - 1 by their widths; the right end cap is the left one turned by 180 degrees.
                g.drawImage(panelImages[2], GameState.screenWidth - 1 - panelImages[1].getWidth() - panelImages[2].getWidth(), 5, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(panelImages[1], 0, 0, panelImages[1].getWidth(), panelImages[1].getHeight(), Sprite.TRANS_ROT180, GameState.screenWidth - 1 - panelImages[1].getWidth(), 4, Graphics.TOP | Graphics.LEFT);
                // The selected tab is drawn at y 27 with a 16-pixel connector and the others at y
                // 15 with a 5-pixel one, so the selected tab hangs lower.
                if (i == tabIndex) {
                    // Left x of tab i is 45 + 2 * i * w + 5 * i, with w the width of one tab half;
                    // for w = 20 and i = 2 that is 45 + 80 + 10 = 135. The shift binds after the
                    // multiply, giving 2 * i * w. The second half is the first mirrored and placed
                    // w to the right.
                    g.drawImage(panelImages[3], 45 + (i * panelImages[3].getWidth() << 1) + i * 5, 27, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(panelImages[3], 0, 0, panelImages[3].getWidth(), panelImages[3].getHeight(), Sprite.TRANS_MIRROR, 45 + (i * panelImages[3].getWidth() << 1) + panelImages[3].getWidth() + i * 5, 27, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(panelImages[4], 0, 0, panelImages[4].getWidth(), 16, Sprite.TRANS_NONE, 45 + (i * panelImages[3].getWidth() << 1) + i * 5 + 5, 5 + panelImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(panelImages[4], 0, 0, panelImages[4].getWidth(), 16, Sprite.TRANS_NONE, 45 + (i * panelImages[3].getWidth() << 1) + i * 5 + 22, 5 + panelImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                    // Label i + 5 is centred on the seam between the two halves, at x + w, and
                    // halfway down the tab plus 2.
                    g.drawImage(panelImages[i + 5], 45 + (i * panelImages[3].getWidth() << 1) + i * 5 + panelImages[3].getWidth(), 27 + panelImages[3].getHeight() / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    // Unselected tabs use the same x formula 12 pixels higher, with a 5-pixel
                    // connector.
                    g.drawImage(panelImages[3], 45 + (i * panelImages[3].getWidth() << 1) + i * 5, 15, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(panelImages[3], 0, 0, panelImages[3].getWidth(), panelImages[3].getHeight(), Sprite.TRANS_MIRROR, 45 + (i * panelImages[3].getWidth() << 1) + panelImages[3].getWidth() + i * 5, 15, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(panelImages[4], 0, 0, panelImages[4].getWidth(), 5, Sprite.TRANS_NONE, 45 + (i * panelImages[3].getWidth() << 1) + i * 5 + 5, 5 + panelImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(panelImages[4], 0, 0, panelImages[4].getWidth(), 5, Sprite.TRANS_NONE, 45 + (i * panelImages[3].getWidth() << 1) + i * 5 + 22, 5 + panelImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(panelImages[i + 5], 45 + (i * panelImages[3].getWidth() << 1) + i * 5 + panelImages[3].getWidth(), 15 + panelImages[3].getHeight() / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }

        } else if (screenState != 21) {
            // 展开动画，共 5 帧
            if (scrolling) {
                // Advances once per frame. When it reaches 5 the animation ends, so drawBackground
                // sees steps 1 to 4 and the content appears on the fifth frame.
                scrollStep++;
            }
            if (scrollStep == 5) {
                scrolling = false;
                scrollStep = 0;
            }
            drawBackground(g);
            // Content is drawn only after the open animation has finished.
            if (!scrolling) {
                switch (screenState) {
                    case 1: // 状态界面
                        // Three name cells are drawn whatever the party size.
                        for (i = 0; i < 3; ++i) {
                            drawFrame(g, originX + i * (cellWidth + 7), originY, cellWidth, cellHeight, 1, 16777215, uiImages[27]);
                        }

                        g.setColor(52187);
                        // Highlight fill under the cell of characterIndex, inset by 3 pixels.
                        g.fillRect(originX + 3 + characterIndex * (cellWidth + 7), originY + 3, cellWidth - 1, cellHeight - 1);
                        g.setColor(0);

                        for (i = 0; i < GameState.party.length; ++i) {
                            // Names are centred in their cells, one per party member.
                            GraphicsUtil.drawText(g, GameState.party[i].name, originX + 3 + i * (cellWidth + 7) + cellWidth / 2, originY + 2 + cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        // Upper panel height is 68 - cellHeight + 7, which is 58 with the
                        // constructor values.
                        drawFrame(g, originX, originY + cellHeight + 4, 150, 68 - cellHeight + 7, 1, 5787514, uiImages[27]);
                        drawFrame(g, originX, 130, 150, 76, 2, 5787514, uiImages[27]);
                        g.drawImage(uiImages[29], originX + 6, originY + 27, Graphics.TOP | Graphics.LEFT);
                        // A mirrored copy placed beside the original forms the portrait backdrop,
                        // and the portrait is centred on the left copy.
                        g.drawRegion(uiImages[29], 0, 0, uiImages[29].getWidth(), uiImages[29].getHeight(), Sprite.TRANS_MIRROR, originX + 6 + uiImages[29].getWidth(), originY + 27, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(tabImages[GameState.party[characterIndex].portrait], originX + uiImages[29].getWidth() / 2 + 18, originY + cellHeight + 7 + uiImages[29].getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(uiImages[30], originX + (uiImages[29].getWidth() << 1) + 25, originY + cellHeight + 13, Graphics.TOP | Graphics.LEFT);
                        // Level drawn with numberFont in 13 by 13 digits, bottom-centred.
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].level, originX + (uiImages[29].getWidth() << 1) + 70, originY + cellHeight + 12, numberFont, 13, 13, Graphics.BOTTOM | Graphics.HCENTER);

                        // Three row labels from uiImages 31 to 33, 10 pixels apart.
                        for (i = 0; i < 3; ++i) {
                            g.drawImage(uiImages[i + 31], originX + (uiImages[29].getWidth() << 1) + 15, originY + cellHeight + 13 + uiImages[30].getHeight() + 2 + i * 10, Graphics.TOP | Graphics.LEFT);
                        }

                        // Each row shows a current value and its maximum: the current one at
                        // originX + 2w + 25 and the maximum 25 pixels further right, with rows 10
                        // pixels apart for hp, mp and exp.
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].hp, originX + (uiImages[29].getWidth() << 1) + 25, originY + cellHeight + 13 + uiImages[30].getHeight(), iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].maxHp, originX + (uiImages[29].getWidth() << 1) + 50, originY + cellHeight + 13 + uiImages[30].getHeight(), iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].mp, originX + (uiImages[29].getWidth() << 1) + 25, originY + cellHeight + 13 + uiImages[30].getHeight() + 10, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].maxMp, originX + (uiImages[29].getWidth() << 1) + 50, originY + cellHeight + 13 + uiImages[30].getHeight() + 10, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].exp, originX + (uiImages[29].getWidth() << 1) + 25, originY + cellHeight + 13 + uiImages[30].getHeight() + 20, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].nextExp, originX + (uiImages[29].getWidth() << 1) + 50, originY + cellHeight + 13 + uiImages[30].getHeight() + 20, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        // Page title over the header backdrop; every sub-screen draws its title at
                        // this same point.
                        g.drawImage(uiImages[9], GameState.screenWidth / 2, 13 + (uiImages[5].getHeight() + uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);

                        // Four stat boxes stacked with a 4-pixel gap.
                        for (i = 0; i < 4; ++i) {
                            g.drawImage(uiImages[34], originX + 7, 133 + i * (uiImages[34].getHeight() + 4), Graphics.TOP | Graphics.LEFT);
                        }

                        g.setColor(16049801);
                        GraphicsUtil.drawText(g, "攻击", originX + 7 + uiImages[34].getWidth() / 2, 133 + uiImages[34].getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        // Attack is a range: the minimum right-aligned at +40, the arrow at +45
                        // and the maximum left-aligned at +50.
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].attackMin, originX + 7 + uiImages[34].getWidth() + 40, 130 + uiImages[34].getHeight() / 2, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawImage(arrowImage, originX + 7 + uiImages[34].getWidth() + 45, 135 + uiImages[34].getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].attackMax, originX + 7 + uiImages[34].getWidth() + 50, 130 + uiImages[34].getHeight() / 2, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawText(g, "防御", originX + 7 + uiImages[34].getWidth() / 2, 133 + uiImages[34].getHeight() + 4 + uiImages[34].getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].defense, originX + 7 + uiImages[34].getWidth() + 45, 130 + uiImages[34].getHeight() + 4 + uiImages[34].getHeight() / 2, iconImages[2], 6, 7, Graphics.VCENTER | Graphics.HCENTER);
                        // The shift binds after the add, so (h + 4) << 1 skips two rows; with h =
                        // 12 the third box sits at 133 + 32, plus half a box for centring.
                        GraphicsUtil.drawText(g, "暴击", originX + 7 + uiImages[34].getWidth() / 2, 133 + (uiImages[34].getHeight() + 4 << 1) + uiImages[34].getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].crit, originX + 7 + uiImages[34].getWidth() + 45, 130 + (uiImages[34].getHeight() + 4 << 1) + uiImages[34].getHeight() / 2, iconImages[2], 6, 7, Graphics.VCENTER | Graphics.HCENTER);
                        GraphicsUtil.drawText(g, "闪避", originX + 7 + uiImages[34].getWidth() / 2, 133 + (uiImages[34].getHeight() + 4) * 3 + uiImages[34].getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].dodge, originX + 7 + uiImages[34].getWidth() + 45, 130 + (uiImages[34].getHeight() + 4) * 3 + uiImages[34].getHeight() / 2, iconImages[2], 6, 7, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 2: // 物品背包
                        // Inventory page: category cells, a four-row list, a description box and
                        // the money of party member 0.
                        g.drawImage(uiImages[10], GameState.screenWidth / 2, 13 + (uiImages[5].getHeight() + uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);

                        for (i = 0; i < 3; ++i) {
                            drawFrame(g, originX + i * (cellWidth + 7), originY, cellWidth, cellHeight, 1, 16777215, uiImages[27]);
                        }

                        g.setColor(52187);
                        // Highlight under the category cell; it starts one pixel further left and
                        // is one pixel wider than the party-cell highlight on the other pages.
                        g.fillRect(originX + 2 + categoryIndex * (cellWidth + 7), originY + 3, cellWidth, cellHeight - 1);
                        g.drawImage(iconImages[4], originX + 2 + 0 * (cellWidth + 7) + cellWidth / 2, originY + cellHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(iconImages[5], originX + 2 + 1 * (cellWidth + 7) + cellWidth / 2, originY + cellHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(iconImages[6], originX + 2 + 2 * (cellWidth + 7) + cellWidth / 2, originY + cellHeight / 2 - 4, Graphics.TOP | Graphics.HCENTER);

                        // Four list rows 23 pixels apart; one page of four items spans 92 pixels.
                        for (i = 0; i < 4; ++i) {
                            drawFrame(g, originX - 2, panelY + 15 + i * 23, 152, 18, 3, 16777215, uiImages[40]);
                        }

                        drawFrame(g, originX - 2, panelY + 107, 155, 42, 1, 16777215, uiImages[27]);
                        g.drawImage(iconImages[7], panelX + 68, panelY + 157 + 7, Graphics.TOP | Graphics.LEFT);
                        // Money is read from party member 0 only.
                        GraphicsUtil.drawNumber(g, GameState.party[0].money, panelX + 86, panelY + 159 + 7, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        // itemIndex is reused as a counter of non-empty items, giving each its
                        // rank; maxIndex is derived from it after the loop.
                        itemIndex = 0;
                        // The loop runs over the slot count of category 0, whatever category is
                        // shown.
                        for (i = 0; i < GameState.roles[0].inventory.ids[0].length; ++i) {
                            g.setColor(0);
                            // The list clip is set again on every pass because the highlighted row
                            // below widens it to the full screen.
                            g.setClip(originX, panelY + 10, 198, 95);

                            // Slots with no name are skipped and not counted, so an item's rank
                            // ignores empty slots.
                            if (GameState.roles[0].inventory.getName(categoryIndex, i) != null) {
                                if (itemIndex != selectedIndex) {
                                    // Row y is the rank times 23, less 92 for each full page above
                                    // selectedIndex. With selectedIndex 5 the page shift is 92, so
                                    // rank 5 lands at panelY + 19 + 115 - 92, the second row.
                                    GraphicsUtil.drawText(g, GameState.roles[0].inventory.getName(categoryIndex, i), panelX + 18, panelY + 19 + itemIndex * 23 - 92 * (selectedIndex / 4), Graphics.TOP | Graphics.LEFT);
                                    GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[categoryIndex][i] + "个", panelX + 113, panelY + 19 + itemIndex * 23 - 92 * (selectedIndex / 4), Graphics.TOP | Graphics.LEFT);
                                } else {
                                    //画选中框
                                    drawFrame(g, panelX + 8, panelY + 15 + selectedIndex % 4 * 23 - 92 * (selectedIndex % 4 / 4), 152, 18, 3, 52187, uiImages[40]);
                                    g.setColor(0);
                                    GraphicsUtil.drawText(g, GameState.roles[0].inventory.getName(categoryIndex, i), panelX + 18, panelY + 19 + itemIndex * 23 - 92 * (selectedIndex / 4), Graphics.TOP | Graphics.LEFT);
                                    // Stores the raw slot of the highlighted item for handleKey,
                                    // which uses it when the item is used.
                                    selectedSlot = i;
                                    GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[categoryIndex][i] + "个", panelX + 113, panelY + 19 + itemIndex * 23 - 92 * (selectedIndex / 4), Graphics.TOP | Graphics.LEFT);
                                    // Clip widened so the description box outside the list is
                                    // visible.
                                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                    g.setColor(16049801);
                                    // Key items take their description from GameState.keyItems at
                                    // the raw slot index.
                                    if (categoryIndex != 2) {
                                        // 按类别查找物品说明
                                        String description;
                                        switch (categoryIndex) {
                                            case 0:
                                                // Id 0 marks an empty slot and gives no description.
                                                if (GameState.roles[0].inventory.ids[categoryIndex][i] != 0) {
                                                    description = GameState.itemTable.get(GameState.roles[0].inventory.ids[categoryIndex][i]).description;
                                                } else {
                                                    description = null;
                                                }
                                                break;
                                            case 1:
                                                if (GameState.roles[0].inventory.ids[categoryIndex][i] != 0) {
                                                    description = GameState.equipTable.get(GameState.roles[0].inventory.ids[categoryIndex][i]).description;
                                                } else {
                                                    description = null;
                                                }
                                                break;
                                            default:
                                                description = null;
                                                break;
                                        }
                                        GraphicsUtil.drawTextBox(g, description, panelX + 18, panelY + 111, 180, 37, 0);
                                    } else {
                                        GraphicsUtil.drawTextBox(g, GameState.keyItems[i].description, panelX + 18, panelY + 111, 180, 37, 0);
                                    }
                                }
                                ++itemIndex;
                            }
                        }
                        // Highest rank; with no visible items it is -1, which the down key checks
                        // before it takes a modulo.
                        maxIndex = (byte) (itemIndex - 1);
                        // Popup drawn over the list; its branches return, so nothing after this
                        // switch runs in that frame.
                        switch (subMenu) {
                            case 1: // 使用
                                g.setColor(5847464);
                                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                // Only category 0 gets the use box.
                                if (categoryIndex == 0) {
                                    drawFrame(g, panelX + 58, panelY + 90, 47, 53, 1, 13535547, uiImages[27]);
                                    g.setColor(52187);
                                    // The highlight steps 31 pixels per option, matching the
                                    // labels below at y 145 and 175.
                                    g.fillRect(panelX + 61, panelY + 93 + subIndex * 31, 46, 21);
                                    // Both options draw the same labels and differ only in the
                                    // highlight position. The labels use absolute y values, and
                                    // both are centred by the width of 使用.
                                    if (subIndex == 0) {
                                        g.setColor(0);
                                        GraphicsUtil.drawText(g, "使用", panelX + 58 + (50 - TextMeasure.getInstance().stringWidth("使用")) / 2, 145 + (30 - TextMeasure.getInstance().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        GraphicsUtil.drawText(g, "返回", panelX + 58 + (50 - TextMeasure.getInstance().stringWidth("使用")) / 2, 175 + (30 - TextMeasure.getInstance().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        return;
                                    }
                                    if (subIndex == 1) {
                                        g.setColor(0);
                                        GraphicsUtil.drawText(g, "使用", panelX + 58 + (50 - TextMeasure.getInstance().stringWidth("使用")) / 2, 145 + (30 - TextMeasure.getInstance().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        GraphicsUtil.drawText(g, "返回", panelX + 58 + (50 - TextMeasure.getInstance().stringWidth("使用")) / 2, 175 + (30 - TextMeasure.getInstance().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                        return;
                                    }
                                }
                                break;
                            case 2: // 选择使用角色
                                // In this step itemCount is the target member, so the highlight
                                // moves 50 pixels per member.
                                switch (subIndex) {
                                    case 0:
                                        g.setColor(20844);
                                        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                                        // Box height grows by 50 for each party member.
                                        drawFrame(g, panelX + 58, panelY + 44, 70, 50 * GameState.party.length, 1, 13535547, uiImages[27]);
                                        g.setColor(52187);
                                        g.fillRect(panelX + 61, itemCount * 50 + 103, 69, 46);

                                        System.out.println("temIndex=" + itemCount);
                                        // Each member shows name, hp over maxHp and mp over maxMp;
                                        // current values are right-aligned at +90 and maximums
                                        // left-aligned at +93.
                                        for (int num = 0; num < GameState.party.length; ++num) {
                                            g.setColor(0);
                                            GraphicsUtil.drawText(g, GameState.party[num].name, panelX + 63 + (60 - TextMeasure.getInstance().stringWidth(GameState.party[num].name)) / 2, 102 + num * 50, 0);
                                            GraphicsUtil.drawNumber(g, GameState.party[num].hp, panelX + 90, panelY + 65 + num * 50, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.RIGHT);
                                            GraphicsUtil.drawNumber(g, GameState.party[num].maxHp, panelX + 93, panelY + 65 + num * 50, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                                            GraphicsUtil.drawNumber(g, GameState.party[num].mp, panelX + 90, panelY + 78 + num * 50, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.RIGHT);
                                            GraphicsUtil.drawNumber(g, GameState.party[num].maxMp, panelX + 93, panelY + 78 + num * 50, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                                        }
                                        return;
                                    // Choosing back in the use box still moves subMenu to 2 in
                                    // handleKey; with subIndex 1 this frame resets to the list
                                    // instead of drawing the target box.
                                    case 1: //返回到使用
                                        subIndex = 0;
                                        subMenu = 0;
                                        itemCount = 0;
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                        break;
                    case 4: // 技能界面
                        // The skill page shares the party cells and highlight of the stats page.
                        for (i = 0; i < 3; ++i) {
                            drawFrame(g, originX + i * (cellWidth + 7), originY, cellWidth, cellHeight, 1, 16777215, uiImages[27]);
                        }

                        g.setColor(52187);
                        g.fillRect(originX + 3 + characterIndex * (cellWidth + 7), originY + 3, cellWidth - 1, cellHeight - 1);
                        g.setColor(0);

                        for (i = 0; i < GameState.party.length; ++i) {
                            GraphicsUtil.drawText(g, GameState.party[i].name, originX + 3 + i * (cellWidth + 7) + cellWidth / 2, originY + 2 + cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        // Upper panel is 30 pixels taller than on the stats page, 88 with the
                        // constructor values.
                        drawFrame(g, originX, originY + cellHeight + 4, 150, 68 - cellHeight + 7 + 30, 2, 16777215, uiImages[27]);
                        drawFrame(g, originX, 160, 150, 63 - cellHeight, 1, 16777215, uiImages[27]);
                        g.drawImage(uiImages[12], GameState.screenWidth / 2, 13 + (uiImages[5].getHeight() + uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);

                        // Four name frames placed to the right of two widths of uiImages[35].
                        for (i = 0; i < 4; ++i) {
                            drawFrame(g, originX + 22 + (uiImages[35].getWidth() << 1), originY + cellHeight + 9 + i * (uiImages[35].getHeight() + 1), (uiImages[35].getWidth() << 1) + 20, uiImages[35].getHeight() - 6, 3, 16777215, uiImages[40]);
                        }
                        // Counts non-empty skill slots; the loop header also resets maxIndex to 0.
                        for (i = 0, maxIndex = 0; i < GameState.party[characterIndex].skills.length; ++i) {
                            if (GameState.party[characterIndex].skills[i] != 0) {
                                ++maxIndex;
                            }
                        }
                        // The description is looked up only when at least one skill exists, using
                        // the slot in selectedIndex.
                        if (maxIndex != 0) {
                            GraphicsUtil.drawTextBox(g, GameState.skillTable.get(GameState.party[characterIndex].skills[selectedIndex]).description, originX + 4, 164, 220, 61 - cellHeight, 0);
                        }
                        g.drawImage(iconImages[1], originX + 6, originY + cellHeight + 10, Graphics.TOP | Graphics.LEFT);
                        // Level of the selected skill shown one-based, its exp below it and the
                        // fixed value 100 under that.
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].skillLevels[selectedIndex] + 1, originX + 54, originY + cellHeight + 22, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, GameState.party[characterIndex].skillExp[selectedIndex], originX + 50, originY + cellHeight + 58, iconImages[2], 6, 7, Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawNumber(g, 100, originX + 56, originY + cellHeight + 78, iconImages[2], 6, 7, Graphics.VCENTER | Graphics.HCENTER);
                        // Turns the count into the highest index, keeping 0 when there are no
                        // skills; three skills give 2.
                        maxIndex = (byte) (maxIndex > 0 ? maxIndex - 1 : maxIndex);

                        for (i = 0; i < GameState.party[characterIndex].skills.length; ++i) {
                            // Clip to the skill list area, set again on each pass.
                            g.setClip(85, 69, 151, 90);
                            if (GameState.party[characterIndex].skills[i] != 0) {
                                g.setColor(0);
                                if (selectedIndex != i) {
                                    // Row y uses the raw slot i, so empty slots leave gaps, and
                                    // the list shifts up by one row height times selectedIndex /
                                    // 4.
                                    GraphicsUtil.drawText(g, GameState.skillTable.get(GameState.party[characterIndex].skills[i]).name, originX + 32 + uiImages[35].getWidth() * 3, originY + cellHeight + 4 + i * (uiImages[35].getHeight() + 1) + (uiImages[35].getHeight() - 6) / 2 - (uiImages[35].getHeight() + 1) * (selectedIndex / 4), Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    // Highlight fill behind the selected skill's row.
                                    g.setColor(52187);
                                    g.fillRect(originX + 25 + (uiImages[35].getWidth() << 1), originY + cellHeight + 12 + i * (uiImages[35].getHeight() + 1) - (uiImages[35].getHeight() + 1) * (selectedIndex / 4), (uiImages[35].getWidth() << 1) + 20, uiImages[35].getHeight() - 6);
                                    g.setColor(0);
                                    GraphicsUtil.drawText(g, GameState.skillTable.get(GameState.party[characterIndex].skills[i]).name, originX + 32 + uiImages[35].getWidth() * 3, originY + cellHeight + 4 + i * (uiImages[35].getHeight() + 1) + (uiImages[35].getHeight() - 6) / 2 - (uiImages[35].getHeight() + 1) * (selectedIndex / 4), Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                        break;
                    // Screen 8 draws only the background.
                    case 8:
                        break;
                    case 18: //任务
                        drawBackground(g);
                        // This page reads its art from GameCanvas.menu rather than from this
                        // instance.
                        g.drawImage(GameCanvas.menu.uiImages[13], GameState.screenWidth / 2, 13 + (GameCanvas.menu.uiImages[5].getHeight() + GameCanvas.menu.uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
                        drawFrame(g, panelX + 8, panelY + 19 - 30, 155, 119, 2, 16777215, GameCanvas.menu.uiImages[27]);
                        drawFrame(g, panelX + 8, panelY + 112, 156, 44, 1, 16777215, GameCanvas.menu.uiImages[27]);
                        // Only the first kind, 主线, is drawn, inside a highlighted tab frame.
                        String[] questKinds = new String[]{"主线", "支线"};
                        drawFrame(g, panelX + 12, 23 + panelY - 30, 35, 17, 3, 16777215, GameCanvas.menu.uiImages[40]);
                        g.setColor(0);
                        g.setColor(52187);
                        g.fillRect(panelX + 15, 26 + panelY - 30, 35, 17);
                        g.setColor(0);
                        GraphicsUtil.drawText(g, questKinds[0], panelX + 16 + 17, 27 + panelY + 8 - 30, Graphics.VCENTER | Graphics.HCENTER);
                        drawFrame(g, panelX + 73, 24 + panelY - 30, 75, 14, 4, 16777215, titleImage);
                        g.setColor(0);

                        // Title and description come from questTable at GameCanvas.questIndex + 8.
                        GraphicsUtil.drawText(g, GameState.questTable.get(GameCanvas.questIndex + 8).title, panelX + 113, 36 + panelY - 30, Graphics.VCENTER | Graphics.HCENTER);
                        GraphicsUtil.drawTextBox(g, GameState.questTable.get(GameCanvas.questIndex + 8).description, panelX + 12, panelY + 148 - 30, 220, 41, 0);
                        break;
                    case 22: //装备界面
                        // Equipment page: four slot rows with icons, item names and a description
                        // box, then a popup chosen by actionStep.
                        g.drawImage(uiImages[11], GameState.screenWidth / 2, 13 + (uiImages[5].getHeight() + uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
                        for (i = 0; i < 3; ++i) {
                            drawFrame(g, originX + i * (cellWidth + 7), originY, cellWidth, cellHeight, 1, 16777215, uiImages[27]);
                        }

                        g.setColor(52187);
                        g.fillRect(originX + 3 + characterIndex * (cellWidth + 7), originY + 3, cellWidth - 1, cellHeight - 1);
                        g.setColor(0);

                        for (i = 0; i < GameState.party.length; ++i) {
                            GraphicsUtil.drawText(g, GameState.party[i].name, originX + 3 + i * (cellWidth + 7) + cellWidth / 2, originY + 2 + cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        drawFrame(g, originX, originY + cellHeight + 4, 150, 68 - cellHeight + 7 + 30, 2, 16777215, uiImages[27]);
                        // Lower box height is 68 - cellHeight + 5 - 10, which is 46 with the
                        // constructor values.
                        drawFrame(g, originX, 160, 150, 68 - cellHeight + 5 - 10, 1, 16777215, uiImages[27]);

                        // Each row joins an image with its mirror as a label and adds a name frame
                        // to the right.
                        for (i = 0; i < 4; ++i) {
                            g.drawImage(uiImages[35], originX + 15, originY + cellHeight + 9 + i * (uiImages[35].getHeight() + 1), Graphics.TOP | Graphics.LEFT);
                            g.drawRegion(uiImages[35], 0, 0, uiImages[35].getWidth(), uiImages[35].getHeight(), Sprite.TRANS_MIRROR, originX + 15 + uiImages[35].getWidth(), originY + cellHeight + 9 + i * (uiImages[35].getHeight() + 1), Graphics.TOP | Graphics.LEFT);
                            drawFrame(g, originX + 22 + (uiImages[35].getWidth() << 1), originY + cellHeight + 9 + i * (uiImages[35].getHeight() + 1), (uiImages[35].getWidth() << 1) + 20, uiImages[35].getHeight() - 6, 3, 16777215, uiImages[40]);
                        }

                        for (i = 0; i < 4; ++i) {
                            // Slot icons 36 to 39 are centred on the seam of each label pair.
                            g.drawImage(uiImages[i + 36], originX + 15 + uiImages[35].getWidth(), originY + cellHeight + 9 + uiImages[35].getHeight() / 2 + i * (uiImages[35].getHeight() + 1), Graphics.VCENTER | Graphics.HCENTER);
                        }

                        // Step 2 draws its own description, so the slot's one is hidden there.
                        if (GameState.party[characterIndex].equipment[selectedIndex] != null && actionStep != 2) {
                            GraphicsUtil.drawTextBox(g, GameState.party[characterIndex].equipment[selectedIndex].description, originX + 6, 165, 220, 57 - cellHeight, 0);
                        }

                        // Empty slots show 无, and the highlighted slot gets a fill behind its
                        // name.
                        for (i = 0; i < 4; ++i) {
                            g.setColor(0);
                            if (selectedIndex != i) {
                                if (GameState.party[characterIndex].equipment[i] != null) {
                                    GraphicsUtil.drawText(g, GameState.party[characterIndex].equipment[i].name, originX + uiImages[35].getWidth() * 3 + 35, originY + cellHeight + (uiImages[35].getHeight() - 6) / 2 + 9 + i * (uiImages[35].getHeight() + 1), Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    GraphicsUtil.drawText(g, "无", originX + uiImages[35].getWidth() * 3 + 35, originY + cellHeight + (uiImages[35].getHeight() - 6) / 2 + 9 + i * (uiImages[35].getHeight() + 1), Graphics.VCENTER | Graphics.HCENTER);
                                }
                            } else {
                                g.setColor(52187);
                                g.fillRect(originX + 25 + (uiImages[35].getWidth() << 1), originY + cellHeight + 12 + i * (uiImages[35].getHeight() + 1), (uiImages[35].getWidth() << 1) + 20, uiImages[35].getHeight() - 6);
                                g.setColor(0);
                                if (GameState.party[characterIndex].equipment[i] != null) {
                                    GraphicsUtil.drawText(g, GameState.party[characterIndex].equipment[i].name, originX + uiImages[35].getWidth() * 3 + 35, originY + cellHeight + (uiImages[35].getHeight() - 6) / 2 + 9 + i * (uiImages[35].getHeight() + 1), Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    GraphicsUtil.drawText(g, "无", originX + uiImages[35].getWidth() * 3 + 35, originY + cellHeight + (uiImages[35].getHeight() - 6) / 2 + 9 + i * (uiImages[35].getHeight() + 1), Graphics.VCENTER | Graphics.HCENTER);
                                }
                            }
                        }
                        // Popup by step; every branch returns.
                        switch (actionStep) {
                            case 1: // 操作选择框

                                // Three-option box; the highlight steps 20 pixels per option, and
                                // all labels are centred by the width of 更换.
                                drawFrame(g, panelX + 68, panelY + 44, 40, 60, 1, 13535547, uiImages[27]);
                                g.setColor(52187);
                                g.fillRect(panelX + 71, panelY + 47 + subIndex * 20, 39, 18);
                                g.setColor(0);
                                GraphicsUtil.drawText(g, "更换", panelX + 68 + (40 - TextMeasure.getInstance().stringWidth("更换")) / 2, panelY + 48, Graphics.TOP | Graphics.LEFT);
                                GraphicsUtil.drawText(g, "卸下", panelX + 68 + (40 - TextMeasure.getInstance().stringWidth("更换")) / 2, panelY + 68, Graphics.TOP | Graphics.LEFT);
                                GraphicsUtil.drawText(g, "返回", panelX + 68 + (40 - TextMeasure.getInstance().stringWidth("更换")) / 2, panelY + 88, Graphics.TOP | Graphics.LEFT);
                                return;
                            case 2: // 三级菜单选择框
                                // subIndex carries the option chosen in step 1.
                                switch (subIndex) {
                                    case 0: // 更换
                                        g.setColor(4007289);
                                        // The left box lists candidates and the right box shows
                                        // the selected one's description.
                                        drawFrame(g, originX, 160, 61, 68 - cellHeight + 5 - 10, 1, 16777215, uiImages[27]);
                                        drawFrame(g, panelX + 80, 160, 80, 68 - cellHeight + 5 - 10, 1, 16777215, uiImages[27]);

                                        // With no candidates only the notice is shown; the next
                                        // select in handleKey goes back to step 0.
                                        if (itemCount <= 0) {
                                            // 显示提示：没有可更换的装备
                                            drawFrame(g, panelX + 58, panelY + 34, 60, 60, 3, 13535547, uiImages[40]);
                                            g.setColor(0);
                                            GraphicsUtil.drawText(g, "没有可", panelX + 68, panelY + 36, 0);
                                            GraphicsUtil.drawText(g, "更换的", panelX + 68, panelY + 53, 0);
                                            GraphicsUtil.drawText(g, "装备！", panelX + 68, panelY + 70, 0);
                                            return;
                                        }

                                        // 绘制菜单项，带滚动支持
                                        if (itemCount > 2) {
                                            if (itemIndex < 2) {
                                                for (int k = 0; k < 2; k++) {
                                                    if (k != itemIndex) {
                                                        g.setColor(0);
                                                        GraphicsUtil.drawText(g, menuItems[k].name, originX + 30 + 2, 165 + k * 18, Graphics.TOP | Graphics.HCENTER);
                                                    } else {
                                                        // The selected candidate is drawn in colour 255 and
                                                        // the others in colour 0.
                                                        g.setColor(255);
                                                        GraphicsUtil.drawText(g, menuItems[k].name, originX + 30 + 2, 165 + k * 18, Graphics.TOP | Graphics.HCENTER);
                                                    }
                                                }
                                            } else {
                                                for (int k = itemIndex - 2 + 1; k < itemIndex + 1; k++) {
                                                    if (k != itemIndex) {
                                                        g.setColor(0);
                                                        GraphicsUtil.drawText(g, menuItems[k].name, originX + 30 + 2, 165 + (k - (itemIndex - 2 + 1)) * 18, Graphics.TOP | Graphics.HCENTER);
                                                    } else {
                                                        g.setColor(255);
                                                        GraphicsUtil.drawText(g, menuItems[k].name, originX + 30 + 2, 165 + (k - (itemIndex - 2 + 1)) * 18, Graphics.TOP | Graphics.HCENTER);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Two or fewer candidates are all listed.
                                            for (int k = 0; k < itemCount; k++) {
                                                if (k != itemIndex) {
                                                    g.setColor(0);
                                                    GraphicsUtil.drawText(g, menuItems[k].name, originX + 30 + 2, 165 + k * 18, Graphics.TOP | Graphics.HCENTER);
                                                } else {
                                                    g.setColor(255);
                                                    GraphicsUtil.drawText(g, menuItems[k].name, originX + 30 + 2, 165 + k * 18, Graphics.TOP | Graphics.HCENTER);
                                                }
                                            }
                                        }
                                        GraphicsUtil.drawTextBox(g, menuItems[itemIndex].description, panelX + 83, 165, 180, 40, 0);
                                        return;

                                    case 1: // 卸下装备
                                        // Unequipping runs here while painting: after handleKey
                                        // moves to step 2 with option 1, the next frame returns
                                        // the item, clears the slot, refreshes every member's
                                        // stats and goes back to step 0.
                                        applyEquipment(false);
                                        for (int k = 0; k < GameState.party.length; k++) {
                                            GameState.party[k].updateStats();
                                        }
                                        actionStep = 0;
                                        subIndex = 0;
                                        return;

                                    case 2: // 返回
                                        // Back keeps the current subIndex.
                                        actionStep = 0;
                                        return;

                                    default:
                                        return;
                                }

                            case 3:
                                // Step 3 is reached when handleKey finds the member's level below
                                // the candidate's; the warning stays until the next select.
                                if (GameState.party[characterIndex].level < GameState.equipTable.get(menuItems[itemIndex].id).level) {
                                    drawFrame(g, panelX + 33, panelY + 94, 80, 20, 3, 52187, uiImages[40]);
                                    g.setColor(0);
                                    GraphicsUtil.drawText(g, "等级不够!", panelX + 40, panelY + 96, 0);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
            }
        } else if (screenState == 21 && initialized) {
            // Reached when tab 5 is opened again while initialized is still set: handleKey made
            // the menu active, and this frame drops back to the tab bar.
            active = false;
        }

    }

    /**
     * Draws black vertical stripes 2 pixels wide every 4 pixels, screenWidth / 4 of them; on a
     * 240-pixel screen that is 60 stripes at x 0, 4, up to 236. Then it draws the header halves,
     * sliding in while scrolling or at rest with ornaments and the title backdrop.
     */
    public final void drawBackground(Graphics g) {
        g.setColor(0);
        for (int i = 0; i < GameState.screenWidth / 4; ++i) {
            g.fillRect(i << 2, 0, 2, GameState.screenHeight);
        }

        // During the open animation y is the base less 60 plus 12 per step, so step 1 draws 48
        // pixels above the base and step 4 draws 12 above.
        if (scrolling) {
            int centerX = GameState.screenWidth / 2;
            int rowY = 40 + (uiImages[0].getHeight() + uiImages[1].getHeight()) / 2;
            // Each piece is drawn twice, mirrored and right-anchored at centre + 10 and plain and
            // left-anchored at centre - 10, so the halves overlap by 20 pixels at the centre.
            g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(), uiImages[1].getHeight(), Sprite.TRANS_MIRROR, centerX + 10, rowY - 60 + scrollStep * 60 / 5, Graphics.VCENTER | Graphics.RIGHT);
            g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(), uiImages[1].getHeight(), Sprite.TRANS_NONE, centerX - 10, rowY - 60 + scrollStep * 60 / 5, Graphics.VCENTER | Graphics.LEFT);
            g.drawRegion(uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), Sprite.TRANS_MIRROR, centerX + 10, rowY + (uiImages[1].getHeight() + uiImages[2].getHeight()) / 2 - 60 + scrollStep * 60 / 5, Graphics.VCENTER | Graphics.RIGHT);
            g.drawRegion(uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), Sprite.TRANS_NONE, centerX - 10, rowY + (uiImages[1].getHeight() + uiImages[2].getHeight()) / 2 - 60 + scrollStep * 60 / 5, Graphics.VCENTER | Graphics.LEFT);
        } else {
            // At rest the top piece and its mirror meet exactly at the centre line, and the two
            // lower pieces follow the same overlapping layout as during the slide.
            g.drawImage(uiImages[0], GameState.screenWidth / 2, 10, Graphics.VCENTER | Graphics.RIGHT);
            g.drawRegion(uiImages[0], 0, 0, uiImages[0].getWidth(), uiImages[0].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, 10, Graphics.VCENTER | Graphics.LEFT);
            int centerX = GameState.screenWidth / 2;
            int rowY = 10 + (uiImages[0].getHeight() + uiImages[1].getHeight()) / 2;
            g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(), uiImages[1].getHeight(), Sprite.TRANS_MIRROR, centerX + 10, rowY, Graphics.VCENTER | Graphics.RIGHT);
            g.drawRegion(uiImages[1], 0, 0, uiImages[1].getWidth(), uiImages[1].getHeight(), Sprite.TRANS_NONE, centerX - 10, rowY, Graphics.VCENTER | Graphics.LEFT);
            g.drawRegion(uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), Sprite.TRANS_MIRROR, centerX + 10, rowY + (uiImages[1].getHeight() + uiImages[2].getHeight()) / 2, Graphics.VCENTER | Graphics.RIGHT);
            g.drawRegion(uiImages[2], 0, 0, uiImages[2].getWidth(), uiImages[2].getHeight(), Sprite.TRANS_NONE, centerX - 10, rowY + (uiImages[1].getHeight() + uiImages[2].getHeight()) / 2, Graphics.VCENTER | Graphics.LEFT);
            // Side ornaments placed from the summed header heights and the fixed x values 88, 198
            // and 200.
            g.drawImage(uiImages[4], (GameState.screenWidth - uiImages[1].getWidth()) / 2 - 10, 40 + uiImages[1].getHeight() + uiImages[2].getHeight() + uiImages[0].getHeight() - 13, Graphics.TOP | Graphics.LEFT);
            g.drawImage(uiImages[3], (GameState.screenWidth + uiImages[1].getWidth()) / 2 - 12, 40 + uiImages[1].getHeight() + uiImages[2].getHeight() + uiImages[0].getHeight() - 13, Graphics.TOP | Graphics.LEFT);
            g.drawImage(uiImages[6], 88, 10 + uiImages[1].getHeight() + uiImages[2].getHeight() + uiImages[0].getHeight() - 15 - uiImages[6].getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(uiImages[6], 200, 10 + uiImages[1].getHeight() + uiImages[2].getHeight() + uiImages[0].getHeight() - 15 - uiImages[6].getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(uiImages[7], 88, 10 + uiImages[1].getHeight() + uiImages[2].getHeight() + uiImages[0].getHeight() - 15 - uiImages[6].getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(uiImages[8], 198, 10 + uiImages[1].getHeight() + uiImages[2].getHeight() + uiImages[0].getHeight() - 15 - uiImages[6].getHeight(), Graphics.TOP | Graphics.LEFT);
            // Title backdrop; the sub-screens draw their titles over it at the same point.
            g.drawImage(uiImages[5], GameState.screenWidth / 2, 13 + (uiImages[5].getHeight() + uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws a bevelled box with four corner images and three-line edges. Type 1 fills width by
     * height + 1 from x + 2, y + 1; type 2 draws only the outline and ignores color; types 3 and 4
     * fill larger areas and use other edge colours. Any other type draws nothing. The corner image
     * placed at x + width, y + height sets where the right and bottom edges fall.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int type, int color, Image cornerImg) {
        // A colour of 16777215 is swapped for 12046591 before filling.
        if (color == 16777215) {
            color = 12046591;
        }

        // Edge lines start after a corner image and end at the far corner's x or y, so they join
        // the corners.
        int cornerW = cornerImg.getWidth();
        int cornerH = cornerImg.getHeight();
        if (type == 1) {
            g.setColor(color);
            g.fillRect(x + 2, y + 1, width, height + 1);

            // The top-left corner is mirrored, the bottom-left turned half round and the
            // bottom-right flipped upside down.
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cornerImg, x + width, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_ROT180, x, y + height, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + width, y + height, Graphics.TOP | Graphics.LEFT);
            // Each edge is three one-pixel lines: the first colour 2 pixels in, the second 1 pixel
            // in and the third on the edge. The bottom edge sits at y + height + cornerH - 3, - 2
            // and - 1, lining up with the bottom corner images.
            g.setColor(14723072);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1 - 1, x + width, y + height + cornerH - 1 - 1 - 1);
            g.drawLine(x + 1 + 1, y + cornerH, x + 1 + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1 + 1, x + width, y + 1 + 1);
            g.setColor(9836052);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1, x + width, y + height + cornerH - 1 - 1);
            g.drawLine(x + 1, y + cornerH, x + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1, x + width, y + 1);
            g.setColor(12948133);
            g.drawLine(x + cornerW, y + height + cornerH - 1, x + width, y + height + cornerH - 1);
            g.drawLine(x, y + cornerH, x, y + height);
            g.drawLine(x + width + cornerW - 1, y + cornerH, x + width + cornerW - 1, y + height);
            g.drawLine(x + cornerW, y, x + width, y);
        }

        // Outline only, with the same corners and edge colours as type 1.
        if (type == 2) {
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cornerImg, x + width, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_ROT180, x, y + height, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + width, y + height, Graphics.TOP | Graphics.LEFT);
            g.setColor(14723072);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1 - 1, x + width, y + height + cornerH - 1 - 1 - 1);
            g.drawLine(x + 1 + 1, y + cornerH, x + 1 + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1 + 1, x + width, y + 1 + 1);
            g.setColor(9836052);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1, x + width, y + height + cornerH - 1 - 1);
            g.drawLine(x + 1, y + cornerH, x + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1, x + width, y + 1);
            g.setColor(12948133);
            g.drawLine(x + cornerW, y + height + cornerH - 1, x + width, y + height + cornerH - 1);
            g.drawLine(x, y + cornerH, x, y + height);
            g.drawLine(x + width + cornerW - 1, y + cornerH, x + width + cornerW - 1, y + height);
            g.drawLine(x + cornerW, y, x + width, y);
        }

        if (type == 3) {
            g.setColor(color);
            // Fill reaches one pixel wider and one pixel taller than in type 1.
            g.fillRect(x + 2, y + 1, width + 1, height + 2);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cornerImg, x + width, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_ROT180, x, y + height, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + width, y + height, Graphics.TOP | Graphics.LEFT);
            g.setColor(14723072);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1 - 1, x + width, y + height + cornerH - 1 - 1 - 1);
            g.drawLine(x + 1 + 1, y + cornerH, x + 1 + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1 + 1, x + width, y + 1 + 1);
            // Middle and outer edge colours differ from types 1 and 2.
            g.setColor(4200339);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1, x + width, y + height + cornerH - 1 - 1);
            g.drawLine(x + 1, y + cornerH, x + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1, x + width, y + 1);
            g.setColor(8029567);
            g.drawLine(x + cornerW, y + height + cornerH - 1, x + width, y + height + cornerH - 1);
            g.drawLine(x, y + cornerH, x, y + height);
            g.drawLine(x + width + cornerW - 1, y + cornerH, x + width + cornerW - 1, y + height);
            g.drawLine(x + cornerW, y, x + width, y);
        }

        if (type == 4) {
            g.setColor(color);
            // Fill is 3 pixels wider and 7 taller than the frame's width and height.
            g.fillRect(x + 2, y + 1, width + 3, height + 7);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cornerImg, x + width, y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_ROT180, x, y + height, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), Sprite.TRANS_MIRROR_ROT180, x + width, y + height, Graphics.TOP | Graphics.LEFT);
            g.setColor(14723072);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1 - 1, x + width, y + height + cornerH - 1 - 1 - 1);
            g.drawLine(x + 1 + 1, y + cornerH, x + 1 + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1 + 1, x + width, y + 1 + 1);
            g.setColor(4200339);
            g.drawLine(x + cornerW, y + height + cornerH - 1 - 1, x + width, y + height + cornerH - 1 - 1);
            g.drawLine(x + 1, y + cornerH, x + 1, y + height);
            g.drawLine(x + width + cornerW - 1 - 1, y + cornerH, x + width + cornerW - 1 - 1, y + height);
            g.drawLine(x + cornerW, y + 1, x + width, y + 1);
            // Outer line colour differs from type 3.
            g.setColor(16760277);
            g.drawLine(x + cornerW, y + height + cornerH - 1, x + width, y + height + cornerH - 1);
            g.drawLine(x, y + cornerH, x, y + height);
            g.drawLine(x + width + cornerW - 1, y + cornerH, x + width + cornerW - 1, y + height);
            g.drawLine(x + cornerW, y, x + width, y);
        }
    }

    /**
     * While inactive, keys move across the tab bar and open a tab. Once active, they drive the
     * current screen. Each digit key shares a branch with a negative code.
     */
    public final void handleKey(int key) {
        // Tab bar: -7 asks for a pause, select opens the highlighted tab, and right and left move
        // with wrap. Every key here ends by resetting selectedIndex and returning, so the
        // sub-screen handling below does not run.
        if (!active) {
            switch (key) {
                case -7:
                    GameCanvas.pauseState = 1;
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // Tabs 0 to 4 start the open animation and choose a screen; tab 0 sets
                    // maxIndex to 4, tab 3 sets it to 3, and tabs 0, 2 and 3 reset the member to
                    // 0.
                    switch (tabIndex) {
                        case 0:
                            scrolling = true;
                            screenState = 1;
                            characterIndex = 0;
                            maxIndex = 4;
                            break;
                        case 1:
                            scrolling = true;
                            screenState = 2;
                            break;
                        case 2:
                            scrolling = true;
                            screenState = 4;
                            characterIndex = 0;
                            break;
                        case 3:
                            scrolling = true;
                            screenState = 22;
                            characterIndex = 0;
                            maxIndex = 3;
                            break;
                        case 4:
                            scrolling = true;
                            screenState = 18;
                            break;
                        case 5:
                            // Tab 5 skips the animation; firstVisit is true only on the first
                            // visit.
                            screenState = 21;
                            if (!GameState.visited) {
                                GameState.firstVisit = true;
                                GameState.visited = true;
                            } else {
                                GameState.firstVisit = false;
                            }

                            // The scene change runs once, until reset or a load clears
                            // initialized.
                            if (!initialized) {
                                openedNow = true;
                                initialized = true;
                                GameCanvas.resetKeys();
                                GameCanvas.prepareScene();
                                GameCanvas.startFade(1, 166, 254, 1);
                                GameCanvas.changeScene(11);
                            }
                            break;
                        default:
                            break;
                    }

                    // The menu stays inactive when this press started the scene change; otherwise
                    // the tab becomes active, including tab 5 when initialized was already set.
                    if (openedNow) {
                        active = false;
                    } else {
                        active = true;
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    // Pre-increment then modulo, so 5 wraps to 0.
                    tabIndex = ++tabIndex % 6;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    --tabIndex;
                    if (tabIndex < 0) {
                        tabIndex = 5;
                    }
                    break;
                default:
                    break;
            }

            selectedIndex = 0;
            return;
        }

        // On the quest page -7 runs this reset and then the same reset again in the switch below;
        // this copy also clears pendingCode.
        if (screenState == 18) {
            switch (key) {
                case -7:
                    pendingCode = 0;
                    active = false;
                    dirty = false;
                    selectedIndex = 0;
                    itemIndex = 0;
                    subIndex = 0;
                    subMenu = 0;
                    itemCount = 0;
                    actionStep = 0;
                    saveDone = false;
                    confirmOpen = false;
                    GameCanvas.menuOpen = false;
                    for (int i = 0; i < GameState.party.length; ++i) {
                        // Puts each party actor back at its saved position and state.
                        GameState.party[i].actor.setPosition(GameState.savedX[i], GameState.savedY[i]);
                        GameState.party[i].actor.setState(GameState.savedStates[i]);
                    }
                    break;
                default:
                    break;
            }
        }

        switch (key) {
            case -7:
                // Closing from any sub-screen clears every popup step and flag, closes the menu
                // and restores actor positions and states.
                active = false;
                dirty = false;
                selectedIndex = 0;
                itemIndex = 0;
                subIndex = 0;
                subMenu = 0;
                itemCount = 0;
                actionStep = 0;
                saveDone = false;
                confirmOpen = false;
                GameCanvas.menuOpen = false;
                for (int i = 0; i < GameState.party.length; ++i) {
                    GameState.party[i].actor.setPosition(GameState.savedX[i], GameState.savedY[i]);
                    GameState.party[i].actor.setState(GameState.savedStates[i]);
                }
                return;
            case -6:
                // Screen 8 flips toggled.
                if (screenState == 8) {
                    if (toggled) {
                        toggled = false;
                    } else {
                        toggled = true;
                    }
                }
                // Key -6 steps the equipment flow exactly like -5/KEY_NUM5 below.
                if (screenState == 22) {
                    // Step 0 builds the candidates for the highlighted slot before the action box
                    // appears.
                    switch (actionStep) {
                        case 0:
                            refreshItemList();
                            actionStep++;
                            break;
                        case 1:
                            actionStep++;
                            break;
                        case 2:
                            // With candidates, the item is equipped only if the member's level
                            // reaches the item's level, otherwise step 3 shows the warning; every
                            // member's stats are refreshed and the list rebuilt either way.
                            if (itemCount > 0) {
                                if (GameState.party[characterIndex].level >= GameState.equipTable.get(menuItems[itemIndex].id).level) {
                                    applyEquipment(true);
                                    actionStep = 0;
                                    itemIndex = 0;
                                    subIndex = 0;
                                } else {
                                    actionStep++;
                                }
                                for (int i = 0; i < GameState.party.length; ++i) {
                                    GameState.party[i].updateStats();
                                }
                                refreshItemList();
                                break;
                            }
                            // Without candidates, back to the slot list.
                            subIndex = 0;
                            itemIndex = 0;
                            actionStep = 0;
                            break;
                        case 3:
                            subIndex = 0;
                            itemIndex = 0;
                            actionStep = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Rows of the save-slot list are handled by handleSaveSlot.
                if (screenState == 50) {
                    handleSaveSlot(GameState.recordStore, GameState.recordStoreName, GameState.saveData);
                    return;
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
                switch (screenState) {
                    // Inventory: subMenu 0 opens a step for a usable item, 1 moves to the target
                    // choice, 2 applies the item to the target.
                    case 2:
                        switch (subMenu) {
                            case 0:
                                // Only category-0 items found in itemTable respond. Types 2 and 4
                                // go straight to subMenu 2, skipping the use box; other types open
                                // the box first.
                                if (categoryIndex == 0 && GameState.itemTable.get(GameState.party[0].inventory.ids[0][selectedSlot]) != null) {
                                    if (GameState.itemTable.get(GameState.party[0].inventory.ids[0][selectedSlot]).type != 2 && GameState.itemTable.get(GameState.party[0].inventory.ids[0][selectedSlot]).type != 4) {
                                        subMenu++;
                                        return;
                                    }
                                    subMenu += 2;
                                    return;
                                }
                                break;
                            case 1:
                                // Moves on whatever subIndex is; paint turns option 1, back, into
                                // a return to the list.
                                if (categoryIndex == 0) {
                                    subMenu++;
                                    return;
                                }
                                break;
                            case 2: {
                                // 对所选角色使用物品
                                int target = itemCount;
                                if (categoryIndex == 0) {
                                    MenuItem item = GameState.itemTable.get(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    // Type 1 heals hpValue percent of maxHp, capped at maxHp: with
                                    // maxHp 500 and hpValue 30 it adds 150, and from hp 400 it
                                    // stops at 500.
                                    if (item.type == 1) {
                                        if (GameState.party[target].hp + item.hpValue * GameState.party[target].maxHp / 100 <= GameState.party[target].maxHp) {
                                            GameState.party[target].hp += item.hpValue * GameState.party[target].maxHp / 100;
                                        } else {
                                            GameState.party[target].hp = GameState.party[target].maxHp;
                                        }
                                        // Each handled type consumes one unit of the item by its
                                        // id; a type not listed here consumes nothing.
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    } else if (item.type == 3) {
                                        if (GameState.party[target].mp + item.mpValue <= GameState.party[target].maxMp) {
                                            GameState.party[target].mp += item.mpValue;
                                        } else {
                                            GameState.party[target].mp = GameState.party[target].maxMp;
                                        }
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    } else if (item.type == 2) {
                                        for (int i = 0; i < GameState.party.length; i++) {
                                            if (GameState.party[i].hp + item.hpValue * GameState.party[i].maxHp / 100 <= GameState.party[i].maxHp) {
                                                GameState.party[i].hp += item.hpValue * GameState.party[i].maxHp / 100;
                                            } else {
                                                GameState.party[i].hp = GameState.party[i].maxHp;
                                            }
                                        }
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    } else if (item.type == 4) {
                                        for (int i = 0; i < GameState.party.length; i++) {
                                            if (GameState.party[i].mp + item.mpValue <= GameState.party[i].maxMp) {
                                                GameState.party[i].mp += item.mpValue;
                                            } else {
                                                GameState.party[i].mp = GameState.party[i].maxMp;
                                            }
                                        }
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    } else if (item.type == 5) {
                                        GameState.party[target].attackBoosts++;
                                        GameState.party[target].attack += 400;
                                        GameState.party[target].baseAttack = GameState.party[target].attack;
                                        GameState.party[target].attackMin = GameState.party[target].attack;
                                        GameState.party[target].attackMax = GameState.party[target].attack + 10;
                                        GameState.party[target].attack = GameState.party[target].baseAttack;
                                        GameState.party[target].updateStats();
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                        GameCanvas.showMessage("攻击力提升400", false);
                                    } else if (item.type == 6) {
                                        GameState.party[target].hpBoosts++;
                                        GameState.party[target].updateLimits();
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                        GameCanvas.showMessage("生命值上限提升350", false);
                                    } else if (item.type == 7) {
                                        // Type 7 raises level by one and then calls levelUp.
                                        GameState.party[target].levelBoosts++;
                                        GameState.party[target].level++;
                                        GameState.party[target].levelUp();
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                        GameCanvas.showMessage("等级提升一级", false);
                                    } else if (item.type == 8) {
                                        GameState.party[target].mpBoosts++;
                                        GameState.party[target].updateLimits();
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                        GameCanvas.showMessage("气值上限提升150", false);
                                    } else if (item.type == 9) {
                                        if (GameState.party[target].hp + item.hpValue <= GameState.party[target].maxHp) {
                                            GameState.party[target].hp += item.hpValue;
                                        } else {
                                            GameState.party[target].hp = GameState.party[target].maxHp;
                                        }
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    } else if (item.type == 10) {
                                        if (GameState.party[target].mp + item.mpValue * GameState.party[target].maxMp / 100 <= GameState.party[target].maxMp) {
                                            GameState.party[target].mp += item.mpValue * GameState.party[target].maxMp / 100;
                                        } else {
                                            GameState.party[target].mp = GameState.party[target].maxMp;
                                        }
                                        GameState.party[0].inventory.consume(GameState.party[0].inventory.ids[0][selectedSlot]);
                                    }
                                }
                                // Back to the list; clearing itemCount also resets the picker to
                                // member 0.
                                subMenu = 0;
                                subIndex = 0;
                                itemCount = 0;
                                return;
                            }
                            default:
                                return;
                        }
                        break;
                    case 8:
                        // Screen 8 flips toggled on select.
                        if (toggled) {
                            toggled = false;
                            return;
                        }
                        toggled = true;
                        return;
                    case 22:
                        // Same flow as the -6 branch: step 0 builds candidates, 1 moves on to the
                        // chosen option, 2 equips or warns, and 3 clears the warning.
                        switch (actionStep) {
                            case 0:
                                refreshItemList();
                                actionStep++;
                                return;
                            case 1:
                                actionStep++;
                                return;
                            case 2:
                                if (itemCount > 0) {
                                    if (GameState.party[characterIndex].level >= GameState.equipTable.get(menuItems[itemIndex].id).level) {
                                        applyEquipment(true);
                                        actionStep = 0;
                                        itemIndex = 0;
                                        subIndex = 0;
                                    } else {
                                        actionStep++;
                                    }
                                    for (int i = 0; i < GameState.party.length; ++i) {
                                        GameState.party[i].updateStats();
                                    }
                                    refreshItemList();
                                    return;
                                }
                                subIndex = 0;
                                itemIndex = 0;
                                actionStep = 0;
                                return;
                            case 3:
                                subIndex = 0;
                                itemIndex = 0;
                                actionStep = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 50:
                        // Rows of the save-slot list are handled by handleSaveSlot.
                        handleSaveSlot(GameState.recordStore, GameState.recordStoreName, GameState.saveData);
                        return;
                    default:
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                switch (screenState) {
                    case 1:
                    case 4:
                    case 8:
                        // Next member, wrapping: with three members, 2 becomes 0; the row
                        // selection resets.
                        characterIndex = (byte) (++characterIndex % GameState.party.length);
                        selectedIndex = 0;
                        return;
                    case 2:
                        // Categories change only while the list is shown, and both counters go
                        // back to the top.
                        if (subMenu == 0) {
                            categoryIndex = (byte) (++categoryIndex % 3);
                            itemIndex = 0;
                            selectedIndex = 0;
                        }
                        return;
                    case 22:
                        // Members change only on the slot list, and the candidates are rebuilt for
                        // the new member.
                        if (actionStep == 0) {
                            characterIndex = (byte) (++characterIndex % GameState.party.length);
                            selectedIndex = 0;
                            refreshItemList();
                        }
                        return;
                    default:
                        return;
                }
            case -3:
            case Canvas.KEY_NUM4:
                switch (screenState) {
                    case 1:
                    case 4:
                    case 8:
                        // Previous member, wrapping from 0 to the last one.
                        --characterIndex;
                        if (characterIndex < 0) {
                            characterIndex = (byte) (GameState.party.length - 1);
                        }
                        selectedIndex = 0;
                        return;
                    case 2:
                        if (subMenu == 0) {
                            // Previous category, wrapping from 0 to 2.
                            --categoryIndex;
                            itemIndex = 0;
                            if (categoryIndex < 0) {
                                categoryIndex = 2;
                            }
                            selectedIndex = 0;
                        }
                        return;
                    case 22:
                        if (actionStep == 0) {
                            --characterIndex;
                            if (characterIndex < 0) {
                                characterIndex = (byte) (GameState.party.length - 1);
                            }
                            refreshItemList();
                            selectedIndex = 0;
                        }
                        return;
                    default:
                        return;
                }
            case -2:
            case Canvas.KEY_NUM8:
                switch (screenState) {
                    case 2:
                        switch (subMenu) {
                            case 0:
                                // With an empty category maxIndex is -1, so this check avoids a
                                // modulo by zero.
                                if (maxIndex + 1 != 0) {
                                    selectedIndex = (byte) (++selectedIndex % (maxIndex + 1));
                                }
                                return;
                            case 1:
                                // Two options in the use box.
                                subIndex = ++subIndex % 2;
                                return;
                            case 2:
                                // The target picker wraps over the party.
                                itemCount = ++itemCount % GameState.party.length;
                                return;
                            default:
                                return;
                        }
                    case 4:
                    case 8:
                    case 50:
                        // The selection is frozen while a save message is shown; moving it clears
                        // toggled.
                        if (!saveDone) {
                            selectedIndex = (byte) (++selectedIndex % (maxIndex + 1));
                            toggled = false;
                        }
                        return;
                    case 22:
                        switch (actionStep) {
                            case 0:
                                // The slot list wraps over maxIndex + 1 slots, four after tab 3
                                // set maxIndex to 3.
                                selectedIndex = (byte) (++selectedIndex % (maxIndex + 1));
                                return;
                            case 1:
                                subIndex = ++subIndex % 3;
                                return;
                            case 2:
                                if (itemCount != 0) {
                                    // The candidate list wraps; with no candidates nothing moves.
                                    itemIndex = (byte) (++itemIndex % itemCount);
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case -1:
            case Canvas.KEY_NUM2:
                switch (screenState) {
                    case 2:
                        switch (subMenu) {
                            case 0:
                                // Up mirrors down, wrapping from 0 to maxIndex.
                                --selectedIndex;
                                toggled = false;
                                if (selectedIndex < 0) {
                                    selectedIndex = maxIndex;
                                }
                                return;
                            case 1:
                                --subIndex;
                                if (subIndex < 0) {
                                    // The use box has two options, so 0 wraps to 1.
                                    subIndex = 1;
                                }
                                return;
                            case 2:
                                --itemCount;
                                if (itemCount < 0) {
                                    // The target picker wraps from member 0 to the last member.
                                    itemCount = GameState.party.length - 1;
                                }
                                return;
                            default:
                                return;
                        }
                    case 4:
                    case 8:
                    case 50:
                        if (!saveDone) {
                            --selectedIndex;
                            toggled = false;
                            if (selectedIndex < 0) {
                                selectedIndex = maxIndex;
                            }
                        }
                        return;
                    case 22:
                        switch (actionStep) {
                            case 0:
                                --selectedIndex;
                                if (selectedIndex < 0) {
                                    selectedIndex = maxIndex;
                                }
                                return;
                            case 1:
                                --subIndex;
                                if (subIndex < 0) {
                                    // The action box has three options, so 0 wraps to 2.
                                    subIndex = 2;
                                }
                                return;
                            case 2:
                                --itemIndex;
                                if (itemIndex < 0) {
                                    // Candidates wrap from 0 to itemCount - 1.
                                    itemIndex = (byte) (itemCount - 1);
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Clears every flow step and flag, including initialized so tab 5 can start its scene change
     * again, closes the menu and restores each party actor's saved position and state.
     */
    public final void reset() {
        initialized = false;
        active = false;
        dirty = false;
        selectedIndex = 0;
        itemIndex = 0;
        subIndex = 0;
        subMenu = 0;
        itemCount = 0;
        actionStep = 0;
        saveDone = false;
        confirmOpen = false;
        GameCanvas.menuOpen = false;

        for (int i = 0; i < GameState.party.length; ++i) {
            GameState.party[i].actor.setPosition(GameState.savedX[i], GameState.savedY[i]);
            GameState.party[i].actor.setState(GameState.savedStates[i]);
        }
    }

    /**
     * Works on the slot in selectedIndex of the shown member. The item already in the slot goes
     * back to party 0's inventory first, for both changing and unequipping. Changing then takes
     * menuItems[itemIndex] and removes it from the inventory, so menuItems and itemIndex must
     * still point at the chosen candidate; unequipping sets the slot id to 0.
     */
    private void applyEquipment(boolean isChange) {
        if (GameState.party[characterIndex].equipment[selectedIndex] != null) {
            GameState.party[0].inventory.add(GameState.party[characterIndex].equipment[selectedIndex].id);
        }

        System.out.println("ischange:" + isChange);
        // Slot 0 sets weaponId, 1 armorId, 2 necklaceId and 3 treasureId.
        switch (selectedIndex) {
            case 0:
                if (isChange) {
                    GameState.party[characterIndex].weaponId = menuItems[itemIndex].id;
                    System.out.println("weaponname:" + menuItems[itemIndex].name);
                    GameState.party[0].inventory.remove(menuItems[itemIndex].id);
                } else {
                    GameState.party[characterIndex].weaponId = 0;
                }
                break;
            case 1:
                if (isChange) {
                    GameState.party[characterIndex].armorId = menuItems[itemIndex].id;
                    System.out.println("clothname:" + menuItems[itemIndex].name);
                    GameState.party[0].inventory.remove(menuItems[itemIndex].id);
                } else {
                    GameState.party[characterIndex].armorId = 0;
                }

                break;
            case 2:
                if (isChange) {
                    GameState.party[characterIndex].necklaceId = menuItems[itemIndex].id;
                    System.out.println("necklace1name:" + menuItems[itemIndex].name);
                    GameState.party[0].inventory.remove(menuItems[itemIndex].id);
                } else {
                    GameState.party[characterIndex].necklaceId = 0;
                }

                break;
            case 3:
                if (isChange) {
                    GameState.party[characterIndex].treasureId = menuItems[itemIndex].id;
                    System.out.println("treasurename:" + menuItems[itemIndex].name);
                    GameState.party[0].inventory.remove(menuItems[itemIndex].id);
                } else {
                    GameState.party[characterIndex].treasureId = 0;
                }
                break;
            default:
                break;
        }

        // Rebuilt so the list shows the item just returned and drops the one just taken.
        refreshItemList();
    }

    /**
     * Builds menuItems from the equipment category of party 0's inventory, keeping only items
     * whose slot code fits the slot in selectedIndex; itemCount ends as the number kept. The array
     * has one place per inventory slot, so it can hold every match. selectedIndex 0 keeps code 1,
     * 1 keeps 4, 2 keeps 3 and 3 keeps 2.
     */
    private void refreshItemList() {
        menuItems = new MenuItem[GameState.party[0].inventory.ids[1].length];
        itemCount = 0;
        for (int i = 0; i < GameState.party[0].inventory.ids[1].length; ++i) {
            // Id 0 marks an empty slot and is skipped.
            if (GameState.party[0].inventory.ids[1][i] != 0) {
                switch (selectedIndex) {
                    case 0:
                        if (GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot == 1) {
                            System.out.println("物品类型=" + GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot);
                            menuItems[itemCount] = GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]);
                            ++itemCount;
                        }
                        break;
                    case 1:
                        if (GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot == 4) {
                            System.out.println("物品类型=" + GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot);
                            menuItems[itemCount] = GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]);
                            ++itemCount;
                        }
                        break;
                    case 2:
                        if (GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot == 3) {
                            System.out.println("物品类型=" + GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot);
                            menuItems[itemCount] = GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]);
                            ++itemCount;
                        }
                        break;
                    case 3:
                        if (GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot == 2) {
                            System.out.println("物品类型=" + GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]).slot);
                            menuItems[itemCount] = GameState.equipTable.get(GameState.party[0].inventory.ids[1][i]);
                            ++itemCount;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles select on the save-slot list. Without a confirmation, row 0 pauses and closes the
     * menu, 1 saves or refuses, 2 loads, 3 toggles sound, 4 switches to screen 100 with the help
     * lines, and 5 opens the confirmation. With the confirmation open, the call sets
     * GameCanvas.screenId to 8 and closes it instead.
     */
    private void handleSaveSlot(RecordStore rs, String recordName, SaveData saveData) {
        if (!confirmOpen) {
            switch (selectedIndex) {
                case 0:
                    GameCanvas.pauseState = 1;
                    GameCanvas.closeMenu();
                    return;
                case 1:
                    // Saving is allowed where the map's saveFlag is 1 or while GameCanvas.menuOpen
                    // is set. The first press saves and sets the result message, and the next
                    // press clears the message and menuOpen.
                    if (GameState.mapTable.get(GameState.saveData.mapId).saveFlag == 1 || GameCanvas.menuOpen) {
                        if (!saveDone) {
                            GameState.saveData.update();
                            saveDone = true;
                            message = saveRecords() ? "存档成功！" : "存档失败！";
                        } else {
                            saveDone = false;
                            GameCanvas.menuOpen = false;
                        }
                    } else if (!saveDone) {
                        // Refused: the first press shows the refusal and the next one clears it.
                        saveDone = true;
                        message = "此地不能存档！";
                    } else {
                        saveDone = false;
                        GameCanvas.menuOpen = false;
                    }

                    return;
                case 2:
                    loadRecords(rs, recordName, saveData);
                    return;
                case 3:
                    // Sound toggles between on and off, stopping the player or starting the music.
                    if (SoundSettings.soundOn == 1) {
                        SoundSettings.soundOn = 0;
                        GameCanvas.soundPlayer.stop();
                    } else {
                        SoundSettings.soundOn = 1;
                        GameCanvas.playMusic();
                    }

                    return;
                case 4:
                    screenState = 100;
                    // wrapText gets 110 here and 120 in handleMenuKey.
                    lines = GraphicsUtil.wrapText(MenuScreen3.controlHelp, 110);
                    return;
                case 5:
                    if (!confirmOpen) {
                        confirmOpen = true;
                        return;
                    }
                    break;
                default:
                    return;
            }

            return;
        } else {
            GameCanvas.screenId = 8;
            confirmOpen = false;
        }
    }

    private void drawScrollText(Graphics g) {
        g.drawImage(uiImages[15], GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        g.drawRegion(uiImages[15], 0, 0, uiImages[15].getWidth(), uiImages[15].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        g.setColor(0);
        g.setColor(16777215);
        g.setClip(GameState.screenWidth / 2 - uiImages[15].getWidth() + 5, GameState.contentTop + 28, 165, 153);

        for (int l = 0; l < lines.length; ++l) {
            GraphicsUtil.drawText(g, lines[l], GameState.screenWidth / 2 - uiImages[15].getWidth() + 5, GameState.contentTop + 42 + l * 17 - scrollOffset * 153, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Clip restored to the full screen for later drawing.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

    }

    /**
     * The store always holds two records: 1 is the save data and 2 is the role data. It is opened
     * with create set to true, so a first save creates it. Returns false, with the store closed,
     * when it could not be written.
     */
    public static boolean saveRecords() {
        try {
            GameState.recordStore = RecordStore.openRecordStore(GameState.recordStoreName, true);
            // Both payloads are built before any record is written.
            byte[] saveBytes = GameState.saveData.toBytes();
            byte[] roleBytes = GameCanvas.saveRoles(GameState.roles);
            // A non-empty store is overwritten in place at ids 1 and 2; an empty one gets two new
            // records in that order.
            if (GameState.recordStore.getNumRecords() != 0) {
                GameState.recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
                GameState.recordStore.setRecord(2, roleBytes, 0, roleBytes.length);
            } else {
                GameState.recordStore.addRecord(saveBytes, 0, saveBytes.length);
                GameState.recordStore.addRecord(roleBytes, 0, roleBytes.length);
            }

            GameState.recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The store is closed again, and any further exception is ignored.
            try {
                GameState.recordStore.closeRecordStore();
            } catch (Exception notOpen) {
            }
            return false;
        }

    }

    /**
     * Tells whether the named store holds any record. It opens with create set to true, so the
     * check creates an empty store when none exists; any exception gives false.
     */
    public static boolean hasSave(RecordStore rs, String recordName) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() != 0) {
                recordStore.closeRecordStore();
                return true;
            } else {
                recordStore.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads record 1 into saveData and record 2 into the roles. An empty store loads nothing and
     * leaves loadedFlag unchanged. Exceptions are printed and swallowed, and the store is closed;
     * both records are read before anything is changed, so a missing one changes nothing.
     */
    public static void loadRecords(RecordStore rs, String recordName, SaveData saveData) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() != 0) {
                byte[] saveBytes = store.getRecord(1);
                byte[] roleBytes = store.getRecord(2);
                // Cleared only after both records were read.
                if (GameState.skillTable != null) {
                    GameState.skillTable.clear();
                }

                saveData.load(saveBytes);
                GameCanvas.loadRoles(roleBytes);
                // Set only after both loads return without an exception.
                GameCanvas.loadedFlag = 1;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // store is still null when the open itself failed.
                store.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }

    }

    /**
     * Draws the five-row menu: stripes, the panel image and its mirror, the title, five rows with
     * labels, two arrows beside the highlighted row and the two soft-key images, then the overlay
     * for mode.
     */
    public final void paintMenu(Graphics g) {
        g.setColor(0);

        for (int i = 0; i < GameState.screenWidth / 4; ++i) {
            g.fillRect(i << 2, 0, 2, GameState.screenHeight);
        }

        g.drawImage(uiImages[15], GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
        g.drawRegion(uiImages[15], 0, 0, uiImages[15].getWidth(), uiImages[15].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(uiImages[16], GameState.screenWidth / 2, 24, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(uiImages[19], GameState.screenWidth / 2, 25, Graphics.VCENTER | Graphics.HCENTER);

        // Row i is centred at 32 + title height + i times (row height + 10).
        for (int i = 0; i < 5; ++i) {
            g.drawImage(uiImages[17], GameState.screenWidth / 2, 32 + uiImages[16].getHeight() + i * (uiImages[17].getHeight() + 10), Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(uiImages[i + 20], GameState.screenWidth / 2, 32 + uiImages[16].getHeight() + i * (uiImages[17].getHeight() + 10), Graphics.VCENTER | Graphics.HCENTER);
        }

        // Six arrow positions, 0 to 5, advancing one per frame.
        if (animFrame == 5) {
            animFrame = 0;
        } else {
            ++animFrame;
        }

        // The right arrow moves right with the frame and the mirrored left one moves left, so they
        // wobble apart; frame 3 puts them at x 200 and 110.
        g.drawImage(uiImages[18], 197 + animFrame, 44 + rowIndex * (uiImages[17].getHeight() + 10), Graphics.TOP | Graphics.LEFT);
        g.drawRegion(uiImages[18], 0, 0, uiImages[18].getWidth(), uiImages[18].getHeight(), Sprite.TRANS_MIRROR, 113 - animFrame, 44 + rowIndex * (uiImages[17].getHeight() + 10), Graphics.TOP | Graphics.LEFT);
        g.drawImage(uiImages[25], uiImages[25].getWidth() / 2, GameState.screenHeight - uiImages[25].getHeight(), Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(uiImages[26], GameState.screenWidth - uiImages[26].getWidth() / 2, GameState.screenHeight - uiImages[25].getHeight(), Graphics.VCENTER | Graphics.RIGHT);
        switch (mode) {
            case 0:
                if (saveDone) {
                    // Box width is the text width plus 20, centred. The shift binds after the
                    // subtraction, so on a 240-pixel screen with 60-pixel text x is (240 - 80) / 2
                    // = 80.
                    drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth(message) + 20) >> 1, panelY + 64, TextMeasure.getInstance().stringWidth(message) + 20, 20, 1, 13535547, uiImages[27]);
                    g.setColor(16777215);
                    GraphicsUtil.drawText(g, message, GameState.screenWidth - TextMeasure.getInstance().stringWidth(message) >> 1, panelY + 70, 0);
                }
                break;
            case 1:
                break;
            case 2:
                // Sound overlay: label 2 with 关 or 开 for the current setting, then the soft-key
                // images again.
                if (soundOpen) {
                    g.drawImage(uiImages[15], GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                    g.drawRegion(uiImages[15], 0, 0, uiImages[15].getWidth(), uiImages[15].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(16049801);
                    if (SoundSettings.soundOn == 0) {
                        GraphicsUtil.drawText(g, menuLabels[2] + "  关", GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (SoundSettings.soundOn == 1) {
                        GraphicsUtil.drawText(g, menuLabels[2] + "  开", GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    g.drawImage(uiImages[25], uiImages[25].getWidth() / 2, GameState.screenHeight - uiImages[25].getHeight(), Graphics.VCENTER | Graphics.LEFT);
                    g.drawImage(uiImages[26], GameState.screenWidth - uiImages[26].getWidth() / 2, GameState.screenHeight - uiImages[25].getHeight(), Graphics.VCENTER | Graphics.RIGHT);
                }
                break;
            case 3:
                // Help shows the scroll text; this branch returns either way.
                if (helpOpen) {
                    drawScrollText(g);
                    return;
                }

                return;
            case 4:
                // Confirmation box for the return row, sized and centred the same way as the
                // message box.
                if (confirmOpen) {
                    drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("确定返回？") + 20) >> 1, panelY + 64, TextMeasure.getInstance().stringWidth("确定返回？") + 20, 20, 1, 20844, uiImages[27]);
                    g.setColor(16777215);
                    GraphicsUtil.drawText(g, "确定返回？", GameState.screenWidth - TextMeasure.getInstance().stringWidth("确定返回？") >> 1, panelY + 65, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs three stages for the same key: moving or opening rows while no row is open, then the
     * help or sound handling chosen by mode, then a shared switch. The stages do not exclude each
     * other, so the press that opens a row also reaches the shared switch: opening row 0 saves at
     * once, row 1 loads, row 4 shows the confirmation, and opening row 2 also flips the sound.
     */
    public final void handleMenuKey(int key) {
        if (!subMenuOpen) {
            // -7 asks for a pause; the select keys, -6 included, set mode from the row and open
            // it; down and up wrap over five rows.
            switch (key) {
                case -7:
                    GameCanvas.pauseState = 1;
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    switch (rowIndex) {
                        case 0:
                            mode = 0;
                            break;
                        case 1:
                            mode = 1;
                            break;
                        case 2:
                            mode = 2;
                            soundOpen = true;
                            break;
                        case 3:
                            mode = 3;
                            helpOpen = true;
                            break;
                        case 4:
                            mode = 4;
                            break;
                        default:
                            break;
                    }

                    subMenuOpen = true;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    rowIndex = ++rowIndex % 5;
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    rowIndex--;
                    if (rowIndex < 0) {
                        rowIndex = 4;
                    }
                    break;
                default:
                    break;
            }
        }

        // 帮助文本翻页
        if (mode == 3) {
            switch (key) {
                case -7:
                    helpOpen = false;
                    subMenuOpen = false;
                    scrollOffset = 0;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    // Pages stop at 2, giving three pages of 153 pixels.
                    if (scrollOffset < 2) {
                        scrollOffset++;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
                default:
                    break;
            }
        }

        // 声音开关
        if (mode == 2) {
            // Select flips the sound on or off.
            switch (key) {
                case -7:
                    soundOpen = false;
                    subMenuOpen = false;
                    break;
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    if (SoundSettings.soundOn == 1) {
                        SoundSettings.soundOn = 0;
                        GameCanvas.soundPlayer.stop();
                        break;
                    }
                    SoundSettings.soundOn = 1;
                    GameCanvas.playMusic();
                    break;
                default:
                    break;
            }
        }

        switch (key) {
            // Closing clears the open row, the message and the confirmation, closes the menu and
            // restores the party actors.
            case -7:
                subMenuOpen = false;
                saveDone = false;
                confirmOpen = false;
                GameCanvas.menuOpen = false;
                for (int i = 0; i < GameState.party.length; ++i) {
                    GameState.party[i].actor.setPosition(GameState.savedX[i], GameState.savedY[i]);
                    GameState.party[i].actor.setState(GameState.savedStates[i]);
                }
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (!confirmOpen) {
                    switch (rowIndex) {
                        case 0:
                            // This entry checks only the map's saveFlag. The first press stores
                            // saveData and the roles and shows 存档成功！, or 存档失败！ when the store
                            // could not be written, and a second press closes the message and the
                            // sub-menu.
                            if (GameState.mapTable.get(GameState.saveData.mapId).saveFlag == 1) {
                                if (!saveDone) {
                                    GameState.saveData.update();
                                    saveDone = true;
                                    message = saveRecords() ? "存档成功！" : "存档失败！";
                                    return;
                                }
                                saveDone = false;
                                subMenuOpen = false;
                                GameCanvas.menuOpen = false;
                                return;
                            }
                            if (!saveDone) {
                                saveDone = true;
                                message = "此地不能存档！";
                                return;
                            }
                            saveDone = false;
                            subMenuOpen = false;
                            GameCanvas.menuOpen = false;
                            return;
                        case 1:
                            // initialized is cleared after loading so tab 5's scene change can run
                            // again.
                            loadRecords(GameState.recordStore, GameState.recordStoreName, GameState.saveData);
                            subMenuOpen = false;
                            initialized = false;
                            saveDone = false;
                            return;
                        case 2:
                            mode = 2;
                            return;

                        case 3:
                            mode = 3;
                            // Help lines are wrapped with 120 here.
                            lines = GraphicsUtil.wrapText(MenuScreen3.controlHelp, 120);
                            return;

                        case 4:
                            // The first press shows the confirmation; while it is open the outer
                            // check is skipped and the press falls to the code below.
                            if (!confirmOpen) {
                                confirmOpen = true;
                                break;
                            }
                            return;

                        default:
                            break;
                    }

                    return;
                }
                // Second select while the confirmation is shown.
                GameCanvas.screenId = 8;
                subMenuOpen = false;
                confirmOpen = false;
                break;
            default:
                break;
        }
    }
}
