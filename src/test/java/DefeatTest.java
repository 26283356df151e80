import org.junit.Test;

import static org.junit.Assert.*;

public class DefeatTest {
    @Test
    public void aLostBattleShowsTheGameOverPictureAndReturnsToTheTitle() throws Exception {
        GameCanvas game = GameDriver.newGame();
        GameDriver.travel(game, 1, 1);
        RandomBattleTest.walkUntilABattle(game);
        GameCanvas.battle.stats[0] = 1;
        GameDriver.press(GameDriver.FIRE); // attack, and the enemy strikes back
        GameDriver.waitFor("the defeat", () -> BattleScreen.state == 6 && GameCanvas.battle.idleTimer > 0);
        assertEquals(2, GameCanvas.battle.resultType);
        GameDriver.waitFor("the game-over picture", () -> {
            GameDriver.press(GameDriver.FIRE);
            return GameCanvas.state == 1 && GameMenuScreen.state == 8;
        });
        assertNotNull(game.world.dialogBackground);
        assertFalse(GameCanvas.inEvent);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameMenuScreen.state);
        assertFalse(GameMenuScreen.inGame); // the title
    }
}
