/*
 * Runs one menu screen with several modes over the shared GameState: a shop that buys catalog
 * entries for money and sells inventory stacks at half price, a score ranking, achievements whose
 * rewards are claimed once, and a crafting panel that turns inventory materials into products.
 * setMode fills menuItems and picks state, and the public render, tick and handleKey then branch
 * on state. Drawing also writes flags that key handling reads, such as notEnough and
 * pendingConfirm, so input relies on a frame having been drawn since the last change. Leaving sets
 * GameCanvas.subState to 0 and pauseState to 1, or, for menuType 4 in the shop states, calls
 * SceneManager.returnToPrevious.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One instance keeps the fields of every mode, and setMode clears none of the navigation fields.
 * Values such as selectedIndex therefore carry over from one visit to the next unless an exit path
 * has reset them.
 */
public final class MenuScreen {
	private MenuData menuData;
	/**
	 * Records which list setMode last built: 0 is two itemTable entries followed by keyItems, 1
	 * equipment, 2 the ranking, 4 a short item list, 5 achievements and 6 crafting. render picks
	 * the buy-list title image from it. In the shop states, the value 4 leaves through
	 * SceneManager.returnToPrevious instead of clearing the list.
	 */
	private int menuType;
	/**
	 * Selects the panel render draws and the key table handleKey uses. setMode sets 0 (tab
	 * chooser), 1 (buy list), 5 (crafting), 6 (ranking) or 7 (achievements), and the tab chooser
	 * moves on to 1 or to 2 (sell list). render draws nothing for 3 and 4.
	 */
	private byte state;
	/**
	 * Blink timer shared by the selection rectangles. It counts 0, 1 and 2 on frames that draw the
	 * rectangle, and the frame that finds 3 resets it and draws nothing, so the cursor shows on
	 * three frames out of four.
	 */
	private int blinkCounter = 0;
	/**
	 * Advanced only by tick in state 3. It climbs from 0 to 6 and then wraps to 0, and it is
	 * forced to 0 on every tick while showDialog is set.
	 */
	private int tickCounter;
	/**
	 * Marks which of the two entry-page boxes is highlighted on the ranking and achievement
	 * screens: 0 opens the list and 1 the help text. The cursor rectangle moves 63 px lower per
	 * row, the same step as the boxes.
	 */
	private int cursorRow;
	/**
	 * Arrow row in the state 0 chooser: 0 enters the buy list, 1 the sell list and 2 leaves. Up
	 * and down wrap within 0 to 2.
	 */
	private int tabIndex;
	/**
	 * Left and top of the layout. The panels, list rows and text boxes are placed as offsets from
	 * these two values.
	 */
	private int baseX;
	private int baseY;
	private int animFrame = 0;

	/**
	 * Used in state 3 only. It is set when the second confirm accepts an affordable unit and
	 * cleared by the third confirm. While it is set, navigation and the back key are ignored.
	 */
	private boolean busy = false;
	/**
	 * False until the first setMode(6) finishes. After that, the reward suffix is no longer
	 * appended to the crafting descriptions.
	 */
	private boolean initialized;
	/**
	 * Ranking and achievement entry page: true while the help text replaces the two option boxes.
	 */
	private boolean showDescription;
	/**
	 * Ranking and achievement screens: true while the scrolling list replaces the entry page. Both
	 * drawing and key handling test it before showDescription.
	 */
	private boolean detailView;

	/**
	 * Rebuilt from GameState.roles[0].money on every drawn frame, so the shown balance follows
	 * purchases and sales at once.
	 */
	private String goldText;
	/**
	 * Number of rows shown at once, the smaller of the list length and 5. Key handling also reads
	 * a non-zero value as a sign that the list has entries.
	 */
	private int visibleCount;
	/**
	 * Absolute index into menuItems, not a row on screen. Below 5, the window shows the first
	 * rows. From 5 on, the window ends at this index, so the highlight stays on the bottom row.
	 */
	private int selectedIndex;
	/**
	 * The current list. setMode fills it from the catalogs or with fresh entries, loadSellList
	 * replaces it with inventory contents, and the exits null its slots. Many entries are the
	 * shared objects from the GameState tables, so writes to their price, description or quantity
	 * reach every other holder of those objects.
	 */
	private MenuItem[] menuItems;

	/**
	 * One condition text per achievement, in the same order as rewardFlags and the claim checks in
	 * handleKey. Each text becomes its entry's description.
	 */
	private String[] achievementTexts;
	/**
	 * Descriptions read from the crafting entries on each setMode(6) call, before any suffix is
	 * added.
	 */
	private String[] originalDescriptions;
	/**
	 * Text appended to each crafting entry's description on the first setMode(6), one string per
	 * entry in list order.
	 */
	private String[] rewardNames;

	/**
	 * Seven images loaded from /ui/l0 to l6. The crafting panel draws indexes 1 to 4. The
	 * achievement list draws 5 for a reward that can still be claimed and 6 otherwise.
	 */
	private Image[] uiIcons;
	/**
	 * Ranking icons, indexed by an entry's id. setMode(2) gives ids 1 to 14, so 15 slots cover
	 * them. This class allocates the slots but assigns none of them.
	 */
	public Image[] itemIcons;
	/**
	 * Achievement row icons, indexed by the absolute row number, one per achievement. This class
	 * allocates them but assigns none of them.
	 */
	public Image[] rowIcons;
	/**
	 * Image passed to MenuScreen2.drawFrame for the option boxes and the list cells.
	 */
	private Image frameImage;

	/**
	 * Images z0 to z4: 0 is the ranking title, 1 the achievement title, 2 half of the scroll
	 * track, 3 the scroll thumb and 4 the chooser panel in state 0.
	 */
	private Image[] decorImages;

	/**
	 * Crafting focus: 0 is the recipe slot and 1 the craft slot. Up and down toggle it only after
	 * a recipe has been chosen.
	 */
	private int subIndex = 0;

	/**
	 * True while the buy dialog is open in states 1 and 3. In state 1 the dialog shows the count
	 * picker, then the success box while purchased is set.
	 */
	private boolean showDialog = false;

	/**
	 * Written by render on each frame that shows the count picker. It is true when buyCount times
	 * the price exceeds the player's money, and handleKey reads it to stop the count rising.
	 * Example: price 20 and 50 money. The count reaches 3 (cost 60), the next frame sets this
	 * flag, and further presses of right do nothing. Confirm is refused until left brings the
	 * count back to 2.
	 */
	private boolean notEnough;
	/**
	 * Set by buyItem once the goods are stored. render then shows the success box, and the next
	 * confirm in state 1 clears this flag along with the dialog.
	 */
	private boolean purchased = false;
	/**
	 * Set by drawAlchemy on every frame that shows the recipe list. handleKey moves the list
	 * selection or takes a recipe only while it is set, so a list opened by one key press responds
	 * only after it has been drawn once.
	 */
	private boolean pendingConfirm;

	/**
	 * Becomes true once a recipe is taken from the list. From then on, the recipe's name and
	 * materials replace the placeholder image, and up and down move focus between the two slots.
	 */
	private boolean selectMode = false;
	/**
	 * Units in the buy dialog, from 0 to 99. The dialog opens at 0 in state 1, so right must be
	 * pressed before confirm does anything. In state 3 it opens at 1.
	 */
	private int buyCount;
	/**
	 * Inventory row that buyItem stores into, derived from the entry's category.
	 */
	private int bagRow;
	/**
	 * Crafting popup step: 0 none, 1 asking for confirmation, 2 success, 3 missing materials.
	 * Confirm moves 0 to 1, then 1 to 2 or 3, then 2 or 3 back to 0.
	 */
	private byte alchemyStep;
	private boolean pending = false;
	/**
	 * True while the crafting recipe list is open. While it is set, confirm chooses a recipe
	 * instead of crafting.
	 */
	private boolean confirmActive = false;
	/**
	 * Achievement claim popup step, with the same cycle as alchemyStep: 0 none, 1 asking, 2
	 * claimed, 3 condition not met.
	 */
	private int dialogState;
	/**
	 * True while the sell dialog is open. The sale itself runs on confirm inside this dialog.
	 */
	private boolean sellDialog = false;

	/**
	 * One flag per achievement, 1 while its reward can still be claimed. The flags live on this
	 * instance, so a claim made in one visit is still refused after setMode(5) rebuilds the list.
	 */
	public int[] rewardFlags;

	/**
	 * Units chosen in the sell dialog, from 0 up to the stack quantity that loadSellList recorded.
	 */
	private int sellQuantity;
	/**
	 * Count of filled entries in the 45-slot sell list. The sell page bounds navigation and its
	 * empty check by this value, because menuItems.length stays 45.
	 */
	private int listSize;

	/**
	 * Loads /ui/l0 to l6 into uiIcons and /ui/z0 to z4 into decorImages. Every panel is placed
	 * relative to baseX and baseY, and baseY sits 30 px above GameState.contentTop.
	 */
	public MenuScreen() {
		GraphicsUtil.loadImage("/arrow.png");
		baseX = 72;
		baseY = GameState.contentTop - 30;
		uiIcons = new Image[7];
		// itemIcons and rowIcons start with null slots, and drawRanking and drawAchievements read
		// them by index.
		itemIcons = new Image[15];
		rowIcons = new Image[13];
		decorImages = new Image[5];
		for (int i = 0; i < uiIcons.length; i++) {
			uiIcons[i] = GraphicsUtil.loadImage("/ui/l" + i + ".png");
		}
		for (int i = 0; i < decorImages.length; i++) {
			decorImages[i] = GraphicsUtil.loadImage("/ui/z" + i + ".png");
		}

		frameImage = GraphicsUtil.loadImage("/ui/zd21.png");
		// Every achievement starts out claimable.
		rewardFlags = new int[13];
		for (int i = 0; i < rewardFlags.length; i++) {
			rewardFlags[i] = 1;
		}
	}

	/**
	 * Builds menuItems for the requested mode and picks the first state. Modes are 0 (two
	 * itemTable entries then the first 14 keyItems), 1 (equipTable ids 1 to 24), 2 (the ranking),
	 * 4 (itemTable ids 1 to 12, straight into the buy list), 5 (achievements) and 6 (crafting).
	 * Any other value keeps the previous menuItems and state.
	 */
	public final void setMode(int menuType, int extra) {
		this.menuType = menuType;
		switch (menuType) {
		// Mode 0 opens on the tab chooser. The list built here is what state 1 later offers for
		// sale.
		case 0:
			menuItems = new MenuItem[16];
			// Slots 0 and 1 keep the catalog's own prices. Slots 2 to 15 are keyItems 0 to 13,
			// which receive the prices set below.
			menuItems[0] = GameState.itemTable.get(1);
			menuItems[1] = GameState.itemTable.get(2);
			for (int i = 2; i < menuItems.length; ++i) {
				menuItems[i] = GameState.keyItems[i - 2];
			}
			// These prices are written into the objects held in GameState.keyItems, so they
			// stay in effect wherever those objects are read later.
			menuItems[2].price = 20;
			menuItems[3].price = 20;
			menuItems[4].price = 30;
			menuItems[5].price = 30;
			menuItems[6].price = 40;
			menuItems[7].price = 40;
			menuItems[8].price = 50;
			menuItems[9].price = 50;
			menuItems[10].price = 60;
			menuItems[11].price = 1800;
			menuItems[12].price = 1800;
			menuItems[13].price = 100;
			menuItems[14].price = 100;
			menuItems[15].price = 100;
			state = 0;
			break;
		case 1:
			// Equipment catalog entries, used as stored with the catalog's prices.
			menuItems = new MenuItem[24];
			for (int i = 0; i < menuItems.length; ++i) {
				menuItems[i] = GameState.equipTable.get(i + 1);
			}
			state = 0;
			break;
		case 2:
			// Fresh entries, so the ranking never touches the catalogs. id picks the icon in
			// itemIcons and price holds the score. The fixed scores fall by 7 from 99 down to 15.
			menuItems = new MenuItem[14];
			for (int i = 0; i < menuItems.length; ++i) {
				menuItems[i] = new MenuItem();
			}
			menuItems[0].id = 1;
			menuItems[0].description = "\u4f4d\u7f6e:\u5927\u7406\u5bfa\u5916,\u9700\u8981\u5251\u624b\u4ee4\u724c\u3001\u5200\u624b\u4ee4\u724c\u3001\u621f\u624b\u4ee4\u724c\u3001\u5f13\u624b\u4ee4\u724c\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u4e5d\u5929\u7384\u5973\u818f";
			menuItems[0].price = 99;
			menuItems[1].id = 2;
			menuItems[1].description = "\u4f4d\u7f6e:\u6d1b\u9633,\u9700\u8981\u56db\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u5927\u529b\u4e38";
			menuItems[1].price = 92;
			menuItems[2].id = 3;
			menuItems[2].description = "\u4f4d\u7f6e:\u5927\u7406\u5bfa\u5185,\u8fbe\u523040\u7ea7\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u9ebb\u6cb8\u6563";
			menuItems[2].price = 85;
			menuItems[3].id = 4;
			menuItems[3].description = "\u4f4d\u7f6e:\u5357\u5bab\u90ca\u5916,\u9700\u8981\u836f\u6750\u5730\u4e0d\u5bb9\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u6d4e\u4e16\u5929\u4e0b";
			menuItems[3].price = 78;
			menuItems[4].id = 5;
			menuItems[4].description = "\u4f4d\u7f6e:\u6d1b\u9633,\u9700\u8981\u4e24\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u963f\u80f6\u795e\u818f";
			menuItems[4].price = 71;
			menuItems[5].id = 6;
			menuItems[5].description = "\u4f4d\u7f6e:\u6d1b\u9633,\u9700\u8981\u56db\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\uff1a2000\u94b1";
			menuItems[5].price = 64;
			menuItems[6].id = 7;
			menuItems[6].description = "\u4f4d\u7f6e:\u4eac\u90fd,\u9700\u89813000\u94b1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u7384\u673a\u79d8\u836f";
			menuItems[6].price = 57;
			menuItems[7].id = 8;
			menuItems[7].description = "\u4f4d\u7f6e:\u6d1b\u9633\u5916\u8425,\u9700\u8981\u4e09\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u897f\u57df\u504f\u65b9";
			menuItems[7].price = 50;
			menuItems[8].id = 9;
			menuItems[8].description = "\u4f4d\u7f6e:\u6d1b\u9633\u6b63\u8425,\u9700\u8981\u4e94\u9897\u56de\u5143\u4e38\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u5929\u82b1\u6563";
			menuItems[8].price = 43;
			menuItems[9].id = 10;
			menuItems[9].description = "\u4f4d\u7f6e:\u6d1b\u9633\u90ca\u5916,\u9700\u8981\u4e94\u74f6\u91d1\u75ae\u836f\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u56de\u6625\u818f";
			menuItems[9].price = 36;
			menuItems[10].id = 11;
			menuItems[10].description = "\u4f4d\u7f6e:\u4eac\u90fd\u90ca\u5916,\u9700\u8981\u4e09\u4e2a\u5251\u624b\u4ee4\u724c\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u5b89\u5fc3\u4e38";
			menuItems[10].price = 29;
			menuItems[11].id = 12;
			menuItems[11].description = "\u4f4d\u7f6e:\u4eac\u90fd,\u9700\u8981\u516d\u4e2a\u5c71\u8d3c\u5934\u5dfe\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u795e\u5a01\u4e38";
			menuItems[11].price = 22;
			menuItems[12].id = 13;
			menuItems[12].description = "\u4f4d\u7f6e:\u4eac\u90fd\u90ca\u5916,\u5e2e\u4ed6\u628a\u4e00\u4e2a\u7269\u54c1\u9001\u5230\u4eac\u90fd\u7684\u533b\u9986\uff0c\u5956\u52b1\u6750\u6599\uff1a\u5730\u4e0d\u5bb9,";
			menuItems[12].price = 15;
			menuItems[13].id = 14;
			menuItems[13].description = "\u8fd9\u4e0d\u5c31\u662f\u6211\u81ea\u5df1\u5417";
			// The player's entry takes the last slot with the current score, and the loop below
			// moves it into rank order.
			menuItems[13].price = GameCanvas.getScore();

			// move the player's own entry (last slot) to its place in the ranking
			for (int i = 0; i < menuItems.length; i++) {
				// If the score beats the top entry, every other entry shifts down one slot. This
				// overwrites the player's old last slot, which was saved first, and the player
				// goes first. The entry that lands in slot 13 then has the lowest score, so no
				// later pass moves anything.
				if (menuItems[13].price > menuItems[0].price) {
					byte playerId = menuItems[13].id;
					String playerDescription = menuItems[13].description;
					int playerScore = menuItems[13].price;
					// shift 1 copies slot 12 into slot 13, and shift 13 copies slot 0 into slot 1.
					// Each slot is read before it is overwritten.
					for (int shift = 1; shift < menuItems.length; shift++) {
						menuItems[menuItems.length - shift].id = menuItems[menuItems.length - shift - 1].id;
						menuItems[menuItems.length - shift].description = menuItems[menuItems.length - shift - 1].description;
						menuItems[menuItems.length - shift].price = menuItems[menuItems.length - shift - 1].price;
					}
					menuItems[0].price = playerScore;
					menuItems[0].id = playerId;
					menuItems[0].description = playerDescription;
					continue;
				}
				// Otherwise the player is inserted at i only when the score lies strictly between
				// the scores at i and i - 1. At i = 0 the first branch has just failed, so the
				// first test is already true and slot -1 is never read. Example: a score of 60
				// fails every i until 6, where 57 < 60 < 64.
				if (menuItems[13].price <= menuItems[i].price || menuItems[13].price >= menuItems[i - 1].price) {
					continue;
				}
				byte playerId = menuItems[13].id;
				String playerDescription = menuItems[13].description;
				int playerScore = menuItems[13].price;
				// Moves slots i to 12 down one, and the player then takes slot i. With a score of
				// 60 the player ends seventh, between 64 and 57.
				for (int shift = 1; shift < menuItems.length - i; shift++) {
					menuItems[menuItems.length - shift].id = menuItems[menuItems.length - shift - 1].id;
					menuItems[menuItems.length - shift].description = menuItems[menuItems.length - shift - 1].description;
					menuItems[menuItems.length - shift].price = menuItems[menuItems.length - shift - 1].price;
				}
				menuItems[i].price = playerScore;
				menuItems[i].id = playerId;
				menuItems[i].description = playerDescription;
			}
			// The ranking opens on its two-option entry page.
			state = 6;
			break;
		case 4:
			// Mode 4 goes straight to the buy list with the first 12 itemTable entries. Its exits
			// from the shop states return through SceneManager.returnToPrevious.
			menuItems = new MenuItem[12];
			for (int i = 0; i < 12; ++i) {
				menuItems[i] = GameState.itemTable.get(i + 1);
			}
			state = 1;
			break;
		case 5:
			// One condition text per achievement, indexed in the same way as rewardFlags and the
			// claim checks in handleKey.
			achievementTexts = new String[]{"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u674e\u65f6\u73cd\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u5f20\u666f\u5cb3\u4efb\u52a1.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u9ec4\u836f\u5e08\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u534e\u4f57\u4efb\u52a1.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u795e\u519c\u6c0f\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u62e5\u67094\u4e2a\u6d4e\u4e16\u5929\u4e0b.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u573a\u6241\u9e4a\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u83b7\u5f976\u5c01\u611f\u8c22\u4fe1.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u83b7\u5f975000\u4e24.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5347\u523045\u7ea7.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u83b7\u5f97\u6240\u6709\u836f\u65b9.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u961f\u4f0d\u4e2d\u6709\u4e09\u540d\u961f\u5458.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
					"\u8fbe\u6210\u6761\u4ef6:\u5347\u52303\u7ea7.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8"};
			menuItems = new MenuItem[13];
			for (int i = 0; i < menuItems.length; ++i) {
				menuItems[i] = new MenuItem();
				menuItems[i].description = achievementTexts[i];
				// category carries the claim flag: 1 shows the claimable icon and lets confirm
				// start a claim.
				menuItems[i].category = rewardFlags[i];
			}
			state = 7;
			break;
		case 6:
			menuData = new MenuData();
			// The crafting list is keyItems 11 to 25. The entry at selectedIndex s is shown with
			// keyItems[s + 11] and checked in handleKey as recipe s + 1.
			menuItems = new MenuItem[15];
			originalDescriptions = new String[15];
			rewardNames = new String[]{" \u94f6\u82b1\u996e\u836f\u65b9*1", " \u4e94\u795e\u6c64\u836f\u65b9*1",
					" \u6b62\u54b3\u6c64\u836f\u65b9*1", " \u5b89\u5fc3\u4e38\u836f\u65b9*1",
					" \u5929\u82b1\u6563\u836f\u65b9*1", " \u56de\u6625\u818f\u836f\u65b9*1",
					" \u795e\u5a01\u4e38\u836f\u65b9*1", " \u6781\u54c1\u5b89\u80ce\u836f\u836f\u65b9*1",
					" \u897f\u57df\u504f\u65b9\u836f\u65b9*1", " \u7384\u673a\u79d8\u836f\u836f\u65b9*1",
					" \u6d4e\u4e16\u5929\u4e0b\u836f\u65b9*1", " \u963f\u80f6\u795e\u818f\u836f\u65b9*1",
					" \u5370\u5ea6\u795e\u6cb9\u836f\u65b9*1", " \u5927\u529b\u4e38\u836f\u65b9*1",
					" \u4e5d\u5929\u7384\u5973\u818f\u836f\u65b9*1"};
			// The first entry appends the suffix to the descriptions of the GameState.keyItems
			// objects themselves. Later entries reassign the text those objects already hold, so
			// the suffix added the first time remains.
			if (!initialized) {
				for (int i = 0; i < 15; ++i) {
					menuItems[i] = GameState.keyItems[i + 11];
					originalDescriptions[i] = menuItems[i].description;
					menuItems[i].description = originalDescriptions[i] + rewardNames[i];
				}
			} else {
				for (int i = 0; i < 15; ++i) {
					menuItems[i] = GameState.keyItems[i + 11];
					originalDescriptions[i] = menuItems[i].description;
					menuItems[i].description = originalDescriptions[i];
				}
			}
			initialized = true;
			// Clears any crafting popup left over from an earlier visit.
			alchemyStep = 0;
			state = 5;
			break;
		}
		// Every list built here has at least 12 entries, so visibleCount comes out as 5. The
		// smaller case arises only in loadSellList, which applies the same rule.
		if (menuItems.length < 5) {
			visibleCount = menuItems.length;
		} else {
			visibleCount = 5;
		}
	}

	/**
	 * Draws the achievement screen as one of three pages: the entry page with two option boxes,
	 * the help text, or the scrolling list with its claim popup. Drawing the success popup also
	 * records the claim, so claims depend on this method running.
	 */
	private void drawAchievements(Graphics g) {
		GameCanvas.menu.drawBackground(g);
		// The title is centred horizontally at y = 13 + (height of uiImages[5] + height of
		// uiImages[0]) / 2. The buy, sell and ranking panels use the same title position.
		g.drawImage(decorImages[1], GameState.screenWidth / 2, 13 + (GameCanvas.menu.uiImages[5].getHeight() + GameCanvas.menu.uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
		int i;
		if (!detailView) {
			if (!showDescription) {
				String[] options = {"\u8fdb\u5165\u6210\u5c31\u699c", "\u6210\u5c31\u699c\u8bf4\u660e"};
				for (i = 0; i < 2; ++i) {
					// The two boxes are 63 px apart, and the cursor rectangle below uses the same
					// step.
					MenuScreen2.drawFrame(g, baseX + 30, 44 + baseY + i * 63, 110, 16, 4, 16777215, frameImage);
					g.setColor(0);
					GraphicsUtil.drawText(g, options[i], baseX + 85, 57 + baseY + i * 63, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (blinkCounter < 3) {
					++blinkCounter;
					g.setColor(52187);
					for (i = 0; i < 3; ++i) {
						// Three rectangles, each 1 px further out on every side, make a 3 px
						// border. For example, i = 2 gives x 99 and width 124.
						g.drawRect(101 - i, 68 + cursorRow * 63 - i, 120 + (i << 1), 27 + (i << 1));
					}
				} else {
					blinkCounter = 0;
				}
			} else {
				String description = "\u6210\u5c31\u699c\u8bf4\u660e\uff1a\u6210\u5c31\u699c\u4e0a\u53efn\u4ee5\u67e5\u770b\u8fbe\u6210\u67d0\u4e9b\u6210\u5c31\u7684\u6761n\u4ef6\uff0c\u5b8c\u6210\u67d0\u4e00\u9879\u6210\u5c31\u540e\u8bb0n\u5f97\u56de\u6765\u9886\u53d6\u5956\u52b1\u7269\u54c1\u54e6!";
				// The help text is wrapped into 150 px lines and drawn 17 px apart with bottom
				// anchors, so the first baseline sits at baseY + 48.
				String[] lines = GraphicsUtil.wrapText(description, 150);
				MenuScreen2.drawFrame(g, baseX + 8, 18 + baseY, 154, 160, 4, 16777215, frameImage);
				g.setColor(0);
				for (i = 0; i < lines.length; ++i) {
					GraphicsUtil.drawText(g, lines[i], baseX + 13, baseY + 48 + i * 17, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		} else {
			MenuScreen2.drawFrame(g, baseX + 8, baseY + 19, 155, 119, 2, 5787514, GameCanvas.menu.uiImages[27]);
			MenuScreen2.drawFrame(g, baseX + 8, baseY + 142, 156, 44, 1, 16777215, GameCanvas.menu.uiImages[27]);
			// Five cell frames are always drawn, whatever the list length, and the entries fill
			// them below.
			for (i = 0; i < 5; ++i) {
				MenuScreen2.drawFrame(g, baseX + 16, 25 + baseY + i * 23, 35, 17, 3, 16777215, GameCanvas.menu.uiImages[40]);
				MenuScreen2.drawFrame(g, baseX + 73, 24 + baseY + i * 23, 75, 14, 4, 16777215, frameImage);
			}
			drawScrollBar(g, 232, 50, selectedIndex, menuItems.length);
			// First window: rows 0 to visibleCount - 1, with the highlight on the selected row
			// itself.
			if (selectedIndex < 5) {
				g.setColor(5847464);
				g.fillRect(baseX + 19, 28 + baseY + selectedIndex * 23, 35, 17);
				g.fillRect(baseX + 76, 27 + baseY + selectedIndex * 23, 77, 18);
				for (i = 0; i < visibleCount; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					g.drawImage(rowIcons[i], baseX + 113, 36 + baseY + i * 23, Graphics.VCENTER | Graphics.HCENTER);
					if (menuItems[i].category == 1) {
						g.drawImage(uiIcons[5], baseX + 36, 29 + baseY + i * 23, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawImage(uiIcons[6], baseX + 36, 29 + baseY + i * 23, Graphics.TOP | Graphics.HCENTER);
					}
				}
			} else {
				// Scrolled window: it ends at selectedIndex, and the highlight sits in the last
				// slot. Example: selectedIndex 9 with 5 visible shows rows 5 to 9 in slots 0 to 4.
				g.setColor(5847464);
				g.fillRect(baseX + 19, 28 + baseY + (visibleCount - 1) * 23, 35, 17);
				g.fillRect(baseX + 76, 27 + baseY + (visibleCount - 1) * 23, 77, 18);
				for (i = selectedIndex - visibleCount + 1; i < selectedIndex + 1; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					// The slot on screen is i minus the first row shown.
					g.drawImage(rowIcons[i], baseX + 113, 36 + baseY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.VCENTER | Graphics.HCENTER);
					if (menuItems[i].category == 1) {
						g.drawImage(uiIcons[5], baseX + 36, 29 + baseY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawImage(uiIcons[6], baseX + 36, 29 + baseY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			GraphicsUtil.drawTextBox(g, menuItems[selectedIndex].description, baseX + 12, baseY + 148, 220, 41, 0);
			// Popups drawn over the list and stepped by handleKey. All three boxes take their
			// width from the same measured string, rounded down to a multiple of 10 plus 20. They
			// are centred by (screenWidth - width) >> 1, since >> binds after the subtraction.
			// Example: a measured width of 97 gives a box 110 px wide, and on a 240 px screen x =
			// 65.
			switch (dialogState) {
			case 0:
				return;
			case 1:
				MenuScreen2.drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20) >> 1, baseY + 63, TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameCanvas.menu.uiImages[40]);
				g.setColor(0);
				GraphicsUtil.drawText(g, "\u786e\u5b9a\u9886\u53d6\u5417\uff1f", (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u9886\u53d6\u5417\uff1f")) / 2, baseY + 70, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				MenuScreen2.drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20) >> 1, baseY + 63, TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameCanvas.menu.uiImages[40]);
				g.setColor(0);
				GraphicsUtil.drawText(g, "\u9886\u53d6\u6210\u529f", (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u9886\u53d6\u6210\u529f")) / 2, baseY + 70, Graphics.TOP | Graphics.LEFT);
				// The claim is recorded here, on the frame that shows success. The row switches to
				// the claimed icon, and rewardFlags keeps it claimed across visits. This needs a
				// frame to be drawn before the next confirm returns dialogState to 0.
				menuItems[selectedIndex].category = 0;
				rewardFlags[selectedIndex] = 0;
				break;
			case 3:
				MenuScreen2.drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20) >> 1, baseY + 63, TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameCanvas.menu.uiImages[40]);
				g.setColor(0);
				GraphicsUtil.drawText(g, "\u6761\u4ef6\u672a\u5230\u8fbe", (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6761\u4ef6\u672a\u5230\u8fbe")) / 2, baseY + 70, Graphics.TOP | Graphics.LEFT);
				break;
			}
		}
	}

	/**
	 * Draws the panel for the current state, and states 3 and 4 draw nothing. The buy list is
	 * drawn inline here, and its dialog also writes notEnough and steps animFrame.
	 */
	public final void render(Graphics g) {
		switch (state) {
		case 0:
			// The panel is centred for a 66 by 64 image, and both shifts apply after the
			// subtraction.
			g.drawImage(decorImages[4], GameState.screenWidth - 66 >> 1, GameState.screenHeight - 64 >> 1, 0);
			// animFrame runs 0 to 5. The right arrow moves right and the mirrored copy moves left by
			// the same amount, then both snap back. The buy dialog shares this field and cycles it
			// 0 to 4.
			if (animFrame == 5) {
				animFrame = 0;
			} else {
				++animFrame;
			}
			// The arrows sit on the selected tab row, 30 px per row from y 105. The mirrored copy
			// at x 135 points the other way.
			g.drawImage(GameCanvas.menu.uiImages[18], 209 + animFrame, 105 + tabIndex * 30, 0);
			g.drawRegion(GameCanvas.menu.uiImages[18], 0, 0, GameCanvas.menu.uiImages[18].getWidth(), GameCanvas.menu.uiImages[18].getHeight(), Sprite.TRANS_MIRROR, 135 - animFrame, 105 + tabIndex * 30, 0);
			break;
		case 1:
			GameCanvas.menu.drawBackground(g);
			// menuType 1 and 0 pick different title images, and other types draw no title.
			if (menuType == 1) {
				g.drawImage(GameCanvas.menu.uiImages[11], GameState.screenWidth / 2, 13 + (GameCanvas.menu.uiImages[5].getHeight() + GameCanvas.menu.uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
			} else if (menuType == 0) {
				g.drawImage(GameCanvas.menu.uiImages[10], GameState.screenWidth / 2, 13 + (GameCanvas.menu.uiImages[5].getHeight() + GameCanvas.menu.uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			MenuScreen2.drawFrame(g, baseX + 8, baseY + 19, 155, 112, 1, 13535547, GameCanvas.menu.uiImages[27]);
			MenuScreen2.drawFrame(g, baseX + 8, baseY + 135, 156, 45, 1, 13535547, GameCanvas.menu.uiImages[27]);
			// scroll bar with its own offsets for the buy list
			g.drawImage(decorImages[2], 232, 49, 0);
			g.drawRegion(decorImages[2], 0, 0, decorImages[2].getWidth(), decorImages[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, 232, 4 + decorImages[2].getHeight(), 0);
			// Thumb y = 49 + (2h - 55) * selectedIndex / (length + 1), multiplied before the
			// integer division. Example: with h = 60 and 16 items, selectedIndex 11 gives 49 + 65
			// * 11 / 17 = 91. TRANS_MIRROR_ROT180 flips decorImages[2] vertically to draw the lower
			// half of the track.
			g.drawImage(decorImages[3], 232 + decorImages[2].getWidth() / 2, 49 + ((decorImages[2].getHeight() << 1) - 55) * selectedIndex / (menuItems.length + 1), Graphics.TOP | Graphics.HCENTER);
			if (selectedIndex < 5) {
				g.setColor(1809396);
				g.fillRect(baseX + 11, 23 + baseY + selectedIndex * 19, 144, 17);
				// Rows are 19 px apart, with the name at the left and the price plus its suffix
				// 100 px to the right.
				for (int i = 0; i < visibleCount; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					GraphicsUtil.drawText(g, menuItems[i].name, baseX + 13, 23 + baseY + i * 19, Graphics.TOP | Graphics.LEFT);
					GraphicsUtil.drawText(g, menuItems[i].price + "\u4e24", 113 + baseX, 23 + baseY + i * 19, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(1809396);
				g.fillRect(baseX + 11, 23 + baseY + (visibleCount - 1) * 19, 144, 17);
				g.setColor(0);
				// Same scrolling window as the other lists: when 5 rows are visible, it shows
				// selectedIndex - 4 to selectedIndex.
				for (int i = selectedIndex - visibleCount + 1; i < selectedIndex + 1; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					GraphicsUtil.drawText(g, menuItems[i].name, baseX + 13, 23 + baseY + (i - (selectedIndex - visibleCount + 1)) * 19, Graphics.TOP | Graphics.LEFT);
					GraphicsUtil.drawText(g, menuItems[i].price + "\u4e24", 113 + baseX, 23 + baseY + (i - (selectedIndex - visibleCount + 1)) * 19, Graphics.TOP | Graphics.LEFT);
				}
			}
			goldText = "\u62e5\u6709\u91d1\u94b1\uff1a" + GameState.roles[0].money;
			g.setColor(8402486);
			// Centred by subtracting the measured text width from the screen width.
			GraphicsUtil.drawText(g, goldText, (GameState.screenWidth - TextMeasure.getInstance().stringWidth(goldText)) / 2, 114 + baseY, Graphics.TOP | Graphics.LEFT);
			GraphicsUtil.drawTextBox(g, menuItems[selectedIndex].description, baseX + 13, 137 + baseY, 220, 40, 0);
			if (showDialog) {
				MenuScreen2.drawFrame(g, GameState.screenWidth - 80 >> 1, GameState.screenHeight - 60 >> 1, 80, 60, 1, 1809396, GameCanvas.menu.uiImages[27]);
				// The count picker recomputes the cost on every frame, so notEnough follows each
				// change of count.
				if (!purchased) {
					if (buyCount * menuItems[selectedIndex].price > GameState.roles[0].money) {
						notEnough = true;
						g.setColor(0);
						GraphicsUtil.drawText(g, "\u60a8\u7684\u91d1\u94b1", GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u60a8\u7684\u91d1\u94b1") >> 1, 10 + (GameState.screenHeight - 60) >> 1, Graphics.TOP | Graphics.LEFT);
						GraphicsUtil.drawText(g, "\u4e0d\u8db3\uff01", GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u4e0d\u8db3\uff01") >> 1, 40 + (GameState.screenHeight - 60) >> 1, Graphics.TOP | Graphics.LEFT);
					} else {
						notEnough = false;
						g.setColor(0);
						GraphicsUtil.drawText(g, menuItems[selectedIndex].name, GameState.screenWidth - TextMeasure.getInstance().stringWidth(menuItems[selectedIndex].name) >> 1, 11 + (GameState.screenHeight - 60) >> 1, Graphics.TOP | Graphics.LEFT);
						// The cost and count rows are placed from the width of a fixed sample
						// string, so they stay put as the number of digits changes.
						GraphicsUtil.drawText(g, "\u82b1\u8d39\uff1a" + buyCount * menuItems[selectedIndex].price, GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u82b1\u8d39\uff1a200") >> 1, 39 + (GameState.screenHeight - 60) >> 1, 0);
						GraphicsUtil.drawText(g, "\u6570\u91cf\uff1a", GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6570\u91cf\uff1a200") >> 1, 69 + (GameState.screenHeight - 60) >> 1, 0);
						if (animFrame > 3) {
							animFrame = 0;
						} else {
							++animFrame;
						}
						// Two-digit counts push the right arrow 7 px further right to clear the
						// wider number. The left arrow and the number keep their places.
						if (buyCount > 9) {
							g.drawImage(GameCanvas.menu.uiImages[18], (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6570\u91cf\uff1a200") >> 1) + 67 - animFrame, 69 + (GameState.screenHeight - 60) >> 1, 0);
						} else {
							g.drawImage(GameCanvas.menu.uiImages[18], (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6570\u91cf\uff1a200") >> 1) + 60 - animFrame, 69 + (GameState.screenHeight - 60) >> 1, 0);
						}
						g.drawRegion(GameCanvas.menu.uiImages[18], 0, 0, GameCanvas.menu.uiImages[18].getWidth(), GameCanvas.menu.uiImages[18].getHeight(), Sprite.TRANS_MIRROR, (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6570\u91cf\uff1a200") >> 1) + 35 + animFrame, 69 + (GameState.screenHeight - 60) >> 1, 0);
						GraphicsUtil.drawText(g, String.valueOf(buyCount), (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6570\u91cf\uff1a200") >> 1) + 49, 69 + (GameState.screenHeight - 60) >> 1, 0);
					}
				}
				// Success box over the dialog. It stays until the next confirm in state 1.
				if (purchased) {
					MenuScreen2.drawFrame(g, GameState.screenWidth - 90 >> 1, baseY + 74, 90, 25, 1, 13535547, GameCanvas.menu.uiImages[27]);
					g.setColor(0);
					GraphicsUtil.drawText(g, "\u8d2d\u4e70\u6210\u529f\uff01", GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u8d2d\u4e70\u6210\u529f\uff01") >> 1, baseY + 80, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		case 2:
			drawShop(g);
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			drawAlchemy(g);
			break;
		case 6:
			drawRanking(g);
			break;
		case 7:
			drawAchievements(g);
			break;
		}
	}

	/**
	 * Per-frame update. Only state 3 changes anything, by stepping tickCounter.
	 */
	public final void tick() {
		switch (state) {
		case 0:
		case 1:
		case 2:
			break;
		case 3:
			if (tickCounter < 6 && !showDialog) {
				++tickCounter;
			} else {
				tickCounter = 0;
			}
			break;
		}
	}

	/**
	 * Draws the sell page from the list that loadSellList built. Prices are shown as half the
	 * catalog price, using integer division, and the dialog shows what a sale will pay.
	 */
	private void drawShop(Graphics g) {
		GameCanvas.menu.drawBackground(g);
		g.setColor(0);
		goldText = "\u62e5\u6709\u91d1\u94b1\uff1a" + GameState.roles[0].money;
		g.setColor(255);
		g.drawImage(GameCanvas.menu.uiImages[11], GameState.screenWidth / 2, 13 + (GameCanvas.menu.uiImages[5].getHeight() + GameCanvas.menu.uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
		MenuScreen2.drawFrame(g, baseX + 8, baseY + 19, 155, 112, 1, 13535547, GameCanvas.menu.uiImages[27]);
		MenuScreen2.drawFrame(g, baseX + 8, baseY + 135, 156, 45, 1, 13535547, GameCanvas.menu.uiImages[27]);
		System.out.println("shopMax:" + visibleCount);
		// Emptiness is decided by listSize, not menuItems.length, because the array always has 45
		// slots.
		if (listSize != 0) {
			if (selectedIndex < 5) {
				g.setColor(1809396);
				g.fillRect(baseX + 11, 23 + baseY + selectedIndex * 19, 154, 17);
				g.setColor(0);
				for (int i = 0; i < visibleCount; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					GraphicsUtil.drawText(g, menuItems[i].name, baseX + 13, 23 + baseY + i * 19, Graphics.TOP | Graphics.LEFT);
					// Integer halving: a catalog price of 45 shows as 22.
					GraphicsUtil.drawText(g, menuItems[i].price / 2 + "\u4e24", 101 + baseX, 23 + baseY + i * 19, Graphics.TOP | Graphics.LEFT);
					// Owned quantity of the stack, as loadSellList wrote it into the entry.
					GraphicsUtil.drawText(g, "\uff08" + menuItems[i].quantity + "\uff09", 135 + baseX, 23 + baseY + i * 19, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(1809396);
				g.fillRect(baseX + 11, 23 + baseY + (visibleCount - 1) * 19, 154, 17);
				g.setColor(0);
				for (int i = selectedIndex - visibleCount + 1; i < selectedIndex + 1; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					GraphicsUtil.drawText(g, menuItems[i].name, baseX + 13, 23 + baseY + (i - (selectedIndex - visibleCount + 1)) * 19, Graphics.TOP | Graphics.LEFT);
					GraphicsUtil.drawText(g, menuItems[i].price / 2 + "\u4e24", 101 + baseX, 23 + baseY + (i - (selectedIndex - visibleCount + 1)) * 19, Graphics.TOP | Graphics.LEFT);
					GraphicsUtil.drawText(g, "\uff08" + menuItems[i].quantity + "\uff09", 135 + baseX, 23 + baseY + (i - (selectedIndex - visibleCount + 1)) * 19, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setColor(0);
			GraphicsUtil.drawTextBox(g, menuItems[selectedIndex].description, baseX + 15, 138 + baseY, 220, 40, 0);
		} else {
			g.setColor(0);
			GraphicsUtil.drawText(g, "\uff08\u7a7a\uff09", GameState.screenWidth - TextMeasure.getInstance().stringWidth("\uff08\u7a7a\uff09") >> 1, 120, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(8402486);
		// The balance is drawn 5 px right of centre, below the list.
		GraphicsUtil.drawText(g, goldText, (GameState.screenWidth - TextMeasure.getInstance().stringWidth(goldText)) / 2 + 5, 115 + baseY, Graphics.TOP | Graphics.LEFT);
		if (sellDialog) {
			MenuScreen2.drawFrame(g, GameState.screenWidth - 80 >> 1, GameState.screenHeight - 60 >> 1, 80, 60, 1, 1809396, GameCanvas.menu.uiImages[27]);
			g.setColor(0);
			GraphicsUtil.drawText(g, menuItems[selectedIndex].name, GameState.screenWidth - TextMeasure.getInstance().stringWidth(menuItems[selectedIndex].name) >> 1, 11 + (GameState.screenHeight - 60) >> 1, Graphics.TOP | Graphics.LEFT);
			// The sale total multiplies before halving, in the same order handleKey uses when it
			// credits the sale. For example, 3 units at 45 give 135 / 2 = 67, not 3 * 22 = 66.
			GraphicsUtil.drawText(g, "\u5356\u5f97\uff1a" + sellQuantity * menuItems[selectedIndex].price / 2, GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u82b1\u8d39\uff1a" + buyCount * menuItems[selectedIndex].price) + 4 >> 1, 39 + (GameState.screenHeight - 60) >> 1, Graphics.TOP | Graphics.LEFT);
			GraphicsUtil.drawText(g, "\u6570\u91cf\uff1a" + sellQuantity, GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6570\u91cf\uff1a" + buyCount) + 4 >> 1, 69 + (GameState.screenHeight - 60) >> 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the crafting screen: the recipe list while confirmActive is set, otherwise the
	 * two-slot panel with the chosen recipe's materials. Any popup from alchemyStep is drawn last.
	 */
	private void drawAlchemy(Graphics g) {
		g.setColor(0);
		// Black 2 px bars every 4 px across the width: screenWidth / 4 bars, starting at x 0, 4, 8
		// and so on.
		for (int i = 0; i < GameState.screenWidth / 4; ++i) {
			g.fillRect(i << 2, 0, 2, GameState.screenHeight);
		}
		// The image and its mirrored copy meet at the screen centre, so one half image makes a
		// symmetric panel. The same pairing is used for uiIcons[1] and uiIcons[2] below.
		g.drawImage(GameCanvas.menu.uiImages[15], GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
		g.drawRegion(GameCanvas.menu.uiImages[15], 0, 0, GameCanvas.menu.uiImages[15].getWidth(), GameCanvas.menu.uiImages[15].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
		// The list page sets pendingConfirm on every frame it is drawn, which tells handleKey the
		// list is visible.
		if (confirmActive) {
			pendingConfirm = true;
			// Five row frames 23 px apart. The names go into them using the same scrolling window
			// as the other lists.
			for (int i = 0; i < 5; ++i) {
				MenuScreen2.drawFrame(g, baseX + 23, 38 + baseY + i * 23, 110, 18, 3, 8402486, GameCanvas.menu.uiImages[40]);
			}
			drawScrollBar(g, 216, 65, selectedIndex, menuItems.length);
			if (selectedIndex < 5) {
				g.setColor(5847464);
				g.fillRect(baseX + 26, 41 + baseY + selectedIndex * 23, 110, 18);
				for (int i = 0; i < visibleCount; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					GraphicsUtil.drawText(g, menuItems[i].name, baseX + 32, 43 + baseY + i * 23, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(5847464);
				g.fillRect(baseX + 26, 41 + baseY + (visibleCount - 1) * 23, 110, 18);
				for (int i = selectedIndex - visibleCount + 1; i < selectedIndex + 1; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					GraphicsUtil.drawText(g, menuItems[i].name, baseX + 32, 43 + baseY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// Side images at y 228, each inset 5 px from the outer edges of the mirrored
			// uiImages[15] pair.
			g.drawImage(GameCanvas.menu.uiImages[25], GameState.screenWidth / 2 - GameCanvas.menu.uiImages[15].getWidth() + 5, 228, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(GameCanvas.menu.uiImages[26], GameState.screenWidth / 2 + GameCanvas.menu.uiImages[15].getWidth() - 5, 228, Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(uiIcons[1], GameState.screenWidth / 2, 70, Graphics.VCENTER | Graphics.RIGHT);
			g.drawRegion(uiIcons[1], 0, 0, uiIcons[1].getWidth(), uiIcons[1].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, 70, Graphics.VCENTER | Graphics.LEFT);
			g.drawImage(uiIcons[2], GameState.screenWidth / 2, 105, Graphics.VCENTER | Graphics.RIGHT);
			g.drawRegion(uiIcons[2], 0, 0, uiIcons[2].getWidth(), uiIcons[2].getHeight(), Sprite.TRANS_MIRROR, GameState.screenWidth / 2, 105, Graphics.VCENTER | Graphics.LEFT);
			// Blinking rectangle around the focused slot: subIndex 0 frames the recipe slot near y
			// 70, and 1 frames the craft slot near y 105.
			switch (subIndex) {
			case 0:
				if (blinkCounter < 3) {
					++blinkCounter;
					g.setColor(52187);
					for (int i = 0; i < 3; ++i) {
						g.drawRect(106 - i, 54 - i, 107 + (i << 1), 32 + (i << 1));
					}
				} else {
					blinkCounter = 0;
				}
				break;
			case 1:
				if (blinkCounter < 3) {
					++blinkCounter;
					g.setColor(52187);
					for (int i = 0; i < 3; ++i) {
						g.drawRect(125 - i, 94 - i, 68 + (i << 1), 20 + (i << 1));
					}
				} else {
					blinkCounter = 0;
				}
				break;
			}
			// Frame for the material lines, which are drawn 15 px apart from y 127.
			MenuScreen2.drawFrame(g, 99, 124, 115, 55, 3, 16107356, GameCanvas.menu.uiImages[40]);
			// Until a recipe is chosen, the slot shows uiIcons[3] instead of a name, and no
			// materials are listed.
			if (selectMode) {
				g.setColor(0);
				GraphicsUtil.drawText(g, menuItems[selectedIndex].name, GameState.screenWidth / 2, 70, Graphics.VCENTER | Graphics.HCENTER);
				// required materials of the selected recipe: owned / needed
				switch (selectedIndex) {
				// Each line pairs keyItems[k].name with counts[2][k], so column k of inventory row
				// 2 is the owned count of keyItems[k]. Recipes 0 and 1 list two lines and the rest
				// list three. The last line is always column selectedIndex + 11. Example: recipe 0
				// needs two of column 0 and one of column 11.
				case 0:
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][11] + "/1", 192, 142, 0);
					break;
				case 1:
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 142, 0);
					break;
				case 2:
					GraphicsUtil.drawText(g, GameState.keyItems[2].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][2] + "/1", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[3].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][3] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 3:
					GraphicsUtil.drawText(g, GameState.keyItems[0].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][0] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[1].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][1] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 4:
					GraphicsUtil.drawText(g, GameState.keyItems[0].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][0] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[4].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][4] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 5:
					GraphicsUtil.drawText(g, GameState.keyItems[0].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][0] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[5].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][5] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 6:
					GraphicsUtil.drawText(g, GameState.keyItems[5].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][5] + "/1", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[6].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][6] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 7:
					GraphicsUtil.drawText(g, GameState.keyItems[4].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][4] + "/1", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[6].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][6] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 8:
					GraphicsUtil.drawText(g, GameState.keyItems[7].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][7] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[8].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][8] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 9:
					GraphicsUtil.drawText(g, GameState.keyItems[8].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][8] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[7].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][7] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 10:
					GraphicsUtil.drawText(g, GameState.keyItems[7].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][7] + "/1", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[8].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][8] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 11:
					GraphicsUtil.drawText(g, GameState.keyItems[9].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][9] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[10].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][10] + "/1", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 12:
					GraphicsUtil.drawText(g, GameState.keyItems[9].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][9] + "/1", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[10].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][10] + "/2", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 13:
					GraphicsUtil.drawText(g, GameState.keyItems[9].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][9] + "/2", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[10].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][10] + "/2", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				case 14:
					GraphicsUtil.drawText(g, GameState.keyItems[9].name, 102, 127, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][9] + "/4", 192, 127, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[10].name, 102, 142, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][10] + "/4", 192, 142, 0);
					GraphicsUtil.drawText(g, GameState.keyItems[selectedIndex + 11].name, 102, 157, 0);
					GraphicsUtil.drawText(g, GameState.roles[0].inventory.counts[2][selectedIndex + 11] + "/1", 192, 157, 0);
					break;
				}
			} else {
				g.drawImage(uiIcons[3], GameState.screenWidth / 2, 71, Graphics.VCENTER | Graphics.HCENTER);
			}
			// uiIcons[4] is drawn over the craft slot in both cases.
			g.drawImage(uiIcons[4], GameState.screenWidth / 2, 105, Graphics.VCENTER | Graphics.HCENTER);
		}
		// Crafting popups, sized and centred the same way as the achievement popups from one
		// measured string.
		switch (alchemyStep) {
		case 0:
			return;
		case 1:
			MenuScreen2.drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20) >> 1, baseY + 63, TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameCanvas.menu.uiImages[40]);
			g.setColor(0);
			GraphicsUtil.drawText(g, "\u786e\u5b9a\u70bc\u5316\u5417\uff1f", (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f")) / 2, baseY + 70, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			MenuScreen2.drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20) >> 1, baseY + 63, TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameCanvas.menu.uiImages[40]);
			g.setColor(0);
			GraphicsUtil.drawText(g, "\u70bc\u5316\u6210\u529f", (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u70bc\u5316\u6210\u529f")) / 2, baseY + 70, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			MenuScreen2.drawFrame(g, GameState.screenWidth - (TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20) >> 1, baseY + 63, TextMeasure.getInstance().stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameCanvas.menu.uiImages[40]);
			g.setColor(0);
			GraphicsUtil.drawText(g, "\u6750\u6599\u4e0d\u8db3", (GameState.screenWidth - TextMeasure.getInstance().stringWidth("\u6750\u6599\u4e0d\u8db3")) / 2, baseY + 70, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * -6 and -5/5 take the same action in every state, so a change to one must be made to both.
	 */
	public final void handleKey(int key) {
		// -7 back, -6/-5/5 confirm, -1/2 up, -2/8 down, -3/4 left, -4/6 right
		switch (state) {
		// Tab chooser. Back leaves, and confirm acts on tabIndex, where tab 2 also leaves.
		case 0:
			switch (key) {
			case -7:
				tabIndex = 0;
				state = 0;
				GameCanvas.subState = 0;
				GameCanvas.pauseState = 1;
				break;
			case -6:
				if (tabIndex == 0) {
					state = 1;
				} else if (tabIndex == 1) {
					state = 2;
					// The sell list is rebuilt from the inventory on entry, which replaces the buy
					// list in menuItems.
					loadSellList();
				} else {
					tabIndex = 0;
					GameCanvas.subState = 0;
					GameCanvas.pauseState = 1;
				}
				break;
			case -5:
			case Canvas.KEY_NUM5:
				if (tabIndex == 0) {
					state = 1;
				} else if (tabIndex == 1) {
					state = 2;
					loadSellList();
				} else {
					tabIndex = 0;
					GameCanvas.subState = 0;
					GameCanvas.pauseState = 1;
				}
				break;
			// Down wraps from 2 to 0, and up wraps from 0 to 2.
			case -2:
			case Canvas.KEY_NUM8:
				if (tabIndex < 2) {
					++tabIndex;
				} else {
					tabIndex = 0;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (tabIndex > 0) {
					--tabIndex;
				} else {
					tabIndex = 2;
				}
				break;
			}
			break;
		// Buy list, in three layers: navigation when no dialog is open, then the count picker,
		// then the success box.
		case 1:
			if (!showDialog) {
				switch (key) {
				case -7:
					// Exit resets the selection and counts, so the next visit starts at the top.
					buyCount = 0;
					selectedIndex = 0;
					visibleCount = 0;
					showDialog = false;
					pending = false;
					// menuType 4 returns to the previous scene and keeps the list. Other types
					// null the array's slots, leaving the objects they pointed to untouched, and
					// hand control back by setting pauseState to 1.
					if (menuType == 4) {
						SceneManager.returnToPrevious();
					} else {
						for (int i = 0; i < menuItems.length; ++i) {
							menuItems[i] = null;
						}
						GameCanvas.subState = 0;
						GameCanvas.pauseState = 1;
					}
					break;
				case -6:
					// visibleCount is non-zero exactly when the list has entries, so an empty list
					// never opens the dialog.
					if (visibleCount != 0) {
						showDialog = true;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (visibleCount != 0) {
						showDialog = true;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					// Wraps over the whole list, not just the visible rows, so down from the last
					// entry returns to 0.
					if (selectedIndex < menuItems.length - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (selectedIndex > 0) {
						--selectedIndex;
					} else if (visibleCount != 0) {
						selectedIndex = menuItems.length - 1;
					}
					break;
				}
			} else if (!purchased) {
				switch (key) {
				case -7:
					if (visibleCount != 0) {
						showDialog = false;
						buyCount = 0;
					}
					break;
				case -6:
					// Confirm buys only when the count is at least 1 and the total fits the
					// player's money. Otherwise the press does nothing.
					if (buyCount * menuItems[selectedIndex].price <= GameState.roles[0].money && buyCount > 0) {
						buyItem();
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (buyCount * menuItems[selectedIndex].price <= GameState.roles[0].money && buyCount > 0) {
						buyItem();
					}
					break;
				case -4:
				case Canvas.KEY_NUM6:
					// Right stops at 99, and also while render has flagged the current total as
					// unaffordable.
					if (!notEnough && buyCount < 99) {
						++buyCount;
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					if (buyCount > 0) {
						--buyCount;
					} else {
						buyCount = 0;
					}
					break;
				}
			} else if (menuType != 5) {
				// In the success box, confirm closes the dialog and returns to the list with the
				// count back at 0.
				switch (key) {
				case -6:
					showDialog = false;
					buyCount = 0;
					purchased = false;
					break;
				case -5:
				case Canvas.KEY_NUM5:
					showDialog = false;
					buyCount = 0;
					purchased = false;
					break;
				}
			}
			break;
		case 2:
			// Sell list navigation. Bounds use listSize, since most of the 45-slot array stays
			// empty.
			if (!sellDialog) {
				switch (key) {
				case -7:
					buyCount = 0;
					selectedIndex = 0;
					tabIndex = 0;
					listSize = 0;
					sellDialog = false;
					pending = false;
					if (menuType == 4) {
						SceneManager.returnToPrevious();
					} else {
						for (int i = 0; i < menuItems.length; ++i) {
							menuItems[i] = null;
						}
						GameCanvas.subState = 0;
						GameCanvas.pauseState = 1;
					}
					break;
				case -6:
					if (listSize != 0) {
						sellDialog = true;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (listSize != 0) {
						sellDialog = true;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					if (selectedIndex < listSize - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (selectedIndex > 0) {
						--selectedIndex;
					} else if (listSize != 0) {
						selectedIndex = listSize - 1;
					}
					break;
				}
			} else {
				switch (key) {
				case -7:
					if (visibleCount != 0) {
						sellDialog = false;
						sellQuantity = 0;
					}
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// Category 0 entries are looked up in inventory row 0 and any other category
					// in row 1, the two rows loadSellList lists from. Only the first slot holding
					// the entry's id is reduced.
					if (menuItems[selectedIndex].category < 1) {
						for (int i = 0; i < GameState.roles[0].inventory.ids[menuItems[selectedIndex].category].length; ++i) {
							if (GameState.roles[0].inventory.ids[menuItems[selectedIndex].category][i] == menuItems[selectedIndex].id) {
								GameState.roles[0].inventory.counts[menuItems[selectedIndex].category][i] -= sellQuantity;
								// Emptying a stack also clears its id. That frees the slot for
								// buyItem's second pass and keeps the slot out of loadSellList.
								if (GameState.roles[0].inventory.counts[menuItems[selectedIndex].category][i] <= 0) {
									GameState.roles[0].inventory.counts[menuItems[selectedIndex].category][i] = 0;
									GameState.roles[0].inventory.ids[menuItems[selectedIndex].category][i] = 0;
								}
								// The credit multiplies before halving: price 45 and 3 units pay
								// 135 / 2 = 67.
								GameState.roles[0].money += menuItems[selectedIndex].price * sellQuantity / 2;
								break;
							}
						}
					} else {
						for (int i = 0; i < GameState.roles[0].inventory.ids[1].length; ++i) {
							if (GameState.roles[0].inventory.ids[1][i] == menuItems[selectedIndex].id) {
								GameState.roles[0].inventory.counts[1][i] -= sellQuantity;
								if (GameState.roles[0].inventory.counts[1][i] <= 0) {
									GameState.roles[0].inventory.counts[1][i] = 0;
									GameState.roles[0].inventory.ids[1][i] = 0;
								}
								GameState.roles[0].money += menuItems[selectedIndex].price * sellQuantity / 2;
								break;
							}
						}
					}
					// The list is rebuilt after every sale, even a sale of 0 units, so emptied
					// stacks drop out and the selection returns to the top.
					sellDialog = false;
					sellQuantity = 0;
					selectedIndex = 0;
					loadSellList();
					break;
				case -4:
				case Canvas.KEY_NUM6:
					// Right is capped at the stack quantity that loadSellList recorded for this
					// entry.
					if (sellQuantity < menuItems[selectedIndex].quantity) {
						++sellQuantity;
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					if (sellQuantity > 0) {
						--sellQuantity;
					} else {
						sellQuantity = 0;
					}
					break;
				}
			}
			break;
		case 3:
			// In this state, left and right move the selection. The first confirm opens the dialog
			// with buyCount 1. The second closes it and, if one unit is affordable, sets busy.
			// Only the third calls buyItem. busy blocks navigation in between. If the unit is
			// unaffordable, the second press just closes the dialog.
			if (!showDialog && !busy) {
				switch (key) {
				// State 3 can only be left this way with no dialog open and no purchase pending.
				case -7:
					buyCount = 0;
					selectedIndex = 0;
					visibleCount = 0;
					showDialog = false;
					if (menuType == 4) {
						SceneManager.returnToPrevious();
					} else {
						for (int i = 0; i < menuItems.length; ++i) {
							menuItems[i] = null;
						}
						GameCanvas.subState = 0;
						GameCanvas.pauseState = 1;
					}
					break;
				case -6:
					if (visibleCount != 0) {
						buyCount = 1;
						showDialog = true;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (visibleCount != 0) {
						buyCount = 1;
						showDialog = true;
					}
					break;
				case -4:
				case Canvas.KEY_NUM6:
					// Left and right move through the whole list, wrapping at both ends.
					if (selectedIndex < menuItems.length - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					if (selectedIndex > 0) {
						--selectedIndex;
					} else if (visibleCount != 0) {
						selectedIndex = menuItems.length - 1;
					}
					break;
				}
			} else if (showDialog) {
				switch (key) {
				case -7:
					// Back from the dialog also cancels any pending purchase.
					showDialog = false;
					buyCount = 0;
					busy = false;
					break;
				case -6:
					showDialog = false;
					// Only one unit is checked for affordability. If it fails, the dialog closes
					// and nothing is left pending.
					if (menuItems[selectedIndex].price <= GameState.roles[0].money) {
						buyCount = 1;
						busy = true;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					showDialog = false;
					if (menuItems[selectedIndex].price <= GameState.roles[0].money) {
						buyCount = 1;
						busy = true;
					}
					break;
				}
			} else if (busy) {
				switch (key) {
				case -6:
					if (buyCount > 0) {
						showDialog = false;
						buyItem();
						busy = false;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (buyCount > 0) {
						showDialog = false;
						buyItem();
						busy = false;
					}
					break;
				}
			}
			break;
		// Back clears rewardNames and leaves. Confirm opens the buy list only when GameState.roles
		// has more than one entry, and otherwise leaves just as back does.
		case 4:
			switch (key) {
			case -7:
				tabIndex = 0;
				state = 0;
				rewardNames = null;
				GameCanvas.subState = 0;
				GameCanvas.pauseState = 1;
				break;
			case -6:
				if (GameState.roles.length > 1) {
					state = 1;
				} else {
					tabIndex = 0;
					state = 0;
					GameCanvas.subState = 0;
					GameCanvas.pauseState = 1;
				}
				break;
			case -5:
			case Canvas.KEY_NUM5:
				if (GameState.roles.length > 1) {
					state = 1;
				} else {
					tabIndex = 0;
					state = 0;
					GameCanvas.subState = 0;
					GameCanvas.pauseState = 1;
				}
				break;
			}
			break;
		case 5:
			switch (key) {
			case -7:
				// Back closes the recipe list if it is open. Otherwise it resets the crafting
				// fields and leaves, nulling the list's slots while keeping the keyItems objects.
				if (confirmActive) {
					confirmActive = false;
					pendingConfirm = false;
				} else {
					state = 0;
					selectedIndex = 0;
					menuType = 0;
					subIndex = 0;
					selectMode = false;
					confirmActive = false;
					pendingConfirm = false;
					for (int i = 0; i < menuItems.length; ++i) {
						menuItems[i] = null;
					}
					GameCanvas.subState = 0;
					GameCanvas.pauseState = 1;
				}
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// On the recipe slot, confirm opens the list. On the craft slot with the list
				// closed, it steps alchemyStep.
				if (subIndex == 0) {
					confirmActive = true;
				}
				if (!confirmActive && subIndex == 1) {
					switch (alchemyStep) {
					case 0:
						++alchemyStep;
						break;
					case 1: {
						boolean sufficient;
						// selectedIndex 0 to 14 maps to recipes 1 to 15, and any other value falls
						// to default and fails.
						byte recipe = (byte) (selectedIndex + 1);
						// consume the materials of the chosen recipe and add its product
						switch (recipe) {
						case 1:
							// Recipes 1 and 2 need their own entry at a fixed column, 11 or 12.
							// They use up only the first ingredient, two units of column 0 or 1.
							if (GameState.roles[0].inventory.counts[2][0] >= 2 && GameState.roles[0].inventory.counts[2][11] >= 1) {
								GameState.roles[0].inventory.counts[2][0] -= 2;
								GameState.roles[0].inventory.addProduct(3);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 2:
							if (GameState.roles[0].inventory.counts[2][1] >= 2 && GameState.roles[0].inventory.counts[2][12] >= 1) {
								GameState.roles[0].inventory.counts[2][1] -= 2;
								GameState.roles[0].inventory.addProduct(4);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 3:
							// Slot recipe + 10 of row 2 is the entry setMode(6) lists at
							// selectedIndex, GameState.keyItems[selectedIndex + 11]. It is tested
							// by count, and for recipes 3 to 15 also by id, but it is never
							// decremented. Only the ingredients are used up, so the same entry can
							// be crafted again. The amounts here must match the owned/needed
							// figures drawAlchemy prints for the same selectedIndex.
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][2] >= 1
									&& GameState.roles[0].inventory.counts[2][3] >= 1 && GameState.roles[0].inventory.ids[2][13] >= 1) {
								GameState.roles[0].inventory.counts[2][2]--;
								GameState.roles[0].inventory.counts[2][3]--;
								GameState.roles[0].inventory.addItem((byte) 34);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 4:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][0] >= 2
									&& GameState.roles[0].inventory.counts[2][1] >= 1 && GameState.roles[0].inventory.ids[2][14] >= 1) {
								GameState.roles[0].inventory.counts[2][0] -= 2;
								GameState.roles[0].inventory.counts[2][1]--;
								GameState.roles[0].inventory.addItem((byte) 35);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 5:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][0] >= 2
									&& GameState.roles[0].inventory.counts[2][4] >= 1 && GameState.roles[0].inventory.ids[2][15] >= 1) {
								GameState.roles[0].inventory.counts[2][0] -= 2;
								GameState.roles[0].inventory.counts[2][4]--;
								GameState.roles[0].inventory.addProduct(5);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 6:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][0] >= 2
									&& GameState.roles[0].inventory.counts[2][5] >= 1 && GameState.roles[0].inventory.ids[2][16] >= 1) {
								GameState.roles[0].inventory.counts[2][0] -= 2;
								GameState.roles[0].inventory.counts[2][5]--;
								GameState.roles[0].inventory.addProduct(6);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 7:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][5] >= 1
									&& GameState.roles[0].inventory.counts[2][6] >= 1 && GameState.roles[0].inventory.ids[2][17] >= 1) {
								GameState.roles[0].inventory.counts[2][6]--;
								GameState.roles[0].inventory.counts[2][5]--;
								GameState.roles[0].inventory.addItem((byte) 36);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 8:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][4] >= 1
									&& GameState.roles[0].inventory.counts[2][6] >= 1 && GameState.roles[0].inventory.ids[2][18] >= 1) {
								GameState.roles[0].inventory.counts[2][4]--;
								GameState.roles[0].inventory.counts[2][6]--;
								GameState.roles[0].inventory.addItem((byte) 37);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 9:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][7] >= 2
									&& GameState.roles[0].inventory.counts[2][8] >= 1 && GameState.roles[0].inventory.ids[2][19] >= 1) {
								GameState.roles[0].inventory.counts[2][7] -= 2;
								GameState.roles[0].inventory.counts[2][8]--;
								GameState.roles[0].inventory.addProduct(7);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 10:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][8] >= 2
									&& GameState.roles[0].inventory.counts[2][7] >= 1 && GameState.roles[0].inventory.ids[2][20] >= 1) {
								GameState.roles[0].inventory.counts[2][8] -= 2;
								GameState.roles[0].inventory.counts[2][7]--;
								GameState.roles[0].inventory.addProduct(8);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 11:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][7] >= 1
									&& GameState.roles[0].inventory.counts[2][8] >= 1 && GameState.roles[0].inventory.ids[2][21] >= 1) {
								GameState.roles[0].inventory.counts[2][7]--;
								GameState.roles[0].inventory.counts[2][8]--;
								GameState.roles[0].inventory.addItem((byte) 38);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 12:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][9] >= 2
									&& GameState.roles[0].inventory.counts[2][10] >= 1 && GameState.roles[0].inventory.ids[2][22] >= 1) {
								GameState.roles[0].inventory.counts[2][9] -= 2;
								GameState.roles[0].inventory.counts[2][10]--;
								GameState.roles[0].inventory.addProduct(9);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 13:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][9] >= 1
									&& GameState.roles[0].inventory.counts[2][10] >= 2 && GameState.roles[0].inventory.ids[2][23] >= 1) {
								GameState.roles[0].inventory.counts[2][9]--;
								GameState.roles[0].inventory.counts[2][10] -= 2;
								GameState.roles[0].inventory.addProduct(10);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 14:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][9] >= 2
									&& GameState.roles[0].inventory.counts[2][10] >= 2 && GameState.roles[0].inventory.ids[2][24] >= 1) {
								GameState.roles[0].inventory.counts[2][9] -= 2;
								GameState.roles[0].inventory.counts[2][10] -= 2;
								GameState.roles[0].inventory.addProduct(11);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						case 15:
							if (GameState.roles[0].inventory.counts[2][recipe + 10] != 0 && GameState.roles[0].inventory.counts[2][9] >= 4
									&& GameState.roles[0].inventory.counts[2][10] >= 4 && GameState.roles[0].inventory.ids[2][25] >= 1) {
								GameState.roles[0].inventory.counts[2][9] -= 4;
								GameState.roles[0].inventory.counts[2][10] -= 4;
								GameState.roles[0].inventory.addProduct(12);
								sufficient = true;
								break;
							}
							sufficient = false;
							break;
						default:
							sufficient = false;
							break;
						}
						// Success moves to step 2 and failure to step 3. drawAlchemy shows the
						// matching message, and the next confirm returns to 0.
						if (sufficient) {
							++alchemyStep;
						} else {
							alchemyStep += 2;
						}
						break;
					}
					case 2:
						alchemyStep = 0;
						break;
					case 3:
						alchemyStep = 0;
						break;
					}
				}
				// Runs after the block above, in the same press. The first press on the recipe
				// slot only sets confirmActive, and the next frame draws the list and sets
				// pendingConfirm. The second press then takes the highlighted recipe, moves focus
				// to the craft slot and closes the list.
				if (pendingConfirm) {
					subIndex = 1;
					confirmActive = false;
					selectMode = true;
					pendingConfirm = false;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Once a recipe is chosen, up and down toggle between the two slots. While the
				// list is drawn they move the list selection, and both can happen on one press.
				if (selectMode) {
					if (subIndex == 0) {
						subIndex = 1;
					} else {
						subIndex = 0;
					}
				}
				if (pendingConfirm) {
					if (selectedIndex < menuItems.length - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (selectMode) {
					if (subIndex == 1) {
						subIndex = 0;
					} else {
						subIndex = 1;
					}
				}
				if (pendingConfirm) {
					if (selectedIndex > 0) {
						--selectedIndex;
					} else if (visibleCount != 0) {
						selectedIndex = menuItems.length - 1;
					}
				}
				break;
			}
			break;
		// Ranking screen: either the list view or the entry page.
		case 6:
			if (detailView) {
				switch (key) {
				case -7:
					// Back from the list returns to the entry page and keeps selectedIndex.
					detailView = false;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					if (selectedIndex < menuItems.length - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (selectedIndex > 0) {
						--selectedIndex;
					} else if (visibleCount != 0) {
						selectedIndex = menuItems.length - 1;
					}
					break;
				}
			} else {
				switch (key) {
				// The first back closes the help text, and a second back resets the page and
				// leaves.
				case -7:
					if (showDescription) {
						showDescription = false;
					} else {
						showDescription = false;
						dialogState = 0;
						selectedIndex = 0;
						cursorRow = 0;
						for (int i = 0; i < menuItems.length; ++i) {
							menuItems[i] = null;
						}
						GameCanvas.subState = 0;
						GameCanvas.pauseState = 1;
					}
					break;
				case -6:
					if (cursorRow == 0) {
						detailView = true;
					} else {
						showDescription = true;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (cursorRow == 0) {
						detailView = true;
					} else {
						showDescription = true;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					// With only two rows, up and down both flip cursorRow.
					if (cursorRow == 1) {
						cursorRow = 0;
					} else {
						cursorRow = 1;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (cursorRow == 0) {
						cursorRow = 1;
					} else {
						cursorRow = 0;
					}
					break;
				}
			}
			break;
		// Achievement screen: the list view runs the claim popup, and the entry page works as in
		// the ranking.
		case 7:
			if (detailView) {
				switch (key) {
				case -7:
					detailView = false;
					break;
				case -6:
				case -5:
				case Canvas.KEY_NUM5:
					// Only claimable rows (category 1) start a claim. Confirm on a claimed row
					// just clears any popup.
					if (menuItems[selectedIndex].category == 1) {
						switch (dialogState) {
						case 0:
							++dialogState;
							break;
						case 1: {
							boolean sufficient;
							// check the achievement condition and hand out its reward
							switch (selectedIndex) {
							// Indexes 0 to 4 and 6 each take one unit from a column of inventory
							// row 2. Index 5 takes four of column 37, and 7 takes six of column
							// 32. Indexes 8, 9, 11 and 12 test money, level or party size and take
							// nothing, and 10 tests column 11 without taking from it. Every
							// success adds 8 achievement points and one inventory item: id 10 for
							// even indexes and 9 for odd ones.
							case 0:
								if (GameState.roles[0].inventory.counts[2][38] >= 1) {
									GameState.roles[0].inventory.counts[2][38]--;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 1:
								if (GameState.roles[0].inventory.counts[2][39] >= 1) {
									GameState.roles[0].inventory.counts[2][39]--;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 9);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 2:
								if (GameState.roles[0].inventory.counts[2][40] >= 1) {
									GameState.roles[0].inventory.counts[2][40]--;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 3:
								if (GameState.roles[0].inventory.counts[2][41] >= 1) {
									GameState.roles[0].inventory.counts[2][41]--;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 9);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 4:
								if (GameState.roles[0].inventory.counts[2][42] >= 1) {
									GameState.roles[0].inventory.counts[2][42]--;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 5:
								if (GameState.roles[0].inventory.counts[2][37] >= 4) {
									GameState.roles[0].inventory.counts[2][37] -= 4;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 9);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 6:
								if (GameState.roles[0].inventory.counts[2][43] >= 1) {
									GameState.roles[0].inventory.counts[2][43]--;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 7:
								if (GameState.roles[0].inventory.counts[2][32] >= 6) {
									GameState.roles[0].inventory.counts[2][32] -= 6;
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 9);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 8:
								if (GameState.roles[0].money >= 5000) {
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 9:
								if (GameState.roles[0].level >= 45) {
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 9);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 10:
								if (GameState.roles[0].inventory.counts[2][11] >= 1) {
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 11:
								if (GameState.party.length == 3) {
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 9);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							case 12:
								if (GameState.roles[0].level >= 3) {
									GameCanvas.addAchievementPoints(8);
									GameState.roles[0].inventory.addItem((byte) 10);
									sufficient = true;
									break;
								}
								sufficient = false;
								break;
							default:
								sufficient = false;
								break;
							}
							// Step 2 shows success, and the next drawn frame marks the row
							// claimed. Step 3 shows the failure message. Either step returns to 0
							// on the next confirm.
							if (sufficient) {
								++dialogState;
							} else {
								dialogState += 2;
							}
							break;
						}
						case 2:
							dialogState = 0;
							break;
						case 3:
							dialogState = 0;
							break;
						}
					} else {
						dialogState = 0;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					// The selection stays put while a popup is open.
					if (dialogState == 0) {
						if (selectedIndex < menuItems.length - 1) {
							++selectedIndex;
						} else {
							selectedIndex = 0;
						}
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (dialogState == 0) {
						if (selectedIndex > 0) {
							--selectedIndex;
						} else if (visibleCount != 0) {
							selectedIndex = menuItems.length - 1;
						}
					}
					break;
				}
			} else {
				// The entry-page keys work the same as in the ranking.
				switch (key) {
				case -7:
					if (showDescription) {
						showDescription = false;
					} else {
						showDescription = false;
						dialogState = 0;
						selectedIndex = 0;
						cursorRow = 0;
						for (int i = 0; i < menuItems.length; ++i) {
							menuItems[i] = null;
						}
						GameCanvas.subState = 0;
						GameCanvas.pauseState = 1;
					}
					break;
				case -6:
					if (cursorRow == 0) {
						detailView = true;
					} else {
						showDescription = true;
					}
					break;
				case -5:
				case Canvas.KEY_NUM5:
					if (cursorRow == 0) {
						detailView = true;
					} else {
						showDescription = true;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					if (cursorRow == 1) {
						cursorRow = 0;
					} else {
						cursorRow = 1;
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (cursorRow == 0) {
						cursorRow = 1;
					} else {
						cursorRow = 0;
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Draws the ranking with the same three pages as the achievement screen, but its own title and
	 * help text. Each list row shows the rank number and the icon for the entry's id.
	 */
	private void drawRanking(Graphics g) {
		GameCanvas.menu.drawBackground(g);
		g.drawImage(decorImages[0], GameState.screenWidth / 2, 13 + (GameCanvas.menu.uiImages[5].getHeight() + GameCanvas.menu.uiImages[0].getHeight()) / 2, Graphics.VCENTER | Graphics.HCENTER);
		int i;
		if (!detailView) {
			if (!showDescription) {
				String[] options = {"\u8fdb\u5165\u6d4e\u4e16\u699c", "\u6d4e\u4e16\u699c\u8bf4\u660e"};
				for (i = 0; i < 2; ++i) {
					MenuScreen2.drawFrame(g, baseX + 30, 44 + baseY + i * 63, 110, 16, 4, 16777215, frameImage);
					g.setColor(0);
					GraphicsUtil.drawText(g, options[i], baseX + 85, 57 + baseY + i * 63, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (blinkCounter < 3) {
					++blinkCounter;
					g.setColor(52187);
					for (i = 0; i < 3; ++i) {
						g.drawRect(101 - i, 68 + cursorRow * 63 - i, 120 + (i << 1), 27 + (i << 1));
					}
				} else {
					blinkCounter = 0;
				}
			} else {
				String desc = "\u6d4e\u4e16\u699c\u4e0a\u8bb0\u5f55\u7740\u5386\u4ee3\u540d\u533b\u7684\u4f4d\u7f6e\u548c\u5b8c\u6210\u4ed6\u4eec\u5fc3\u613f\u6240\u9700\u7684\u7269\u54c1\uff0c\u5e2e\u4ed6\u4eec\u5b8c\u6210\u5fc3\u613f\u8fd8\u53ef\u4ee5\u83b7\u5f97\u4e00\u4e9b\u201c\u7edd\u4e16\u836f\u65b9\u201d\uff0c\u867d\u7136\u6211\u76ee\u524d\u81ea\u5728\u6d4e\u4e16\u699c\u4e0a\u9ed8\u9ed8\u65e0\u95fb\uff0c\u4f46\u968f\u7740\u652f\u7ebf\u4efb\u52a1\u4e0e\u6210\u5c31\u70b9\u6570\u7684\u79ef\u7d2f\uff0c\u6211\u4e5f\u4f1a\u6392\u5728\u6d4e\u4e16\u699c\u699c\u9996\u3002";
				// The help text is wrapped to 140 px, 10 px narrower than the achievement help
				// text, and its first baseline is at baseY + 35.
				String[] wrappedDesc = GraphicsUtil.wrapText(desc, 140);
				MenuScreen2.drawFrame(g, baseX + 8, 18 + baseY, 154, 160, 4, 16777215, frameImage);
				g.setColor(0);
				for (i = 0; i < wrappedDesc.length; ++i) {
					GraphicsUtil.drawText(g, wrappedDesc[i], baseX + 13, baseY + 35 + i * 17, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		} else {
			MenuScreen2.drawFrame(g, baseX + 8, baseY + 19, 155, 119, 2, 5787514, GameCanvas.menu.uiImages[27]);
			MenuScreen2.drawFrame(g, baseX + 8, baseY + 142, 156, 44, 1, 16777215, GameCanvas.menu.uiImages[27]);
			for (i = 0; i < 5; ++i) {
				// Five rank cells and five icon cells, 23 px apart, are drawn regardless of the
				// list length.
				MenuScreen2.drawFrame(g, baseX + 23, 26 + baseY + i * 23, 25, 14, 3, 16777215, GameCanvas.menu.uiImages[40]);
				MenuScreen2.drawFrame(g, baseX + 73, 24 + baseY + i * 23, 75, 14, 4, 16777215, frameImage);
			}
			drawScrollBar(g, 232, 50, selectedIndex, menuItems.length);
			if (selectedIndex < 5) {
				g.setColor(5847464);
				g.fillRect(baseX + 76, 27 + baseY + selectedIndex * 23, 77, 18);
				for (i = 0; i < visibleCount; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					// The rank number comes from the absolute index as i + 1, so ranks stay
					// correct when the window scrolls. The icon comes from itemIcons by the
					// entry's id.
					g.drawImage(itemIcons[menuItems[i].id], baseX + 113, 36 + baseY + i * 23, Graphics.VCENTER | Graphics.HCENTER);
					GraphicsUtil.drawNumber(g, i + 1, baseX + 38, 29 + baseY + i * 23, GameCanvas.menu.numberFont, 13, 13, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.setColor(5847464);
				g.fillRect(baseX + 76, 27 + baseY + (visibleCount - 1) * 23, 77, 18);
				for (i = selectedIndex - visibleCount + 1; i < selectedIndex + 1; ++i) {
					if (i != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					g.drawImage(itemIcons[menuItems[i].id], baseX + 113, 36 + baseY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.VCENTER | Graphics.HCENTER);
					GraphicsUtil.drawNumber(g, i + 1, baseX + 38, 29 + baseY + (i - (selectedIndex - visibleCount + 1)) * 23, GameCanvas.menu.numberFont, 13, 13, Graphics.TOP | Graphics.HCENTER);
				}
			}
			GraphicsUtil.drawTextBox(g, menuItems[selectedIndex].description, baseX + 12, baseY + 148, 220, 41, 0);
		}
	}

	/**
	 * Draws a track from two copies of decorImages[2], the second flipped and placed 25 px above
	 * the end of the first. The thumb goes at y + (2h - 30) * selected / (total + 1), with the
	 * product taken before the integer division. Example: h = 60, 13 entries and selected 6 give y
	 * + 90 * 6 / 14 = y + 38.
	 */
	private void drawScrollBar(Graphics g, int x, int y, int selected, int total) {
		g.drawImage(decorImages[2], x, y, 0);
		g.drawRegion(decorImages[2], 0, 0, decorImages[2].getWidth(), decorImages[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y - 25 + decorImages[2].getHeight(), 0);
		g.drawImage(decorImages[3], x + decorImages[2].getWidth() / 2, y + ((decorImages[2].getHeight() << 1) - 30) * selected / (total + 1), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Rebuilds menuItems from the player's inventory for the sell page and sets listSize and
	 * visibleCount. Each listed entry is the catalog object for the slot's id, with its quantity
	 * overwritten by the slot's count.
	 */
	private void loadSellList() {
		listSize = 0;
		// The array has 45 slots. Only the first listSize are filled, and the rest stay null.
		menuItems = new MenuItem[45];
		for (int row = 0; row < 3; ++row) {
			for (int i = 0; i < GameState.roles[0].inventory.ids[row].length; ++i) {
				// Row 2 entries can pass this test, but the switch has no case for row 2, so only
				// rows 0 and 1 are listed, in slot order. The quantity is written into the object
				// the catalog returns.
				if (GameState.roles[0].inventory.ids[row][i] != 0 && GameState.roles[0].inventory.counts[row][i] != 0) {
					switch (row) {
					case 0:
						menuItems[listSize] = GameState.itemTable.get(GameState.roles[0].inventory.ids[row][i]);
						menuItems[listSize].quantity = GameState.roles[0].inventory.counts[row][i];
						++listSize;
						break;
					case 1:
						menuItems[listSize] = GameState.equipTable.get(GameState.roles[0].inventory.ids[row][i]);
						menuItems[listSize].quantity = GameState.roles[0].inventory.counts[row][i];
						++listSize;
						break;
					}
				}
			}
		}
		if (listSize < 5) {
			visibleCount = listSize;
		} else {
			visibleCount = 5;
		}
		System.out.println("\u521d\u59cb\u5316\u5356\u51fasellMax=" + listSize);
		System.out.println("\u521d\u59cb\u5316\u5356\u51fashopMax=" + visibleCount);
	}

	/**
	 * Stores buyCount units of the selected entry in the player's inventory and deducts buyCount
	 * times the price. Category 5 goes straight to row 2, column id - 1, and category 6 changes
	 * nothing. Other categories go to a row chosen from the category, stacking onto a slot with
	 * the same id or else taking the first slot whose id is 0.
	 */
	private void buyItem() {
		if (buyCount > 0) {
			if (menuItems[selectedIndex].category == 5 || menuItems[selectedIndex].category == 6) {
				if (menuItems[selectedIndex].category == 5) {
					// Example: id 3 adds to counts[2][2], and buyCount 2 at price 20 takes 40
					// money.
					GameState.roles[0].inventory.counts[2][menuItems[selectedIndex].id - 1] += buyCount;
					GameState.roles[0].money -= buyCount * menuItems[selectedIndex].price;
					purchased = true;
					buyCount = 0;
				}
			} else {
				// Categories 2 to 4 share row 1 with category 1, and category 0 uses row 0.
				if (menuItems[selectedIndex].category > 1 && menuItems[selectedIndex].category < 5) {
					bagRow = 1;
				} else {
					bagRow = menuItems[selectedIndex].category;
				}
				for (int i = 0; i < GameState.roles[0].inventory.ids[bagRow].length; ++i) {
					if (GameState.roles[0].inventory.ids[bagRow][i] == menuItems[selectedIndex].id) {
						GameState.roles[0].inventory.counts[bagRow][i] += buyCount;
						GameState.roles[0].money -= buyCount * menuItems[selectedIndex].price;
						purchased = true;
						break;
					}
					// Cleared after each slot that does not match, so it ends false when no slot
					// holds the id, and the second pass then runs.
					purchased = false;
				}
				// Second pass: the first free slot (id 0) takes the id and the units.
				if (!purchased) {
					for (int i = 0; i < GameState.roles[0].inventory.ids[bagRow].length; ++i) {
						if (GameState.roles[0].inventory.ids[bagRow][i] == 0) {
							GameState.roles[0].inventory.ids[bagRow][i] = menuItems[selectedIndex].id;
							GameState.roles[0].inventory.counts[bagRow][i] += buyCount;
							GameState.roles[0].money -= buyCount * menuItems[selectedIndex].price;
							purchased = true;
							break;
						}
						purchased = false;
					}
				}
				// The count resets even when the row had neither a match nor a free slot. In that
				// case no money is taken and purchased stays false, so state 1 keeps the count
				// picker open at 0.
				buyCount = 0;
			}
		}
	}
}
