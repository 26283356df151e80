/*
 * Saves a game on the road and brings it back twice. The first time is through the pause menu's
 * load entry after a restart has wiped it, the second through the title's continue entry.
 * Grandpa's quest, the walk through the door to level 1 and 42 coins make up the saved state.
 * assertSaved checks position, coins, the sword, skill 3 and one quest state.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SaveLoadTest {
    @Test
    public void aSavedGameComesBackThroughLoadAndContinue() throws Exception {
        GameCanvas game = GameDriver.newGame();
        GameDriver.push(GameDriver.UP); // grandpa opens the door
        GameDriver.finishQuest(game);
        GameDriver.step(game, GameDriver.RIGHT);
        for (int i = 0; i < 4; i++) GameDriver.step(game, GameDriver.DOWN);
        GameDriver.push(GameDriver.DOWN);
        GameDriver.waitFor("the road", () -> GameCanvas.level == 1);
        GameDriver.finishQuest(game);
        GameCanvas.coins = 42;
        GameDriver.waitFor("the diary hint to stop blinking", () -> !GameCanvas.diaryHintShown);

        PauseMenuTest.openPauseMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // Three DOWN presses from entry 0 leave the cursor on 4. choose(2) then presses only DOWN,
        // so it reaches 2 by wrapping.
        assertEquals(4, GameMenuScreen.cursor);
        PauseMenuTest.choose(2); // 保存
        assertEquals(5, GameMenuScreen.state);
        // Fire confirms on the save screen, state 5.
        GameDriver.press(GameDriver.FIRE);

        PauseMenuTest.choose(1); // 重新开始 forgets it all
        GameDriver.waitFor("a new game", () -> GameCanvas.state == 0 && GameCanvas.inEvent);
        GameDriver.finishQuest(game);
        assertEquals(0, GameCanvas.coins);
        GameDriver.waitFor("the diary hint to stop blinking", () -> !GameCanvas.diaryHintShown);
        PauseMenuTest.openPauseMenu();
        PauseMenuTest.choose(3); // 载入
        assertSaved(game);

        PauseMenuTest.openPauseMenu();
        PauseMenuTest.choose(6); // the title
        GameDriver.press(GameDriver.DOWN);
        // With a save present, DOWN from 0 now stops on entry 1 instead of skipping it.
        assertEquals(1, GameMenuScreen.cursor); // 继续 is offered now
        GameDriver.press(GameDriver.FIRE);
        assertSaved(game);
    }

    static void assertSaved(GameCanvas game) throws Exception {
        GameDriver.waitFor("the saved game", () -> GameCanvas.state == 0 && GameCanvas.level == 1);
        assertEquals(42, GameCanvas.coins);
        assertEquals(3, GameCanvas.playerX);
        assertEquals(10, GameCanvas.playerY);
        assertEquals(1, GameCanvas.menu.itemCounts[0]);
        assertEquals(1, GameCanvas.menu.learnedSkills[3]);
        // questStates holds four values per quest, so (38 - 1) * 4 + 2 = 150 is the third value of
        // quest 38.
        assertEquals(1, QuestManager.questStates[(38 - 1) * 4 + 2]);
        assertFalse(GameCanvas.inEvent);
    }
}
