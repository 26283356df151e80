/*
 * Drives the title menu with no saved game: cursor wrap, sound off and on, each help topic, the
 * about overlay and exit. The cursor runs over entries 0 to 5, with entry 1 skipped while nothing
 * is saved. Exit is sent as a bare key press. The test then waits for the game thread to end and
 * the MIDlet context to go.
 */
import org.junit.Test;

import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

public class TitleMenuTest {
    @Test
    public void cursorSoundHelpAboutAndExit() throws Exception {
        GameCanvas game = GameDriver.start();
        assertTrue(GameCanvas.music.isPlaying());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameMenuScreen.cursor); // no saved game: "continue" is skipped
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameMenuScreen.cursor);
        GameDriver.press(GameDriver.UP);
        // UP from entry 0 wraps to the last entry, 5.
        assertEquals(5, GameMenuScreen.cursor);
        // DOWN from 5 wraps back to 0, and the next DOWN lands on entry 2, sound settings.
        GameDriver.press(GameDriver.DOWN);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // sound settings
        assertEquals(1, GameMenuScreen.state);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // off
        assertFalse(GameMenuScreen.soundOn);
        assertFalse(GameCanvas.music.isPlaying());
        assertEquals(0, GameMenuScreen.state);
        // Choosing a sound option returns to state 0 with the cursor back on 2.
        assertEquals(2, GameMenuScreen.cursor);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        // Fire reopens the sound settings, and UP has moved to the on option.
        GameDriver.press(GameDriver.FIRE); // on again
        assertTrue(GameMenuScreen.soundOn);
        assertTrue(GameCanvas.music.isPlaying());

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // help
        assertEquals(3, GameMenuScreen.state);
        // Each of the four topics is opened, scrolled and closed. The cursor stays on the topic,
        // and DOWN then moves to the next.
        for (int topic = 0; topic < 4; topic++) {
            GameDriver.press(GameDriver.FIRE);
            assertTrue(game.dialogLines.size() > 0);
            GameDriver.press(GameDriver.DOWN); // scrolls a page only where the text is longer than one
            // DOWN moves topLine to linesPerPage only when the text is longer than a page, else it
            // stays 0. For example, 12 lines at 8 per page give 8.
            assertEquals(game.dialogLines.size() > game.linesPerPage ? game.linesPerPage : 0, game.topLine);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(0, game.dialogLines.size());
            assertEquals(topic, GameMenuScreen.cursor);
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameMenuScreen.state);
        assertEquals(3, GameMenuScreen.cursor);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // about
        assertTrue(game.menuScreen.overlayShown);
        assertTrue(game.dialogLines.size() > 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(game.menuScreen.overlayShown);
        assertEquals(4, GameMenuScreen.cursor);

        GameDriver.press(GameDriver.DOWN);
        // Only the press is sent, without settle or a release; the test then waits on the game
        // thread instead.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.FIRE); // exit
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
        GameDriver.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
    }
}
