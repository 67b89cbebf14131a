/*
 * Provides the full-screen canvas that drives the game. A static block measures the full-screen
 * size before any screen exists. run repeats tick, repaint and serviceRepaints about every
 * FRAME_MS ms, and tick turns the key bits gathered by keyPressed and keyReleased into keys and
 * keyEvents before calling the subclass's updateFrame. setState swaps screens through the
 * releaseScreen and loadScreen hooks. The settings are one record in the "settings" store, written
 * from saveState and read back through loadState.
 */
package app.spongebob;

import com.codeglue.spongebob.SpongebobMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under every screen: state changes, the frame loop, key bits, soft-key
 * labels and the settings record. The subclass fills in the state hooks.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
    /**
     * Direction bits sit low and the soft-key and fire bits high, so tick can mask the one-shot
     * keys as a group.
     */
    public static final int KEY_UP = 0x1;
    public static final int KEY_DOWN = 0x2;
    public static final int KEY_LEFT = 0x4;
    public static final int KEY_RIGHT = 0x8;
    /** Any other key, such as a digit. */
    public static final int KEY_OTHER = 0x10;
    public static final int KEY_SOFT_LEFT = 0x10000;
    public static final int KEY_FIRE = 0x20000;
    public static final int KEY_SOFT_RIGHT = 0x40000;
    /** Set in keys while any key is down, once its own soft-key bit has had its frame. */
    private static final int KEY_HELD = 0x80000;
    /**
     * Target length of one frame; run sleeps away whatever part of it the frame did not use.
     */
    private static final int FRAME_MS = 50;
    private static final String RECORD_STORE = "settings";

    public static int screenWidth;
    public static int screenHeight;
    public static SpongebobMidlet midletInstance;
    /**
     * Shared by wrapText, the soft-key labels and other screens that measure rows by fontHeight.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    private static final Random random = new Random();

    static {
        // The size of a full-screen canvas, read before any subclass initializes its statics.
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        probe.setFullScreenMode(true);
        screenWidth = probe.getWidth();
        screenHeight = probe.getHeight();
    }

    /**
     * -1 until the first setState, which then passes -1 to releaseScreen.
     */
    public int state = -1;
    public int stateTime;
    /**
     * The keys held now; a soft-key or fire bit stays only for the frame that sees its press, so
     * one press acts once.
     */
    public int keys;
    /** The keys pressed since the frame before. */
    public int keyEvents;
    /**
     * Written by keyPressed and keyReleased on the event thread and read by tick, always under the
     * lock on this.
     */
    private int heldKeys;
    private int pressedKeys;
    public Sound sound = new Sound();
    public String leftSoftKey;
    public String rightSoftKey;
    public boolean softKeysVisible;
    private int softKeyWidth;
    private int softKeyHeight;
    private boolean running;

    /**
     * The midlet is kept in a static field, so the most recently constructed screen decides which
     * midlet every screen uses.
     */
    protected BaseScreen(SpongebobMidlet midlet) {
        midletInstance = midlet;
        setFullScreenMode(true);
    }

    public abstract void loadScreen(int type) throws IOException;

    public abstract void releaseScreen(int type);

    public abstract void updateFrame(int elapsed);

    public abstract void setPaused(boolean p);

    public abstract void loadState(DataInputStream in) throws IOException;

    public abstract void saveState(DataOutputStream out) throws IOException;

    public void setState(int n) {
        // The old screen is released before the state changes, so the hook sees the state it is
        // leaving.
        releaseScreen(this.state);
        this.state = n;
        this.stateTime = 0;
        try {
            // A failed load is only printed; state and stateTime have already moved to n.
            loadScreen(n);
        } catch (IOException ex) {
            System.out.println("loadScreen " + n + ": " + ex);
        }
    }

    /** The frame loop, on its own thread until quit. */
    public void run() {
        this.running = true;
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            // elapsed runs from the previous frame's start, so it includes that frame's sleep; the
            // first tick gets about 0.
            tick((int)(now - last));
            last = now;
            repaint();
            serviceRepaints();
            // What is left of the frame, e.g. a 30 ms frame sleeps 20 ms; a frame of 50 ms or more
            // still sleeps 1 ms so other threads get to run.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** One frame: the keys since the last one, the state's time, then updateFrame. */
    void tick(int elapsed) {
        // Same monitor as the synchronized key handlers, so a press cannot arrive between copying
        // pressedKeys and clearing it.
        synchronized (this) {
            this.keyEvents = this.pressedKeys;
            this.pressedKeys = 0;
            // Held soft-key and fire bits are masked out and come back only through keyEvents.
            // Holding the left soft key gives keys = 0x90000 in the press frame and only KEY_HELD
            // (0x80000) in later frames.
            this.keys = this.heldKeys & ~(KEY_SOFT_LEFT | KEY_FIRE | KEY_SOFT_RIGHT) | this.keyEvents;
            if (this.heldKeys != 0) {
                // Set in every frame while any key is down, including the frame of the press.
                this.keys |= KEY_HELD;
            }
        }
        this.stateTime += elapsed;
        updateFrame(elapsed);
    }

    protected void paint(Graphics g) {
        paintGame(g);
    }

    /** Draws the visible soft-key labels in the bottom corners. */
    public void paintGame(Graphics g) {
        if (!this.softKeysVisible) {
            return;
        }
        paintSoftKey(g, this.leftSoftKey, 0);
        // Right-aligned by softKeyWidth, which stays 0 until setTextMetrics is called.
        paintSoftKey(g, this.rightSoftKey, screenWidth - this.softKeyWidth);
    }

    private void paintSoftKey(Graphics g, String label, int x) {
        if (label == null) {
            return;
        }
        int y = screenHeight - this.softKeyHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0);
        // The fill and the outline both use width - 1, so the outlined box covers exactly
        // softKeyWidth by softKeyHeight pixels.
        g.fillRect(x, y, this.softKeyWidth - 1, this.softKeyHeight - 1);
        g.setColor(0xffffff);
        g.drawRect(x, y, this.softKeyWidth - 1, this.softKeyHeight - 1);
        // The label is centred in the box; e.g. a height of 20 with a 14-pixel font puts its top
        // at y + 3.
        g.drawString(label, x + (this.softKeyWidth >> 1), y + ((this.softKeyHeight - fontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    public void setSoftKeys(String left, String right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    public void setTextMetrics(int width, int height) {
        this.softKeyWidth = width;
        this.softKeyHeight = height;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        this.heldKeys |= bit;
        this.pressedKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        this.heldKeys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // The codes -6 and -7 are mapped to the soft keys before getGameAction is asked.
        if (keyCode == -6) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return KEY_SOFT_RIGHT;
        }
        int action = 0;
        try {
            // Unknown codes make getGameAction throw; action then stays 0, matches no case and
            // gives KEY_OTHER.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        switch (action) {
            case FIRE:
                return KEY_FIRE;
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
        }
        return KEY_OTHER;
    }

    /** Breaks the text into lines, at spaces where it can, so each line fits width in the font. */
    public static String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.append(text.substring(lineStart, i + 1));
                lineStart = i + 1;
                lastSpace = -1;
            } else if (font.substringWidth(text, lineStart, i + 1 - lineStart) > width && i > lineStart) {
                // Breaks at the last space after the line start, dropping that space, or else just
                // before character i. With one width unit per character and width 3, "ab cd"
                // overflows at 'c' and becomes "ab\ncd".
                int end = lastSpace > lineStart ? lastSpace : i;
                out.append(text.substring(lineStart, end)).append('\n');
                lineStart = end == lastSpace ? end + 1 : end;
                lastSpace = -1;
                // The scan restarts at the new line start, because the loop's i++ follows.
                i = lineStart - 1;
            } else if (c == ' ') {
                lastSpace = i;
            }
        }
        return out.append(text.substring(lineStart)).toString();
    }

    /** 0 to n - 1. */
    public static int randomInt(int n) {
        // Random.nextInt throws for n of 0 or less.
        return random.nextInt(n);
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = midletInstance.getAppProperty(name);
        try {
            // The application property is trimmed first; a missing or non-numeric value gives
            // defaultValue.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** False when nothing is saved or loadState refuses the record. */
    public boolean loadSettings() {
        try {
            // Opened without creating it, so a store that was never saved throws and gives false.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            try {
                loadState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
                return true;
            } finally {
                // Closed even when loadState throws; any exception, including one from loadState,
                // ends in false.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The state is serialized before the store is opened, so a failing saveState leaves
            // the stored record as it was.
            saveState(new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    // The first record added to a new store gets id 1, the id that loadSettings
                    // reads and later saves overwrite.
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("saveSettings: " + ex);
        }
    }

    public void quit() {
        // The loop ends after the frame in progress.
        this.running = false;
        midletInstance.notifyDestroyed();
    }
}
