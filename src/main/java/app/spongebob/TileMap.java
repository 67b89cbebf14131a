package app.spongebob;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of tiles, one byte per cell giving the frame of a sprite sheet: the frame drawn around
 * the level intro. It has a single layer.
 */
public final class TileMap {
    private byte[][] map;
    private SpriteSheet tiles;
    private int visible;
    private int x;
    private int y;

    public void setMap(byte[][] map) {
        this.map = map;
    }

    /**
     * The map has only layer 0, so layer is not looked at. The layer is drawn while visible is
     * not 0, with its top-left at x, y.
     */
    public void setLayer(int layer, int visible, int x, int y, SpriteSheet tiles) {
        this.visible = visible;
        this.x = x;
        this.y = y;
        this.tiles = tiles;
    }

    public void paint(Graphics g) {
        if (this.visible == 0) {
            return;
        }
        int w = this.tiles.getFrameWidth();
        int h = this.tiles.getFrameHeight();
        for (int r = 0; r < this.map.length; r++) {
            for (int c = 0; c < this.map[r].length; c++) {
                this.tiles.paint(g, this.map[r][c] & 0xff, this.x + c * w, this.y + r * h);
            }
        }
    }
}
