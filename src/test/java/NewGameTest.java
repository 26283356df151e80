/*
 * Starts the MIDlet, fires the first title entry and checks the opening. The hero must be on level
 * 0 at (2, 3), with the first dialogue line taken from dialogueScripts[0][0]. After the quest the
 * sword, two potions and diary page 1 must be in place.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest {
    @Test
    public void newGameLoadsLevelZeroAndPlaysTheOpeningStory() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the opening story", () -> GameCanvas.state == 0 && game.dialogLines.size() > 0);
        assertEquals(0, GameCanvas.level);
        assertEquals(2, GameCanvas.playerX);
        assertEquals(3, GameCanvas.playerY);
        // The first script entry is the text "01" followed by the first line shown, so the check
        // prefixes it.
        assertTrue(GameConfig.dialogueScripts[0][0].startsWith("01" + game.dialogLines.elementAt(0)));
        assertTrue(GameMenuScreen.inGame);

        GameDriver.finishQuest(game);
        assertEquals(1, GameCanvas.menu.itemCounts[0]); // the wooden sword
        assertEquals(2, GameCanvas.menu.itemCounts[20]); // and the new game's two potions
        assertEquals(1, InventoryScreen.diaryPage);
        assertTrue(GameCanvas.diaryHintShown); // the new diary page blinks
        // While the diary hint still blinks, the left soft key opens the ring menu with the cursor
        // on entry 5.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the ring menu", () -> GameCanvas.state == 1 && GameMenuScreen.state == 9);
        assertEquals(5, GameMenuScreen.cursor); // opened on the diary
    }
}
