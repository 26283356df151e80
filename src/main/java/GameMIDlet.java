import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GameMIDlet - MIDlet entry point
 * Extends MIDlet and manages the display of the GameCanvas.
 */
public class GameMIDlet extends MIDlet {
    static GameMIDlet instance;
    GameCanvas gameScreen;

    public GameMIDlet() {
        this.gameScreen = new GameCanvas(this);
        instance= this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.gameScreen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean conditional) {}

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
