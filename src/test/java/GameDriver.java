import java.util.concurrent.Callable;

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

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void press(int key) {
        GameCanvas game = GameMIDlet.instance.gameScreen;
        game.keyPressed(key);
        game.keyReleased(key);
    }
}
