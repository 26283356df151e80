/*
 * Runs the whole game on one full-screen canvas: a worker thread repeatedly calls updateState,
 * which advances the active mode and then paces the frame through waitFrame, while paint draws the
 * same mode from the shared static state byte (0 map, 1 title/menu, 2 inventory, 3 battle, 4 shop,
 * 5 staged loading). Key presses are normalised by translate and routed by onKey to the map
 * handler or to the menu, inventory, battle or shop screens. On the map, a direction key only
 * stores pendingMove; checkMove later turns it into an eight-step walk, tile events and random
 * encounters. Level loading, dialogue paging with word wrap, the HUD and record-store save/load
 * live here too, so most static fields are shared with the other screen classes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds both the game loop and the drawing; static fields are read and written directly by the
 * other screen classes, so changing a field's meaning affects them as well.
 */
public class GameCanvas extends FullCanvas implements Runnable, GameConstants {

    static boolean inDialog = false;
    boolean endingShown = false;
    /**
     * Current mode; paint, onKey and updateState all switch on it, and changeState stores the old
     * value in prevState before switching.
     */
    static byte state;
    static byte prevState;
    static int playerY;
    static int playerX;
    static int level = 0;
    /**
     * Direction requested by the keys (1 up, 2 down, 3 left, 4 right, 0 none); only checkMove acts
     * on it, at a tile boundary.
     */
    byte pendingMove; // 用于移动模拟寄存器
    GameMenuScreen menuScreen;
    // 场景
    static MapData map;
    static BattleScreen battle;
    AnimatedSprite fontSprite;
    static QuestManager events;
    static GameConfig gameData;
    static InventoryScreen menu;
    boolean dialogActive = false;
    boolean arrowFlag = false;
    AnimatedSprite buttonSprite;
    public int facing;
    byte textCursor;
    Image hudBars;
    static Image talkPanel;
    Image winImage;
    boolean winShown = false;
    AnimatedSprite face;
    // 英雄
    AnimatedSprite playerSprite;
    /**
     * Enemy list for random battles on the current level, taken from GameConfig in
     * setupLevelPoints; encounterCount of zero turns encounters off.
     */
    byte[] encounterTable;
    /**
     * Thirteen (id, x, y) triples stored at slot id-1, so point n's coordinates sit at indices
     * (n-1)*3+1 and (n-1)*3+2.
     */
    static byte[] pointData;
    static int mapWidth;
    static int mapHeight;
    int encounterCount;
    int pointCount;
    /**
     * One-based index into pointData that picks where the player appears after a level load; zero
     * or below keeps the current playerX/playerY.
     */
    static int startIndex;
    static int coins;
    static boolean inEvent = false;
    /**
     * Countdown for the staged loader in mode 5: it starts at 10, falls by one per frame and is
     * refilled when it reaches 0, so each load runs its steps from 10 down to 0.
     */
    static int step = 10;
    RecordStore recordStore;
    public Vector dialogLines;
    public int notificationTimer;
    public int lineSpacing;
    public int linesPerPage;
    public int topLine;
    String notificationText;
    static Random random = new Random();
    static int currentMove;
    /**
     * Sub-steps left in the current tile move; checkMove sets it to 8 and lowers it by one per
     * walkStep.
     */
    public int moveStep;
    static boolean moving = false;
    static boolean inBattle = false; // 战斗中置位，精灵动画随之播放
    static boolean showFirstFrame = false; // 置位时所有精灵只显示第 0 帧
    /**
     * Walk steps left before a random battle; it is refilled with a value from 100 to 200 whenever
     * it drops below zero.
     */
    int encounterTimer;
    byte tileKind;
    byte tileFlag;
    byte tileEvent;
    int targetX;
    int targetY;
    AnimatedSprite birdSprite;
    /**
     * Only its length is used, by the bird-frame counter in updateState; drawBird draws birdFrame
     * directly as the tile index.
     */
    static int[] birdFrames = {0, 1, 2, 1};
    static boolean birdFlying = false;
    public int birdFrame = 0;
    int birdX;
    int birdY;
    boolean birdDescending = false;
    int flyX;
    int flyY;
    static int shopList;
    AnimatedSprite effectSprite;
    boolean effectActive = false;
    int effectFrame;
    boolean effectTick = false;
    int faceIndex;
    static boolean reservedFlag = false;
    long startTime;
    long finishTime;
    long elapsedTime;
    GameMIDlet midlet;
    Thread gameThread;
    static boolean running = true;
    static AnimatedSprite signIcon;
    int winTimer;
    static boolean diaryHintShown = false;
    static int diaryHintTimer;
    static boolean ifShowface = false;
    static boolean battleMode = false;
    static boolean storyFlag = false;
    static boolean showGoto = false;
    boolean messageActive = false;
    int messageTimer;
    String message;
    boolean paused = false;
    String[] dialogScript;
    /**
     * While set, the staged loader stops decrementing step and repeats the same step every frame.
     */
    static boolean holdStep = false;
    /**
     * Short pause after a level load; updateState clears it after about 100 map frames, and until
     * then the fire key does not trigger tile events.
     */
    static boolean waiting = false;
    int waitTimer;
    byte animFrame;
    static boolean backFromBattle = false;
    /**
     * One row per level, read as (point id, x, y) triples; level 0 puts point 2 at (2,2), point 3
     * at (2,3) and point 1 at (3,7).
     */
    byte[][] levelPoints = {{2, 2, 2, 3, 2, 3, 1, 3, 7}, {1, 3, 10, 2, 10, 5, 3, 3, 7},
            {1, 6, 10, 2, 3, 8, 3, 5, 2, 3, 5, 3, 4, 6, 8},
            {1, 6, 0, 2, 6, 1, 3, 0, 5, 4, 1, 5, 5, 11, 4, 6, 11, 8, 7, 7, 11, 8, 2, 11}, {1, 8, 5, 3, 4, 7, 2, 6, 8},
            {1, 7, 2, 2, 4, 8, 3, 2, 2}, {1, 6, 3, 2, 1, 1, 3, 1, 2, 4, 2, 2, 4, 2, 1, 5, 4, 1}, {1, 8, 6, 2, 3, 5},
            {1, 7, 0, 2, 7, 1, 3, 22, 24}, {1, 5, 0, 2, 5, 1, 3, 1, 8}, {1, 3, 0, 2, 3, 1, 3, 1, 2}};
    /**
     * Indexed by level; 1 means a level-specific sprite "/images/<level>.png" is loaded into map
     * sprite slot 2.
     */
    static byte[] hasLevelImage = {1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1};
    static boolean isInput = true;
    static MusicPlayer music;
    static boolean soundEnabled = true;

    /**
     * Starts in mode 1 and launches the game thread at once, so every field that run and paint
     * rely on must be set before gameThread.start().
     */
    public GameCanvas(GameMIDlet m) {
        // Must run before any text is wrapped, because it creates dialogLines and measures
        // lineSpacing.
        initTextAndSoftKeys();
        menuScreen = new GameMenuScreen(this);
        facing = 0;
        winTimer = 0;
        notificationTimer = 0;
        linesPerPage = 0;
        topLine = 0;
        currentMove = 0;
        moveStep = 0;
        moving = false;
        state = 1;
        startTime = 0L;
        finishTime = 0L;
        elapsedTime = 0L;
        midlet = m;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * showNotify and hideNotify only flip paused; while it is set, run stops calling updateState
     * until the canvas is shown again.
     */
    protected void showNotify() {
        paused = false;
    }

    protected void hideNotify() {
        paused = true;
    }

    /**
     * Runs on gameThread; each updateState call does one frame's work and sleeps inside waitFrame.
     * When running turns false, the loop ends, the MIDlet is destroyed, and running is set back to
     * true.
     */
    public void run() {
        initSound();
        while (running) {
            while (!paused) { // 游戏在后台暂停时不更新
                updateState();
            }
        }
        shutdown();
        midlet.notifyDestroyed();
        running = true;
    }

    /**
     * Keeps each frame at about s milliseconds: if repaint and the timing around it take 12 ms and
     * s is 30, the thread sleeps for the other 18 ms; a slower frame is not padded.
     */
    public void waitFrame(int s) { // 计算每帧的时间，控制帧率
        startTime = System.currentTimeMillis();
        repaint();
        finishTime = System.currentTimeMillis();
        elapsedTime = finishTime - startTime;
        if (elapsedTime < s) {
            try {
                Thread.sleep(s - elapsedTime); // 根据剩余时间进行延迟
            } catch (InterruptedException _ex) {
            }
        }
    }

    /**
     * Digit keys, both soft keys, key code 8, '#' and '*' keep their raw codes; any other key is
     * mapped through getGameAction, so arrow and fire keys arrive as game actions.
     */
    int translate(int i) {
        int j;
        if ((i >= KEY_0 && i <= KEY_9) || i == KEY_SOFT_RIGHT || i == KEY_SOFT_LEFT || i == 8 || i == KEY_HASH || i == KEY_ASTERISK) {
            j = i; // 数字键、软键等直接使用键值
        } else {
            j = getGameAction(i); // 其他键获取该键值对应的游戏操作
        }
        return j;
    }

    /**
     * Keypad 2/4/6/8/5 are folded into up/left/right/down/fire so the handlers only test one code
     * per action; keys outside these cases are ignored, and isInput blocks all input.
     */
    protected void keyPressed(int i) {
        if (!isInput) {
            return;
        }
        i = translate(i); // 根据键值获取游戏动作
        if (i == KEY_SOFT_LEFT) {
            onKey(KEY_SOFT_LEFT);
            return;
        }
        if (i == KEY_SOFT_RIGHT) {
            onKey(KEY_SOFT_RIGHT);
            return;
        }
        switch (i) {
            case KEY_UP:
            case KEY_2:
                onKey(KEY_UP);
                break;
            case KEY_LEFT:
            case KEY_4:
                onKey(KEY_LEFT);
                break;
            case KEY_RIGHT:
            case KEY_6:
                onKey(KEY_RIGHT);
                break;
            case KEY_DOWN:
            case KEY_8:
                onKey(KEY_DOWN);
                break;
            case KEY_FIRE:
            case KEY_5:
                onKey(KEY_FIRE);
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key passes 0, which handleMapKey treats as "no direction", so the player stops
     * once the direction key is let go.
     */
    public void keyReleased(int i) {
        handleMapKey(0);
    }

    /**
     * Sets up a new game. startIndex 3 means the later loadLevel overrides the (8,8) start and
     * places the player on point 3 of level 0, which is (2,3). events, menu and battle must
     * already exist when this runs.
     */
    public void resetGame() {
        coins = 0;
        pendingMove = 0;
        playerY = 8;
        playerX = 8;
        level = 0;
        startIndex = 3;
        events.load();
        menu.resetLists();
        battle.initStats();
        messageActive = false;
        BattleScreen.hasPet = false;
        QuestManager.petFightsAlone = false;
        ifShowface = true;
    }

    public void initTextAndSoftKeys() {
        textCursor = 0;
        lineSpacing = FONT_SYSTEM_SMALL.getHeight();
        dialogLines = new Vector();
        // Soft-key icons in 14x12 tiles; the tile index chooses the icon, for example 0 and 3 on
        // the map and 5 for the talk marker.
        signIcon = new AnimatedSprite(loadImage("/images/softkey.png"), 14, 12);
    }

    void loadTalkImages() {
        hudBars = loadImage("/images/talk1.png");
        face = new AnimatedSprite(loadImage("/images/talkHead.png"), 24, 24);
        talkPanel = loadImage("/images/talk.png");
    }

    void initGameData() {
        gameData = new GameConfig();
    }

    void initScene() {
        map = new MapData(this);
    }

    void loadFontImages() {
        fontSprite = new AnimatedSprite(loadImage("/images/fonts.png"), 8, 10);
        buttonSprite = new AnimatedSprite(loadImage("/images/button.png"), 25, 15);
    }

    void initMenu() {
        menu = new InventoryScreen(this);
    }

    void initPlayer() {
        // Frames are 32x58; the four sequences match facing 1 to 4, and drawPlayer picks sequence
        // facing-1.
        playerSprite = new AnimatedSprite(32, 58);
        playerSprite.setFrames(new byte[][] {{0, 1, 0, 2}, {3, 4, 3, 5}, {6, 7, 6, 8}, {9, 10, 9, 11}}, new byte[] {2, 2, 2, 2});
        playerSprite.setImage(loadImage("/images/player.png"));
    }

    void initEvents() {
        events = new QuestManager(this);
    }

    void initBattle() {
        battle = new BattleScreen(this);
    }

    /**
     * One game frame. Each case must end in a waitFrame or a sleep, otherwise run spins with no
     * delay; the early breaks in mode 0 skip the wait only after work that paint itself paces.
     */
    public void updateState() {
        switch (state) {
            default: 
                waitFrame(30);
                break;
            // Staged loading: one step runs per frame, counting down, and paint draws the progress
            // bar from the same step value. Three sequences share the countdown: returning from a
            // battle, entering a battle, or a normal level load.
            case 5:
                // After a battle, reloads the map sprites that clearSprites dropped on the way in,
                // then goes back to the map at step 0.
                if (backFromBattle) {
                    switch (step) {
                        default: break;
                        case 0:
                            // Setting 11 here means the decrement below leaves step at 10, ready
                            // for the next load.
                            step = 11;
                            backFromBattle = false;
                            state = 0;
                            break;

                        case 1:
                            if (hasLevelImage[level] == 1) {
                                MapData.sprites[2] = new AnimatedSprite(loadImage("/images/" + level + ".png"), 46, 94);
                                MapData.sprites[2].setOffset(15, 78);
                            }
                            break;

                        case 2:
                            MapData.sprites[4] = new AnimatedSprite(loadImage("/images/05.png"), 46, 18);
                            MapData.sprites[4].setOffset(0, -12);
                            break;


                        case 4:
                            MapData.sprites[7] = new AnimatedSprite(loadImage("/images/02-4.png"), 46, 94);
                            MapData.sprites[7].setOffset(15, 78);
                            break;

                        case 5:
                            MapData.sprites[6] = new AnimatedSprite(loadImage("/images/02-3.png"), 46, 94);
                            MapData.sprites[6].setOffset(15, 78);
                            break;

                        case 6:
                            MapData.sprites[5] = new AnimatedSprite(loadImage("/images/02-2.png"), 46, 94);
                            MapData.sprites[5].setOffset(15, 78);
                            break;

                        case 7:
                            MapData.sprites[3] = new AnimatedSprite(loadImage("/images/03.png"), 46, 94);
                            MapData.sprites[3].setOffset(15, 78);
                            break;

                        case 8:
                            MapData.sprites[1] = new AnimatedSprite(loadImage("/images/02-1.png"), 46, 94);
                            MapData.sprites[1].setOffset(15, 78);
                            break;

                        case 9:
                            MapData.sprites[0] = new AnimatedSprite(loadImage("/images/01.png"), 46, 24);
                            break;

                    }
                } else if (battleMode) {
                    // Builds the battle scene. Because steps run from 10 down, case 6 creates
                    // enemySprite before case 5 sets its image and case 4 its offset; reordering
                    // these would use a stale or null sprite.
                    switch (step) {
                        default: break;
                        case 0:
                            step = 11;
                            battleMode = false;
                            state = 3;
                            break;

                        case 1:
                            if (BattleScreen.hasPet) {
                                battle.initPet();
                            }
                            break;

                        case 2:
                            if (level == 9 || level == 6) {
                                battle.background = loadImage("/images/fight1.png");
                            } else {
                                battle.background = loadImage("/images/fight2.png");
                            }
                            break;

                        case 3:
                            sleepMs(30);
                            break;

                        case 4:
                            battle.enemySprite.setOffset(15, battle.stageSizes[battle.stageIndex][1]);
                            if (!battle.randomBattle) battle.badgeSprite = new AnimatedSprite(loadImage("/images/monster.png"), 57, 15);
                            break;

                        case 5:
                            // Stage 6 also gets a second, three-frame enemy sprite and the boss
                            // image; every other stage loads "Enemy<stageIndex>.png".
                            if (battle.stageIndex == 6) {
                                battle.hasSecondary = true;
                                battle.enemySprite.setImage(loadImage("/images/boss.png"));
                                battle.enemySpriteSecondary = new AnimatedSprite(loadImage("/images/bossM.png"), 71, 232);
                                battle.enemySpriteSecondary.setOffset(15, 232);
                                battle.enemySpriteSecondary.setFrames(new byte[][] {{0, 1, 2}}, new byte[] {2});
                                break;
                            } else {
                                battle.hasSecondary = false;
                                battle.enemySprite.setImage(loadImage("/images/Enemy" + battle.stageIndex + ".png"));
                            }
                            break;

                        case 6:
                            battle.enemySprite = new AnimatedSprite(battle.stageSizes[battle.stageIndex][0], battle.stageSizes[battle.stageIndex][1]);
                            battle.enemySprite.addFrame(battle.enemyFrames[battle.stageIndex], (byte) 1);
                            break;

                        case 9:
                            battle.cursorImage = loadImage("/images/warmenu.png");
                            battle.skillSprite = new AnimatedSprite(loadImage("/images/attackeffect.png"), 49, 34);
                            battle.skillSprite.setOffset(19, 34);
                            battle.skillSprite.setFrames(new byte[][] {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}}, new byte[] {2, 2, 2});
                            battle.playerSprite = new AnimatedSprite(loadImage("/images/fight.png"), 57, 60);
                            battle.playerSprite.setFrames(new byte[][] {{0, 0, 0, 1, 1, 2, 2, 0}, {0, 1, 1, 1, 2, 2, 2, 2}}, new byte[] {1, 2});
                            battle.playerSprite.setOffset(19, 60);
                            battle.lightTile = loadImage("/images/PNG24.png");
                            battle.darkTile = loadImage("/images/PNG24-0.png");
                            battle.menuIcon = loadImage("/images/P24-white.png");
                            break;

                        case 10:
                            map.clearSprites();
                            break;
                    }
                } else {
                    // Normal level load: clear old sprites (10), load shared map sprites (9 to 4),
                    // read the level and rebuild cells (3), run automatic events (2), reset the
                    // scene and player sprite (1), and finally enter the map with a short input
                    // pause (0).
                    switch (step) {
                        default: break;
                        case 0:
                            step = 11;
                            state = 0;
                            showGoto = false;
                            waiting = true;
                            break;

                        case 1:
                            map.resetScene();
                            playerSprite.setPosition(100, 74);
                            break;

                        case 2:
                            events.triggerAutomatic();
                            break;

                        case 3:
                            // Clearing movement before loadLevel keeps a half-finished step from
                            // carrying into the new map.
                            resetMove();
                            loadLevel(level);
                            map.initCells();
                            break;

                        case 4:
                            MapData.sprites[7] = new AnimatedSprite(loadImage("/images/02-4.png"), 46, 94);
                            MapData.sprites[7].setOffset(15, 78);
                            break;

                        case 5:
                            MapData.sprites[6] = new AnimatedSprite(loadImage("/images/02-3.png"), 46, 94);
                            MapData.sprites[6].setOffset(15, 78);
                            break;

                        case 6:
                            MapData.sprites[5] = new AnimatedSprite(loadImage("/images/02-2.png"), 46, 94);
                            MapData.sprites[5].setOffset(15, 78);
                            break;

                        case 7:
                            MapData.sprites[3] = new AnimatedSprite(loadImage("/images/03.png"), 46, 94);
                            MapData.sprites[3].setOffset(15, 78);
                            break;

                        case 8:
                            // Slot 1 is loaded only when empty, so a sprite already present there
                            // is kept across loads.
                            if (MapData.sprites[1] == null) {
                                MapData.sprites[1] = new AnimatedSprite(loadImage("/images/02-1.png"), 46, 94);
                                MapData.sprites[1].setOffset(15, 78);
                            }
                            break;

                        case 9:
                            MapData.sprites[0] = new AnimatedSprite(loadImage("/images/01.png"), 46, 24);
                            MapData.sprites[4] = new AnimatedSprite(loadImage("/images/05.png"), 46, 18);
                            MapData.sprites[4].setOffset(0, -12);
                            break;

                        case 10:
                            map.clearSprites();
                            menuScreen.releaseMapImages();
                            break;
                    }
                }
                // holdStep lets another component freeze the loader on the current step until it
                // clears the flag.
                if (!holdStep) { step--; }
                waitFrame(30);
                break;

            case 3:
                battle.update();
                waitFrame(60);
                break;

            case 1:
                // The game-over screen (menu state 8) stays for just over 100 frames, then the
                // title images are reloaded and the menu resets to its first state.
                if (GameMenuScreen.state == 8 && GameMenuScreen.frameCount > 100) {
                    menuScreen.loadTitleImages();
                    GameMenuScreen.state = 0;
                    GameMenuScreen.inGame = false;
                    menuScreen.gameOverImage = null;
                    GameMenuScreen.frameCount = 0;
                }
                waitFrame(50);
                break;

            case 0:
                // A running effect moves one frame only after drawMap has drawn the current one
                // (effectTick), so drawing and counting stay in step; drawMap itself paces this
                // with a 100 ms sleep.
                if (effectActive && effectTick) {
                    effectFrame++;
                    effectTick = false;
                    break;
                }
                if (birdFlying && !inDialog && !endingShown) {
                    // Cycles birdFrame through 0, 1, 2 and back to 0, at 100 ms per frame while
                    // the bird flies.
                    if (birdFrame == birdFrames.length - 2) {
                        birdFrame = 0;
                    } else {
                        birdFrame++;
                    }
                    waitFrame(100);
                    break;
                }
                // A scripted quest moves one step per frame once the player is between tiles;
                // player movement is not processed on those frames.
                if (moveStep == 0 && inEvent && !inDialog && !endingShown) {
                    events.advance(QuestManager.activeQuestId);
                    break;
                }
                if (!inDialog && !endingShown) {
                    checkMove();
                }
                // The shop flag can be set from elsewhere; checking it every map frame switches to
                // shop mode on the next frame.
                if (InventoryScreen.shopOpen) changeState((byte) 4);
                if (waiting) {
                    // About 100 frames of 30 ms, so roughly three seconds, before fire can trigger
                    // tile events again.
                    if (waitTimer > 100) {
                        waiting = false;
                        waitTimer = 0;
                    }
                    waitTimer++;
                }
                waitFrame(30);
                break;
        }
    }

    /**
     * Draws the map with the talk panel, the speaker's face tile, two lines of text and a blinking
     * arrow. The marker position depends on the speaker: face 0 uses a fixed spot, any other face
     * uses one of four spots chosen by facing (face 8 facing up has its own).
     */
    void drawTalkScreen(Graphics g) {
        map.paint(g);
        drawPlayer(g);
        g.setColor(255, 255, 255);
        menuScreen.drawOutlinedText(g, 12, 10, GameConfig.locationNames[level], 255, 0xffffff, 0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(talkPanel, 0, 260, 20);
        face.drawTile(g, 14, 280, faceIndex);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawTextPanel(g, 53, 270, false);
        if (arrowFlag) {
            menuScreen.scrollArrows.drawTile(g, 220, 307, 1);
        } else {
            menuScreen.scrollArrows.drawTile(g, 220, 308, 1);
        }
        // animFrame counts paint calls, so the arrow moves one pixel every 10 frames.
        animFrame = (byte) (animFrame + 1);
        if (animFrame >= 10) {
            arrowFlag = !arrowFlag;
            animFrame = 0;
        }
        // Drops any held direction during talk so the player does not walk off when the dialogue
        // ends.
        pendingMove = 0;
        if (faceIndex == 0) {
            signIcon.drawTile(g, 106, 56, 5);
        } else {
            switch (facing) {
            case 1:
                if (faceIndex == 8) {
                    signIcon.drawTile(g, 156, 34, 5);
                } else {
                    signIcon.drawTile(g, 130, 48, 5);
                }
                break;
            case 2:
                signIcon.drawTile(g, 84, 68, 5);
                break;
            case 3:
                signIcon.drawTile(g, 84, 48, 5);
                break;
            case 4:
                signIcon.drawTile(g, 130, 68, 5);
                break;
            }
        }
    }

    /**
     * Leaves the win image for the title menu; clearText also resets endingShown, so mode 0 no
     * longer draws the ending.
     */
    void endWinScreen() {
        menuScreen.loadTitleImages();
        GameMenuScreen.state = 0;
        GameMenuScreen.inGame = false;
        state = 1;
        winTimer = 0;
        winImage = null;
        winShown = false;
        inEvent = false;
        clearText();
    }

    /**
     * Every mode draws the one-line notice afterwards unless a dialogue is open. The win timer is
     * counted here, so the win image stays for about 80 painted frames before endWinScreen runs.
     */
    public void paint(Graphics g) {
        g.setFont(FONT_SYSTEM_SMALL);
        switch (state) {
        case 0:
            if (inDialog && !birdFlying) {
                drawTalkScreen(g);
                return;
            }
            if (endingShown) {
                if (winShown) {
                    g.drawImage(winImage, 0, 0, 20);
                    winTimer++;
                    if (winTimer > 80) {
                        endWinScreen();
                        return;
                    }
                } else {
                    drawCredits(g);
                }
            } else {
                drawMap(g);
            }
            break;
        case 1:
            menuScreen.paint(g);
            break;
        
        case 2:
            drawHud(g);
            menu.paint(g);
            break;
        case 3:
            battle.paint(g);
            break;
        case 4:
            drawHud(g);
            menu.paintShop(g);
            break;
        case 5:
            drawLoading(g, step, 10, true);
            break;
        }
        if (!inDialog) {
            drawNotice(g);
        }
    }

    /**
     * Layers the map, player, HUD and place name, then the soft-key icons and any timed overlays.
     * The message and diary-hint blinks use timer/10%2, which shows an icon for 10 frames and
     * hides it for 10.
     */
    public void drawMap(Graphics g) {
        map.paint(g);
        drawPlayer(g);
        drawHud(g);
        g.setColor(255, 255, 255);
        menuScreen.drawOutlinedText(g, 12, 10, GameConfig.locationNames[level], 255, 0xffffff, 0);
        if (!diaryHintShown && !messageActive) {
            signIcon.drawTile(g, 2, 308, 0);
        }
        signIcon.drawTile(g, 226, 308, 3);
        if (messageActive) {
            drawMessage(g);
            messageTimer++;
            if (messageTimer / 10 % 2 == 0) {
                signIcon.drawTile(g, 2, 308, 0);
            }
            // A message closes after 100 frames, or as soon as the player starts walking.
            if (messageTimer > 100 || moving) {
                messageActive = false;
                messageTimer = 0;
                message = null;
            }
        }
        if (diaryHintShown) {
            if (diaryHintTimer / 10 % 2 == 0) {
                signIcon.drawTile(g, 2, 308, 0);
                signIcon.drawTile(g, 106, 56, 4);
            }
            diaryHintTimer++;
            if (diaryHintTimer > 100) {
                diaryHintShown = false;
                diaryHintTimer = 0;
            }
        }
        if (birdFlying) {
            drawBird(g);
        }
        if (effectActive) {
            // Eight effect frames map to tiles effectFrame/2, so tiles 0 to 3 each show for two
            // frames; at frame 8 the effect is released.
            if (effectFrame < 8) {
                effectTick = true;
                effectSprite.drawTile(g, 89, 86, effectFrame / 2);
                sleepMs(100);
            } else {
                clearEffect();
            }
        }
    }

    /**
     * The three bars are drawn by clipping one image: the first three clips show the empty frames,
     * the next three reveal the fill rows, each clipped to 150*percent/100 pixels. At 40% HP the
     * red fill is 60 px wide.
     */
    public void drawHud(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(talkPanel, 0, 260, 20);
        face.drawTile(g, 14, 280, 0);// 头像
        InventoryScreen.titleIcons.drawTile(g, 5, 265, 9);
        drawNumber(g, BattleScreen.level, 31, 265, 2, 1);// 等级
        g.setClip(55, 269, 175, 13);
        g.drawImage(hudBars, 55, 269, 20);
        g.setClip(55, 284, 175, 13);
        g.drawImage(hudBars, 55, 284, 20);
        g.setClip(55, 299, 175, 13);
        g.drawImage(hudBars, 55, 299, 20);// 血量 蓝量 经验
        g.setClip(71, 273, 150 * battle.getHpPercent(0) / 100, 5);
        g.drawImage(hudBars, 71, 260, 20);
        g.setClip(71, 288, 150 * battle.getHpPercent(1) / 100, 5);
        g.drawImage(hudBars, 71, 270, 20);
        g.setClip(71, 303, 150 * battle.getExpPercent() / 100, 5);
        g.drawImage(hudBars, 71, 280, 20);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * The bar grows as done counts down: with count 10, step 10 draws width 0, step 5 draws 50 and
     * step 0 draws the full 100.
     */
    void drawLoading(Graphics g, int done, int count, boolean clear) {
        if (clear) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        g.setColor(0xe504f9);
        if (showGoto) {
            g.drawString("前往 “" + GameConfig.locationNames[level] + "”", 120, 100, 17);
        }
        g.drawString("载入中....", 120, 150, 17);
        g.setColor(33535);
        g.drawRect(69, 220, 102, 5);
        g.setColor(0xff7800);
        g.drawLine(70, 223, 70 + ((count - done) * 100) / count, 223);
        g.setColor(0xffc000);
        g.drawLine(70, 222, 70 + ((count - done) * 100) / count, 222);
        g.setColor(0x7e3c01);
        g.drawRect(70, 221, ((count - done) * 100) / count, 3);
    }

    /**
     * Loads dialogue script b and shows its first line. isInput stays false until the dialogue
     * fields are set, and any walk in progress is stopped.
     */
    public void startStory(byte b) {
        isInput = false;
        dialogActive = false;
        inDialog = false;
        dialogScript = GameConfig.dialogueScripts[b];
        dialogActive = true;
        inDialog = true;
        textCursor = 0;
        isInput = true;
        moving = false;
        storyFlag = false;
        advanceText();
    }

    /**
     * Pages a dialogue. While the wrapped text has more than one page, the first page is removed
     * so the next shows; otherwise the text is cleared and the next script line is wrapped. After
     * the last line the dialogue closes.
     */
    private void advanceText() {
        if (inDialog) {
            if (dialogLines.size() > linesPerPage) {
                for (int i = 0; i < linesPerPage; i++) {
                    dialogLines.removeElementAt(0);
                }
                return;
            }
            clearText();
        }
        if (textCursor < dialogScript.length) {
            String s = dialogScript[textCursor];
            // Each script line starts with a two-digit face index; the rest, wrapped to 160 px in
            // two-line pages, is the text.
            faceIndex = Integer.parseInt(s.substring(0, 2)); // 获取头像的序号
            showText(s.substring(2, s.length()), 160, 2);
            textCursor++;
        } else {
            // 对话结束，关闭对话框
            dialogActive = false;
            inDialog = false;
            textCursor = 0;
            clearText();
        }
    }

    /**
     * A negative tile index hides that soft key; the label tiles come from buttonSprite.
     */
    public void drawSoftKeys(Graphics g, int left, int right, int y) {
        if (left >= 0) {
            buttonSprite.drawTile(g, 6, y, left);
        }
        if (right >= 0) {
            buttonSprite.drawTile(g, 208, y, right);
        }
    }

    public void drawMenuOverlay(Graphics g) { // 环形菜单的软键标签：确认 / 返回
        drawSoftKeys(g, 0, 4, 306);
    }

    /**
     * Draws the digits of |amount| as font tiles, eight pixels apart, using a group of 11 tiles
     * picked by offset (digits at 11*offset, a pad tile at 10+11*offset). With amount 7, two
     * digits and offset 1, it draws the pad tile 21 and then tile 18. No minus sign is drawn.
     */
    public void drawNumber(Graphics g, int amount, int x, int y, int digitCount, int offset) {
        String text = String.valueOf(Math.abs(amount));
        if (text.length() < (amount < 0 ? digitCount - 1 : digitCount)) {
            for (int m = 0; m < digitCount - text.length(); m++) {
                fontSprite.drawTile(g, x, y, 10 + 11 * offset);
                x += 8;
            }

        }
        for (int l = 0; l < text.length(); l++) {
            int val = text.charAt(l) - '0';
            fontSprite.drawTile(g, x + 8 * l, y, val + 11 * offset);
        }

    }

    /**
     * Stops the music, waits briefly, and clears running so run leaves its loop.
     */
    public void shutdown() {
        stopSound();
        sleepMs(40);
        paused = true;
        running = false;
    }

    /**
     * Serialises the save in a fixed order: position, level, coins, experience, level byte, diary
     * page, pet and sound flags as 1/0 bytes, then the stat, item, slot, quest-state and skill
     * arrays. unpackGameData must read the same fields in the same order and with the same array
     * lengths.
     */
    private byte[] packGameData() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeInt(playerX);
        dout.writeInt(playerY);
        dout.writeInt(level);
        dout.writeInt(coins);
        dout.writeInt(BattleScreen.expGained);
        dout.writeByte(BattleScreen.level);
        dout.writeByte(InventoryScreen.diaryPage);
        if (BattleScreen.hasPet) {
            dout.writeByte(1);
        } else {
            dout.writeByte(0);
        }
        if (GameMenuScreen.soundOn) {
            dout.writeByte(1);
        } else {
            dout.writeByte(0);
        }
        for (int i = 0; i < battle.stats.length; i++) {
            dout.writeInt(battle.stats[i]);
        }

        for (int i = 0; i < menu.itemCounts.length; i++) {
            dout.writeInt(menu.itemCounts[i]);
        }

        for (int i = 0; i < menu.slotItems.length; i++) {
            dout.writeInt(menu.slotItems[i]);
        }

        dout.write(QuestManager.questStates);
        for (int i = 0; i < menu.learnedSkills.length; i++) {
            dout.writeInt(menu.learnedSkills[i]);
        }

        bout.close();
        dout.close();
        return bout.toByteArray(); // 返回字节数组
    }

    /**
     * Reads the fields in packGameData's order into the live objects, so battle and menu must
     * already exist with their arrays allocated.
     */
    private void unpackGameData(byte dataBytes[]) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(dataBytes);
        DataInputStream din = new DataInputStream(bin);
        playerX = din.readInt();
        playerY = din.readInt();
        level = din.readInt();
        coins = din.readInt();
        BattleScreen.expGained = din.readInt();
        BattleScreen.level = din.readByte();
        InventoryScreen.diaryPage = din.readByte();

        if (din.readByte() == 1)
            BattleScreen.hasPet = true;
        else
            BattleScreen.hasPet = false;
        if (din.readByte() == 1)
            GameMenuScreen.soundOn = true;
        else
            GameMenuScreen.soundOn = false;

        for (int i = 0; i < battle.stats.length; i++) {
            battle.stats[i] = din.readInt();
        }

        for (int i = 0; i < menu.itemCounts.length; i++) {
            menu.itemCounts[i] = din.readInt();
        }

        for (int i = 0; i < menu.slotItems.length; i++) {
            menu.slotItems[i] = din.readInt();
        }

        din.read(QuestManager.questStates);
        for (int i = 0; i < menu.learnedSkills.length; i++) {
            menu.learnedSkills[i] = din.readInt();
        }
        // A negative startIndex makes setupLevelPoints keep the saved playerX/playerY instead of
        // moving the player to a level point.
        startIndex = -1;
        bin.close();
        din.close();
    }

    /**
     * Keeps a single save in record 1: if the store has never had a record (next ID is 1) it is
     * added, otherwise record 1 is overwritten. Returns false if any step throws, after trying to
     * close the store.
     */
    public boolean storeGame() {
        try {
            recordStore = RecordStore.openRecordStore("GameRecord", true);
            byte data[] = packGameData();
            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
            return false;
        }
        return true;
    }

    /**
     * With i == 0 it only reports whether a save exists; any other i also reads record 1 into the
     * game. An empty store returns false.
     */
    public boolean loadGame(int i) {
        byte dataBytes[];
        try {
            recordStore = RecordStore.openRecordStore("GameRecord", true);
            if (recordStore.getNextRecordID() == 1) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            if (i != 0) {
                dataBytes = recordStore.getRecord(1);
                unpackGameData(dataBytes);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The notice stays for 20 painted frames; drawNotice counts down and drops the text at zero.
     */
    public void showNotice(String s) {
        notificationTimer = 20;
        notificationText = s;
    }

    private void drawNotice(Graphics g) {
        if (notificationTimer > 0) {
            if (notificationText != null) {
                g.setColor(10804312);
                g.drawString(notificationText, 64, 1, 17);
            }
            notificationTimer--;
            if (notificationTimer == 0) {
                notificationText = null;
            }
        }
    }

    /**
     * Starts a new page at the top and appends the wrapped text to dialogLines; lines already
     * there are kept, so callers clear first when needed.
     */
    public void showText(String s, int width, int lines) {
        topLine = 0;
        linesPerPage = lines;
        if (s != null) {
            wrapText(s, width);
        }
        inDialog = true;
    }

    public void drawTextBox(Graphics g) {
        g.setColor(34047);
        g.fillRect(0, 272, SCREEN_WIDTH, 48);
        g.setColor(3425879);
        g.drawRect(1, 273, 238, 46);
        g.setColor(3775994);
        g.drawRect(2, 274, 236, 44);
    }

    public void drawTextPanel(Graphics g, int x, int y, boolean withBox) {
        if (withBox) {
            drawTextBox(g);
        }
        drawTextLines(g, x, y);
    }

    public void showWin() {
        winImage = loadImage("/images/win.png");
        winShown = true;
        endingShown = true;
    }

    /**
     * Draws every line in dialogLines centred, 20 px apart, starting at y 70, on a black screen.
     */
    private void drawCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xffffff);
        for (int i = 0; i < dialogLines.size(); i++) {
            g.drawString((String) dialogLines.elementAt(i), 120, 70 + i * 20, 17);
        }
    }

    /**
     * Moves by whole pages: with five lines and two per page, scrolling down takes topLine from 0
     * to 2 to 4 and scrolling up goes back, with a floor of 0.
     */
    public void scrollText(int dir) {
        if (dialogLines.size() - topLine > linesPerPage && dir == 1) { // 向下滚动
            topLine = topLine + linesPerPage;
        }
        if (topLine > 0 && dir == -1) { // 向上滚动
            topLine = topLine - linesPerPage;
            if (topLine < 0) {
                topLine = 0;
            }
        }
    }

    private void drawTextLines(Graphics g, int x, int y) {
        g.setFont(FONT_SYSTEM_SMALL);
        g.setColor(255, 255, 255);
        // 显示多少行取决于，剩余行数是否足够填满页面
        int index = topLine;
        int maxLines = dialogLines.size() - topLine >= linesPerPage ? topLine + linesPerPage : dialogLines.size();
        for (; index < maxLines; index++) {
            g.drawString((String) dialogLines.elementAt(index), 6 + x, y + (lineSpacing + 1) * (index - topLine), 0);
        }

    }

    /**
     * Breaks s into lines no wider than width pixels, also breaking at each two-character "/n"
     * marker. l is the length of the prefix being tested; when a line is cut, s is shortened and l
     * restarts at 1. Whatever is left at the end becomes the last line.
     */
    public void wrapText(String s, int width) {
        int l = 1;
        while (l <= s.length()) {
            if (l > 1) {
                String sub = s.substring(l - 2, l);
                if (sub.equals("/n")) {
                    String substring = s.substring(0, l - 2);
                    dialogLines.addElement(substring);
                    s = s.substring(l);
                    l = 0;
                }
            }
            if (l != 0) {
                String sub = s.substring(0, l);
                // The character that made the prefix too wide moves to the next line, so each
                // stored line fits within width.
                if (FONT_SYSTEM_SMALL.stringWidth(sub) > width) { // 当子串的宽度超过了 新一行容纳的最大宽度，就从当前位置l的前一个位置的子串提取到 substring 作为一行
                    String substring = s.substring(0, l - 1);
                    dialogLines.addElement(substring); // 超出限制前面的部分放到 Vector 里当作一行
                    s = s.substring(l - 1); // 从超出宽度的那个字符开始下一行
                    l = 0;
                }
            }
            l++;
        }

        if (s.length() > 0) {
            dialogLines.addElement(s);
        }
    }

    public void clearText() {
        dialogLines.removeAllElements();
        endingShown = false; // 清除文本的时候，隐藏制作人员字幕
        System.gc();
    }

    /**
     * A missing image is only logged and null is returned, so callers get a null image instead of
     * an exception.
     */
    public static Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return image;
    }

    public static void sleepMs(int i) {
        System.gc();
        try {
            Thread.sleep(i);
        } catch (Exception _ex) {
        }
    }

    /**
     * Inclusive on both ends: randomRange(100, 200) uses randomInt(101) and gives 100 to 200.
     */
    public static int randomRange(int i, int j) {
        return i + randomInt(j - i + 1);
    }

    /**
     * A bound of zero or less returns 0 instead of dividing by zero.
     */
    public static int randomInt(int i) {
        return i <= 0 ? 0 : (Math.abs(random.nextInt()) % i);
    }

    /**
     * True with i percent probability; i of 100 or more is always true and 0 never.
     */
    public static boolean chance(int i) {
        return randomInt(100) < i;
    }

    /**
     * The first two bytes give the data size as header[0]*128 + header[1]; for 2 and 10 that is
     * 266 bytes.
     */
    byte[] loadMapData(String s) {
        byte header[] = new byte[4];
        events.readResource("/data/map" + s + ".map", header, 0, 2);
        byte data[] = new byte[header[0] * 128 + header[1]];
        events.readResource("/data/map" + s + ".map", data, 2, data.length);
        return data;
    }

    /**
     * Reads the level file: two size bytes, then three bytes per cell (base, piece, overlay). The
     * outer loop runs over mapWidth and the inner one fills the height index from mapHeight-1 down
     * to 0, so each column is stored in reverse. extraTiles starts empty and is filled by
     * setupLevelPoints.
     */
    private void loadLevel(int i) {
        MapData.sprites[2] = null;
        if (hasLevelImage[i] == 1) {
            MapData.sprites[2] = new AnimatedSprite(loadImage("/images/" + i + ".png"), 46, 94);
            MapData.sprites[2].setOffset(15, 78);
        }
        try {
            InputStream is = getClass().getResourceAsStream("/data/map" + i + ".map");
            // Sizes are cast to byte, so a file value above 127 gives a negative size.
            mapWidth = (byte) is.read();
            mapHeight = (byte) is.read();

            MapData.baseTiles = null;
            MapData.overlayTiles = null;
            MapData.pieceTypes = null;
            MapData.extraTiles = null;

            MapData.baseTiles = new byte[mapWidth][mapHeight];
            MapData.overlayTiles = new byte[mapWidth][mapHeight];
            MapData.pieceTypes = new byte[mapWidth][mapHeight];
            MapData.extraTiles = new byte[mapWidth][mapHeight];

            for (int y = 0; y < mapWidth; y++) {
                int z = mapHeight;
                for (int x = 0; x < mapHeight; x++) {
                    --z;
                    MapData.baseTiles[y][z] = (byte) is.read();
                    MapData.pieceTypes[y][z] = (byte) is.read();
                    MapData.overlayTiles[y][z] = (byte) is.read();
                    MapData.extraTiles[y][z] = 0;
                }
            }
            is.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        setupLevelPoints(i);
    }

    /**
     * Writes each point id into extraTiles at its (x,y), so stepping on that tile can start an
     * event, and copies the triple into pointData slot id-1. For level 0, point 3 goes to
     * extraTiles[2][3] and pointData[6..8].
     */
    private void setupLevelPoints(int i) {
        if (pointData != null) pointData = null;
        pointData = new byte[39];
        byte points[] = levelPoints[i];
        pointCount = levelPoints[i].length / 3;
        for (int l = 0; l < pointCount; l++) {
            MapData.extraTiles[points[l * 3 + 1]][points[l * 3 + 2]] = points[l * 3];
        }
        for (int l = 0; l < pointCount; l++) {
            for (int j1 = 0; j1 < 3; j1++) {
                pointData[(points[l * 3] - 1) * 3 + j1] = points[l * 3 + j1];
            }
        }
        // After the copy, pointCount is set to the 13 slots of pointData rather than the number of
        // points on this level.
        pointCount = 13;
        if (startIndex > 0) {
            playerX = pointData[(startIndex - 1) * 3 + 1];
            playerY = pointData[(startIndex - 1) * 3 + 2];
        }
        encounterTable = gameData.encounterTables[i];
        encounterCount = encounterTable.length;
    }

    /**
     * Picks the walk sequence for the current facing, then draws the map sprites over the player.
     */
    private void drawPlayer(Graphics g) {
        if (facing > 0 && facing < 5) { playerSprite.setSequence(facing - 1); } // 调整动画播放索引
        playerSprite.drawCurrent(g);
        map.drawSprites(g);
    }

    /**
     * Facing always changes, even when the move is blocked later; the four cases scroll the map
     * for up, down, left and right.
     */
    private void walkStep(int i) {
        facing = i; // 朝向
        switch (i) {
            case 1:
                stepPlayer(2, -1, 0, -1);
                break;

            case 2:
                stepPlayer(-2, 1, 0, 1);
                break;

            case 3:
                stepPlayer(-2, -1, -1, 0);
                break;

            case 4:
                stepPlayer(2, 1, 1, 0);
                break;
        }
    }

    /**
     * Scrolls the map by the negated amounts; when map.offsetY reaches +/-4, the player's tile
     * coordinates change by (dx, dy) and the map cells are rebuilt around the new tile.
     */
    private void stepPlayer(int xScroll, int yScroll, int dx, int dy) {
        map.moveOffset(-xScroll, -yScroll);
        if (map.offsetY == 4 || map.offsetY == -4) {
            playerX += dx;
            playerY += dy;
            map.initCells();
            map.shiftView(dx, dy);
        }
    }

    private void initSound() {
        music = new MusicPlayer();
    }

    /**
     * Only a name ending in "0" has an effect: it starts the looping background track unless one
     * is already playing. Other names are ignored, and nothing plays while sound is off.
     */
    static final public void playSound(String url) {
        if (!soundEnabled) {
            return;
        }
        if (url.endsWith("0")) { // 加载0.mid，作为背景音
            if (!music.isPlaying()) {
                music.load("/sounds/0.mid");        // 加载背景音乐
                music.setLoopCount(-1);                // 设置循环次数为无限（-1）
                music.play();                        // 开始播放背景音乐
            }
        }
    }

    static final void stopSound() {
        if (!soundEnabled) {
            return;
        }
        music.stop();
    }

    /**
     * Blocks the calling thread and walks vertically first, then horizontally, eight 30 ms steps
     * per batch, so each tile takes about 240 ms. Each loop re-checks the target after every batch
     * of eight, so a batch that does not reach the next tile makes that loop run again.
     */
    public void walkToTarget(int targetX, int targetY) {
        moving = true;
        while (targetY < playerY) {
            for (int steps = 8; steps > 0; steps--) {
                walkStep(1);
                waitFrame(30);
            }

        }
        while (targetY > playerY) {
            for (int steps = 8; steps > 0; steps--) {
                walkStep(2);
                waitFrame(30);
            }

        }
        while (targetX < playerX) {
            for (int steps = 8; steps > 0; steps--) {
                walkStep(3);
                waitFrame(30);
            }

        }
        while (targetX > playerX) {
            for (int steps = 8; steps > 0; steps--) {
                walkStep(4);
                waitFrame(30);
            }

        }
        moveStep = 0;
        moving = false;
    }

    /**
     * Runs once per map frame. At a tile boundary it first tries an event on the current tile
     * (mode 3), then starts a walk only when the target tile has a base tile, no piece, and the
     * requested direction matches the current facing. A first press in a new direction only turns
     * the player.
     */
    private void checkMove() {
        if ((moveStep == 8) | (moveStep == 0)) {
            // 当前位置的地块的是一个事件触发点吗？
            if (MapData.extraAt(playerX * mapHeight + playerY) > 0) {
                // 该地块对应的事件存在，并尝试启动
                if (events.tryStart(level + 1, MapData.extraAt(playerX * mapHeight + playerY), 3)) {
                    return;
                }
            }

            if (pendingMove != 0) { // 移动是通过方向键发送的，判断方向
                currentMove = pendingMove;
                prepareMove(currentMove); // 读取目标地块的数据
                if (tileKind > 0 && tileFlag == 0 && currentMove == facing) {
                    moving = true;
                    moveStep = 8;
                    if (!ifShowface) {
                        ifShowface = true;
                    }
                } else {
                    moving = false;
                }
                facing = currentMove;
            }
        }
        if (moving) {
            walkStep(currentMove);
            // The encounter countdown drops once per walk step. It starts at 0, so the first step
            // takes it to -1 and a value from 100 to 200 is drawn; when it later hits exactly 0, a
            // random battle starts if this level has an encounter table.
            encounterTimer--;
            moveStep--;
            if (encounterTimer == 0 && encounterCount > 0) {
                battle.startStage(encounterTable, true, (byte) 0);
            }
            if (encounterTimer < 0) {
                encounterTimer = randomRange(100, 200);
            }
        }
        // At the end of a move the walk animation goes back to its standing frame and movement is
        // cleared.
        if (moveStep == 0) {
            // 移动动画重置
            playerSprite.setFrameIndex(0);
            currentMove = 0;
            moving = false;
        }
    }
    
    // Converts a direction code (1-4) to horizontal delta
    private int dirDeltaX(int dir) {
        if (dir == 3) return -1;
        else if (dir == 4) return 1;
        else return 0;
    }
    
    // Converts a direction code (1-4) to vertical delta
    private int dirDeltaY(int dir) {
        if (dir == 1) return -1;
        else if (dir == 2) return 1;
        else return 0;
    }
    
    // Gets tile information at the location specified by direction
    private void prepareMove(int dir) {
        // Fills targetX/targetY and the tile fields for the neighbour in direction dir; cells are
        // addressed as x*mapHeight + y, so with mapHeight 12, tile (3,5) is index 41.
        targetX = playerX + dirDeltaX(dir);
        targetY = playerY + dirDeltaY(dir);
        if (targetX >= 0 && targetX < mapWidth && targetY >= 0 && targetY < mapHeight) {
            tileKind = MapData.baseTileAt(targetX * mapHeight + targetY);
            tileFlag = MapData.pieceAt(targetX * mapHeight + targetY);
            tileEvent = MapData.extraAt(targetX * mapHeight + targetY);
            // A blocked tile (non-zero piece) with an event starts that event in mode 1 while no
            // event is running.
            if (tileEvent > 0 && tileFlag != 0 && !inEvent) {
                events.tryStart(level + 1, tileEvent, 1);
            }
            return;
        }
        // Off the map edge the move is cancelled and the current tile's event, if any, is tried in
        // mode 2.
        resetMove();
        if (MapData.extraAt(playerX * mapHeight + playerY) > 0) {
            if (!inEvent) {
                events.tryStart(level + 1, MapData.extraAt(playerX * mapHeight + playerY), 2);
            }
        }
    }
    
    // Special map interaction event processing
    private void checkTileEvent() {
        // Called on fire: looks at the faced tile and starts its event when the player is standing
        // still and the tile has both a piece and an event.
        prepareMove(facing);
        if (moveStep == 0 && tileFlag > 0 && tileEvent > 0 && !inEvent) {
            events.tryStart(level + 1, tileEvent, 1);
        }
    }
    
    public void resetMove() {
        moveStep = 0;
        moving = false;
        tileKind = 0;
        tileFlag = 0;
        tileEvent = 0;
        pendingMove = 0;
    }
    
    /**
     * Returns true when the key was fully handled (soft keys, fire) and false for direction
     * changes and unknown keys. Directions only set pendingMove; checkMove applies it later.
     */
    private boolean handleMapKey(int key) {
        switch (key) {
        case KEY_SOFT_RIGHT:
            // The right soft key opens menu state 6 from any mode except the title, and not during
            // a scripted event.
            if (state != 1 && !inEvent) {
                GameMenuScreen.state = 6;
                state = 1;
                notificationTimer = 0;
            }
            return true;

        case KEY_SOFT_LEFT:
            if (!moving && !inEvent) {
                // The left soft key opens menu state 9 while standing still outside events; when
                // the diary hint is showing, the cursor starts on entry 5.
                GameMenuScreen.state = 9;
                if (diaryHintShown) {
                    GameMenuScreen.cursor = 5;
                } else {
                    GameMenuScreen.cursor = 0;
                }
                clearText();
                state = 1; // 跳转到state=1的状态，也就是打开游戏菜单
            }
            return true;

        case KEY_UP:
            pendingMove = 1;
            return false;

        case KEY_LEFT:
            pendingMove = 3;
            return false;

        case KEY_RIGHT:
            pendingMove = 4;
            return false;

        case KEY_DOWN:
            pendingMove = 2;
            return false;

        case KEY_FIRE:
            if (!inEvent && !waiting) {
                checkTileEvent();
            }
            return true;

        default:
            if (key == 0) {
                pendingMove = 0;
                return false;
            }
            return false;
        }
    }

    /**
     * While a dialogue is open, only down, right and fire are used, and they page the text. During
     * the ending, only fire closes the win image, and only after about 20 frames. Other modes hand
     * the key to their screen.
     */
    public boolean onKey(int i) { // 按键事件的菜单
        switch (state) {
        case 0:
            if (dialogActive) {
                if (i == KEY_DOWN || i == KEY_RIGHT || i == KEY_FIRE) {
                    advanceText();
                }
                return true;
            }
            if (endingShown) {
                if (i == KEY_FIRE && winShown && winTimer > 20) {
                    endWinScreen();
                }
                return true;
            }
            return handleMapKey(i);

        case 1:
            return menuScreen.handleKey(i);

        case 2:
            return menu.handleMenuKey(i);

        case 3:
            return battle.handleKey(i);

        case 4:
            return menu.handleShopKey(i);

        }
        return false;
    }

    /**
     * The bird starts off-screen at x 280 and is drawn each map frame until drawBird hides it.
     */
    public void initBird() {
        birdSprite = null;
        birdSprite = new AnimatedSprite(loadImage("/images/Bird.png"), 42, 47);
        birdX = 280;
        birdY = 0;
        flyX = 120;
        flyY = 35;
        birdFlying = true;
    }

    /**
     * The bird moves 5 px left per frame. Between x 40 and 120 it moves an extra 2 px, draws tile
     * 4 at a point that slides down one pixel per frame, and starts rising; once it leaves the top
     * or left edge it is released.
     */
    private void drawBird(Graphics g) {
        if (birdX + 40 > 0 && birdY + 30 > 0) {
            if (birdX < 120 && birdX > 40) {
                flyY++;
                birdSprite.drawTile(g, flyX, flyY, 4);
                birdX -= 2;
                birdDescending = true;
            }
            if (birdDescending) {
                birdY--;
            } else {
                birdY++;
            }
            birdX -= 5;
            birdSprite.drawTile(g, birdX, birdY, birdFrame);
        } else {
            hideBird();
        }
    }

    private void hideBird() {
        birdFlying = false;
        birdSprite = null;
        birdDescending = false;
    }

    public void initEffect() {
        effectSprite = null;
        effectSprite = new AnimatedSprite(loadImage("/images/effect.png"), 50, 47);
        effectActive = true;
        effectFrame = 0;
    }

    private void clearEffect() {
        effectSprite = null;
        effectActive = false;
        effectFrame = 0;
    }

    /**
     * The message is drawn by drawMap and closes after 100 frames or when the player moves.
     */
    public void showUnfinished() {
        messageActive = true;
        messageTimer = 0;
        message = "还有事情没有完成！";
    }

    private void drawMessage(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setFont(FONT_SYSTEM_SMALL);
        menuScreen.drawBlinkingText(g, message, 120, 240, 255, 255, 255);
    }

    /**
     * Switches mode and does that mode's setup. For the loader (5), battle and post-battle loads
     * need no extra setup; from the map, movement is cleared; from the title, a new game or a
     * loaded game is prepared before the staged load starts.
     */
    public void changeState(byte i) {
        prevState = state;
        state = i;
        switch (state) {
        default:
            break;

        case 5:
            if (battleMode) {
                return;
            }
            if (backFromBattle) {
                battle.releaseResources();
                return;
            }
            if (prevState == 0) {
                moveStep = 0;
                resetMove();
            } else if (prevState == 1) {
                // A saved game is applied on top of a fresh reset, then derived battle stats are
                // recomputed from the loaded values.
                if (GameMenuScreen.loading) {
                    resetGame();
                    loadGame(1);
                    battle.recalcStats();
                    running = true;
                    holdStep = false;
                } else {
                    resetGame();
                    running = true;
                    // A new game starts with item 20 added twice (count 2) and the player facing
                    // up.
                    menu.addItem(20, 2);
                    facing = 1;
                }
            }
            break;

        case 1:
            // Entering mode 1 from battle shows the game-over image as menu state 8, which
            // updateState leaves after about 100 frames.
            if (prevState == 3) {
                menuScreen.gameOverImage = loadImage("/images/gameover.png");
                GameMenuScreen.state = 8;
                inEvent = false;
                return;
            }
            break;

        case 2:
            menu.cursor = 0;
            menu.scrollOffset = 0;
            menu.open();
            break;

        case 3:
            return;

        case 4:
            if (InventoryScreen.shopOpen) {
                // shopList selects which list from GameConfig the shop shows.
                InventoryScreen.visibleItems = gameData.shopLists[shopList];
            }
            break;
        }
    }
}
