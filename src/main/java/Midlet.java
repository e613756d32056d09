/*
 * Application entry point that holds the shared static state read by canvases and sprites: screen
 * size, images, font, text table, level, score, settings and high scores. The first startApp shows
 * the splash, runs init and opens the menu. A level starts in beginLevel, which shows the loading
 * panel and starts a timer. startGameLoop then builds the game view and loads it on a background
 * thread. leaveRace and finishLevel bring control back to the main canvas with a result, a
 * game-over panel or a menu page. Settings and high scores go to two Storage stores, which are
 * written and read in the same field order.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    /**
     * Stops a resume after pauseApp from running the startup sequence again.
     */
    private boolean started = false;
    public static Display display;
    public GameScreen gameView;
    public MainCanvas mainCanvas;
    public static TextMetrics font;
    public static int screenWidth;
    public static int halfScreenWidth;
    public static int screenHeight;
    public static int panelHeight;
    /**
     * While true, MainCanvas paints the loading screen and treats keys as input to the result or
     * game-over panel.
     */
    public static boolean showingPanel;
    public static boolean playing;
    public static boolean paused;
    public static Image spriteSheet;
    public static Image edgeImage;
    public static Image linkImage;
    public static Image backgroundImage;
    public static Image briefingImage;
    public static Image menuIcons;
    public static int menuIconWidth;
    public static int menuIconHeight;
    public static Image softKeyImage;
    public static Image buttonImage;
    public static Image largeButtonImage;
    public static int buttonOffsetX;
    public static int iconSize;
    /**
     * Overwritten by loadSettings with gameSpeeds[difficultyLevel]; 80 is the entry for the
     * default difficulty 3.
     */
    public static int gameSpeed = 80;
    public static boolean soundOn = false;
    public static byte opponent = 1;
    public static byte maxOpponent = 3;
    /**
     * Five scores kept in descending order; these defaults stay when nothing is stored.
     */
    public static long[] highScores = {
        500, 200, 100, 50, 10
    };
    /**
     * Current level index, saved with the settings; hasProgress treats any value above 0 as
     * progress.
     */
    public static byte level = 0;
    public static int score = 0;
    public String[] actionLabels = {
        "", "", ""
    };
    public String label;
    public static boolean night;
    /**
     * True until init reaches the image loading; handleMenu sends only while it is true.
     */
    public boolean loading = true;
    public Midlet$3 commandListener;
    public static int selectedItem;
    public static boolean inGame = false;
    public static boolean pendingReset;
    private static Random random;
    /**
     * Indexed by difficultyLevel; its six entries cover 0..maxDifficulty.
     */
    public static int[] gameSpeeds = {
        150, 120, 100, 80, 60, 40
    };
    public static byte difficultyLevel = 3;
    public static byte maxDifficulty = 5;
    public static String[] textTable;
    public static String message;
    public static String version = "1.0.0";

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    public void pauseApp() { }

    private static void loadStrings() {
        textTable = Collision.readLines("/interface.txt");
    }

    /**
     * Upgrades are reset before loadSettings, so stored levels overwrite the reset values and a
     * missing store leaves them at their starting values. All images load in one try block, so one
     * failure skips every image after it. The font loads last, outside that block.
     */
    private void init() {
        GameTables.computeOffsets();
        version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }
        random = new Random();
        loadStrings();
        loadHighScores();
        Racer.resetUpgrades();
        loadSettings();
        loading = false;
        try {
            menuIcons = Image.createImage("/images/menuicons.png");
            menuIconWidth = menuIcons.getWidth() / 2;
            menuIconHeight = menuIcons.getHeight();
            softKeyImage = Image.createImage("/images/soft.png");
            buttonImage = Image.createImage("/images/button.png");
            largeButtonImage = Image.createImage("/images/button1.png");
            // Menu buttons take their size from button.png.
            Menu.itemHeight = buttonImage.getHeight();
            Menu.itemWidth = buttonImage.getWidth();
            // Horizontal offset that centres the normal button over the large one; for example,
            // widths 100 and 80 give 10.
            buttonOffsetX = (largeButtonImage.getWidth() - buttonImage.getWidth()) / 2;
            Image.createImage("/images/upgrade.png");
            Image.createImage("/images/star.png");
            edgeImage = Image.createImage("/images/edge.png");
            linkImage = Image.createImage("/images/link.png");
            briefingImage = Image.createImage("/briefing.png");
            backgroundImage = Image.createImage("/night/fary.png");
            spriteSheet = Image.createImage("/images/sp9.png");
            // Sprite-sheet icons are iconSize wide, with iconSize taken from the sheet's height.
            iconSize = spriteSheet.getHeight();
        } catch (Exception e) {
        }
        loadFont();
    }

    /**
     * Runs only once: splash stage 1 is shown while init and loadMenu run, then stage 2 for 2
     * seconds, then the intro for 2 seconds, and finally menu page 38. The sleeps block the thread
     * that called startApp.
     */
    public void startApp() {
        if (!started) {
            display = Display.getDisplay(this);
            mainCanvas = new MainCanvas(this);
            // The splash images must be loaded before stage 1 is painted, because that paint reads
            // splashImages[0].
            mainCanvas.loadSplash();
            showingPanel = false;
            mainCanvas.splashStage = 1;
            display.setCurrent(mainCanvas);
            mainCanvas.refresh();
            init();
            mainCanvas.loadMenu();
            started = true;
            showingPanel = false;
            mainCanvas.splashStage = 2;
            mainCanvas.refresh();
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
            mainCanvas.splashStage = 0;
            mainCanvas.refresh();
            try {
                Thread.sleep(2000L);
            } catch (Exception e2) {
            }
            mainCanvas.clearSplash();
            mainCanvas.setMenuPage(38);
            mainCanvas.refresh();
        }
    }

    /**
     * Caps the size at 240 by 320 and sets the panel to 60% of the height, for example 176x220
     * gives a panel of 132 and 360x640 becomes 240x320 with a panel of 192.
     */
    public static void setScreenSize(int w, int h) {
        if (w > 240) {
            w = 240;
        }
        if (h > 320) {
            h = 320;
        }
        panelHeight = (h * 6) / 10;
        screenWidth = w;
        halfScreenWidth = w / 2;
        screenHeight = h;
    }

    /**
     * Resets and saves the upgrades but keeps level and score, then starts the current level.
     */
    public final void restartGame() {
        Racer.resetUpgrades();
        saveSettings();
        beginLevel();
    }

    /**
     * Shows the level's intro text from slot 18 + 2 * level (for example level 2 gives 22) on the
     * loading panel. It then schedules startGameLoop 500 ms later.
     */
    public final void beginLevel() {
        message = textTable[18 + (level << 1)];
        showingPanel = true;
        paused = false;
        playing = true;
        mainCanvas.refresh();
        mainCanvas.startLoadTimer();
    }

    /**
     * Runs on the Timer thread: it cancels the timer, creates a fresh game view and marks the game
     * as running before loading starts.
     */
    public final void startGameLoop() {
        mainCanvas.stopLoadTimer();
        gameView = new GameScreen(this);
        inGame = true;
        // Heavy preparation runs off the UI thread. playing is cleared only after loadAssets()
        // finishes.
        new Thread() {
            public final void run() {
                gameView.loadAssets();
                playing = false;
                display.setCurrent(gameView);
                gameView.requestRepaint();
                gameView.startGame();
            }
        }.start();
    }

    /**
     * The first line of font.txt lists the font's characters, matched with the width table. If
     * loading fails, the error is printed and font stays unset.
     */
    private static void loadFont() {
        DataReader reader = new DataReader("/font.txt");
        try {
            String chars = reader.readLine();
            reader.close();
            font = new TextMetrics("/images/mfont.png", chars, 5, 14, GameTables.charWidths, 0, 2);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("E:").append(e.toString()).toString());
        }
    }

    /**
     * Returns a value from min to max, both included; for example (-3, 3) gives 7 possible values,
     * -3..3. When min equals max the random source is not used.
     */
    public static int randomRange(int min, int max) {
        if (min == max) {
            return min;
        }
        return min + (Math.abs(random.nextInt()) % ((max - min) + 1));
    }

    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Reads five longs when the store holds data. On any error, scores not yet read keep their
     * current values.
     */
    public static void loadHighScores() {
        Storage storage = new Storage("records", "RECORDS");
        try {
            storage.open();
            if (!storage.isEmpty()) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = storage.readLong();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the header and then the five scores in table order, which is the order loadHighScores
     * reads them.
     */
    public static void saveHighScores() {
        try {
            Storage storage = new Storage("records", "RECORDS");
            storage.writeHeader("RECORDS");
            for (int i = 0; i < 5; i++) {
                storage.write(highScores[i]);
            }
            storage.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stored values are clamped: difficulty to 0..maxDifficulty and opponent to 1..maxOpponent.
     * score, level and stars are not checked.
     */
    public static void loadSettings() {
        try {
            Storage storage = new Storage("settings", "SETTINGS");
            storage.open();
            if (!storage.isEmpty()) {
                // The read order must match what saveSettings writes: difficulty, sound, opponent,
                // score, level, then three upgrade levels.
                difficultyLevel = storage.readByte();
                soundOn = storage.readBoolean();
                if (difficultyLevel > maxDifficulty) {
                    difficultyLevel = maxDifficulty;
                }
                if (difficultyLevel < 0) {
                    difficultyLevel = 0;
                }
                opponent = storage.readByte();
                if (opponent > maxOpponent) {
                    opponent = maxOpponent;
                }
                if (opponent < 1) {
                    opponent = 1;
                }
                score = storage.readInt();
                level = storage.readByte();
                for (int i = 0; i < 3; i++) {
                    Racer.upgradeLevels[i] = storage.readByte();
                }
            }
        } catch (Exception e) {
        }
        // Runs even when the store is empty or reading fails, so gameSpeed always follows the
        // current difficultyLevel.
        gameSpeed = gameSpeeds[difficultyLevel];
    }

    /**
     * Writes the fields in the order loadSettings reads them back.
     */
    public static void saveSettings() {
        try {
            Storage storage = new Storage("settings", "SETTINGS");
            storage.writeHeader("SETTINGS");
            storage.write(difficultyLevel);
            storage.write(soundOn);
            storage.write(opponent);
            storage.write(score);
            storage.write(level);
            for (int i = 0; i < 3; i++) {
                storage.write(Racer.upgradeLevels[i]);
            }
            storage.close();
        } catch (Exception e) {
        }
    }

    /**
     * With {500,200,100,50,10} and a score of 150, pos climbs from 4 to 1 and then steps back to
     * 2. The entries 100 and 50 shift down and 10 drops off, giving {500,200,150,100,50}.
     */
    public static void addHighScore() {
        int pos = 4;
        boolean found = false;
        // walk up the descending table while the new score beats the entry
        while (pos >= 0 && score > highScores[pos]) {
            pos--;
            found = true;
        }
        // A score that does not beat the last entry, including a tie, leaves the table unchanged
        // and unsaved.
        if (found) {
            pos++;
            for (int i = 4; i > pos; i--) {
                highScores[i] = highScores[i - 1];
            }
            highScores[pos] = score;
            saveHighScores();
        }
    }

    /**
     * Shows the panel and pauses the game at once. A background thread then frees the level's
     * assets and calls finishLevel. The action is kept in the static selectedItem so the thread
     * can read it.
     */
    public final void leaveRace(int action) {
        showingPanel = true;
        paused = true;
        selectedItem = action;
        gameView.pauseGame();
        new Thread() {
            public final void run() {
                gameView.releaseAssets();
                inGame = false;
                System.gc();
                showingPanel = false;
                finishLevel(selectedItem);
                mainCanvas.refresh();
            }
        }.start();
    }

    /**
     * Switches back to the main canvas. -1 builds the result message and sets resultScreen, and -2
     * sets game over. Any negative action shows the panel so MainCanvas handles the next key. A
     * non-negative action opens that menu page instead. Exceptions from the game view are ignored.
     */
    public final void finishLevel(int action) {
        try {
            gameView.visible = true;
            gameView.pauseGame();
        } catch (Exception e) {
        }
        display.setCurrent(mainCanvas);
        if (action < 0) {
            if (action == -1) {
                // Each level has its own result text, in slot 19 + 2 * level.
                message = new StringBuffer().append(textTable[19 + (level << 1)]).append(GameScreen.score).append(".").toString();
                MainCanvas.resultScreen = true;
            } else {
                if (action == -2) {
                    message = textTable[47];
                    MainCanvas.gameOver = true;
                }
            }
            showingPanel = true;
            playing = false;
            paused = false;
        } else {
            mainCanvas.setMenuPage(action);
        }
        mainCanvas.refresh();
    }

    /**
     * Shows the existing game view again and restarts it, without reloading assets.
     */
    public final void showGameView() {
        display.setCurrent(gameView);
        gameView.startGame();
        gameView.requestRepaint();
    }

    /**
     * Draws the soft-key background with one icon centred on it. menuIcons holds two icon columns,
     * picked by idx. For example, a 30-pixel key and a 20-pixel icon put the icon 5 pixels in.
     */
    public static void drawMenuIcon(Graphics g, int idx, int x, int y) {
        g.drawImage(softKeyImage, x, y, 0);
        g.drawRegion(menuIcons, idx * menuIconWidth, 0, menuIconWidth, menuIconHeight, 0, x + ((softKeyImage.getWidth() - menuIconWidth) / 2), y + ((softKeyImage.getHeight() - menuIconHeight) / 2), 0);
    }

    public static boolean hasProgress() {
        if (level <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Sends the first two action labels through the listener, but only while loading is true and
     * the listener reports it is ready.
     */
    public final void handleMenu() {
        if (loading && isCommandReady()) {
            commandListener.send(this.actionLabels[0], this.actionLabels[1]);
        }
    }

    public final boolean isCommandReady() {
        return commandListener.isReady();
    }
}
