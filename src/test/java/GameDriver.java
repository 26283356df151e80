import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet headless in this JVM and drives it with key presses. */
public class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        waitFor("the MIDlet is created", () -> GameMIDlet.instance != null && GameMIDlet.instance.gameScreen != null);
        waitFor("the title menu", () -> GameMenuScreen.state == 0 && GameCanvas.state == 1);
        return GameMIDlet.instance.gameScreen;
    }

    /** Starts a new game from the title and plays the opening quest to its end. */
    static GameCanvas newGame() throws Exception {
        GameCanvas game = start();
        press(FIRE);
        waitFor("the map", () -> GameCanvas.state == 0 && GameCanvas.inEvent);
        finishQuest(game);
        return game;
    }

    /** Puts the hero on a level's point as a travel result does, and waits for the level to load. */
    static void travel(GameCanvas game, int level, int point) throws Exception {
        GameCanvas.startIndex = point;
        GameCanvas.level = level;
        game.changeState((byte) 5);
        waitFor("the level", () -> GameCanvas.state == 0);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses and lets go of a key through the emulator's event queue, and waits until the game has taken both. */
    static void press(int key) throws Exception {
        down(key);
        up(key);
    }

    static void down(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        settle();
    }

    static void up(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    private static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMIDlet.instance).callSerially(done::countDown);
        assertTrue("the key was not taken", done.await(5, TimeUnit.SECONDS));
    }

    /** Holds an arrow until the hero starts a step (turning first if needed), then lets go. */
    static void step(GameCanvas game, int key) throws Exception {
        down(key);
        waitFor("a step", () -> game.moveStep > 0);
        up(key);
        waitFor("the step to end", () -> game.moveStep == 0);
    }

    /** Holds an arrow for a moment: turns the hero, or bumps into what stands there. */
    static void push(int key) throws Exception {
        down(key);
        Thread.sleep(200);
        up(key);
    }

    /**
     * Attacks at every turn until the battle's result is written; returns whether the pet attacked. The result state
     * is set before its texts, and idleTimer counts on from where the last battle left it only once they are written.
     */
    static boolean fightToTheResult() throws Exception {
        BattleScreen battle = GameCanvas.battle;
        int idle = battle.idleTimer;
        boolean[] petAttacked = {false};
        waitFor("the battle's result", () -> {
            if (BattleScreen.state == 1) press(FIRE);
            petAttacked[0] |= BattleScreen.state == 8;
            return BattleScreen.state == 6 && battle.idleTimer > idle;
        });
        return petAttacked[0];
    }

    /** Reads every line of dialogue until the running quest has applied all its results. */
    static void finishQuest(GameCanvas game) throws Exception {
        waitFor("the quest to end", () -> {
            if (game.dialogActive) press(FIRE);
            return !GameCanvas.inEvent && GameCanvas.state == 0;
        });
    }
}
