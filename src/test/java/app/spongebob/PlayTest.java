/*
 * Plays the catching game on the trial path and checks its scoring and both endings. play() walks
 * the menus until state 3. land() steps the catcher toward the falling thing's column, or toward
 * the column next to it, and then runs the clock so the thing lands. points() reads the raw points
 * field and passes it through getAdjustedScore.
 */
package app.spongebob;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {
    /** Menu, "Start trial", START TRIAL, then OK on game 1's intro. */
    private static LevelScreen play() throws Exception {
        LevelScreen screen = Game.restart(true);
        Game.press(screen, Game.SOFT_LEFT);
        Game.press(screen, Game.SOFT_LEFT);
        // On list screen 1, entry 1 opens screen 27; SOFT_LEFT there leads to screen 20, and one
        // more press starts play (state 3).
        Game.press(screen, Game.DOWN);
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(27, Game.screenId(screen));
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(20, Game.screenId(screen));
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(3, screen.state);
        return screen;
    }

    /** Moves the catcher under the falling thing, or away from it, and lets the thing land. */
    private static void land(LevelScreen screen, boolean catchIt) throws Exception {
        GameController play = (GameController)Game.get(screen, "gameController");
        // A miss aims at the next column, with % 8 wrapping 7 to 0, so the target is a different
        // column from the falling one.
        int target = catchIt ? play.column : (play.column + 1) % 8;
        while (play.catcherColumn != target) {
            int key = play.catcherColumn < target ? Game.RIGHT : Game.LEFT;
            // Each press is released after one tick before the next, and the loop repeats until
            // catcherColumn reaches the target.
            screen.keyPressed(key);
            screen.tick(1);
            screen.keyReleased(key);
        }
        // The long tick lets the thing finish falling, and the six frames let the game act on
        // where it landed.
        screen.tick(3000);
        Game.frames(screen, 6);
    }

    private static int points(LevelScreen screen) throws Exception {
        return screen.getAdjustedScore(((Integer)Game.get(Game.get(screen, "gameController"), "points")).intValue());
    }

    @Test
    public void tenCatchesInTheTrialShowBuyNow() throws Exception {
        LevelScreen screen = play();
        land(screen, true);
        assertEquals(10, points(screen));
        land(screen, false);
        // One catch adds 10 points, and a miss drops countdown to 4.
        assertEquals(4, screen.countdown);
        // Nine more catches make ten in all, which leaves play for state 2 and screen 28.
        for (int i = 1; i < 10; i++) {
            land(screen, true);
        }
        assertEquals(2, screen.state);
        assertEquals(28, Game.screenId(screen));
    }

    @Test
    public void runningOutOfTriesSavesTheBestScore() throws Exception {
        LevelScreen screen = play();
        land(screen, true);
        // Five misses after one catch end the game on screen 22; its SOFT_LEFT returns to list
        // screen 1, and the 10 points are saved as bestScores[5].
        for (int i = 0; i < 5; i++) {
            land(screen, false);
        }
        assertEquals(22, Game.screenId(screen));
        Game.press(screen, Game.SOFT_LEFT);
        assertEquals(1, Game.screenId(screen));
        assertEquals(10, ((int[])Game.get(Game.restart(false), "bestScores"))[5]);
    }

    @Test
    public void rightSoftKeyLeavesPlayForBuyNow() throws Exception {
        LevelScreen screen = play();
        // SOFT_RIGHT during play goes straight to state 2 and screen 28, the same place ten
        // catches lead.
        Game.press(screen, Game.SOFT_RIGHT);
        assertEquals(2, screen.state);
        assertEquals(28, Game.screenId(screen));
    }
}
