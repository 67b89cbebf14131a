/*
 * Covers start-up and the settings store. One test runs a real Game.start() through its timed
 * splash screens to the language list. Another saves and reloads the settings, then checks that a
 * record with a different version string is refused. The last checks that a key held for many
 * frames acts only once.
 */
package app.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesThenLoadingThenLanguageList() throws Exception {
        LevelScreen screen = Game.start();
        assertEquals(176, BaseScreen.screenWidth);
        // A held key moves the splashes on every second instead of every three.
        screen.keyPressed(Game.UP);
        long begin = System.currentTimeMillis();
        // Polling every 50 ms with a 20-second cap makes a stalled start fail the assertions below
        // instead of hanging.
        while (screen.state != 2 && System.currentTimeMillis() - begin < 20000) {
            Thread.sleep(50);
        }
        screen.keyReleased(Game.UP);
        assertEquals(2, screen.state);
        assertTrue(System.currentTimeMillis() - begin < 12000);
        // Half a second more lets the screen reach the language list, 26.
        Thread.sleep(500);
        assertEquals(26, Game.screenId(screen));
    }

    @Test
    public void settingsRoundTripAndOtherVersionRefused() throws Exception {
        LevelScreen screen = Game.restart(true);
        screen.sound.setEnabled(false);
        screen.saveSettings();
        screen.sound.setEnabled(true);
        assertTrue(screen.loadSettings());
        assertFalse(screen.sound.enabled);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Record 1 of the settings store is overwritten with only the UTF string "0.9", and
        // loadSettings must then return false.
        new DataOutputStream(bytes).writeUTF("0.9");
        RecordStore store = RecordStore.openRecordStore("settings", true);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        assertFalse(screen.loadSettings());
    }

    @Test
    public void onePressActsOnceHoweverLongItIsHeld() throws Exception {
        LevelScreen screen = Game.restart(true);
        // The first press leaves the language list for screen 0, so the held press below starts on
        // screen 0.
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(0, Game.screenId(screen));
        // Held for a second: the main menu opens, and the held key does not pick its first entry.
        screen.keyPressed(Game.SOFT_LEFT);
        Game.frames(screen, 20);
        screen.keyReleased(Game.SOFT_LEFT);
        assertEquals(1, Game.screenId(screen));
    }
}
