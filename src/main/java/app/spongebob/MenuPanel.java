/*
 * Shows a framed menu or text box whose rows come from setItems. setItems splits the items into
 * rows, takes the first item as the title in modes 1 and 3, sizes the box and restarts its
 * opening. update moves the opening time toward OPEN_MS, then uses up and down to move the
 * selection in modes 0 and 1 or to scroll otherwise. paint grows the box vertically while it opens
 * and draws text only once it is open. clear hides the box; reset also rewinds it to the top.
 */
package app.spongebob;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framed menu box. Modes, as LevelScreen.showMenu passes them: 0 a list of selectable items, 1
 * a title and selectable items, 2 a text, 3 a title and a text, 4 a text inside the tile frame of
 * the level intro. A text row is a line of an item, split at line breaks. Up and down move the
 * selection, or scroll a text longer than the box.
 */
public final class MenuPanel {
    private static final int OPEN_MS = 200;
    private static final int PADDING = 4;
    /**
     * One text row: the font height plus a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = BaseScreen.fontHeight + 4;

    public Image sideImage;
    public SpriteSheet pointerSprite;
    private int frameColor;
    private int textColor;
    private int backColor;
    /** -1 while there is no box. */
    private int mode = -1;
    private String title;
    private StringList rows = new StringList(10);
    private int visibleRows;
    private int top;
    private int selection;
    private int openTime;
    private int centreX;
    private int centreY;
    private int width;
    private int height;

    public MenuPanel(LevelScreen screen) {
    }

    public void setColors(int frame, int text, int back) {
        this.frameColor = frame;
        this.textColor = text;
        this.backColor = back;
    }

    public void setItems(int mode, StringList items, int centreX, int centreY, int width, int lines) {
        this.mode = mode;
        this.centreX = centreX;
        this.centreY = centreY;
        // The width passed in is the text width; padding is added on both sides.
        this.width = width + 2 * PADDING;
        boolean titled = mode == 1 || mode == 3;
        this.title = titled ? items.get(0) : null;
        this.rows.clear();
        for (int i = titled ? 1 : 0; i < items.size(); i++) {
            String item = items.get(i);
            // start may equal the length, so an empty item or a trailing line break still gives a
            // row: "a\n" gives "a" and "".
            for (int start = 0, end; start <= item.length(); start = end + 1) {
                end = item.indexOf('\n', start);
                if (end < 0) {
                    end = item.length();
                }
                this.rows.add(item.substring(start, end));
            }
        }
        int titleHeight = titled ? ROW_HEIGHT : 0;
        if (lines < 0) {
            // A negative lines means as many rows as fit, leaving room for two rows and the
            // padding. With a 208-pixel screen and ROW_HEIGHT 18, an untitled box gets (208 - 36 -
            // 8) / 18 = 9 rows.
            lines = (BaseScreen.screenHeight - 2 * ROW_HEIGHT - 2 * PADDING - titleHeight) / ROW_HEIGHT;
        }
        this.visibleRows = Math.min(this.rows.size(), lines);
        this.height = 2 * PADDING + titleHeight + this.visibleRows * ROW_HEIGHT;
        this.top = 0;
        this.selection = 0;
        this.openTime = 0;
    }

    public void update(int elapsed, int keys, int keyEvents) {
        if (this.openTime < OPEN_MS) {
            // Capped at OPEN_MS; setItems sets it back to 0 for each new box.
            this.openTime = Math.min(OPEN_MS, this.openTime + elapsed);
        }
        if (this.mode < 0) {
            return;
        }
        // Down gives +1, up -1, and both together 0.
        int step = ((keyEvents & BaseScreen.KEY_DOWN) != 0 ? 1 : 0) - ((keyEvents & BaseScreen.KEY_UP) != 0 ? 1 : 0);
        if (this.mode <= 1) {
            setSelection(this.selection + step);
        } else {
            // top stays within 0 to rows minus visibleRows; e.g. 12 rows with 9 visible allow tops
            // 0 to 3.
            this.top = Math.max(0, Math.min(this.rows.size() - this.visibleRows, this.top + step));
        }
    }

    /** True once the box has opened. */
    public boolean isIdle() {
        return this.openTime >= OPEN_MS;
    }

    public void paint(Graphics g) {
        if (this.mode < 0) {
            return;
        }
        // The height grows linearly, so the box is half its height at 100 ms.
        int h = this.height * this.openTime / OPEN_MS;
        int x = this.centreX - (this.width >> 1);
        int y = this.centreY - (h >> 1);
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (this.mode != 4) {
            g.setColor(this.backColor);
            g.fillRect(x, y, this.width, h);
            g.setColor(this.frameColor);
            g.drawRect(x, y, this.width - 1, h - 1);
            if (this.sideImage != null) {
                // The side image is centred on the left and right frame edges.
                g.drawImage(this.sideImage, x, this.centreY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(this.sideImage, x + this.width - 1, this.centreY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (!isIdle()) {
            return;
        }
        int rowY = y + PADDING + 2;
        int pointerWidth = this.pointerSprite == null ? 0 : this.pointerSprite.getFrameWidth();
        g.setFont(BaseScreen.font);
        if (this.title != null) {
            g.setColor(this.frameColor);
            g.drawString(this.title, this.centreX, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += ROW_HEIGHT;
        }
        g.setColor(this.textColor);
        for (int i = this.top; i < this.top + this.visibleRows; i++) {
            if (this.mode <= 1) {
                if (i == this.selection && this.pointerSprite != null) {
                    // The pointer is centred on the row's text height.
                    this.pointerSprite.paint(g, 0, x + PADDING, rowY + ((BaseScreen.fontHeight - this.pointerSprite.getFrameHeight()) >> 1));
                }
                g.drawString(this.rows.get(i), x + 2 * PADDING + pointerWidth, rowY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(this.rows.get(i), this.centreX, rowY, Graphics.TOP | Graphics.HCENTER);
            }
            rowY += ROW_HEIGHT;
        }
        // Marks show that there is more above or below.
        g.setColor(this.frameColor);
        if (this.top > 0) {
            g.fillTriangle(this.centreX - 4, y + 5, this.centreX + 4, y + 5, this.centreX, y + 1);
        }
        if (this.top + this.visibleRows < this.rows.size()) {
            g.fillTriangle(this.centreX - 4, y + h - 6, this.centreX + 4, y + h - 6, this.centreX, y + h - 2);
        }
    }

    /** No box, the selection back to the first item. */
    public void reset() {
        clear();
        this.selection = 0;
        this.top = 0;
    }

    public void clear() {
        this.mode = -1;
    }

    public void setSelection(int n) {
        // Clamped to the rows; with no rows the result is 0. top then follows, e.g. 5 visible rows
        // from top 0 and selection 6 give top 2.
        this.selection = Math.max(0, Math.min(this.rows.size() - 1, n));
        if (this.selection < this.top) {
            this.top = this.selection;
        } else if (this.selection >= this.top + this.visibleRows) {
            this.top = this.selection - this.visibleRows + 1;
        }
    }

    public int getSelection() {
        return this.selection;
    }
}
