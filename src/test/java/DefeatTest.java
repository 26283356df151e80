/*
 * Checks that losing a battle ends the game and brings back the title. A first defeat shows the
 * menu screen's game-over picture and is skipped with the left soft key. A second defeat, after a
 * new game, is left to run until the title returns on its own. loseABattle travels to the road,
 * walks into a random battle and sets stats[0] to 1. It then attacks until result type 2 and
 * presses fire until the menu screen reaches state 8.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class DefeatTest {
    @Test
    public void aLostBattleShowsTheGameOverPictureAndReturnsToTheTitle() throws Exception {
        GameCanvas game = GameDriver.newGame();
        loseABattle(game);
        assertNotNull(game.menuScreen.gameOverImage);
        assertFalse(GameCanvas.inEvent);
        // The soft key is pressed only once the menu screen has counted more than 90 frames of the
        // picture.
        GameDriver.waitFor("the picture to have shown a while", () -> GameMenuScreen.frameCount > 90);
        GameDriver.press(GameDriver.SOFT_LEFT); // back to the title at once
        assertEquals(0, GameMenuScreen.state);
        assertFalse(GameMenuScreen.inGame);

        GameDriver.press(GameDriver.FIRE); // a new game, and a second defeat
        GameDriver.waitFor("the map", () -> GameCanvas.state == 0 && GameCanvas.inEvent);
        GameDriver.finishQuest(game);
        loseABattle(game);
        long shown = System.currentTimeMillis();
        GameDriver.waitFor("the title", () -> GameCanvas.state == 1 && GameMenuScreen.state == 0);
        // No key is pressed this time, so the title comes back only through the picture's own
        // timer. More than 3000 ms must pass between state 8 and the title.
        assertTrue(System.currentTimeMillis() - shown > 3000); // the picture shows its full time again
        assertFalse(GameMenuScreen.inGame);
    }

    static void loseABattle(GameCanvas game) throws Exception {
        GameDriver.travel(game, 1, 1);
        RandomBattleTest.walkUntilABattle(game);
        // With stats[0] at 1, the first exchange ends the battle with the result asserted next.
        GameCanvas.battle.stats[0] = 1;
        GameDriver.fightToTheResult(); // one attack, and the enemy strikes back
        assertEquals(2, GameCanvas.battle.resultType);
        // Fire is pressed on every poll, paging through the result texts, until canvas state 1 and
        // menu state 8 are seen together.
        GameDriver.waitFor("the game-over picture", () -> {
            GameDriver.press(GameDriver.FIRE);
            return GameCanvas.state == 1 && GameMenuScreen.state == 8;
        });
    }
}
