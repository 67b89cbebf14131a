package app.spongebob;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames of equal size cut from one image, row by row, starting at x, y in the image.
 */
public final class SpriteSheet {
    private final Image image;
    private final int frameWidth;
    private final int frameHeight;
    private final int x;
    private final int y;
    private final int columns;

    public SpriteSheet(Image image, int frameWidth, int frameHeight, int x, int y) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.x = x;
        this.y = y;
        this.columns = (image.getWidth() - x) / frameWidth;
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }

    /** Draws frame n with its top-left corner at px, py. */
    public void paint(Graphics g, int n, int px, int py) {
        g.drawRegion(this.image, this.x + n % this.columns * this.frameWidth, this.y + n / this.columns * this.frameHeight,
                this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
    }
}
