/*
 * Checks grandpa's quest and the door it opens. Talking to him teaches skill 3 and turns the door
 * tile at (3, 7) from piece 31 to 0. The hero then walks through the doorway to level 1 and back,
 * and the door must still be open at home. Door cells use x * mapHeight + y, so door is the cell
 * at x 3, y 7.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HomeStoryTest {
    @Test
    public void grandpaTeachesASkillAndOpensTheDoorWhichStaysOpenAfterTravel() throws Exception {
        GameCanvas game = GameDriver.newGame();
        int door = 3 * GameCanvas.mapHeight + 7;
        assertEquals(31, MapData.pieceAt(door));

        GameDriver.push(GameDriver.UP); // talk to grandpa, who stands in front of the hero
        GameDriver.waitFor("grandpa's story", () -> game.dialogActive);
        assertEquals(1, game.faceIndex);
        GameDriver.finishQuest(game);
        assertEquals(1, GameCanvas.menu.learnedSkills[3]);
        assertEquals(0, MapData.pieceAt(door));

        GameDriver.step(game, GameDriver.RIGHT);
        // From the start at (2, 3), one step right and four down reach (3, 7), the doorway.
        for (int i = 0; i < 4; i++) GameDriver.step(game, GameDriver.DOWN);
        assertEquals(7, GameCanvas.playerY); // on the doorway
        GameDriver.down(GameDriver.DOWN); // off the map edge
        GameDriver.waitFor("the loading screen", () -> GameCanvas.state == 5 && GameCanvas.showGoto);
        GameDriver.up(GameDriver.DOWN);
        GameDriver.finishQuest(game);
        assertEquals(1, GameCanvas.level);
        assertEquals(3, GameCanvas.playerX);
        assertEquals(10, GameCanvas.playerY);

        GameDriver.down(GameDriver.DOWN); // and back home
        GameDriver.waitFor("home", () -> GameCanvas.level == 0);
        GameDriver.up(GameDriver.DOWN);
        GameDriver.finishQuest(game);
        // Reloading level 0 keeps the door at piece 0 rather than the 31 it had at first.
        assertEquals(0, MapData.pieceAt(door));
        assertEquals(7, GameCanvas.playerY);
    }
}
