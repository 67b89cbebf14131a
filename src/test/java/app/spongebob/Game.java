package app.spongebob;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in headless MicroEmulator and drives screens frame by frame.
 */
final class Game {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private static LevelScreen shown;

    /** The screen that the MIDlet shows, its frame loop running. */
    static synchronized LevelScreen start() throws Exception {
        if (shown == null) {
            Headless.main(new String[] {
                "--appclassloader", "system", "com.codeglue.spongebob.SpongebobMidlet", "--propertiesjad", "game.jad"
            });
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(100);
                if (BaseScreen.midletInstance != null) {
                    shown = (LevelScreen)Display.getDisplay(BaseScreen.midletInstance).getCurrent();
                }
            }
        }
        return shown;
    }

    /** A second screen of the same MIDlet, not shown, that only the test's frames move. */
    static LevelScreen restart(boolean firstRun) throws Exception {
        start();
        if (firstRun) {
            try {
                RecordStore.deleteRecordStore("settings");
            } catch (Exception ex) {
            }
        }
        LevelScreen screen = new LevelScreen(BaseScreen.midletInstance);
        for (int i = 0; i < 1000 && screen.state != 2; i++) {
            screen.tick(50);
        }
        frames(screen, 10);
        return screen;
    }

    static void frames(LevelScreen screen, int n) {
        for (int i = 0; i < n; i++) {
            screen.tick(50);
        }
    }

    /** Presses and releases a key, then lets the menu box settle. */
    static void press(LevelScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        screen.tick(50);
        screen.keyReleased(keyCode);
        frames(screen, 6);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int screenId(LevelScreen screen) throws Exception {
        return ((Integer)get(screen, "screenId")).intValue();
    }

    static int selection(LevelScreen screen) throws Exception {
        return ((MenuPanel)get(screen, "menuPanel")).getSelection();
    }
}
