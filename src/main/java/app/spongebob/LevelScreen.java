/*
 * Runs the front end of the game as four numbered states: the splash intro, a loading phase that
 * does one resource step per frame, the menu screens, and play. updateFrame and paintGame pick the
 * per-state update and draw method from super.state. In the menu state, showMenu rebuilds
 * menuItems and menuPanel for one screenId, and handleMenuKey moves between screens on select or
 * back. startLevel, addScore and retryLevel pass control between the menus and gameController.
 * Settings and best scores persist through saveState and loadState, which must keep the same field
 * order.
 */
package app.spongebob;

import com.codeglue.spongebob.SpongebobMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the splash sequence, the stepwise loading bar, the menu screens with their animated title
 * art, and the hand-off into play through gameController. The state numbers are 0 intro, 1
 * loading, 2 menus and 3 play.
 */
public final class LevelScreen extends BaseScreen {
    /**
     * Offsets returned by getWaveOffset, one for every 1024 units of waveTime; the eight values
     * rise to 3 and fall back, making one up-and-down cycle.
     */
    private static final int[] WAVE_TABLE = {
        0, 0, 1, 2, 3, 3, 2, 1
    };
    /**
     * 8 entries << 10 = 8192, the point where waveTime wraps, so waveTime >> 10 always indexes 0
     * to 7.
     */
    private static final int WAVE_PERIOD = WAVE_TABLE.length << 10;

    /**
     * On a 128 px wide screen BAR_WIDTH is 124 and BAR_X is (128 - 124) >> 1 = 2, leaving 2 px on
     * each side; BAR_Y puts the bar's top 12 px above the bottom edge.
     */
    private static final int BAR_WIDTH = screenWidth - 4;
    private static final int BAR_X = (screenWidth - BAR_WIDTH) >> 1;
    private static final int BAR_Y = screenHeight - 10 - 2;

    /**
     * Wrap width for menu texts, 90% of the screen: 9 * 128 / 10 = 115 px on a 128 px screen.
     */
    public static final int TEXT_WIDTH = 9 * screenWidth / 10;

    /**
     * Last selection for each screenId, written when an item is selected and restored on back; the
     * 29 slots cover ids 0 to 28. It is static, so all instances share it, and loadScreen(2)
     * clears it.
     */
    private static final byte[] MENU_RESULTS = new byte[29];

    /**
     * Shown in this order by updateIntro through introIndex; loadScreen(2) uses the last entry as
     * the menu backdrop if no splash is held.
     */
    private static final String[] SPLASH_IMAGES = {
        "/s1.png", "/telstra.png", "/s2.png", "/s3.png", "/s4.png"
    };
    /**
     * Default in pixels for the MENU_LOGO_Y property, before the shift into fixed point.
     */
    private static final int MENU_LOGO_GAP = 1;
    // Menu animation targets, in fixed point with 10 fraction bits
    private static int LOGO_TARGET_Y;
    /**
     * screenWidth << 10; the left boat is drawn with a RIGHT anchor, so it stops with its right
     * edge on the screen edge.
     */
    private static int SCREEN_WIDTH_FP;
    /**
     * Set in loading step 4 from image sizes, because the images are not known before then.
     */
    private static int RIGHT_BOAT_TARGET_X;
    private static int PLANKTON_LEFT_X;
    private static int BOTTOM_TARGET_Y;
    private static int EDGE_TARGET_Y;
    /**
     * Added to a speed as ACCELERATION * elapsed >> 10 on each update; a 50 ms frame adds 75000 >>
     * 10 = 73.
     */
    private static final int ACCELERATION = 1500;
    /**
     * A bounce keeps 300/1024, about 29%, of the speed and reverses its sign.
     */
    private static final int BOUNCE_RATIO = 300;
    /**
     * A bounce faster than this nudges the piece one unit off its target so it keeps moving; a
     * bounce at or below it leaves the piece exactly on target.
     */
    private static final int BOUNCE_MIN_SPEED = 40;

    /**
     * After class initialisation this equals CMD_EXIT, 15.
     */
    public static int nextConstant;
    /**
     * Besides being a command id, CMD_SELECT (0) is the first argument of every sound.play call in
     * this class.
     */
    public static final int CMD_SELECT = nextConstant++;
    public static final int CMD_BACK = ++nextConstant;
    public static final int CMD_UP = ++nextConstant;
    public static final int CMD_DOWN = ++nextConstant;
    public static final int CMD_LEFT = ++nextConstant;
    public static final int CMD_RIGHT = ++nextConstant;
    public static final int CMD_SOFT_LEFT = ++nextConstant;
    public static final int CMD_SOFT_RIGHT = ++nextConstant;
    public static final int CMD_OK = ++nextConstant;
    public static final int CMD_CANCEL = ++nextConstant;
    public static final int CMD_MENU = ++nextConstant;
    public static final int CMD_PAUSE = ++nextConstant;
    public static final int CMD_RESUME = ++nextConstant;
    public static final int CMD_FIRE = ++nextConstant;
    public static final int CMD_EXIT = ++nextConstant;

    /**
     * Both fonts are used only by the full-screen screens 27 and 28 in drawMenu.
     */
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Drawn one per line on screen 28; drawMenu centres the block using this array's length.
     */
    private static String[] instructionLines = new String[] {
        "PRESS \"BUY NOW\" TO",
        "PURCHASE THE FULL",
        "VERSION. ACCESS",
        "REQUIRES WIRELESS",
        "WEB SERVICE."
    };
    /**
     * Runs from 0 to 27 through updateLoading and also sets the width of the loading bar fill.
     */
    private int loadingStep;
    public SpriteSheet pointerSprite;
    /**
     * Wave clock in the range 0 to 8191, advanced by updateFrame.
     */
    private int waveTime;
    public Image sideImage;
    private String languageCode;
    private String version;
    private boolean audioEnabled;
    /**
     * Id of the menu screen shown, set only by showMenu; drawMenu, updateMenu and handleMenuKey
     * branch on it.
     */
    private int screenId;
    /**
     * Index into SPLASH_IMAGES; it reaches 5 when the intro ends.
     */
    private int introIndex;
    private Image splashImage;
    private Image logoImage;
    private Image backgroundImage;
    public SpriteSheet frameSprite;
    public TileMap frameGrid;
    /**
     * Positions and speeds of the menu animation in fixed point with 10 fraction bits; each update
     * adds speed * elapsed to the position.
     */
    private int logoY;
    private int logoVelY;
    private int leftBoatX;
    private int rightBoatX;
    private int bottomY;
    private int edgeY;
    private int leftBoatVelX;
    private int rightBoatVelX;
    private int bottomVelY;
    private int edgeVelY;
    private Image rightBoatImage;
    private Image leftBoatImage;
    private Image edgeImage;
    private Image bottomImage;
    /**
     * Created in the constructor before any state loads, because loadScreen(3), startLevel and
     * setPaused call it directly.
     */
    private GameController gameController;
    private MenuPanel menuPanel;
    private StringList menuItems;
    /**
     * Saved with the settings; set from the Cheat property on a first run, or by the first select
     * on screen 23.
     */
    private boolean cheatEnabled;
    /**
     * 0 is set by screen 27 and runs levels 1 to 4 in a loop; 1 is set by screen 3 and plays one
     * chosen level.
     */
    private int gameMode;
    /**
     * 1-based level number; bestScores, text lookups and backgrounds subtract or compare against
     * it.
     */
    private int levelIndex;
    /**
     * startLevel sets it on reset to 5 in mode 0 or for level 5, otherwise to 3; decrementTimer
     * lowers it.
     */
    public int countdown;
    /**
     * 0 means a fresh start, which routes through intro screen 20 before play.
     */
    private int roundCount;
    private int score;
    /**
     * Slots 0 to 4 hold the best score for each level in mode 1 (levelIndex - 1); slot 5 holds
     * mode 0. All six are saved.
     */
    private int[] bestScores = new int[6];
    /**
     * Tile indices for frameGrid: 9 rows by screenWidth / 16 columns.
     */
    private byte[][] gridMap;
    public boolean firstFrame;
    public Image operatorLogoImage;
    /**
     * Recomputed on every draw from the logo's size.
     */
    private int logoDrawX;

    public LevelScreen(SpongebobMidlet midlet) {
        super(midlet);
        this.menuItems = new StringList(10);
        this.firstFrame = true;
        // saveState writes this string first and loadState compares it; a missing or empty
        // MIDlet-Version property falls back to a fixed literal, so the comparison still has a
        // value.
        this.version = midletInstance.getAppProperty("MIDlet-Version");
        if (this.version == null || this.version.length() == 0) {
            this.version = "1.0.x";
        }

        this.gameController = new GameController(this);
        this.menuPanel = new MenuPanel(this);
        this.menuPanel.setColors(0xe0ae00, 0xffffff, 0);
        // One column per 16 px tile, so a 128 px screen gives 8 columns.
        int ncol = screenWidth >> 4;
        this.gridMap = new byte[9][ncol];
        // Every cell starts as tile 20; the border cells are overwritten below.
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < ncol; c++) {
                this.gridMap[r][c] = 20;
            }
        }
        // The four corner cells get their own tiles, 5, 4, 7 and 6.
        this.gridMap[0][0] = 5;
        this.gridMap[0][ncol - 1] = 4;
        this.gridMap[8][0] = 7;
        this.gridMap[8][ncol - 1] = 6;
        // Top border cells take randomInt(4) and bottom cells 8 plus randomInt(4), so the edge
        // varies from run to run.
        for (int c = 1; c < ncol - 1; c++) {
            this.gridMap[0][c] = (byte)randomInt(4);
            this.gridMap[8][c] = (byte)(8 + randomInt(4));
        }
        for (int r = 1; r < 8; r++) {
            // The + is applied before & 0xfe, which clears the low bit so the left tile is even: r
            // = 3 gives 15 & 0xfe = 14, and the right cell then gets 15.
            this.gridMap[r][0] = (byte)(12 + randomInt(8) & 0xfe);
            this.gridMap[r][ncol - 1] = (byte)(this.gridMap[r][0] + 1);
        }
        // Property values are pixel counts shifted into fixed point; for example, MENU_LOGO_Y of 4
        // becomes 4096.
        LOGO_TARGET_Y = getIntProperty("MENU_LOGO_Y", MENU_LOGO_GAP) << 10;
        SCREEN_WIDTH_FP = screenWidth << 10;
        PLANKTON_LEFT_X = getIntProperty("MENU_PLANKTON_X", 0) << 10;
        prepareSound();
        // When no stored settings load, the application properties supply defaults, and saving
        // them right away means the next start finds a record.
        if (!loadSettings()) {
            loadAppSettings();
            saveSettings();
        }
        // From here on, every Texts lookup uses this language.
        Texts.setLanguage(this.languageCode);
        // The width is based on half the screen: on 128 px, 9 * 64 / 10 = 57, with a line height
        // of fontHeight + 4.
        super.setTextMetrics(9 * (screenWidth >> 1) / 10, fontHeight + 4);
        super.setState(0);
    }

    /**
     * Prepares sound only when the device flag allows it and the canvas is shown. It is called
     * from the constructor, on menu entry, on resume in play and before music restarts.
     */
    public final void prepareSound() {
        if (!DeviceSettings.skipSoundPrepare && this.isShown()) {
            super.sound.prepare();
        }
    }

    /**
     * Sets up the resources for a state number, using the same numbering as super.state; an
     * IOException from an image load goes to the caller.
     */
    public final void loadScreen(int type) throws IOException {
        switch (type) {
            case 0:
                // The intro restarts at the first splash, and stateTime is reset so the timers in
                // updateIntro count from 0.
                this.introIndex = 0;
                this.splashImage = Image.createImage(SPLASH_IMAGES[this.introIndex]);
                this.backgroundImage = Image.createImage("/s0.png");
                super.stateTime = 0;
                return;
            case 1:
                this.loadingStep = 0;
                return;
            case 2:
                if (this.firstFrame) {
                    this.firstFrame = false;
                }
                // Preparing and starting the music both run while holding the sound object's lock,
                // so other code that locks on it cannot run between the two calls.
                synchronized (super.sound) {
                    this.prepareSound();
                    // Music is not started for screen 20, the screen shown before a level begins.
                    if (this.audioEnabled && this.screenId != 20) {
                        super.sound.play(CMD_SELECT, 1);
                    }
                }
                // If no splash image is held, the last splash serves as the menu backdrop.
                if (this.splashImage == null) {
                    this.splashImage = Image.createImage(SPLASH_IMAGES[SPLASH_IMAGES.length - 1]);
                }
                // Built once: a sheet of 16x16 tiles laid over gridMap; later menu entries reuse
                // it.
                if (this.frameSprite == null) {
                    this.frameSprite = new SpriteSheet(Image.createImage("/wk.png"), 16, 16, 0, 0);
                    this.frameGrid = new TileMap();
                    this.frameGrid.setMap(this.gridMap);
                    this.frameGrid.setLayer(0, 1, 0, 0, this.frameSprite);
                }
                // Remembered selections are cleared each time the menus are entered.
                for (int i = 0; i < MENU_RESULTS.length; ++i) {
                    LevelScreen.MENU_RESULTS[i] = 0;
                }
                return;
            case 3:
                // Starts play with the level, round and mode that startLevel or addScore set.
                this.gameController.start(this.levelIndex, this.roundCount, this.gameMode);
                return;
        }
    }

    public final void releaseScreen(int type) {
        switch (type) {
            case 0:
                // Only leaving the intro drops an image; loading step 3 loads a new background.
                this.backgroundImage = null;
                return;
            case 1:
                return;
            case 2:
                 // Leaving the menus or play stops the music; leaving play also stops the
                 // controller.
                 super.sound.stop();
                 return;
            case 3:
                super.sound.stop();
                this.gameController.stop();
                return;
        }
    }

    /**
     * Advances the wave clock by 15 units per ms, then filters the keys and calls the current
     * state's update. Example: elapsed 50 adds 750, so 7800 becomes 8550, which wraps to 358,
     * table index 0.
     */
    public final void updateFrame(int elapsed) {
        this.waveTime += elapsed * 15;
        // A loop rather than a single subtraction, because a frame longer than 546 ms adds more
        // than one full period.
        while (this.waveTime >= WAVE_PERIOD) {
            this.waveTime -= WAVE_PERIOD;
        }

        // In the menus and in play, a soft key with no label is removed from keys so pressing it
        // does nothing; fire is treated as the left soft key.
        if (super.state >= 2) {
           if (((super.keys & (KEY_SOFT_LEFT | KEY_FIRE)) > 0) && (super.leftSoftKey == null)) {
               super.keys &= ~(KEY_SOFT_LEFT | KEY_FIRE);
           }
           if (((super.keys & KEY_SOFT_RIGHT) > 0) && (super.rightSoftKey == null)) {
               super.keys &= ~KEY_SOFT_RIGHT;
           }
        }
        switch (super.state) {
            case 0: {
                this.updateIntro();
                return;
            }
            case 1: {
                this.updateLoading();
                return;
            }
            case 2: {
                this.updateMenu(elapsed);
                return;
            }
            case 3: {
                this.updatePlay(elapsed);
                return;
            }
        }
    }

    /**
     * Clears the screen to white under a full-screen clip, draws the current state, then calls the
     * base paint last so its output lands on top.
     */
    public final void paintGame(Graphics g) {
        g.setFont(super.font);
        g.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
        switch (super.state) {
            case 0:
                this.drawBackground(g);
                break;
            case 1:
                this.drawLoadingBar(g);
                break;
            case 2:
                this.drawMenu(g);
                break;
            case 3:
                this.drawPlay(g);
                break;
        }

        super.paintGame(g);
    }

    public final void setPaused(boolean p) {
        System.out.println("pauseNotify");
        if (p) {
            // sound is null-checked here only, on the pause path.
            if (super.sound != null) {
                super.sound.stop();
            }
        } else {
            // Resuming in states 0 to 2 restarts nothing here. In state 2, updateMenu starts the
            // music again once it sees the sound stopped.
            switch (super.state) {
                case 0:
                case 1:
                    return;
                case 2:
                    break;
                // Only play restarts anything on resume: sound is prepared and the controller
                // resumed.
                case 3:
                    this.prepareSound();
                    this.gameController.resume();
                    return;
            }
        }
    }

    /**
     * Reads the fields in the order saveState writes them: version, language, sound flag, two
     * booleans, then six ints. A version mismatch throws before any field changes, so a record
     * with a different version string is rejected whole.
     */
    public final void loadState(DataInputStream in) throws IOException {
        String ver = in.readUTF();
        if (!ver.equals(this.version)) {
            throw new IOException("Wrong version");
        }
        this.languageCode = in.readUTF();
        super.sound.setEnabled(in.readBoolean());
        this.audioEnabled = in.readBoolean();
        this.cheatEnabled = in.readBoolean();
        for (int i = 0; i < this.bestScores.length; ++i) {
            this.bestScores[i] = in.readInt();
        }
    }

    /**
     * Any change to this field list must be mirrored in loadState, or stored records will be read
     * out of step.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        out.writeUTF(this.version);
        out.writeUTF(this.languageCode);
        out.writeBoolean(super.sound.enabled);
        out.writeBoolean(this.audioEnabled);
        out.writeBoolean(this.cheatEnabled);
        for (int i = 0; i < this.bestScores.length; ++i) {
            out.writeInt(this.bestScores[i]);
        }
    }

    /**
     * First-run defaults: English, the flag that puts the language list first cleared, and scores
     * and cheat reset.
     */
    private void loadAppSettings() {
        this.languageCode = "en";
        this.audioEnabled = false;
        this.resetSettings();
        String audio = midletInstance.getAppProperty("Sound");
        // Case-insensitive: only a Sound property equal to OFF disables sound; a missing property
        // or any other value enables it.
        if (audio != null && audio.toUpperCase().equals("OFF")) {
            super.sound.setEnabled(false);
        } else {
            super.sound.setEnabled(true);
        }
        String cheat = midletInstance.getAppProperty("Cheat");
        // Only a Cheat property equal to ON, ignoring case, turns the flag on; otherwise
        // resetSettings has already cleared it.
        if (cheat != null && cheat.toUpperCase().equals("ON")) {
            this.cheatEnabled = true;
        }
    }

    private void resetSettings() {
        for (int i = 0; i < this.bestScores.length; ++i) {
            this.bestScores[i] = 0;
        }
        this.cheatEnabled = false;
    }

    /**
     * Each splash stays up for 3000 ms, or can be skipped after 1000 ms while any key bit is set.
     * After the fifth splash introIndex equals 5 and state 1 takes over.
     */
    private void updateIntro() {
        if (super.stateTime > 3000 || super.stateTime > 1000 && super.keys > 0) {
            ++this.introIndex;
            super.stateTime = 0;
            if (this.introIndex == SPLASH_IMAGES.length) {
                this.setState(1);
                return;
            }
            // If the next image fails to load, the previous splash stays on screen for this slot.
            try {
                this.splashImage = Image.createImage(SPLASH_IMAGES[this.introIndex]);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    private void drawBackground(Graphics g) {
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // The third splash also shows backgroundImage at bottom centre. During
            // loading introIndex is 5, so it is not drawn then.
            if (this.introIndex == 2) {
                g.drawImage(this.backgroundImage, screenWidth >> 1, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Does one step per frame so the bar is repainted between steps. Steps 0 to 4 load images,
     * steps 1 and 5 do nothing, steps 6 to 26 call gameController.loadNext once each, and step 27
     * finishes.
     */
    private void updateLoading() {
        try {
            switch (this.loadingStep) {
                case 0: {
                    try {
                        // The logo is optional: if it fails to load, logoImage is null, and
                        // showMenu and drawMenu check for that.
                        this.logoImage = Image.createImage("/l.png");
                        break;
                    } catch (IOException ex) {
                        this.logoImage = null;
                        break;
                    }
                }
                case 1:
                case 5: {
                    break;
                }
                case 2: {
                    // Pointer sheet with 12 x 11 frames, passed to menuPanel at step 27.
                    this.pointerSprite = new SpriteSheet(Image.createImage("/a.png"), 12, 11, 0, 0);
                    break;
                }
                case 3: {
                    this.backgroundImage = Image.createImage("/bg2.png");
                    break;
                }
                // All the menu animation images load in this step, so the targets that depend on
                // their sizes can be computed here.
                case 4: {
                    this.sideImage = Image.createImage("/si.png");
                    this.leftBoatImage = Image.createImage("/ms.png");
                    this.rightBoatImage = Image.createImage("/mp.png");
                    this.bottomImage = Image.createImage("/mgp.png");
                    this.edgeImage = Image.createImage("/mc.png");
                    // The shift applies after the subtraction: (screenHeight - edge height) << 10,
                    // which puts the edge image, drawn from its top, flush with the screen bottom.
                    EDGE_TARGET_Y = LevelScreen.screenHeight - this.edgeImage.getHeight() << 10;
                    // Example: a 128 px screen and a 40 px width give 128 - 20 - 5 = 103, stored
                    // as 105472; this is a right edge, because the boat is drawn with a RIGHT
                    // anchor.
                    RIGHT_BOAT_TARGET_X = LevelScreen.screenWidth - (this.leftBoatImage.getWidth() >> 1) - (this.leftBoatImage.getWidth() >> 3) << 10;
                    // The bottom image is drawn with a BOTTOM anchor and stops half the edge
                    // image's height above the screen bottom.
                    BOTTOM_TARGET_Y = LevelScreen.screenHeight - (this.edgeImage.getHeight() >> 1) << 10;
                    // Starts below the screen by its own height.
                    this.bottomY = LevelScreen.screenHeight + this.bottomImage.getHeight() << 10;
                    break;
                }
                case 27: {
                    this.menuPanel.sideImage = this.sideImage;
                    this.menuPanel.pointerSprite = this.pointerSprite;
                    // With the flag clear, the language list (26) comes first; otherwise the title
                    // screen (0).
                    if (!this.audioEnabled) {
                        this.showMenu(26);
                    } else {
                        this.showMenu(0);
                    }
                    this.setState(2);
                    return;
                }
                default: {
                    // the game controller loads its resources one step per frame
                    if (this.gameController.loadNext()) {
                        // Loading has finished early, so this jumps straight to the final step and
                        // skips the increment below.
                        this.loadingStep = 27;
                        break;
                    }
                    break;
                }
            }
            // Counting stops at 27; if loadNext never reports done, step 26 still advances to 27
            // and loading ends.
            if (this.loadingStep < 27) {
                ++this.loadingStep;
            }
            return;
        } catch (IOException ex2) {
            return;
        }
    }

    /**
     * Draws the splash behind, then the outline and the fill on top of it.
     */
    private void drawLoadingBar(Graphics g) {
        this.drawBackground(g);
        g.setColor(0x8c9dff);
        g.drawRect(BAR_X, BAR_Y, BAR_WIDTH, 10);
        // The fill grows with loadingStep out of 27 steps. On a 128 px screen the bar is 124 wide
        // and a full fill is 120+1 px.
        final int lenW = this.loadingStep * (BAR_WIDTH - 4) / 27;
        g.fillRect(BAR_X + 2, BAR_Y + 2, lenW + 1, 7);
    }

    /**
     * Plays the title animation in a fixed order: the edge rises, the right boat slides in, then
     * the left boat, then the bottom image rises, then the logo drops. Each piece waits until the
     * one before sits exactly on its target, then menu keys and music are handled.
     */
    private void updateMenu(int elapsed) {
        if (this.edgeY > EDGE_TARGET_Y) {
            this.edgeVelY += ACCELERATION * elapsed >> 10;
            this.edgeY -= this.edgeVelY * elapsed;
            if (this.edgeY < EDGE_TARGET_Y) {
                this.edgeY = EDGE_TARGET_Y;
                // Example: a speed of 73 at impact becomes -21900 >> 10 = -22, because the
                // arithmetic shift rounds down; 22 is not above 40, so edgeY stays on target and
                // the next piece can start.
                this.edgeVelY = -(this.edgeVelY * BOUNCE_RATIO) >> 10;
                if (Math.abs(this.edgeVelY) > BOUNCE_MIN_SPEED) {
                    // A faster bounce puts edgeY one unit below its target, back into the branch
                    // above, where the negative speed moves it down until gravity turns it upward
                    // again.
                    ++this.edgeY;
                }
            }
        } else if (this.edgeY == EDGE_TARGET_Y) {
            // Runs only after the edge has come to rest exactly on EDGE_TARGET_Y.
            if (this.rightBoatX < RIGHT_BOAT_TARGET_X) {
                this.rightBoatVelX += ACCELERATION * elapsed >> 10;
                this.rightBoatX += this.rightBoatVelX * elapsed;
                if (this.rightBoatX > RIGHT_BOAT_TARGET_X) {
                    this.rightBoatX = RIGHT_BOAT_TARGET_X;
                    this.rightBoatVelX = -(this.rightBoatVelX * BOUNCE_RATIO) >> 10;
                    if (Math.abs(this.rightBoatVelX) > BOUNCE_MIN_SPEED) {
                        // Same as the edge: stepping one unit back from the target keeps the boat
                        // in the moving branch.
                        --this.rightBoatX;
                    }
                }
            } else if (this.rightBoatX == RIGHT_BOAT_TARGET_X) {
                if (this.leftBoatX < SCREEN_WIDTH_FP) {
                    this.leftBoatVelX += ACCELERATION * elapsed >> 10;
                    this.leftBoatX += this.leftBoatVelX * elapsed;
                    if (this.leftBoatX > SCREEN_WIDTH_FP) {
                        this.leftBoatX = SCREEN_WIDTH_FP;
                        this.leftBoatVelX = -(this.leftBoatVelX * BOUNCE_RATIO) >> 10;
                        if (Math.abs(this.leftBoatVelX) > BOUNCE_MIN_SPEED) {
                            --this.leftBoatX;
                        }
                    }
                } else if (this.leftBoatX == SCREEN_WIDTH_FP) {
                    if (this.bottomY > BOTTOM_TARGET_Y) {
                        // This piece rises, so its speed grows more negative and the position
                        // moves up until it passes its target.
                        this.bottomVelY -= ACCELERATION * elapsed >> 10;
                        this.bottomY += this.bottomVelY * elapsed;
                        if (this.bottomY < BOTTOM_TARGET_Y) {
                            this.bottomY = BOTTOM_TARGET_Y;
                            this.bottomVelY = -(this.bottomVelY * BOUNCE_RATIO) >> 10;
                            if (Math.abs(this.bottomVelY) > BOUNCE_MIN_SPEED) {
                                ++this.bottomY;
                            }
                        }
                    } else if (this.bottomY == BOTTOM_TARGET_Y && this.logoY < LOGO_TARGET_Y) {
                        this.logoVelY += ACCELERATION * elapsed >> 10;
                        this.logoY += this.logoVelY * elapsed;
                        if (this.logoY > LOGO_TARGET_Y) {
                            this.logoY = LOGO_TARGET_Y - 1;
                            this.logoVelY = -(this.logoVelY * BOUNCE_RATIO) >> 10;
                        }
                    }
                }
            }
        }
        this.menuPanel.update(elapsed, super.keys, super.keyEvents);
        // Keys act only once the panel is idle, except on screen 0, which has no panel items.
        if (this.menuPanel.isIdle() || this.screenId == 0) {
            // Screens 27 and 28 draw their own key labels in drawMenu, so the base soft keys are
            // hidden.
            if (this.screenId == 27 || this.screenId == 28) {
                super.softKeysVisible = false;
            } else {
                super.softKeysVisible = true;
            }
            if ((super.keys & (KEY_SOFT_LEFT | KEY_FIRE)) > 0) {
                this.handleMenuKey(true);
            } else if ((super.keys & KEY_SOFT_RIGHT) > 0) {
                this.handleMenuKey(false);
            }
        }
        // This check runs on every menu frame, so the music starts again as soon as all of these
        // conditions hold.
        if (this.audioEnabled && super.sound.enabled && !midletInstance.paused && super.sound.isStopped() && this.isShown()) {
            this.prepareSound();
            super.sound.play(CMD_SELECT, 1);
        }
    }

    private void drawMenu(Graphics g) {
        if (this.screenId == 27) {
            // Loaded the first time screen 27 is drawn; a failed load leaves it null.
            if (this.operatorLogoImage == null) {
                try {
                    this.operatorLogoImage = Image.createImage("/telstra.png");
                } catch (Exception ex) {
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.operatorLogoImage, screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.setFont(largeFont);
            // The phrase splits onto two lines when it is wider than the screen; the two lines sit
            // just above the centre and at the centre.
            if (largeFont.stringWidth("FIRST LEVEL FOR FREE") > screenWidth) {
                g.drawString("FIRST LEVEL FOR", screenWidth >> 1, (screenHeight >> 1) - largeFont.getHeight() - 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("FREE", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("FIRST LEVEL FOR FREE", screenWidth >> 1, (screenHeight >> 1) - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            g.setFont(smallFont);
            // The left label goes with the select path in handleMenuKey and the right label with
            // back.
            g.drawString("START TRIAL", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("MAIN MENU", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (this.screenId == 28) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.operatorLogoImage, screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.setFont(largeFont);
            // Integer 5 / 2 is 2, so the block starts two line steps above the centre; with a 14
            // px font the steps are 16 px, so it starts 32 px up and the third line sits on the
            // centre.
            int yPos = (screenHeight >> 1) - (instructionLines.length / 2 * (largeFont.getHeight() + 2));
            for (int i = 0; i < instructionLines.length; ++i) {
                g.drawString(instructionLines[i], screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER);
                yPos += largeFont.getHeight() + 2;
            }
            g.setFont(smallFont);
            g.drawString("BUY NOW", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("MAIN MENU", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.splashImage != null) {
                g.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            // The animated pieces are drawn only once the flag is set, so they are absent while
            // the first-run language list is up.
            if (this.audioEnabled) {
                // Fixed-point positions are shifted back to pixels; both boats use RIGHT anchors,
                // so their x is their right edge.
                g.drawImage(this.bottomImage, PLANKTON_LEFT_X >> 10, this.bottomY >> 10, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(this.edgeImage, 0, this.edgeY >> 10, 0);
                g.drawImage(this.rightBoatImage, this.rightBoatX >> 10, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(this.leftBoatImage, this.leftBoatX >> 10, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (this.logoImage != null) {
                // A logo taller than it is wide goes to the right edge with a 1 px margin; any
                // other logo is centred. Example: a 60x40 logo on a 128 px screen gives (128 - 60)
                // >> 1 = 34.
                this.logoDrawX = this.logoImage.getWidth();
                if (this.logoDrawX < this.logoImage.getHeight()) {
                    this.logoDrawX = LevelScreen.screenWidth - this.logoDrawX - 1;
                } else {
                    this.logoDrawX = LevelScreen.screenWidth - this.logoDrawX >> 1;
                }
                g.drawImage(this.logoImage, this.logoDrawX, this.logoY >> 10, Graphics.TOP | Graphics.LEFT);
            }
            this.menuPanel.paint(g);
            // Screen 20 paints over the usual menu: a black fill, the background at the bottom,
            // the tile frame, then the panel again on top.
            if (this.screenId == 20) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, 0, screenHeight - this.backgroundImage.getHeight(), 0);
                }
                this.frameGrid.paint(g);
                this.menuPanel.paint(g);
            }
        }
    }

    private void updatePlay(int elapsed) {
        this.gameController.update(elapsed);
    }

    private void drawPlay(Graphics g) {
        this.gameController.paint(g);
    }

    /**
     * Refills menuItems for a screen id, picks the soft key labels, then passes the items to
     * menuPanel. Most screens keep the labels from texts 38 and 30; text-only screens drop the
     * left label.
     */
    private void showMenu(int id) {
        String softLeft = Texts.get(38);
        String softRight = Texts.get(30);
        int panelMode = 0;
        this.menuItems.clear();
        switch (id) {
            case 0: {
                // Screen 0 resets the animation: every piece starts just off screen with zero
                // speed, so updateMenu replays the whole sequence.
                if (this.logoImage != null) {
                    this.logoY = -this.logoImage.getHeight() << 10;
                    this.logoVelY = 0;
                }
                this.leftBoatX = -this.leftBoatImage.getWidth() << 10;
                this.rightBoatX = -this.rightBoatImage.getWidth() << 10;
                if (this.bottomImage != null) {
                    this.bottomY = LevelScreen.screenHeight + this.bottomImage.getHeight() << 10;
                }
                this.edgeY = LevelScreen.screenHeight << 10;
                this.leftBoatVelX = 0;
                this.rightBoatVelX = 0;
                this.bottomVelY = 0;
                this.edgeVelY = 0;
                this.menuPanel.reset();
                softLeft = Texts.get(39);
                softRight = Texts.get(36);
                break;
            }
            case 1: {
                this.menuItems.add("Buy game");
                this.menuItems.add("Start trial");
                this.menuItems.add(Texts.get(46));
                this.menuItems.add(Texts.get(53));
                this.menuItems.add(Texts.get(60));
                this.menuItems.add(Texts.get(49));
                this.menuItems.add(Texts.get(41));
                this.menuItems.add(Texts.get(36));
                break;
            }
            case 3: {
                this.menuItems.add(Texts.get(46));
                // Texts 61 to 65 name levels 1 to 5.
                for (int i = 1; i < 6; ++i) {
                    this.menuItems.add(Texts.get(61 + i - 1));
                }
                panelMode = 1;
                break;
            }
            case 4: {
                this.menuItems.add(Texts.get(53));
                this.menuItems.add(Texts.get(71));
                this.menuItems.add(Texts.get(46));
                panelMode = 1;
                break;
            }
            case 5: {
                this.menuItems.add(Texts.get(60));
                // The label shows the current sound state; selecting it rebuilds this screen, so
                // the label changes.
                if (super.sound.enabled) {
                    this.menuItems.add(Texts.get(70));
                } else {
                    this.menuItems.add(Texts.get(69));
                }
                this.menuItems.add(Texts.get(67));
                this.menuItems.add(Texts.get(68));
                panelMode = 1;
                break;
            }
            case 6: {
                this.menuItems.add(Texts.get(49));
                this.menuItems.add(Texts.get(51));
                this.menuItems.add(Texts.get(50));
                this.menuItems.add(Texts.get(52));
                panelMode = 1;
                break;
            }
            case 7: {
                this.menuItems.add(Texts.get(41));
                this.menuItems.add(Texts.get(43));
                this.menuItems.add(Texts.get(44));
                this.menuItems.add(Texts.get(42));
                this.menuItems.add(Texts.get(45));
                panelMode = 1;
                break;
            }
            case 8:
            case 9:
            case 24: {
                this.menuItems.add(Texts.get(47));
                this.menuItems.add(Texts.get(72));
                this.menuItems.add(Texts.get(59));
                panelMode = 1;
                break;
            }
            case 10: {
                // Long texts are wrapped to TEXT_WIDTH before the panel receives them.
                this.menuItems.add(BaseScreen.wrapText(Texts.get(77), TEXT_WIDTH));
                softLeft = null;
                panelMode = 2;
                break;
            }
            case 11: {
                this.menuItems.add(Texts.get(51));
                this.menuItems.add(BaseScreen.wrapText(Texts.get(80), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 12: {
                this.menuItems.add(Texts.get(50));
                this.menuItems.add(BaseScreen.wrapText(Texts.get(79), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 13: {
                this.menuItems.add(Texts.get(52));
                this.menuItems.add(BaseScreen.wrapText(Texts.get(81), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 14: {
                this.menuItems.add(Texts.get(43));
                this.menuItems.add(BaseScreen.wrapText(Texts.get(74), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 15: {
                this.menuItems.add(Texts.get(44));
                this.menuItems.add(BaseScreen.wrapText(Texts.get(75), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 16: {
                this.menuItems.add(Texts.get(42));
                this.menuItems.add(BaseScreen.wrapText(Texts.get(73), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 17: {
                this.menuItems.add(Texts.get(45));
                this.menuItems.add(BaseScreen.wrapText(Texts.format(76, new String[] {
                    midletInstance.getAppProperty("MIDlet-Name"), midletInstance.getAppProperty("MIDlet-Version"), midletInstance.getAppProperty("MIDlet-Vendor")
                }), TEXT_WIDTH));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 18: {
                this.menuItems.add(Texts.get(71));
                // Best score for mode 0, held in slot 5.
                this.menuItems.add(Integer.toString(this.bestScores[5]));
                softLeft = null;
                panelMode = 3;
                break;
            }
            case 19: {
                this.menuItems.add(Texts.get(46));
                System.out.println("SpongebobGame.GAME_FIRSTGAME 1");
                System.out.println("SpongebobGame.NUM_GAMES 5");
                System.out.println("SpongebobGame.GAME_FIRSTGAME 1");
                // Each level title is followed by its best score, from slots 0 to 4.
                for (int i = 1; i < 6; ++i) {
                    this.menuItems.add(Texts.get(61 + i - 1));
                    this.menuItems.add(Integer.toString(this.bestScores[i - 1]));
                }
                panelMode = 3;
                softLeft = null;
                break;
            }
            case 20: {
                // Text 85 belongs to level 1, so level n shows text 84 + n.
                this.menuItems.add(BaseScreen.wrapText(Texts.get(85 + this.levelIndex - 1), LevelScreen.TEXT_WIDTH));
                softLeft = Texts.get(32);
                // The && is evaluated first: the right label is dropped when roundCount is
                // non-zero, or when gameMode is not 1 and the level is not 1. Example: mode 0,
                // level 2, round 0 drops it; mode 1, level 3, round 0 keeps it.
                if (this.roundCount != 0 || this.gameMode != 1 && this.levelIndex != 1) {
                    softRight = null;
                }
                try {
                    // Level 5 uses its own background; if the load fails, the previous image
                    // stays.
                    if (this.levelIndex == 5) {
                        this.backgroundImage = Image.createImage("/bg3.png");
                    } else {
                        this.backgroundImage = Image.createImage("/bg2.png");
                    }
                } catch (IOException ex) {}
                this.menuPanel.clear();
                // Centred on the tile frame: 9 rows * 16 = 144 px high, so y is 72; the line limit
                // is (9 - 2) * 16 / (fontHeight + 4), for example 112 / 16 = 7 lines with a 12 px
                // font.
                this.menuPanel.setItems(4, this.menuItems, screenWidth >> 1, this.gridMap.length * 16 >> 1, LevelScreen.TEXT_WIDTH, (this.gridMap.length - 2) * 16 / (fontHeight + 4));
                break;
            }
            case 21: {
                this.menuItems.add(BaseScreen.wrapText(Texts.get(78), TEXT_WIDTH));
                panelMode = 2;
                softLeft = Texts.get(32);
                softRight = null;
                break;
            }
            case 22: {
                this.menuItems.add(BaseScreen.wrapText(Texts.format(82, this.score), TEXT_WIDTH));
                softLeft = Texts.get(32);
                softRight = null;
                panelMode = 2;
                break;
            }
            case 23: {
                this.menuItems.add(BaseScreen.wrapText(Texts.get(84), TEXT_WIDTH));
                softLeft = Texts.get(32);
                softRight = null;
                panelMode = 2;
                break;
            }
            case 25: {
                this.menuItems.add(BaseScreen.wrapText(Texts.get(83), TEXT_WIDTH));
                panelMode = 2;
                softLeft = Texts.get(32);
                break;
            }
            case 26: {
                this.menuItems.add(Texts.get(68));
                this.menuItems.add(Texts.get(54));
                this.menuItems.add(Texts.get(55));
                this.menuItems.add(Texts.get(56));
                this.menuItems.add(Texts.get(57));
                this.menuItems.add(Texts.get(58));
                // On a first run the right label is removed, so updateFrame clears that key and
                // the list can only be left by choosing an item.
                if (!this.audioEnabled) {
                    softRight = null;
                }
                panelMode = 1;
                break;
            }
        }
        this.screenId = id;
        super.setSoftKeys(softLeft, softRight);
        // Screens 0 and 20 set up their panel above and show the soft keys; every other screen
        // gets a centred panel with the base soft keys hidden.
        if (this.screenId != 0 && this.screenId != 20) {
            this.menuPanel.setItems(panelMode, this.menuItems, screenWidth >> 1, screenHeight >> 1, LevelScreen.TEXT_WIDTH, -1);
            super.softKeysVisible = false;
            // These prompts default to item 1, not item 0, which quits or resets.
            if (this.screenId == 8 || this.screenId == 9 || this.screenId == 24) {
                this.menuPanel.setSelection(1);
            }
        } else {
            super.softKeysVisible = true;
        }
        if (this.screenId == 27 || this.screenId == 28) {
            super.softKeysVisible = false;
        }
    }

    /**
     * With select false this is back: each screen maps to its parent, and the parent's remembered
     * selection is restored. With select true the current selection is first stored for this
     * screen and then acted on.
     */
    private void handleMenuKey(boolean select) {
        if (!select) {
            switch (this.screenId) {
                case 0: {
                    this.showMenu(8);
                    break;
                }
                case 1:
                case 8: {
                    this.showMenu(0);
                    break;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10: {
                    this.showMenu(1);
                    break;
                }
                case 11:
                case 12:
                case 13: {
                    this.showMenu(6);
                    break;
                }
                case 14:
                case 15:
                case 16:
                case 17: {
                    this.showMenu(7);
                    break;
                }
                case 18:
                case 19: {
                    this.showMenu(4);
                    break;
                }
                case 20: {
                    if (this.gameMode == 0) {
                        this.showMenu(1);
                        break;
                    }
                    this.showMenu(3);
                    break;
                }
                case 24: {
                    this.showMenu(25);
                    break;
                }
                case 25:
                case 26: {
                    this.showMenu(5);
                    break;
                }
                case 27: {
                    this.showMenu(1);
                    break;
                }
                case 28: {
                    this.showMenu(1);
                    break;
                }
            }
            // Screens 8 and 9 keep the item 1 default set by showMenu.
            if (this.screenId != 8 && this.screenId != 9) {
                this.menuPanel.setSelection(LevelScreen.MENU_RESULTS[this.screenId]);
            }
            return;
        }
        int n = this.menuPanel.getSelection();
        LevelScreen.MENU_RESULTS[this.screenId] = (byte)n;
        switch (this.screenId) {
            case 0:
            case 22: {
                this.showMenu(1);
                break;
            }
            case 1: {
                switch (n) {
                    case 0: {
                        // Item 0 passes the Link property to the device; if that succeeds the app
                        // quits, otherwise the flow continues to screen 27.
                        this.openLink();
                    }
                    // falls through to the trial screen
                    case 1: {
                        this.showMenu(27);
                        break;
                    }
                    case 3: {
                        this.showMenu(4);
                        break;
                    }
                    case 4: {
                        this.showMenu(5);
                        break;
                    }
                    case 5: {
                        this.showMenu(6);
                        break;
                    }
                    case 6: {
                        this.showMenu(7);
                        break;
                    }
                    case 7: {
                        this.showMenu(9);
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Item n starts level n + 1 in mode 1 with a fresh score.
                this.startLevel(1 + n, 1, true);
                break;
            }
            case 4: {
                switch (n) {
                    case 0: {
                        this.showMenu(18);
                        break;
                    }
                    case 1: {
                        this.showMenu(19);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (n) {
                    case 0: {
                        // Toggles sound, plays a cue when it is turned on, saves, and rebuilds
                        // screen 5 so its label changes.
                        boolean sound = !super.sound.enabled;
                        super.sound.setEnabled(sound);
                        if (sound) {
                            super.sound.play(CMD_SELECT, 1);
                        }
                        this.saveSettings();
                        this.showMenu(5);
                        break;
                    }
                    case 1: {
                        this.showMenu(25);
                        break;
                    }
                    case 2: {
                        this.showMenu(26);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (n) {
                    case 0: {
                        this.showMenu(11);
                        break;
                    }
                    case 1: {
                        this.showMenu(12);
                        break;
                    }
                    case 2: {
                        this.showMenu(13);
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (n) {
                    case 0: {
                        this.showMenu(14);
                        break;
                    }
                    case 1: {
                        this.showMenu(15);
                        break;
                    }
                    case 2: {
                        this.showMenu(16);
                        break;
                    }
                    case 3: {
                        this.showMenu(17);
                        break;
                    }
                }
                break;
            }
            case 8:
            case 9: {
                if (n == 0) {
                    this.quit();
                } else {
                    // The other item goes back to the screen that opened the prompt: 0 for 8, 1
                    // for 9.
                    this.showMenu(this.screenId == 8 ? 0 : 1);
                }
                break;
            }
            case 20: {
                this.setState(3);
                break;
            }
            case 21: {
                this.startLevel(this.levelIndex, this.gameMode, false);
                break;
            }
            case 23: {
                // The first select sets cheatEnabled, saves it and shows screen 21; later selects
                // restart at the current level.
                if (!this.cheatEnabled) {
                    this.cheatEnabled = true;
                    this.saveSettings();
                    this.showMenu(21);
                } else {
                    this.startLevel(this.levelIndex, this.gameMode, false);
                }
                break;
            }
            case 24: {
                if (n == 0) {
                    this.resetSettings();
                    this.saveSettings();
                }
                this.showMenu(5);
                break;
            }
            case 25: {
                this.showMenu(24);
                break;
            }
            case 26: {
                switch (n) {
                    case 0: {
                        this.languageCode = "en";
                        break;
                    }
                    case 1: {
                        this.languageCode = "fr";
                        break;
                    }
                    case 2: {
                        this.languageCode = "it";
                        break;
                    }
                    case 3: {
                        this.languageCode = "de";
                        break;
                    }
                    case 4: {
                        this.languageCode = "es";
                        break;
                    }
                }
                // A selection outside 0 to 4, such as item 5, leaves languageCode unchanged.
                Texts.setLanguage(this.languageCode);
                // On a first run this finishes setup: the flag is set, the title animation starts
                // and music plays; later the user returns to the options screen.
                if (!this.audioEnabled) {
                    this.audioEnabled = true;
                    this.showMenu(0);
                    super.sound.play(CMD_SELECT, 1);
                } else {
                    this.showMenu(5);
                }
                // Saved after the change, so the language and the flag persist.
                this.saveSettings();
                break;
            }
            case 27: {
                this.startLevel(1, 0, true);
                break;
            }
            case 28: {
                this.openLink();
                break;
            }
        }
    }

    /**
     * Returns the table value for the current wave time. Each entry covers 1024 units, so at 15
     * units per ms each one lasts about 68 ms and a full cycle about 546 ms.
     */
    public final int getWaveOffset() {
        return WAVE_TABLE[this.waveTime >> 10];
    }

    /**
     * Sets the mode and level, resets score and round on request, then shows screen 20 for a fresh
     * start or goes straight into play.
     */
    private void startLevel(int level, int mode, boolean reset) {
        this.gameMode = mode;
        this.levelIndex = level;
        // Mode 0 with reset always starts at level 1, whatever level is passed in.
        if (this.gameMode == 0) {
            if (reset) {
                this.levelIndex = 1;
                this.score = 0;
                this.roundCount = 0;
                this.countdown = 5;
            }
        } else if (reset) {
            // A fresh single-level run gets a countdown of 3, or 5 on level 5.
            this.countdown = 3;
            if (this.levelIndex == 5) {
                this.countdown = 5;
            }
            this.score = 0;
            this.roundCount = 0;
        }
        // Round 0 goes through screen 20 in the menu state; selecting there calls setState(3).
        if (this.roundCount == 0) {
            this.showMenu(20);
            this.setState(2);
            return;
        }
        // If play is already running, the controller restarts in place without a state change; a
        // failed start is ignored.
        if (super.state == 3) {
            this.gameController.stop();
            try {
                this.gameController.start(this.levelIndex, this.roundCount, this.gameMode);
                return;
            } catch (IOException ex) {
                return;
            }
        }
        this.setState(3);
    }

    public final void decrementTimer() {
        --this.countdown;
    }

    /**
     * Returns the score so far plus the given points without storing the sum.
     */
    public final int getAdjustedScore(int points) {
        return this.score + points;
    }

    /**
     * Returns to the menus: screen 28 in mode 0, or the level list in mode 1.
     */
    public final void retryLevel() {
        this.menuPanel.clear();
        if (this.gameMode == 0) {
            this.showMenu(28);
        } else {
            this.showMenu(3);
        }
        this.setState(2);
    }

    /**
     * Adds the points; status 1 ends the run with a best-score check, and any other status moves
     * on.
     */
    public final void addScore(int points, int status) {
        this.score += points;
        if (this.gameMode == 0) {
            if (status == 1) {
                this.menuPanel.clear();
                // A new mode 0 best is saved and announced on screen 22; otherwise the main list
                // (1) is shown.
                if (this.score > this.bestScores[5]) {
                    this.bestScores[5] = this.score;
                    this.saveSettings();
                    this.showMenu(22);
                } else {
                    this.showMenu(1);
                }
                this.setState(2);
            } else {
                ++this.levelIndex;
                // Example: finishing level 4 makes levelIndex 5, so roundCount rises, the level
                // wraps to 1 and screen 23 is shown.
                if (this.levelIndex > 4) {
                    ++this.roundCount;
                    this.levelIndex = 1;
                    this.showMenu(23);
                    this.setState(2);
                } else {
                    this.showMenu(28);
                    this.setState(2);
                }
            }
        } else if (status == 1) {
            this.menuPanel.clear();
            // A new best for this level goes into slot levelIndex - 1 and is saved before screen
            // 22 is shown.
            if (this.score > this.bestScores[this.levelIndex - 1]) {
                this.bestScores[this.levelIndex - 1] = this.score;
                this.saveSettings();
                this.showMenu(22);
            } else {
                this.showMenu(3);
            }
            this.setState(2);
        } else {
            // Mode 1 replays the same level with roundCount above 0, so startLevel skips screen 20
            // and restarts play directly.
            ++this.roundCount;
            this.startLevel(this.levelIndex, this.gameMode, false);
        }
    }

    /**
     * Passes the Link property to platformRequest and quits on success; any exception is ignored
     * and the app keeps running.
     */
    private void openLink() {
        String link = midletInstance.getAppProperty("Link");
        try {
            midletInstance.platformRequest(link);
            this.quit();
        } catch (Exception ex) {}
    }
}
