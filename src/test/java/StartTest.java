/*
 * Starts the MIDlet and checks that the map, game data, events, menu, battle objects and title
 * background exist, and that inGame is false at the title.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void splashLoadsEverythingAndShowsTheTitleMenu() throws Exception {
        GameCanvas game = GameDriver.start();
        assertNotNull(GameCanvas.map);
        assertNotNull(GameCanvas.gameData);
        assertNotNull(GameCanvas.events);
        assertNotNull(GameCanvas.menu);
        assertNotNull(GameCanvas.battle);
        assertNotNull(game.menuScreen.titleBackground);
        assertFalse(GameMenuScreen.inGame);
    }
}
