/*
 * Draws cells of a sprite sheet and steps through frame sequences. setImage derives the column
 * count from the sheet width, and drawTile and drawCurrent use it to turn a tile number into the
 * column and row that drawFrame cuts out. Each sequence has its own tile list, per-tile delay and
 * tick counter. advanceFrame and setSequence move the counter, and drawCurrent divides it by the
 * delay to pick the tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * AnimatedSprite - Sprite sheet with animation support
 * Handles tile-based sprite rendering, sequence playback, and
 * position/offset management.
 */
public class AnimatedSprite implements GameConstants {

    /**
     * clipMode 1 narrows each draw in drawFrame to an extra fixed rectangle; other values add no
     * clip.
     */
    public  int       clipMode        = 0;
    int       posX;
    int       posY;
    int       frameWidth;
    int       frameHeight;
    byte[][]  frameData;
    int[]     frameTimers;
    int       frameCount      = 0;
    int       currentSequence = 0;
    byte[]    frameDelays;
    /**
     * setPosition subtracts the offset once, for drawCurrent, while drawTile subtracts it at draw
     * time, so setOffset must come before setPosition to affect posX and posY.
     */
    int       offsetX         = 0;
    int       offsetY         = 0;
    Image     image;
    int       columns;
    GameCanvas owner;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        this(frameWidth, frameHeight);
        setImage(image);
    }

    /**
     * Each array has ten slots, so addFrame can add at most ten sequences.
     */
    public AnimatedSprite(int frameWidth, int frameHeight) {
        this.frameWidth  = frameWidth;
        this.frameHeight = frameHeight;
        this.frameData   = new byte[10][];
        this.frameTimers = new int[10];
        this.frameDelays = new byte[10];
    }

    public void setImage(Image img) {
        this.image   = img;
        // Integer division: a 100 px sheet with 25 px frames gives 4 columns, and a partial column
        // at the right edge is dropped.
        this.columns = this.image.getWidth() / this.frameWidth;
    }

    public void drawFrame(Graphics g, int x, int y, int col, int row) {
        // The clip limits drawing to one frame; the whole sheet is drawn shifted by the cell's
        // pixel position so that cell lands at (x, y), with anchor 20 being TOP|LEFT. The clip is
        // reset to the full screen afterwards so later drawing isn't cut off.
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        if (this.clipMode == 1) {
            g.clipRect(100, 74, 32, 58);
        }
        g.drawImage(this.image, x - col * this.frameWidth, y - row * this.frameHeight, 20);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void drawTile(Graphics g, int x, int y, int tileIndex) {
        // With 4 columns, tile 6 is column 2, row 1.
        this.drawFrame(g, x - this.offsetX, y - this.offsetY, tileIndex % this.columns, tileIndex / this.columns);
    }

    public void drawCurrent(Graphics g) {
        byte tile;
        // while the flag is set every sprite shows tile 0
        if (!GameCanvas.showFirstFrame) {
            // The tile is timer / delay: with delay 3 and timer 7, the sequence's entry at index 2
            // is shown.
            tile = this.frameData[this.currentSequence][this.frameTimers[this.currentSequence] / this.frameDelays[this.currentSequence]];
        } else {
            tile = 0;
        }
        this.drawFrame(g, this.posX, this.posY, tile % this.columns, tile / this.columns);
    }

    public void setFrames(byte[][] frames, byte[] delays) {
        this.frameDelays = delays;
        this.frameData   = frames;
        this.frameCount  = frames.length;
    }

    public void addFrame(byte[] data, byte delay) {
        this.frameDelays[this.frameCount]   = delay;
        this.frameData[this.frameCount]     = data;
        this.frameTimers[this.frameCount]   = 0;
        this.frameCount++;
    }

    public void drawFrameAt(Graphics g, int x, int y, int frame) {
        this.drawTile(g, x, y, this.frameData[frame][this.frameTimers[frame] / this.frameDelays[frame]]);
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setPosition(int x, int y) {
        this.posX = x - this.offsetX;
        this.posY = y - this.offsetY;
    }

    public void resetFrame(int sequence) {
        this.frameTimers[sequence] = 0;
    }

    public void advanceFrame(int sequence) {
        if (GameCanvas.moving || GameCanvas.inBattle) {
            // The counter wraps at tiles × delay, so 4 tiles with delay 2 count 0..7 and each tile
            // lasts two ticks; it only ticks while GameCanvas.moving or inBattle is set.
            this.frameTimers[sequence] = (this.frameTimers[sequence] + 1) %
                    (this.frameData[sequence].length * this.frameDelays[sequence]);
        }
    }

    public void setSequence(int sequence) {
        this.currentSequence = sequence;
        // Switching also ticks the new sequence once, without resetting its counter.
        this.advanceFrame(this.currentSequence);
    }

    public void setFrameIndex(int timer) {
        this.frameTimers[this.currentSequence] = timer;
    }
}
