/*
 * Drives the pause and pause-menu flows. The right soft key toggles a pause during which arrows
 * move nothing. openPauseMenu goes through the ring menu's entry 0 into the menu screen's list,
 * and choose moves the cursor down to an entry and fires it. The test covers returning to the
 * game, help, settings, restart and back to the title, checking state and cursor after each.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PauseMenuTest {
    @Test
    public void pauseAndThePauseMenuEntries() throws Exception {
        GameCanvas game = GameDriver.newGame();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameCanvas.state);
        assertEquals(6, GameMenuScreen.state); // 游戏暂停
        GameDriver.down(GameDriver.RIGHT);
        Thread.sleep(300);
        GameDriver.up(GameDriver.RIGHT);
        assertEquals(2, GameCanvas.playerX); // nothing moves while paused
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameCanvas.state);

        // The wait comes before the left soft key, which opens the ring menu on entry 5 while the
        // hint blinks.
        GameDriver.waitFor("the diary hint to stop blinking", () -> !GameCanvas.diaryHintShown);
        openPauseMenu();
        assertNull(MapData.sprites[0]); // the map's sheets are let go while the menu shows
        GameDriver.press(GameDriver.FIRE); // 返回游戏
        assertEquals(0, GameCanvas.state);
        assertNotNull(MapData.sprites[0]);

        openPauseMenu();
        choose(4); // 帮助
        assertEquals(3, GameMenuScreen.state);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameMenuScreen.state);
        // Leaving help or settings returns to state 0 with the cursor still on the entry that was
        // chosen.
        assertEquals(4, GameMenuScreen.cursor);
        choose(5); // 设置
        assertEquals(1, GameMenuScreen.state);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameMenuScreen.state);
        assertEquals(5, GameMenuScreen.cursor);

        // Coins are set to 50 so the restart's reset to 0 can be seen.
        GameCanvas.coins = 50;
        choose(1); // 重新开始
        GameDriver.waitFor("a new game", () -> GameCanvas.state == 0 && GameCanvas.inEvent);
        assertEquals(0, GameCanvas.coins);
        GameDriver.finishQuest(game);

        openPauseMenu();
        choose(6); // 回主菜单
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameMenuScreen.state);
        assertFalse(GameMenuScreen.inGame);
    }

    static void openPauseMenu() throws Exception {
        // The ring menu opens first; UP is pressed until its cursor is 0, and fire then shows the
        // pause list at state 0 with inGame still true.
        GameDriver.press(GameDriver.SOFT_LEFT);
        while (GameMenuScreen.cursor != 0) GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameMenuScreen.state);
        assertTrue(GameMenuScreen.inGame);
    }

    /**
     * Presses only DOWN until the cursor equals entry, then fires, so an entry above the cursor is
     * reached only if the cursor wraps.
     */
    static void choose(int entry) throws Exception {
        while (GameMenuScreen.cursor != entry) GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
    }
}
