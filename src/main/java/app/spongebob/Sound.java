package app.spongebob;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music, on MMAPI. Tune 0 is the menu music.
 */
public final class Sound {
    private static final String[] TUNES = {
        "/menu.mid"
    };
    public boolean enabled = true;
    private Player player;
    private int tune = -1;

    /** Realizes and prefetches the menu music, so it starts without delay. */
    public void prepare() {
        load(0);
    }

    private void load(int id) {
        if (this.player != null && this.tune == id) {
            return;
        }
        close();
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(TUNES[id]), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            this.tune = id;
        } catch (Exception ex) {
            System.out.println("Sound: " + ex);
            close();
        }
    }

    /** Plays tune id from its start, loops times (-1: until stopped), when sound is on. */
    public synchronized void play(int id, int loops) {
        if (!this.enabled) {
            return;
        }
        stop();
        load(id);
        try {
            this.player.setMediaTime(0);
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception ex) {
            System.out.println("Sound: " + ex);
        }
    }

    public synchronized void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception ex) {
        }
    }

    /** True once the tune has ended or was stopped. */
    public boolean isStopped() {
        return this.player == null || this.player.getState() != Player.STARTED;
    }

    public void setEnabled(boolean on) {
        this.enabled = on;
        if (!on) {
            stop();
        }
    }

    private void close() {
        if (this.player != null) {
            this.player.close();
        }
        this.player = null;
        this.tune = -1;
    }
}
