/*
 * Runs a turn-based battle as a state machine held in the static field state, with one number per
 * phase: 0 = pause after the player's move, 1 = command menu, 2 = player attack, 3 = enemy attack,
 * 4 = skill list, 5 = item list, 6 = result panel, 7 = pet entrance, 8 = pet attack. startStage
 * loads an enemy and opens the menu. handleKey picks an action, and update advances frameTimer or
 * animCounter each tick, applying hits on fixed ticks. paint draws whatever the current state
 * needs. Player stats keep current values at 0 and 1 and their caps at 2 and 3, while enemyStats
 * uses the same layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements GameConstants {
    public Image background;
    public Image cursorImage;

    public AnimatedSprite skillSprite;

    public AnimatedSprite playerSprite;

    public AnimatedSprite enemySprite;

    public AnimatedSprite enemySpriteSecondary;

    public AnimatedSprite badgeSprite;

    public Image lightTile;

    public Image darkTile;

    public Image menuIcon;


    int frameTimer = 0;

    /**
     * Static, so the battle phase is shared by every instance; the constructor resets it to 0.
     */
    static int state = 0;
    int selectedSkill;
    int menuCursor = 0;
    public int resultType = 0;
    String[] resultTexts;
    int resultLineCount = 0;
    public int listCursor;
    int listScroll = 0;
    int listSize = 1;
    int[] listItems;
    int pendingSkill = 0;

    boolean playerAlive = true;
    /**
     * Also static, and the constructor does not reset it, so the level carries over to a new
     * BattleScreen until initStats runs.
     */
    static byte level = 1;
    static int expGained = 0;
    int expNeeded = 50;
    /**
     * Indices 0 and 1 are current values capped by indices 2 and 3 (see applyDelta); 4 and 5 feed
     * calcDamage and 6 is the defence used in applyDamage.
     */
    public int[] stats;
    int animFrame = 0;
    public int shakeOffset = 0;
    int damageTaken;
    boolean enemyAlive = true;
    public int stageIndex;

    public boolean randomBattle = false;
    int expReward;
    /**
     * Filled by loadStage; index 0 is current HP against max at 2, index 4 is the enemy's hit
     * value and index 6 reduces player hits.
     */
    int[] enemyStats = new int[7];
    int flashOffset = 0;
    int popupTimer;
    int popupValue;
    int popupX;
    int popupY;
    static boolean hasPet = false;
    AnimatedSprite petSprite;
    AnimatedSprite petSpriteSecondary;
    int animCounter;
    boolean animToggle = false;
    public boolean hasSecondary = false;
    int idleTimer;
    GameCanvas game;
    byte difficulty;

    public byte[][] enemyFrames = {
            {0, 0, 0, 1, 1, 1},
            {0, 0, 0, 1, 1, 1}, {0, 0, 0, 1, 1, 1}, {0, 0, 0, 1, 1, 1},
            {0, 0, 0, 1, 1, 1}, {0, 0, 0, 1, 1, 1}, {0, 0, 0, 1, 1, 1}
    };

    /**
     * Indexed by stageIndex; applyEnemyHit uses the second value to lift the damage popup above
     * the enemy sprite.
     */
    public int[][] stageSizes = {
            {67, 67}, {67, 67}, {62, 73}, {62, 73}, {47, 65}, {47, 65}, {52, 81}
    };
    /**
     * Maps a skill index 0..5 to one of three skillSprite animations, e.g. skill 4 plays animation
     * 1.
     */
    int[] skillIndexMap = {0, 1, 2, 0, 1, 2};
    /**
     * Screen anchors: row 0 is the player, row 1 the enemy and row 2 the pet.
     */
    int[][] layout = {{150, 187}, {56, 131}, {176, 140}};
    /**
     * Row i gives base and per-level gain for stats[i+2]; at level 1 this yields 30, 30, 23, 6, 7.
     */
    byte[][] growthTable = {
            {20, 10}, {20, 10}, {20, 3}, {5, 1}, {6, 1}
    };
    /**
     * Min and max clamps applied by recalcStats after equipment bonuses, one row per stats[2..6].
     */
    final int[][] statBounds = {
            {1, 999}, {0, 999}, {0, 999}, {0, 99}, {0, 99}
    };
    /**
     * Experience needed to leave level n is entry n-1; level 1 needs 50, level 2 needs 80.
     */
    public final int[] expTable = {
            50, 80, 150, 200, 300, 370, 430, 550, 600, 800, 1000, 1200, 1500, 1800, 2100, 2500, 3000, 3500, 4000, 5000, 999999
    };
    /**
     * Only index 2 is read, by getPetAttack, so every pet hit starts from 20.
     */
    int[] petStats = {200, 100, 20, 20, 20};

    public BattleScreen(GameCanvas g) {
        state = 0;
        expGained = 0;
        game = g;
        difficulty = 0;
        game.notificationTimer = 0;
    }

    /**
     * Picks one of the given stage ids at random, and badge becomes difficulty, whose tile drawHud
     * shows for non-random battles; state 5 passed to changeState is the canvas's own state, not
     * this class's.
     */
    public void startStage(byte[] stages, boolean random, byte badge) {
        game.inBattle = true;
        randomBattle = random;
        loadStage(stages[game.randomInt(stages.length)]);
        state = 1;
        frameTimer = 0;
        popupTimer = 0;
        difficulty = badge;
        game.battleMode = true;
        game.changeState((byte) 5);
    }

    /**
     * With petFightsAlone the pet goes straight to the attack phase; otherwise state 7 plays a
     * 10-tick rise before the menu returns.
     */
    public void initPet() {
        if (QuestManager.petFightsAlone) {
            state = 8;
            animCounter = 10;
        } else {
            state = 7;
            animCounter = 0;
        }
        petSprite = null;
        petSpriteSecondary = null;
        petSprite = new AnimatedSprite(game.loadImage("/images/pet.png"), 45, 39);
        petSprite.setOffset(15, 39);

        petSpriteSecondary = new AnimatedSprite(game.loadImage("/images/pet1.png"), 30, 92);
        petSpriteSecondary.setOffset(15, 92);
        petSpriteSecondary.setFrames(new byte[][]{{0, 0, 1, 1, 1}}, new byte[]{2});
    }

    /**
     * The background is drawn first, then both HUDs except on the result panel, then the scene for
     * the current state; the damage popup is drawn last so it sits on top.
     */
    public void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 2, 0);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        game.drawHud(g);
        if (state != 6) drawHud(g);
        switch (state) {
            case 0:
                // When the pet fights alone the player is drawn as the fallen tile 3.
                if (QuestManager.petFightsAlone && hasPet) {
                    playerSprite.drawTile(g, layout[0][0], layout[0][1], 3);
                } else {
                    drawPlayer(g, layout[0][0], layout[0][1]);
                }
                drawEnemy(g, layout[1][0], layout[1][1]);
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                break;
            case 1:
                drawPlayer(g, layout[0][0], layout[0][1]);
                g.setColor(12191459);
                g.drawImage(cursorImage, 76, 235, 0);
                // Outlines the chosen slot among four 23-pixel slots, e.g. cursor 2 puts the box
                // at x 121.
                g.drawRect(75 + menuCursor * 23, 235, 22, 22);
                for (int i = 0; i < 4; i++)
                    if (i != menuCursor) g.drawImage(menuIcon, 76 + i * 23 + 2, 237, 0);
                drawEnemy(g, layout[1][0], layout[1][1]);
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                // Reset here so the next attack animation starts at frame 0.
                animFrame = 0;
                break;
            case 2:
                drawEnemy(g, layout[1][0], layout[1][1]);
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                drawPlayerAttack(g, layout[0][0], layout[0][1], animFrame);
                animFrame++;
                if (selectedSkill >= 0) {
                    skillSprite.drawFrameAt(g, layout[1][0], layout[1][1], selectedSkill);
                    skillSprite.advanceFrame(selectedSkill);
                }
                break;
            case 3:
                if (QuestManager.petFightsAlone && hasPet) {
                    playerSprite.drawTile(g, layout[0][0], layout[0][1], 3);
                } else {
                    drawPlayer(g, layout[0][0], layout[0][1]);
                }
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                // The enemy's attack animation covers ticks 10..18, passed as frames 0..8; the hit
                // itself lands at tick 14 in update.
                if (frameTimer >= 10 && frameTimer < 19) drawEnemyAttack(g, layout[1][0], layout[1][1], frameTimer - 10);
                else drawEnemy(g, layout[1][0], layout[1][1]);
                break;
            case 4:
                drawPlayer(g, layout[0][0], layout[0][1]);
                drawEnemy(g, layout[1][0], layout[1][1]);
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                game.menu.paintItems(g, 1, listCursor, listScroll, listItems);
                InventoryScreen.titleIcons.drawTile(g, 36, 16, 3);
                break;
            case 5:
                drawPlayer(g, layout[0][0], layout[0][1]);
                drawEnemy(g, layout[1][0], layout[1][1]);
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                game.menu.paintItems(g, 0, listCursor, listScroll, listItems);
                // Guards an empty item list; the detail panel and the use soft key appear only for
                // an item still held.
                if (listItems.length > 0) {
                    if (listCursor < listItems.length && game.menu.itemCounts[listItems[listCursor]] > 0) {
                        game.menu.paintItemDetail(g, listItems[listCursor], 0);
                    }
                    if (game.menu.itemCounts[listItems[listCursor]] != 0) {
                        game.drawSoftKeys(g, 7, -1, 306);
                    }
                }
                InventoryScreen.titleIcons.drawTile(g, 36, 16, 4);
                game.drawSoftKeys(g, -1, 4, 306);
                break;
            case 6:
                drawEnemy(g, layout[1][0], layout[1][1]);
                drawPlayer(g, layout[0][0], layout[0][1]);
                if (hasPet) drawPetAnim(g, layout[2][0], layout[2][1]);
                // Fills an 8 by 9 grid of 16-pixel tiles, 128 by 144 pixels from (56,45), light
                // for victory and dark for defeat or escape.
                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 9; j++) {
                        if (resultType == 1) g.drawImage(lightTile, 56 + i * 16, 45 + j * 16, 0);
                        else g.drawImage(darkTile, 56 + i * 16, 45 + j * 16, 0);
                    }
                g.setColor(16777215);
                // Text rows sit 20 pixels apart, starting at the panel's top edge.
                for (int i = 0; i < resultLineCount; i++) g.drawString(resultTexts[i], 58, 45 + 20 * i, 0);
                break;
            case 7:
                drawPlayer(g, layout[0][0], layout[0][1]);
                drawEnemy(g, layout[1][0], layout[1][1]);
                // Raises the pet 2 pixels per tick, from 20 pixels low at animCounter 0 to its
                // anchor at 10.
                petSprite.drawTile(g, layout[2][0], layout[2][1] + 20 - animCounter * 2, 0);
                break;
            case 8:
                if (QuestManager.petFightsAlone && hasPet) {
                    playerSprite.drawTile(g, layout[0][0], layout[0][1], 3);
                } else {
                    drawPlayer(g, layout[0][0], layout[0][1]);
                }
                drawEnemy(g, layout[1][0], layout[1][1]);
                // Attack frames use animCounter 1..7; outside that range the idle loop is drawn.
                if (animCounter > 0 && animCounter < 8) drawPetAttack(g, layout[2][0], layout[2][1], animCounter);
                else drawPetAnim(g, layout[2][0], layout[2][1]);
        }
        drawPopup(g);
    }

    /**
     * Called once per tick; states 1, 4 and 5 only wait for keys, so they have no case here.
     */
    public void update() {
        switch (state) {
            case 0:
                frameTimer++;
                // After 30 paused ticks the enemy gets its turn.
                if (frameTimer >= 30) {
                    frameTimer = 0;
                    state = 3;
                }
                break;
            case 2:
                // The player's hit lands on tick 4, midway through the 8-tick attack animation.
                if (frameTimer == 4) applyEnemyHit(calcDamage(pendingSkill));
                frameTimer++;
                if (frameTimer >= 8) {
                    state = 0;
                    // Starting the pause at 28 leaves only two ticks before the enemy acts,
                    // instead of the full 30.
                    frameTimer = 28;
                    // showResult overrides the state 0 set above, so a killed enemy goes straight
                    // to the result panel.
                    if (!enemyAlive) showResult(1);
                }
                break;
            case 3:
                frameTimer++;
                // Enemy damage is applied on tick 14; an item use enters at -10, so it lands 24
                // ticks later.
                if (frameTimer == 14) applyDamage(enemyStats[4]);
                if (frameTimer == 19) {
                    if (hasPet) state = 8;
                    else state = 1;
                    if (!playerAlive) showResult(2);
                }
                break;
            case 6:
                idleTimer++;
                // Once idleTimer passes 10 it stays between 11 and 101, so the confirm key stays
                // enabled on the result panel.
                if (idleTimer > 100) idleTimer = 11;
                break;
            case 7:
                if (animCounter < 10) animCounter++;
                else {
                    state = 1;
                    animCounter = 0;
                }
                break;
            case 8:
                animCounter++;
                // The pet's hit lands on tick 4 and its turn ends at 8; a lone pet hands over to
                // the enemy pause instead of the menu.
                if (animCounter == 4) applyEnemyHit(getPetAttack());
                if (animCounter >= 8) {
                    if (QuestManager.petFightsAlone) state = 0;
                    else state = 1;
                    if (!enemyAlive) showResult(1);
                }
        }
    }

    /**
     * a is 1 for victory, 2 for defeat, 3 for escape; only victory appends reward lines to
     * resultTexts.
     */
    private void showResult(int a) {
        state = 6;
        resultType = a;
        frameTimer = 0;
        resultTexts = new String[10];
        resultTexts[0] = resultType == 1 ? "战斗胜利" : resultType == 2 ? "战斗失败" : "逃离成功";
        resultLineCount = 1;
        if (resultType == 1) {
            // Each optional line first bumps resultLineCount and then writes at that index, so the
            // final increment below makes the count cover the last line, e.g. exp plus level-up
            // plus coins plus drop gives count 5.
            resultTexts[resultLineCount] = "获得" + expReward + "点经验值";
            if (addExp(expReward)) {
                resultLineCount++;
                resultTexts[resultLineCount] = "恭喜你升级啦";
            }
            // The bound is (flashOffset+1)*10, so 10 or 20 when flashOffset is 0 or 1; a zero draw
            // adds no coins and no line.
            int coin = game.randomInt((flashOffset + 1) * 10);
            if (coin > 0) {
                addGold(coin);
                resultLineCount++;
                resultTexts[resultLineCount] = "获得" + coin + "文钱";
            }
            // A negative drop-table entry means no item; otherwise a 50% roll adds one, capped at
            // 99.
            int dropItem = game.gameData.dropTable[stageIndex][game.randomInt(game.gameData.dropTable[stageIndex].length)];
            if (dropItem >= 0 && game.chance(50)) {
                game.menu.itemCounts[dropItem]++;
                if (game.menu.itemCounts[dropItem] > 99) game.menu.itemCounts[dropItem] = 99;
                resultLineCount++;
                resultTexts[resultLineCount] = "获得" + game.gameData.itemNames[dropItem];
            }
            resultLineCount++;
        }
    }

    /**
     * a is -1/1 for up/down and -2/2 for left/right; the menu only moves on left/right and lists
     * only on up/down.
     */
    private void moveCursor(int a) {
        // Integer division makes a/2 zero for ±1, and the +4 keeps the value positive, e.g. cursor
        // 0 with left gives (0+4-1)%4 = 3.
        if (state == 1) menuCursor = (menuCursor + 4 + a / 2) % 4;
        if (state == 4 || state == 5)
            if (a == -1 && listCursor > 0) {
                listCursor--;
                if (listCursor - listScroll < 0) listScroll--;
            } else if (a == 1 && listCursor < listSize - 1) {
                listCursor++;
                // Lists show five rows, so scrolling starts when the cursor reaches the sixth
                // visible position.
                if (listCursor - listScroll >= 5) listScroll++;
            }
    }

    /**
     * Defeat releases all battle images and returns the canvas to state 1; a win or escape returns
     * it to state 5 with backFromBattle set.
     */
    private void finishBattle() {
        idleTimer = 0;
        game.sleepMs(50);
        state = 1;
        playerAlive = true;
        if (resultType == 2) {
            releaseResources();
            game.changeState((byte) 1);
        } else {
            game.backFromBattle = true;
            game.changeState((byte) 5);
        }
    }

    /**
     * Every key is reported as handled.
     */
    public boolean handleKey(int kc) {
        switch (kc) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                if (state == 1) {
                    switch (menuCursor) {
                        case 0:
                            // -1 marks a plain attack, so calcDamage skips MP and drawPlayerAttack
                            // uses animation 1.
                            pendingSkill = -1;
                            selectedSkill = -1;
                            state = 2;
                            frameTimer = 0;
                            animFrame = 0;
                            break;

                        case 1:
                            state = 4;
                            // Lists learned skills from indices 0..5, which skillIndexMap covers.
                            listItems = game.menu.filterIndices(game.menu.learnedSkills, 0, 6);
                            listSize = listItems.length;
                            listCursor = 0;
                            listScroll = 0;
                            break;

                        case 2:
                            state = 5;
                            // Items are taken from index 20 upward, so lower indices never appear
                            // in this list.
                            listItems = game.menu.filterIndices(game.menu.itemCounts, 20, game.menu.itemCounts.length);
                            listSize = listItems.length;
                            listCursor = 0;
                            listScroll = 0;
                            break;

                        case 3:
                            // Escape works only in random battles; otherwise this choice does
                            // nothing.
                            if (randomBattle) showResult(3);
                            break;
                    }
                } else if (state == 4) {
                    // A skill without enough MP is ignored and the list stays open; the MP is
                    // spent later, in calcDamage.
                    if (stats[1] >= game.gameData.mpCost[listItems[listCursor]]) {
                        pendingSkill = listItems[listCursor];
                        selectedSkill = skillIndexMap[pendingSkill];
                        frameTimer = 0;
                        state = 2;
                    }
                } else if (state == 5) {
                    if (listCursor < listItems.length) {
                        game.menu.useItem(listItems[listCursor]);
                        state = 3;
                        // Using an item costs the turn: the enemy phase starts 10 ticks earlier
                        // than usual in its count.
                        frameTimer = -10;
                    }
                } else if (state == 6 && idleTimer > 10) finishBattle();
                break;
            case KEY_SOFT_RIGHT:
                if (state == 4 || state == 5) state = 1;
                break;
            case KEY_UP:
                moveCursor(-1);
                break;
            case KEY_LEFT:
                moveCursor(-2);
                break;
            case KEY_RIGHT:
                moveCursor(2);
                break;
            case KEY_DOWN:
                moveCursor(1);
        }
        return true;
    }

    /**
     * Recalculates caps for level 1 from growth and equipment before filling current HP and MP, so
     * the restores read fresh caps.
     */
    public void initStats() {
        level = 1;
        expGained = 0;
        stats = new int[7];
        playerAlive = true;
        recalcStats();
        restoreHp();
        restoreMp();
    }

    public void restoreHp() {
        stats[0] = stats[2];
    }

    private void restoreMp() {
        stats[1] = stats[3];
    }

    /**
     * Writes stats[2..6] from the growth table; recalcStats then adds equipment and clamps the
     * result.
     */
    private void computeStats(int l) {
        for (int i = 0; i < 5; ++i) stats[i + 2] = growthTable[i][0] + l * growthTable[i][1];
        expNeeded = expTable[level - 1];
    }

    /**
     * type 0 heals HP and 1 restores MP; raising a value is capped at its maximum, but a negative
     * d can take it below zero.
     */
    public void applyDelta(int type, int d) {
        stats[type] += d;
        if (stats[type] > stats[2 + type]) stats[type] = stats[2 + type];
        popupTimer = 6;
        popupValue = d;
        popupX = layout[0][0];
        popupY = layout[0][1] - 55;
    }

    public int getExpPercent() {
        // E.g. 20 of 80 gives 25.
        return (expGained * 100) / expNeeded;
    }

    public int getHpPercent(int a) {
        // Integer percent of a current value over its cap; HP can go negative in applyDamage, so
        // negatives are shown as 0.
        int p = stats[a] * 100 / stats[2 + a];
        if (p < 0) return 0;
        return p;
    }

    public void recalcStats() {
        computeStats(level);
        // Adds each equipped slot's bonus for all five stats; a negative slot is empty.
        for (int i = 0; i < 4; ++i)
            if (game.menu.slotItems[i] >= 0)
                for (int j = 0; j < 5; ++j) stats[j + 2] += game.menu.getItemStat(game.menu.slotItems[i], j);
        for (int i = 0; i < 5; ++i) {
            if (stats[i + 2] > statBounds[i][1]) stats[i + 2] = statBounds[i][1];
            if (stats[i + 2] < statBounds[i][0]) stats[i + 2] = statBounds[i][0];
        }
    }

    private void levelUp() {
        level++;
        // Surplus experience carries over, e.g. 70 at level 1 becomes 20 toward the 80 needed for
        // level 2.
        expGained -= expNeeded;
        expNeeded = expTable[level - 1];
        recalcStats();
        restoreHp();
        restoreMp();
    }

    /**
     * i counts frames 0..7; animation 1 (plain attack) is shifted 73 pixels left and 51 up on
     * frames 2..6 so the player lunges at the enemy.
     */
    private void drawPlayerAttack(Graphics g, int x, int y, int i) {
        if (i < 8) {
            int cnt = selectedSkill < 0 ? 1 : 0;
            if (i == 0) {
                playerSprite.resetFrame(0);
                playerSprite.resetFrame(1);
            }
            if (i >= 2 && i <= 6 && cnt == 1) playerSprite.drawFrameAt(g, x - 73, y - 51, cnt);
            else playerSprite.drawFrameAt(g, x, y, cnt);
            playerSprite.advanceFrame(cnt);
        }
    }

    /**
     * A player with no HP left is drawn with fallen tile 3; shakeOffset pushes the sprite right
     * for one frame after a hit.
     */
    private void drawPlayer(Graphics g, int x, int y) {
        playerSprite.resetFrame(0);
        if (playerAlive) {
            if (stats[0] <= 0) playerSprite.drawTile(g, x + (shakeOffset <= 0 ? 0 : shakeOffset), y, 3);
            else playerSprite.drawFrameAt(g, x + (shakeOffset <= 0 ? 0 : shakeOffset), y, 0);
        }
        if (shakeOffset > 0) shakeOffset--;
        if (state == 6 && resultType == 2) playerSprite.drawTile(g, x - 2, y, 3);
    }

    /**
     * Defence is random between half and full stats[6], limited to the damage, so the result is
     * never negative; e.g. d=15 and defence 7 leave 8..12 damage.
     */
    private void applyDamage(int d) {
        int def = 0;
        damageTaken = d;
        def = game.randomRange(stats[6] / 2, stats[6]);
        if (def > d) def = d;
        damageTaken -= def;
        if (damageTaken < 0) damageTaken = 0;
        stats[0] -= damageTaken;
        if (damageTaken > 0) shakeOffset = 1;
        // A lone pet takes the hit: HP still drops, but the popup shows the zero marker at the pet
        // and no defeat check runs.
        if (QuestManager.petFightsAlone && hasPet) {
            popupTimer = 6;
            popupValue = 0;
            popupX = layout[2][0];
            popupY = layout[2][1] - 50;
        } else {
            popupTimer = 6;
            popupValue = -damageTaken;
            popupX = layout[0][0];
            popupY = layout[0][1] - 50;

            if (stats[0] <= 0) {
                // If the flag is set without a pet, reaching zero HP brings the pet in instead of
                // ending the battle.
                if (QuestManager.petFightsAlone) {
                    hasPet = true;
                    initPet();
                } else playerAlive = false;
            }
        }
    }

    /**
     * Gains stop from level 20 on; only one level is gained per call even if the surplus covers
     * the next threshold too.
     */
    private boolean addExp(int e) {

        if (level < 20) {
            expGained += e;
        }


        if (expGained >= expNeeded) {
            levelUp();
            return true;
        } else return false;
    }

    private void addGold(int a) {
        game.coins += a;
        // Coins are capped at 9999.
        if (game.coins > 9999) game.coins = 9999;
    }

    /**
     * A skill whose MP can be paid adds stats[5] scaled by (power+100)%, e.g. 23 + 6*150/100 = 32
     * at power 50; otherwise only stats[4] is used.
     */
    private int calcDamage(int idx) {
        int mpCost = 0, power = 0;
        if (idx >= 0) {
            mpCost = game.gameData.mpCost[idx];
            power = game.gameData.bonusPercent[idx];
        }
        if (idx >= 0 && stats[1] >= mpCost) {
            stats[1] -= mpCost;
            return stats[4] + ((stats[5] * (power + 100)) / 100);
        }
        return stats[4];
    }

    private void loadStage(int si) {
        stageIndex = si;
        int[] info = game.gameData.stageData[si];
        // The first word packs max HP above bit 12 and max MP in the low 12 bits, e.g.
        // (100<<12)|30 gives 100 and 30.
        enemyStats[2] = info[0] >> 12;
        enemyStats[3] = info[0] & 0xFFF;
        // The second word packs the hit value from bit 16 up, then one byte each for index 5 and
        // the defence at 6.
        enemyStats[4] = info[1] >> 16;
        enemyStats[5] = (info[1] & 0xFF00) >> 8;
        enemyStats[6] = info[1] & 0xFF;
        enemyStats[0] = enemyStats[2];
        enemyStats[1] = enemyStats[3];
        // The low 4 bits of the third word are dropped from the experience reward.
        expReward = info[2] >> 4;
        enemyAlive = true;
    }

    private void drawHud(Graphics g) {
        if (!randomBattle) badgeSprite.drawTile(g, 120, 15, difficulty - 1);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(11974305);
        g.fillRect(40, 35, 56, 10);
        g.setColor(0);
        g.drawRect(42, 36, 51, 7);
        g.setColor(16711680);
        // Bar width is the HP percent scaled to 50 pixels, e.g. 30 of 100 gives 15.
        g.fillRect(43, 37, enemyStats[0] * 100 / enemyStats[2] * 50 / 100, 6);
        game.drawNumber(g, enemyStats[2], 70, 24, 0, 0);
        game.drawNumber(g, enemyStats[0], 40, 24, 0, 0);
        g.setColor(65280);
        g.drawString("|", 67, 18, 20);
    }

    /**
     * A hit moves the enemy one pixel left for one frame; victory overlays defeat tile 2.
     */
    private void drawEnemy(Graphics g, int x, int y) {
        enemySprite.resetFrame(0);
        if (enemyAlive) enemySprite.drawFrameAt(g, x - (flashOffset <= 0 ? 0 : flashOffset), y, 0);
        if (flashOffset > 0) flashOffset--;
        if (state == 6 && resultType == 1) enemySprite.drawTile(g, x - 2, y, 2);
    }

    private void drawEnemyAttack(Graphics g, int x, int y, int f) {
        if (f == 0) {
            enemySprite.resetFrame(0);
            if (hasSecondary) enemySpriteSecondary.resetFrame(0);
        }
        // On frames 2..6 a sprite with a secondary effect plays that effect on its target, the pet
        // when it fights alone and the player otherwise; without one, the enemy itself lunges 60
        // right and 47 down.
        if (f >= 2 && f <= 6) {
            if (hasSecondary) {
                enemySprite.drawFrameAt(g, x, y, 0);
                if (QuestManager.petFightsAlone && hasPet) {
                    enemySpriteSecondary.drawFrameAt(g, layout[2][0], layout[2][1], 0);
                } else {
                    enemySpriteSecondary.drawFrameAt(g, layout[0][0], layout[0][1], 0);
                }
            } else enemySprite.drawFrameAt(g, x + 60, y + 47, 0);
        } else enemySprite.drawFrameAt(g, x, y, 0);
        enemySprite.advanceFrame(0);
        if (hasSecondary) enemySpriteSecondary.advanceFrame(0);
    }

    /**
     * Rises one pixel per frame over six frames; zero is drawn as red text instead of a number.
     */
    private void drawPopup(Graphics g) {
        if (popupTimer > 0) {
            if (popupValue == 0) {
                g.setColor(16711680);
                g.drawString("躲避", popupX, popupY + popupTimer, 0);
            } else if (popupValue > 0) game.drawNumber(g, popupValue, popupX + 5, popupY + popupTimer, 0, 1);
            else game.drawNumber(g, popupValue, popupX + 5, popupY + popupTimer, 0, 0);
            popupTimer--;
        }
    }

    private void applyEnemyHit(int a) {
        // Enemy defence is a random amount below enemyStats[6], and any negative result becomes
        // zero.
        int b = a - game.randomInt(enemyStats[6]);
        if (b < 0) b = 0;
        enemyStats[0] -= b;
        popupTimer = 6;
        popupValue = -b;
        popupX = layout[1][0] - 15;
        popupY = -15 + layout[1][1] - stageSizes[stageIndex][1];
        if (b > 0) flashOffset = 1;
        if (enemyStats[0] <= 0) {
            enemyStats[0] = 0;
            // A lone-pet battle ends here without a result panel: the pet is removed, the player
            // is restored and the canvas goes back to state 5.
            if (QuestManager.petFightsAlone) {
                QuestManager.petFightsAlone = false;
                hasPet = false;
                game.sleepMs(50);
                state = 1;
                playerAlive = true;
                restoreHp();
                restoreMp();
                game.backFromBattle = true;
                game.changeState((byte) 5);
            }
            enemyAlive = false;
        }
    }

    private int getPetAttack() {
        return petStats[2];
    }

    /**
     * Flips animToggle every paint, so tiles 1..3 cycle every second frame using animCounter, the
     * same counter that states 7 and 8 use.
     */
    private void drawPetAnim(Graphics g, int x, int y) {
        if (animToggle) {
            if (animCounter > 1) animCounter = 0;
            else animCounter++;
        }
        animToggle = !animToggle;
        if (hasPet) petSprite.drawTile(g, x, y, 1 + animCounter);
    }

    /**
     * On frames 3..6 the pet is drawn with tile 5, 86 pixels left and 24 up, while its effect
     * plays on the enemy.
     */
    private void drawPetAttack(Graphics g, int x, int y, int f) {
        if (f == 0) petSpriteSecondary.resetFrame(0);
        if (f >= 3 && f <= 6) {
            petSprite.drawTile(g, x - 86, y - 24, 5);
            petSpriteSecondary.drawFrameAt(g, layout[1][0], layout[1][1], 0);
        } else petSprite.drawTile(g, x, y, 2);
        petSpriteSecondary.advanceFrame(0);
    }

    /**
     * Drops every battle image so it can be reclaimed; the sprites must be loaded again before the
     * next paint.
     */
    void releaseResources() {
        game.inBattle = false;
        background = null;


        enemySprite = null;
        enemySpriteSecondary = null;
        badgeSprite = null;
        petSprite = null;
        petSpriteSecondary = null;

        cursorImage = null;

        skillSprite = null;

        playerSprite = null;
        lightTile = null;
        darkTile = null;
        menuIcon = null;
    }
}
