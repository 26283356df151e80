/*
 * Checks the road's east edge into the forest. With the opening's two potions the way is refused
 * with a notice, and a third potion opens it. After one crossing the way stays open even with no
 * potions.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RoadStoryTest {
    @Test
    public void theForestStaysClosedUntilTheHeroCarriesThreePotions() throws Exception {
        GameCanvas game = GameDriver.newGame();
        GameDriver.travel(game, 1, 2);
        // Point 2 of level 1 places the hero at x 10, on the east edge.
        assertEquals(10, GameCanvas.playerX);

        GameDriver.push(GameDriver.RIGHT); // off the edge with two potions
        GameDriver.waitFor("the unfinished notice", () -> game.messageActive);
        assertEquals("还有事情没有完成！", game.message);
        GameDriver.finishQuest(game);
        assertEquals(1, GameCanvas.level);

        // addItem(20, 1) takes the potions from two to three.
        GameCanvas.menu.addItem(20, 1);
        GameDriver.push(GameDriver.RIGHT);
        GameDriver.waitFor("the forest", () -> GameCanvas.level == 2 && GameCanvas.state == 0);
        GameDriver.finishQuest(game);
        assertEquals(6, GameCanvas.playerX);
        assertEquals(10, GameCanvas.playerY);

        GameDriver.push(GameDriver.DOWN); // back to the road, arriving on its east edge
        GameDriver.waitFor("the road", () -> GameCanvas.level == 1 && GameCanvas.state == 0);
        GameDriver.finishQuest(game);
        // Emptying the potions shows the crossing no longer depends on them.
        GameCanvas.menu.itemCounts[20] = 0;
        GameDriver.push(GameDriver.RIGHT); // the way is open now, potions or not
        GameDriver.waitFor("the forest", () -> GameCanvas.level == 2 && GameCanvas.state == 0);
    }
}
