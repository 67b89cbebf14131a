package app.spongebob;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play: the five games are one catch game told apart by their art (/gN.png for level N) and
 * speed. One thing at a time falls in a random column; Left and Right move the catcher along the
 * bottom one column per press. A catch scores 10 points times the level and ten reach the goal;
 * each miss costs a try.
 */
public final class GameController {
    private static final int COLUMNS = 8;
    private static final int GOAL = 10;
    private static final String[] IMAGES = {
        "/g1.png", "/g2.png", "/g3.png", "/g4.png", "/g5.png"
    };

    private LevelScreen screen;
    private Image[] images = new Image[IMAGES.length];
    private int loaded;
    private Image image;
    private int level;
    /**
     * The ms a thing takes from the top to the catcher's row.
     */
    private int fallTime;
    private int time;
    private int points;
    private int catches;
    private boolean running;
    private boolean waiting;
    /**
     * The falling thing's column and the catcher's, 0 to COLUMNS - 1.
     */
    int column;
    int catcherColumn;

    public GameController(LevelScreen screen) {
        this.screen = screen;
    }

    /**
     * Loads one image per call and answers true once all five are in. A failed load throws
     * before the count moves, so the next call tries the same image again.
     */
    public boolean loadNext() throws IOException {
        if (this.loaded < this.images.length) {
            this.images[this.loaded] = Image.createImage(IMAGES[this.loaded]);
            ++this.loaded;
        }
        return this.loaded == this.images.length;
    }

    /**
     * Starts a round of level 1 to 5. The fall takes 3 s, 250 ms less per level above 1 and 150
     * ms less per round, but never under 1 s. The mode only matters to LevelScreen.
     */
    public void start(int level, int round, int mode) throws IOException {
        this.level = level;
        this.image = this.images[level - 1];
        this.fallTime = 3000 - 250 * (level - 1) - 150 * round;
        if (this.fallTime < 1000) {
            this.fallTime = 1000;
        }
        this.points = 0;
        this.catches = 0;
        this.catcherColumn = COLUMNS >> 1;
        this.drop();
        this.waiting = false;
        this.running = true;
        this.screen.setSoftKeys(null, Texts.get(30));
    }

    private void drop() {
        this.column = BaseScreen.randomInt(COLUMNS);
        this.time = 0;
    }

    /**
     * addScore may leave play or start the next round in place, so nothing here runs after it.
     */
    public void update(int elapsed) {
        if (!this.running) {
            return;
        }
        if ((this.screen.keys & BaseScreen.KEY_SOFT_RIGHT) != 0) {
            this.screen.retryLevel();
            return;
        }
        int events = this.screen.keyEvents;
        // After a pause the key that goes on does nothing else.
        if (this.waiting) {
            this.waiting = events == 0;
            return;
        }
        if ((events & BaseScreen.KEY_LEFT) != 0 && this.catcherColumn > 0) {
            --this.catcherColumn;
        }
        if ((events & BaseScreen.KEY_RIGHT) != 0 && this.catcherColumn < COLUMNS - 1) {
            ++this.catcherColumn;
        }
        this.time += elapsed;
        if (this.time < this.fallTime) {
            return;
        }
        if (this.column == this.catcherColumn) {
            this.points += 10 * this.level;
            if (++this.catches == GOAL) {
                this.screen.addScore(this.points, 0);
                return;
            }
        } else {
            this.screen.decrementTimer();
            if (this.screen.countdown <= 0) {
                this.screen.addScore(this.points, 1);
                return;
            }
        }
        this.drop();
    }

    /**
     * The catcher sits just above the soft-key labels, which LevelScreen draws afterwards.
     */
    public void paint(Graphics g) {
        int w = BaseScreen.screenWidth;
        int h = BaseScreen.screenHeight;
        int cw = w / COLUMNS;
        SpriteSheet catcher = this.screen.pointerSprite;
        int top = BaseScreen.fontHeight + 2;
        int catcherY = h - BaseScreen.fontHeight - 4 - catcher.getFrameHeight();
        g.setColor(0x1060a0);
        g.fillRect(0, 0, w, h);
        g.drawImage(this.image, this.column * cw + (cw - this.image.getWidth() >> 1) + this.screen.getWaveOffset(), top + (catcherY - this.image.getHeight() - top) * this.time / this.fallTime, Graphics.TOP | Graphics.LEFT);
        catcher.paint(g, 0, this.catcherColumn * cw + (cw - catcher.getFrameWidth() >> 1), catcherY);
        g.setFont(BaseScreen.font);
        g.setColor(0xffffff);
        g.drawString(Texts.format(91, this.screen.getAdjustedScore(this.points)), 1, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(Texts.format(92, this.screen.countdown), w - 1, 1, Graphics.TOP | Graphics.RIGHT);
        if (this.waiting) {
            g.drawString(Texts.get(90), w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void stop() {
        this.running = false;
    }

    /**
     * After the phone paused the game, play waits for a key.
     */
    public void resume() {
        this.waiting = true;
    }
}
