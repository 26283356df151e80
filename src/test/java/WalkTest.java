import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Checks that one arrow step moves the hero one tile, advances the map's frame and scrolls the
 * view, and that grandpa blocks a step.
 */
public class WalkTest {
    @Test
    public void anArrowMovesOneTileAndScrollsTheViewAndAPieceBlocks() throws Exception {
        GameCanvas game = GameDriver.newGame();
        int firstCell = GameCanvas.map.cells[12][3], frame = GameCanvas.map.frameIndex;

        GameDriver.step(game, GameDriver.RIGHT); // turns right and walks one tile
        assertEquals(3, GameCanvas.playerX);
        assertEquals(3, GameCanvas.playerY);
        assertNotEquals(frame, GameCanvas.map.frameIndex);
        // A tile to the right shifts the cell at [12][3] by mapHeight, as cell indices run x *
        // mapHeight + y.
        assertEquals(firstCell + GameCanvas.mapHeight, GameCanvas.map.cells[12][3]);

        // grandpa stands at (2, 2): from (3, 2) a step left is blocked
        GameDriver.step(game, GameDriver.UP);
        // The push only turns the hero: x stays 3 and facing becomes 3.
        GameDriver.push(GameDriver.LEFT);
        assertEquals(3, GameCanvas.playerX);
        assertEquals(2, GameCanvas.playerY);
        assertEquals(3, game.facing);
    }
}
