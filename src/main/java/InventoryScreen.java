/*
 * Keeps the player's item counts, equipped slots and learned-skill flags, and draws and drives the
 * bag menu and the shop. paint dispatches on mode. open must run after each mode change to rebuild
 * visibleItems, the index list read by the item, skill and shop pages and by moveCursor, and to
 * fill or clear the owner's dialog lines. Keys arrive through handleMenuKey and handleShopKey,
 * which move cursor and scrollOffset and then equip, use, buy or sell, changing itemCounts,
 * slotItems and GameCanvas.coins. Item properties come from GameCanvas.gameData, and stat effects
 * go through GameCanvas.battle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * InventoryScreen - Inventory and shop screen
 *
 * Handles the item management screen with sub-modes:
 * - Equipment (0): equipped item per slot
 * - Status (1): character stats
 * - List (2): entries shown against the current magic value
 * - Items (3): use consumables, equip gear
 * - Text page (4): wrapped text lines
 * Shop lists (buy/sell) are drawn by paintShop.
 */
public class InventoryScreen implements GameConstants {

    AnimatedSprite itemIcons;
    /**
     * Four equipment slots, each holding an item index, or -1 once resetLists has run; equipItem
     * picks the slot as itemIndex / 5, so indices 0 to 19 are gear, five per slot.
     */
    public int[]      slotItems;
    /**
     * One count per item index; addItem keeps each at most 999.
     */
    public int[]      itemCounts;
    GameCanvas        owner;
    Image             goldIcon;
    /**
     * Positive entries mark the skills that filterIndices lists on the mode-2 page.
     */
    public int[]      learnedSkills;
    static AnimatedSprite titleIcons;
    /**
     * On list pages cursor indexes visibleItems, and on the equipment page it indexes the slots;
     * scrollOffset is the first visible list row, kept so that cursor minus scrollOffset stays in
     * 0..4.
     */
    public int cursor;
    public int scrollOffset;
    public int mode;
    int listLength;
    /**
     * Shared by every instance; open rebuilds it, and so does the shop's buy/sell toggle.
     */
    static int[]      visibleItems;
    static int        diaryPage      = 0;
    static boolean    shopOpen       = false;
    /**
     * True shows the shop's stock at full price; false shows owned items at a quarter of the
     * price.
     */
    static boolean    buyMode;
    Image             coinIcon;
    static String     separator      = " / ";
    String[] statLabels = {"\u751f\u547d\uff1a", "\u9b54\u6cd5\uff1a", "\u7269\u653b\uff1a",
                           "\u9b54\u653b\uff1a", "\u9632\u5fa1\uff1a", "\u7ecf\u9a8c\uff1a", "\u91d1\u94b1\uff1a"};

    public InventoryScreen(GameCanvas owner) {
        this.slotItems  = new int[4];
        this.itemCounts = new int[24];
        this.cursor     = 0;
        this.mode       = 0;
        this.scrollOffset = 0;
        this.owner      = owner;
        this.itemIcons  = new AnimatedSprite(GameCanvas.loadImage("/images/product.png"), 25, 25);
        titleIcons      = new AnimatedSprite(GameCanvas.loadImage("/images/bagtitle.png"), 29, 17);
        this.goldIcon   = GameCanvas.loadImage("/images/gold.png");
        this.coinIcon   = GameCanvas.loadImage("/images/wen.png");
    }

    /**
     * Applies stat fields 0 and 1 as deltas to the battle stats, skipping zeros, then consumes one
     * item; handleFire checks the count beforehand, this method does not.
     */
    public void useItem(int itemIndex) {
        if (this.getItemStat(itemIndex, 0) != 0) {
            GameCanvas.battle.applyDelta(0, this.getItemStat(itemIndex, 0));
        }
        if (this.getItemStat(itemIndex, 1) != 0) {
            GameCanvas.battle.applyDelta(1, this.getItemStat(itemIndex, 1));
        }
        --this.itemCounts[itemIndex];
    }

    /**
     * Unpacks fields from two packed ints. For statValues[i][0] = 0x000A0503, type 0 gives 10,
     * type 1 gives 5 and type 2 gives 3. Types 3 and 4 read the upper and middle fields of [i][1],
     * and any other type yields 0. Because >> keeps the sign, a negative packed word gives a
     * negative upper field.
     */
    public int getItemStat(int itemIndex, int statType) {
        switch (statType) {
            case 0: {
                return GameCanvas.gameData.statValues[itemIndex][0] >> 16;
            }
            case 1: {
                return (GameCanvas.gameData.statValues[itemIndex][0] & 65280) >> 8;
            }
            case 2: {
                return GameCanvas.gameData.statValues[itemIndex][0] & 255;
            }
            case 3: {
                return GameCanvas.gameData.statValues[itemIndex][1] >> 16;
            }
            case 4: {
                return (GameCanvas.gameData.statValues[itemIndex][1] & 65280) >> 8;
            }
            default: {
                return 0;
            }
        }
    }

    public void resetLists() {
        this.itemCounts  = null;
        this.itemCounts  = new int[24];
        this.slotItems   = new int[]{-1, -1, -1, -1};
        // The first three skills start learned.
        this.learnedSkills = new int[]{1, 1, 1, 0, 0, 0, 0};
    }

    /**
     * A displaced item goes back to the bag, so the total of bag plus slots stays the same:
     * equipping item 7 into slot 1 while it holds item 5 adds one to item 5 and removes one from
     * item 7. Stats are recalculated after either branch, and the result is always true.
     */
    private boolean equipItem(int itemIndex) {
        int listType = itemIndex / 5;
        if (this.slotItems[listType] == -1) {
            this.slotItems[listType] = itemIndex;
            --this.itemCounts[itemIndex];
        } else {
            ++this.itemCounts[this.slotItems[listType]];
            this.slotItems[listType] = itemIndex;
            --this.itemCounts[itemIndex];
        }
        GameCanvas.battle.recalcStats();
        return true;
    }

    /**
     * The argument is a slot index, not an item index; the slot must hold an item, which
     * handleFire checks by testing that it is not negative.
     */
    private boolean unequipItem(int itemIndex) {
        ++this.itemCounts[this.slotItems[itemIndex]];
        this.slotItems[itemIndex] = -1;
        GameCanvas.battle.recalcStats();
        return true;
    }

    public void paintShop(Graphics g) {
        if (buyMode) {
            this.paintBuyList(g);
        } else {
            this.paintSellList(g);
        }
    }

    public void paintBuyList(Graphics g) {
        paintItems(g, 2, this.cursor, this.scrollOffset, visibleItems);
        if (this.cursor < visibleItems.length) {
            paintItemDetail(g, visibleItems[this.cursor], 1);
        }
        this.owner.drawSoftKeys(g, 2, 4, 306);
        titleIcons.drawTile(g, 63, 29, 7);
        titleIcons.drawTile(g, 92, 29, 6);
        titleIcons.drawTile(g, 63, 29, 8);
        this.paintGold(g, 165, 30);
    }

    public void paintSellList(Graphics g) {
        paintItems(g, 0, this.cursor, this.scrollOffset, visibleItems);
        if (this.cursor < visibleItems.length) {

            paintItemDetail(g, visibleItems[this.cursor], 2);
        }
        this.owner.drawSoftKeys(g, 3, 4, 306);
        titleIcons.drawTile(g, 63, 29, 7);
        titleIcons.drawTile(g, 92, 29, 6);
        titleIcons.drawTile(g, 92, 29, 8);
        this.paintGold(g, 165, 30);
    }

    private void paintGold(Graphics g, int x, int y) {
        g.setColor(16777215);
        g.drawString("\u91d1\u94b1:", x, y, 24);
        this.owner.drawNumber(g, GameCanvas.coins, x, y + 3, 0, 1);
    }

    /**
     * The && short-circuits, so addItem only runs when price times count is affordable, and coins
     * are taken only after it succeeded: price 30, count 1 and coins 100 leave 70. A purchase that
     * would push the count past 999 costs nothing.
     */
    private boolean buyItem(int itemIndex, int itemCount) {
        if ( GameCanvas.gameData.statValues[itemIndex][2] * itemCount <= GameCanvas.coins
                && this.addItem(itemIndex, itemCount)) {
            GameCanvas.coins -= GameCanvas.gameData.statValues[itemIndex][2]*itemCount;
            return true;
        }
        return false;
    }

    /**
     * The whole amount is refused rather than clipped: 995 plus 5 exceeds 999, so this returns
     * false.
     */
    public boolean addItem(int itemIndex, int itemCount) {
        if (this.itemCounts[itemIndex] + itemCount > 999) {
            return false;
        }
        this.itemCounts[itemIndex] += itemCount;
        return true;
    }

    private void sellItem(int itemIndex, int itemCount) {
        if (this.itemCounts[itemIndex] <= 0) {
            return;
        }
        // Selling pays a quarter of the price, using integer division before multiplying: price 30
        // pays 7 per item.
        GameCanvas.coins += GameCanvas.gameData.statValues[itemIndex][2] / 4 * itemCount;
        this.itemCounts[itemIndex] -= itemCount;
    }

    /**
     * Draws one row per category with its icon, the category name and the equipped item's name,
     * which is empty when the slot is -1; the detail box appears only for the cursor row and only
     * when that slot holds an item.
     */
    private void paintEquipment(Graphics g) {
        paintPanel(g, true, this.cursor, this.cursor, 4);
        for (int i = 0; i < GameCanvas.gameData.categoryNames.length; ++i) {
            if (this.cursor == i) {
                g.setColor(6697728);
            } else {
                g.setColor(16777215);
            }
            this.itemIcons.drawTile(g, 45, i * 31 + 57, i);
            g.drawString(GameCanvas.gameData.categoryNames[i], 75, i * 31 + 60, 20);
            g.drawString(this.slotItems[i] < 0 ? "" : GameCanvas.gameData.itemNames[this.slotItems[i]], 185, i * 31 + 60, 24);
            if (i != this.cursor || this.slotItems[i] < 0) continue;
            this.paintItemDetail(g, this.slotItems[i], 0);
        }
        // Soft key 6 is offered only for an occupied slot, matching handleFire's check before
        // unequipping.
        if (this.slotItems[this.cursor] >= 0) {
            this.owner.drawSoftKeys(g, 6, 4, 306);
        } else {
            this.owner.drawSoftKeys(g, -1, 4, 306);
        }
    }

    public void paintItemDetail(Graphics g, int itemIndex, int mode) {
        int listId;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(GameCanvas.talkPanel, 0, 260, 20);
        int statCount = 0;
        // Items 0 to 19 use their slot's icon (index / 5, so item 13 uses icon 2), items 20 and 21
        // use icon 4, and the rest use icon 5.
        if (itemIndex < 20) {
            listId = itemIndex / 5;
        } else if (itemIndex < 22) {
            listId = 4;
        } else {
           listId= 5;
        }
        g.setColor(16777215);
        g.drawRect(8, 275, 28, 28);
        this.itemIcons.drawTile(g, 10, 277, listId);
        for (int s = 0; s < 5; ++s) {
            if (this.getItemStat(itemIndex, s) == 0) continue;
            // Only nonzero stats are listed, two per column: the first at (55, 270), the second at
            // (55, 288) and the third at (115, 270).
            g.drawString(GameCanvas.gameData.attributeNames[s] + ":" + this.getItemStat(itemIndex, s), 55 + 60 * (statCount / 2), 270 + 18 * (statCount % 2), 0);
            ++statCount;
        }
        // Mode 0 hides the price, mode 1 shows the full price (the buy cost) and mode 2 a quarter
        // of it (the sell payout).
        if (mode > 0) {
            g.drawImage(this.goldIcon, 180, 285, 0);
            this.owner.drawNumber(g, mode == 1 ? GameCanvas.gameData.statValues[itemIndex][2] : GameCanvas.gameData.statValues[itemIndex][2] / 4, 200, 286, 0, 2);
        }
    }

    private void paintItemsPage(Graphics g) {
        paintItems(g, 0, this.cursor, this.scrollOffset, visibleItems);
        // The cursor bound check keeps an empty list from being indexed; the detail box is skipped
        // for items whose count has dropped to zero.
        if (this.cursor < visibleItems.length && this.itemCounts[visibleItems[this.cursor]] > 0) {
            this.paintItemDetail(g, visibleItems[this.cursor], 0);
        }
        // Soft key 5 labels gear (index under 20, which handleFire equips) and 7 labels the rest
        // (which it uses); no key is shown for a zero count.
        if (visibleItems.length > 0) {
            if (this.itemCounts[visibleItems[this.cursor]] == 0) {
                this.owner.drawSoftKeys(g, -1, 4, 306);
            } else if (visibleItems[this.cursor] < 20) {
                this.owner.drawSoftKeys(g, 5, 4, 306);
            } else {
                this.owner.drawSoftKeys(g, 7, 4, 306);
            }
        }
    }

    /**
     * Draws the frame shared by every list page; rows are 31 pixels apart, starting at y 56.
     */
    private void paintPanel(Graphics g, boolean showSlots, int selectedIndex, int scrollOffset, int itemCount) {
        int i;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(6316080);
        g.fillRect(32, 24, 178, 192);
        g.setColor(2827027);
        g.drawRect(32, 24, 177, 191);
        g.drawLine(33, 47, 209, 47);
        g.drawRect(35, 27, 171, 20);
        g.drawRect(35, 50, 171, 162);
        g.drawRect(40, 55, 151, 152);
        g.setColor(9524770);
        g.fillRect(41, 56, 150, 151);
        g.setColor(3289618);
        g.fillRect(196, 55, 6, 153);
        if (showSlots) {
            for (i = 0; i < 4; ++i) {
                g.setColor(11170885);
                g.drawLine(41, 83 + 31 * i, 190, 83 + 31 * i);
                g.setColor(7487250);
                g.drawLine(41, 84 + 31 * i, 190, 84 + 31 * i);
                g.setColor(4405270);
                g.drawLine(41, 85 + 31 * i, 190, 85 + 31 * i);
                g.setColor(2827027);
                g.drawLine(41, 86 + 31 * i, 190, 86 + 31 * i);
            }
            g.setColor(15250051);
            g.fillRect(41, 56 + 31 * selectedIndex, 150, 26);
            g.setColor(9524770);
            g.drawRect(43, 56 + 31 * selectedIndex, 146, 26);
            // The thumb top is 55 + 153 × scrollOffset / itemCount and its height is 153 /
            // itemCount, so 10 items with 4 give top 116 and height 15. paintItems passes the
            // cursor here, so the thumb follows the selection.
            if (itemCount > 5) {
                g.setColor(9408355);
                g.fillRect(196, 55 + 153 * scrollOffset / itemCount, 6, 153 / itemCount);
            }
        }
        paintArrow(g, 73, 25, true);
        paintArrow(g, 157, 25, true);
        paintArrow(g, 73, 48, true);
        paintArrow(g, 157, 48, true);
        paintArrow(g, 73, 211, false);
        paintArrow(g, 157, 211, false);
    }

    /**
     * The 12×4 clip shows one band of coinIcon: its top four rows for an upper arrow, and, by
     * drawing 4 pixels higher, its next four rows for a lower one.
     */
    private void paintArrow(Graphics g, int x, int y, boolean isTop) {
        g.setClip(x, y, 12, 4);
        if (isTop) {
            g.drawImage(this.coinIcon, x, y, 20);
        } else {
            g.drawImage(this.coinIcon, x, y - 4, 20);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws at most five rows starting at scrollOffset; the highlighted row is selectedIndex minus
     * scrollOffset.
     */
    public void paintItems(Graphics g, int mode, int selectedIndex, int scrollOffset, int[] itemList) {
        this.paintPanel(g, true, selectedIndex - scrollOffset, selectedIndex, itemList.length);
        g.setColor(16777215);
        // With 7 items and scrollOffset 2, five remain, so rows 2 to 6 are drawn; with
        // scrollOffset 3 only four remain and the loop stops at 7.
        for (int i = scrollOffset; i < (itemList.length - scrollOffset >= 5 ? 5 + scrollOffset : itemList.length); ++i) {
            if (selectedIndex == i) {
                g.setColor(6697728);
            } else {
                g.setColor(16777215);
            }
            // Mode 0 (bag and sell list) leaves rows with zero count blank, mode 1 lists skills
            // with MP cost against current MP, and mode 2 (buy list) shows every name with the
            // owned count.
            if (mode == 0 && this.itemCounts[itemList[i]] > 0) {
                g.drawString(GameCanvas.gameData.itemNames[itemList[i]], 45, (i - scrollOffset) * 31 + 60, 20);
                g.drawString(String.valueOf(this.itemCounts[itemList[i]]), 185, (i - scrollOffset) * 31 + 60, 24);
            }
            if (mode == 1) {
                // A skill whose cost exceeds the current MP in battle.stats[1] is drawn in a
                // darker colour.
                if (GameCanvas.battle.stats[1] < GameCanvas.gameData.mpCost[itemList[i]]) {
                    g.setColor(2704714);
                }
                g.drawString(GameCanvas.gameData.skillNames[itemList[i]], 45, (i - scrollOffset) * 31 + 60, 20);
                g.drawString(GameCanvas.gameData.mpCost[itemList[i]] + separator + GameCanvas.battle.stats[1], 185, (i - scrollOffset) * 31 + 60, 24);
            }
            if (mode != 2) continue;
            g.drawString(GameCanvas.gameData.itemNames[itemList[i]], 45, (i - scrollOffset) * 31 + 60, 20);
            g.drawString(String.valueOf(this.itemCounts[itemList[i]]), 185, (i - scrollOffset) * 31 + 60, 24);
        }
    }

    /**
     * Only -1 and 1 are accepted. The cursor stops at both ends instead of wrapping, and
     * scrollOffset moves by one whenever the cursor would leave the five-row window: cursor 4 with
     * scrollOffset 0, moving down, gives cursor 5 and scrollOffset 1.
     */
    private void moveCursor(int direction) {
        if (direction != -1 && direction != 1) {
            return;
        }
        this.listLength = visibleItems.length;
        if (direction == -1 && this.cursor > 0) {
            --this.cursor;
            if (this.cursor - this.scrollOffset < 0) {
                --this.scrollOffset;
            }
        } else if (direction == 1 && this.cursor < this.listLength - 1) {
            ++this.cursor;
            if (this.cursor - this.scrollOffset >= 5) {
                ++this.scrollOffset;
            }
        }
    }

    /**
     * Each mode draws its page; after the switch, the title icon for mode + 1 and tile 8 are drawn
     * at the same spot for every mode.
     */
    public void paint(Graphics g) {
        switch (this.mode) {
            case 0: {
                this.paintEquipment(g);
                break;
            }
            case 1: {
                this.paintPanel(g, false, 0, 0, 0);
                this.owner.drawHud(g);
                g.setColor(255, 255, 255);
                // Shows current over maximum for stats 0/2 and 1/3; experience is shown against
                // expTable[level − 1], so level must be at least 1.
                g.drawString(this.statLabels[0] + GameCanvas.battle.stats[0] + separator + GameCanvas.battle.stats[2], 45, 60, 0);
                g.drawString(this.statLabels[1] + GameCanvas.battle.stats[1] + separator + GameCanvas.battle.stats[3], 45, 80, 0);
                g.drawString(this.statLabels[2] + GameCanvas.battle.stats[4], 45, 100, 0);
                g.drawString(this.statLabels[3] + GameCanvas.battle.stats[5], 45, 120, 0);
                g.drawString(this.statLabels[4] + GameCanvas.battle.stats[6], 45, 140, 0);
                g.drawString(this.statLabels[5] + BattleScreen.expGained + separator + GameCanvas.battle.expTable[BattleScreen.level - 1], 45, 160, 0);
                g.drawString(this.statLabels[6] + GameCanvas.coins, 45, 180, 0);
                this.owner.drawSoftKeys(g, -1, 4, 306);
                break;
            }
            case 2: {
                this.owner.drawHud(g);
                this.paintItems(g, 1, this.cursor, this.scrollOffset, visibleItems);
                this.owner.drawSoftKeys(g, -1, 4, 306);
                break;
            }
            case 3: {
                this.paintItemsPage(g);
                break;
            }
            case 4: {
                this.paintPanel(g, false, 0, 0, 0);
                this.owner.drawHud(g);
                g.setColor(16777215);
                // The lines come from owner.dialogLines, which open filled by wrapping the diary
                // page.
                for (int i = 0; i < this.owner.dialogLines.size(); ++i) {
                    g.drawString((String) this.owner.dialogLines.elementAt(i), 50, 60 + i * ROW_HEIGHT, 0);
                }
                this.owner.drawSoftKeys(g, -1, 4, 306);
                break;
            }
        }
        titleIcons.drawTile(g, 106, 29, this.mode + 1);
        titleIcons.drawTile(g, 106, 29, 8);
    }

    /**
     * On the equipment page this empties the cursor slot through GameCanvas.menu. On the bag page
     * it equips items under 20 and uses the rest, doing nothing when the list is empty or the
     * count is zero. Other modes ignore it.
     */
    private void handleFire() {
        switch (this.mode) {
            case 0: {
                if (this.slotItems[this.cursor] < 0) break;
                GameCanvas.menu.unequipItem(this.cursor);
                break;
            }
            case 3: {
                if (visibleItems.length == 0 || this.itemCounts[visibleItems[this.cursor]] <= 0) break;
                if (visibleItems[this.cursor] < 20) {
                    this.equipItem(visibleItems[this.cursor]);
                    break;
                }
                this.useItem(visibleItems[this.cursor]);
                break;
            }
        }
    }

    /**
     * Must follow each change of mode. Modes 3 and 2 get fresh index lists of owned items and
     * learned skills, while other modes keep the old visibleItems. The cursor and scroll reset to
     * the top. Mode 4 wraps diaryPages[diaryPage] into dialogLines at width 130, and other modes
     * clear those lines.
     */
    public void open() {
        this.listLength = 1;
        if (this.mode == 3) {
            visibleItems = this.filterIndices(this.itemCounts, 0, this.itemCounts.length);
        } else if (this.mode == 2) {
            visibleItems = this.filterIndices(this.learnedSkills, 0, this.learnedSkills.length);
        }
        this.cursor = 0;
        this.scrollOffset = 0;
        if (this.mode == 4) {
            this.owner.wrapText(GameConfig.diaryPages[diaryPage], 130);
        } else {
            this.owner.dialogLines.removeAllElements();
        }
    }

    /**
     * Modes 3 and 2 scroll with clamping and paging in moveCursor, while the equipment page wraps:
     * with 4 categories, 3 + 1 gives 0 and 0 − 1 gives (0 − 1 + 4) % 4 = 3. Any other mode keeps
     * listLength 1, so the cursor always lands on 0.
     */
    private void scrollCursor(int direction) {
        this.listLength = 1;
        if (this.mode == 3 || this.mode == 2) {
            this.moveCursor(direction);
            return;
        }
        switch (this.mode) {
            case 0: {
                this.listLength = GameCanvas.gameData.categoryNames.length;
                break;
            }
        }
        if (this.mode != 3 && this.listLength != 0 && this.mode != 2) {
            this.cursor = (this.cursor + direction + this.listLength) % this.listLength;
        }
    }

    /**
     * Counts first and then fills, so the array is exactly sized. Positions in [start, end) with
     * positive values are returned in order: {0, 2, 0, 5} gives {1, 3}, and all-zero input gives
     * an empty array.
     */
    public int[] filterIndices(int[] items, int start, int end) {
        int count = 0;
        for (int i = start; i < end; ++i) {
            if (items[i] <= 0) continue;
            ++count;
        }
        int[] result = new int[count];
        int idx = 0;
        for (int j = start; j < end; ++j) {
            if (items[j] <= 0) continue;
            result[idx] = j;
            ++idx;
        }
        return result;
    }

    /**
     * Returns false only for keys it doesn't handle. Soft-right leaves the switch and closes the
     * shop, and soft-left outside STATE_SHOP does the same.
     */
    public boolean handleShopKey(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                break;
            }
            case KEY_UP: {
                this.moveCursor(-1);
                return true;
            }
            // In the shop, soft-left buys or sells one of the selected item, and the bound check
            // keeps an empty list from being indexed. An unaffordable purchase simply does
            // nothing.
            case KEY_SOFT_LEFT: {
                if (GameCanvas.state == STATE_SHOP) {
                    if (this.cursor < visibleItems.length) {
                        if (buyMode) {
                             this.buyItem(visibleItems[this.cursor], 1);
                            return true;
                        }
                        this.sellItem(visibleItems[this.cursor], 1);
                    }
                    return true;
                }
                break;
            }
            // Right falls through to left, so both toggle between the buy list, which is the stock
            // from shopLists[shopList], and the sell list, which is rebuilt from current counts;
            // the cursor returns to the top.
            case KEY_RIGHT: {
            }
            case KEY_LEFT: {
                buyMode = !buyMode;
                if (buyMode) {
                    visibleItems = GameCanvas.gameData.shopLists[GameCanvas.shopList];
                } else {
                    visibleItems = this.filterIndices(this.itemCounts, 0, this.itemCounts.length);
                }
                this.cursor = 0;
                this.scrollOffset = 0;
                return true;
            }
            case KEY_DOWN: {
                this.moveCursor(1);
                return true;
            }
            default: {
                return false;
            }
        }
        shopOpen = false;
        GameCanvas.state = 0;
        return true;
    }

    /**
     * From the diary (mode 4), soft-right sets both state values to 0 and clears the dialog and
     * diary-hint flags; from other modes it returns to menu state 9 with canvas state 1. Up and
     * down scroll, soft-left runs handleFire, and any other key returns false.
     */
    public boolean handleMenuKey(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                this.owner.dialogLines.removeAllElements();
                if (this.mode == 4) {
                    GameMenuScreen.state = 0 ;
                    GameCanvas.state = 0;
                    GameCanvas.inDialog = false;
                    GameCanvas.diaryHintTimer = 0;
                    GameCanvas.diaryHintShown = false;
                } else {
                    GameMenuScreen.state = 9 ;
                    GameCanvas.state = 1;
                }
                return true;
            }
            case KEY_DOWN: {
                this.scrollCursor(1);
                return true;
            }
            case KEY_UP: {
                this.scrollCursor(-1);
                return true;
            }
            case KEY_SOFT_LEFT: {
                this.handleFire();
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
