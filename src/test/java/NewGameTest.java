import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest {
    @Test
    public void newGameLoadsLevelZeroAndPlaysTheOpeningStory() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the opening story", () -> GameCanvas.state == 0 && game.dialogActive);
        assertEquals(0, GameCanvas.level);
        assertEquals(2, GameCanvas.playerX);
        assertEquals(3, GameCanvas.playerY);
        assertEquals(GameConfig.dialogueScripts[0][0].substring(2), game.dialogLines.elementAt(0));
        assertTrue(GameMenuScreen.inGame);
    }
}
