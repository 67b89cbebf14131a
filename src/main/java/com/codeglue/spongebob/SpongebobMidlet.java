/*
 * Runs the game. The first startApp creates the screen, shows it and starts its frame-loop thread.
 * A later startApp, or pauseApp, only sets paused and passes it to the screen.
 */
package com.codeglue.spongebob;

import app.spongebob.LevelScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the screen once, shows it and runs its frame loop.
 */
public class SpongebobMidlet extends MIDlet {
    public boolean paused;
    private LevelScreen screen;

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new LevelScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
            new Thread(this.screen).start();
        } else {
            this.paused = false;
            this.screen.setPaused(false);
        }
    }

    protected void pauseApp() {
        this.paused = true;
        this.screen.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
    }
}
