import org.junit.Test;

import static org.junit.Assert.*;

public class WalkTest {
    @Test
    public void anArrowMovesOneTileAndScrollsTheViewAndAPieceBlocks() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the opening story", () -> game.dialogActive);
        while (game.dialogActive) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(50);
        }
        GameDriver.waitFor("the opening quest to end", () -> !GameCanvas.inEvent);
        int firstCell = GameCanvas.map.cells[12][3], frame = GameCanvas.map.frameIndex;

        step(game, GameDriver.RIGHT); // turns right and walks one tile
        assertEquals(3, GameCanvas.playerX);
        assertEquals(3, GameCanvas.playerY);
        assertNotEquals(frame, GameCanvas.map.frameIndex);
        assertEquals(firstCell + GameCanvas.mapHeight, GameCanvas.map.cells[12][3]);

        // grandpa stands at (2, 2): from (3, 2) a step left is blocked
        step(game, GameDriver.UP);
        GameDriver.down(GameDriver.LEFT);
        Thread.sleep(500);
        GameDriver.up(GameDriver.LEFT);
        assertEquals(3, GameCanvas.playerX);
        assertEquals(2, GameCanvas.playerY);
        assertEquals(3, game.facing);
    }

    static void step(GameCanvas game, int key) throws Exception {
        GameDriver.down(key);
        GameDriver.waitFor("a step", () -> game.moveStep > 0);
        GameDriver.up(key);
        GameDriver.waitFor("the step to end", () -> game.moveStep == 0);
    }
}
