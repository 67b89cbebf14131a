/*
 * Drives the menus through Game's key and screen helpers and checks the screen id, the selection
 * or a stored value after each step. menu() gives most tests their start on list screen 1, and
 * choose() picks entries from the open list. The tests cover the language list on a first start
 * only, where each list entry leads and the selection kept on the way back, the exit prompt, and
 * that the sound toggle and the score reset are still in effect after Game.restart(false).
 */
package app.spongebob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {
    /** A first start past the language list (English), on the main menu's list (screen 1). */
    private static LevelScreen menu() throws Exception {
        LevelScreen screen = Game.restart(true);
        // The first SOFT_LEFT confirms the preselected entry of the language list (screen 26) and
        // lands on screen 0; the second opens list screen 1.
        Game.press(screen, Game.SOFT_LEFT);
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(1, Game.screenId(screen));
        return screen;
    }

    /** Moves to item n of the open list and confirms it. */
    private static void choose(LevelScreen screen, int n) {
        // There are no UP presses here, so n counts from wherever the selection already is, and a
        // caller that needs a fixed index must move the cursor to the top first.
        for (int i = 0; i < n; i++) {
            Game.press(screen, Game.DOWN);
        }
        Game.press(screen, Game.SOFT_LEFT);
    }

    @Test
    public void firstStartAsksTheLanguageThenTheNextStartSkipsIt() throws Exception {
        LevelScreen screen = Game.restart(true);
        // A first start opens the language list with no right soft key; its item 1 leads to screen
        // 0, whose right key reads Quitter, and restart(false) goes straight to screen 0.
        assertEquals(26, Game.screenId(screen));
        assertNull(screen.rightSoftKey);
        choose(screen, 1);
        assertEquals(0, Game.screenId(screen));
        assertEquals("Quitter", screen.rightSoftKey);

        screen = Game.restart(false);
        assertEquals(0, Game.screenId(screen));
        assertEquals("Quitter", screen.rightSoftKey);
    }

    @Test
    public void everyEntryOpensItsScreenAndBackRestoresTheSelection() throws Exception {
        LevelScreen screen = menu();
        // {list, item, the screen it opens}; the games list (1, 2) opens nothing in the trial.
        int[][] paths = {
            {1, 2, 1}, {1, 3, 4}, {4, 0, 18}, {4, 1, 19}, {1, 4, 5}, {5, 1, 25}, {5, 2, 26},
            {1, 5, 6}, {6, 0, 11}, {6, 1, 12}, {6, 2, 13}, {1, 6, 7}, {7, 0, 14}, {7, 1, 15},
            {7, 2, 16}, {7, 3, 17}, {1, 7, 9}
        };
        for (int i = 0; i < paths.length; i++) {
            int[] path = paths[i];
            // This backs out one level when the previous step left a deeper screen open: after {4,
            // 1, 19} the screen is 4, so one SOFT_RIGHT returns to 1 for {1, 4, 5}.
            if (Game.screenId(screen) != path[0]) {
                Game.press(screen, Game.SOFT_RIGHT);
            }
            assertEquals(path[0], Game.screenId(screen));
            // The seven UP presses come first so that the DOWN count in choose starts from the
            // first item and not from the selection the previous step left.
            for (int k = 0; k < 7; k++) {
                Game.press(screen, Game.UP);
            }
            choose(screen, path[1]);
            assertEquals("entry " + path[1] + " of " + path[0], path[2], Game.screenId(screen));
            // When the next path starts on the screen just opened, as {1, 3, 4} followed by {4, 0,
            // 18}, the test stays there instead of backing out.
            boolean deeper = i + 1 < paths.length && paths[i + 1][0] == path[2];
            // An entry that opens nothing, such as {1, 2, 1}, leaves the id unchanged and is not
            // backed out of; the others return with SOFT_RIGHT and must leave the cursor on the
            // chosen entry.
            if (path[2] != path[0] && !deeper) {
                Game.press(screen, Game.SOFT_RIGHT);
                assertEquals(path[0], Game.screenId(screen));
                assertEquals(path[1], Game.selection(screen));
            }
        }
    }

    @Test
    public void exitAsksWithNoPreselected() throws Exception {
        LevelScreen screen = menu();
        // From screen 1, one SOFT_RIGHT goes back to screen 0 and a second opens prompt screen 8
        // with item 1 selected; confirming that item returns to screen 0.
        Game.press(screen, Game.SOFT_RIGHT);
        Game.press(screen, Game.SOFT_RIGHT);
        assertEquals(8, Game.screenId(screen));
        assertEquals(1, Game.selection(screen));
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(0, Game.screenId(screen));
    }

    @Test
    public void soundToggleStaysAfterARestart() throws Exception {
        LevelScreen screen = menu();
        // Entry 4 opens screen 5, whose entry 0 turns sound off; the restart that skips the
        // language list still reads it as off, so the setting was saved.
        choose(screen, 4);
        choose(screen, 0);
        assertFalse(screen.sound.enabled);
        assertFalse(Game.restart(false).sound.enabled);
    }

    @Test
    public void resetAsksThenClearsTheScores() throws Exception {
        LevelScreen screen = menu();
        int[] best = (int[])Game.get(screen, "bestScores");
        // Planting 50 gives the reset a nonzero score to clear, and the later checks read this
        // same array.
        best[5] = 50;
        choose(screen, 4);
        choose(screen, 1);
        // Screen 25 asks first; its SOFT_LEFT moves on to the confirmation, screen 24.
        assertEquals(25, Game.screenId(screen));
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(24, Game.screenId(screen));
        // "No" is preselected: the scores stay.
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(5, Game.screenId(screen));
        assertEquals(50, best[5]);

        choose(screen, 1);
        Game.press(screen, Game.SOFT_LEFT);
        // UP moves off the preselected "No", so this confirmation clears best[5], and the restart
        // shows that the cleared score was saved.
        Game.press(screen, Game.UP);
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(5, Game.screenId(screen));
        assertEquals(0, best[5]);
        assertEquals(0, ((int[])Game.get(Game.restart(false), "bestScores"))[5]);
    }
}
