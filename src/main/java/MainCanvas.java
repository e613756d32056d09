/*
 * Main canvas that draws whichever screen is current and routes key presses to it. paint and
 * keyPressed check the same order of states: the shared panel flag (loading, result or game-over
 * text), splash stages 1 and 2, the menu over the intro picture, and the upgrade picker when
 * resultScreen is set. Midlet drives it through static flags and fields it also writes
 * (showingPanel, level, score, resultScreen, gameOver). loadSplash must run before splashStage
 * becomes 1, and loadMenu before the menu branch is painted or keys reach it. A short Timer hands
 * off to the game loop.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullScreenCanvas {
    /**
     * Becomes true on the first paint, after full-screen mode is on and the screen size is
     * recorded, so that setup runs only once.
     */
    private boolean sized;
    public Midlet midlet;
    /**
     * Set by Midlet.finishLevel when a level is won; with the panel hidden it selects the upgrade
     * picker in paint and keyPressed.
     */
    public static boolean resultScreen = false;
    public static boolean gameOver = false;
    private Image introImage;
    private Image[] splashImages;
    private Image upgradeImage;
    private Image frameImage;
    private Image starImage;
    /**
     * Values 1 and 2 show the matching splash image; 0 means the splash is over and keys are
     * handled; any other value makes keyPressed drop keys.
     */
    public byte splashStage;
    private Menu menu;
    /**
     * Page handed to the menu's setCursor at the end of loadMenu.
     */
    public int startPage = 0;
    public Timer timer;
    public TimerTask loadTask;
    /**
     * Highlighted row on the upgrade picker, kept within 0..2. Inside the anonymous Menu below, a
     * plain cursor names the menu's own inherited field, not this one.
     */
    public static int cursor = 0;

    public MainCanvas(Midlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Fills slots 0 and 1 from splash1.png and splash2.png. Any load error is swallowed, so a
     * failed slot stays null.
     */
    public final void loadSplash() {
        try {
            splashImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                splashImages[i] = Image.createImage(new StringBuffer().append("/images/splash").append(i + 1).append(".png").toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the intro picture and the picker images, then builds the menu from its two text
     * resources and jumps to startPage. Image errors are swallowed, so the menu is still built.
     */
    public final void loadMenu() {
        loadIntro();
        try {
            upgradeImage = Image.createImage("/images/upgrade.png");
            frameImage = Image.createImage("/images/ramka.png");
            starImage = Image.createImage("/images/star.png");
        } catch (Exception e) {
        }
        menu = new Menu() {
            {
                // Instance initializer, so the menu is loaded as it is constructed and is ready
                // before setCursor runs.
                load(MainCanvas.this.midlet, "/mainmenu.txt", "/mainmenu.str");
            }

            // When the menu cursor lands on 5 or 6, it resets scrolling to the first of three
            // pages and redirects to page 20 or 21. The height covers eight items and seven gaps;
            // for example, itemHeight 20 and itemGap 4 give 160 + 28 = 188.
            public final void onChange() {
                if (cursor == 5) {
                    this.scrollOffset = 0;
                    this.scrollLimit = 3;
                    this.totalHeight = (itemHeight * 8) + (itemGap * 7);
                    cursor = 20;
                } else if (cursor == 6) {
                    this.scrollOffset = 0;
                    this.scrollLimit = 3;
                    this.totalHeight = (itemHeight * 8) + (itemGap * 7);
                    cursor = 21;
                }
            }

            // Adds scrolling text to pages whose group is 5 or 6, picking one of three strings by
            // scrollOffset. The third page of group 6 also lists three icons with their labels.
            // Every page then gets the soft-key icon at bottom left and a page counter at the
            // bottom centre.
            public final void paintExtra(Graphics g) {
                int bonusY = 0;
                String t = "";
                if (itemGroups[cursor] == 5) {
                    if (this.scrollOffset == 0) {
                        // The first text page puts the version between two table strings.
                        t = new StringBuffer().append(Midlet.textTable[35]).append(Midlet.version).append(Midlet.textTable[36]).toString();
                    } else if (this.scrollOffset == 1) {
                        t = Midlet.textTable[37];
                    } else if (this.scrollOffset == 2) {
                        t = Midlet.textTable[38];
                    }
                    Midlet.font.drawWrapped(g, t, Midlet.screenWidth / 2, originY, Midlet.screenWidth - 10, 1, false);
                } else if (itemGroups[cursor] == 6) {
                    if (this.scrollOffset == 0) {
                        t = Midlet.textTable[39];
                    } else if (this.scrollOffset == 1) {
                        t = Midlet.textTable[41];
                    } else if (this.scrollOffset == 2) {
                        t = Midlet.textTable[40];
                        // The icon list starts two font lines below the text's origin.
                        bonusY = originY + (Midlet.font.lineHeight * 2);
                        // Left edge is the x that centres a menu button, so the icons line up with
                        // the buttons.
                        int x = (Midlet.screenWidth - Menu.itemWidth) / 2;
                        for (int i = 1; i < 4; i++) {
                            // Sprite-sheet columns 1..3 are drawn, each paired with labels
                            // textTable[13]..textTable[15].
                            g.drawRegion(Midlet.spriteSheet, i * Midlet.iconSize, 0, Midlet.iconSize, Midlet.iconSize, 0, x, bonusY, 0);
                            // The label is centred vertically against the icon: with iconSize 16
                            // and lineHeight 12 it sits 2 pixels lower.
                            Midlet.font.drawString(g, new StringBuffer().append(" - ").append(Midlet.textTable[12 + i]).toString(), x + 2 + Midlet.iconSize, bonusY + ((Midlet.iconSize - Midlet.font.lineHeight) / 2), 0, false);
                            bonusY += 1 + Midlet.iconSize;
                        }
                    }
                    Midlet.font.drawWrapped(g, t, Midlet.screenWidth / 2, originY, Midlet.screenWidth - 10, 1, false);
                }
                Midlet.drawMenuIcon(g, 0, 5, (Midlet.screenHeight - 5) - Midlet.softKeyImage.getHeight());
                // The counter shows scrollOffset + 1 out of scrollLimit, for example 2/3.
                Midlet.font.drawString(g, new StringBuffer().append("^ _ ").append(this.scrollOffset + 1).append("/").append(this.scrollLimit).toString(), Midlet.screenWidth / 2, (Midlet.screenHeight - 5) - Midlet.font.lineHeight, 1, false);
            }

            // Action 15 is locked outside a game and action 13 is locked during a game; every
            // other action stays open.
            public final boolean isLocked(int action) {
                if (action == 15 && !Midlet.inGame) {
                    return true;
                }
                if (action == 13 && Midlet.inGame) {
                    return true;
                }
                return false;
            }
        };
        this.menu.setCursor(this.startPage);
    }

    private void loadIntro() {
        try {
            this.introImage = Image.createImage("/intro.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops both splash references so the images can be reclaimed. An error, such as the array
     * never having been made, is swallowed.
     */
    public final void clearSplash() {
        try {
            for (int i = 0; i < 2; i++) {
                this.splashImages[i] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps the key, then checks the same states in the same order as paint. It repaints afterwards
     * in every state except a running splash.
     */
    public final void keyPressed(int keyCode) {
        int action = KeyMapper.mapKey(keyCode, this);
        if (Midlet.showingPanel) {
            // On the result panel any key hides it. At level 7, level becomes 8, the level score
            // is added to the total and the panel reopens to show it. At level 8 the score goes
            // into the high-score table, upgrades reset, settings save and the menu opens at page
            // 14. At any other level resultScreen stays true, so the upgrade picker appears next.
            if (resultScreen) {
                Midlet.showingPanel = false;
                if (Midlet.level == 7) {
                    Midlet.level++;
                    Midlet.showingPanel = true;
                    Midlet.score += GameScreen.score;
                    Midlet.message = new StringBuffer().append(Midlet.textTable[48]).append(Midlet.score).append(".").toString();
                } else if (Midlet.level == 8) {
                    Midlet.addHighScore();
                    Racer.resetUpgrades();
                    Midlet.saveSettings();
                    resultScreen = false;
                    setMenuPage(14);
                }
            } else if (gameOver) {
                // Fire or the left soft key replays the same level; the right soft key returns to
                // menu page 1.
                if (action == KeyMapper.fire || action == KeyMapper.softLeft) {
                    gameOver = false;
                    this.midlet.beginLevel();
                } else if (action == KeyMapper.softRight) {
                    Midlet.showingPanel = false;
                    gameOver = false;
                    setMenuPage(1);
                }
            }
        } else if (this.splashStage == 0) {
            // Up and down wrap around the three rows; for example, up from row 0 goes to row 2.
            // Fire buys one star for the row, moves to the next level, banks the level score,
            // saves and starts that level.
            if (resultScreen) {
                if (action == KeyMapper.up) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 2;
                    }
                } else if (action == KeyMapper.down) {
                    cursor++;
                    if (cursor > 2) {
                        cursor = 0;
                    }
                } else if (action == KeyMapper.fire && Racer.upgradeLevels[cursor] < 5) {
                    Racer.upgradeLevels[cursor]++;
                    Midlet.level++;
                    Midlet.score += GameScreen.score;
                    refresh();
                    Midlet.saveSettings();
                    resultScreen = false;
                    this.midlet.beginLevel();
                }
            } else if (this.menu.cursor > 0) {
                this.menu.onKey(action);
            }
        } else {
            // Keys pressed while a splash is shown are dropped with no repaint.
            return;
        }
        refresh();
    }

    public final void refresh() {
        repaint();
    }

    public final void paint(Graphics g) {
        // Full-screen mode is switched on before the size is read. setScreenSize then caps the
        // stored size at 240 by 320.
        if (!this.sized) {
            setFullScreen(true);
            if (!this.sized) {
                Midlet.screenWidth = getWidth();
                Midlet.screenHeight = getHeight();
            }
            Midlet.setScreenSize(getWidth(), getHeight());
            this.sized = true;
        }
        if (Midlet.showingPanel) {
            LoadingScreen.drawLoading(g);
        } else if (this.splashStage >= 1 && this.splashStage <= 2) {
            g.setColor(0);
            g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            g.drawImage(this.splashImages[this.splashStage - 1], (Midlet.screenWidth - this.splashImages[this.splashStage - 1].getWidth()) / 2, (Midlet.screenHeight - this.splashImages[this.splashStage - 1].getHeight()) / 2, 0);
        } else if (!resultScreen) {
            // Without an intro picture, a black fill is drawn instead.
            if (this.introImage != null) {
                g.drawImage(this.introImage, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (this.menu.cursor > 0) {
                this.menu.draw(g);
            }
        } else {
            // Upgrade picker: a title, then three framed rows, each with an icon, a name and a
            // five-star rating.
            g.setColor(0);
            g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            int i = 0;
            // upgrade.png is a strip of three equal-width icons; row i draws column i.
            int imgW = this.upgradeImage.getWidth() / 3;
            int imgH = this.upgradeImage.getHeight();
            Midlet.font.drawString(g, Midlet.textTable[12], Midlet.screenWidth / 2, 30, 1, false);
            // The first row starts 35 + lineHeight pixels below the title's y of 30; with
            // lineHeight 14 that is 79.
            int itemY = 30 + (5 + Midlet.font.lineHeight + 30);
            for (i = 0; i < 3; i++) {
                g.drawImage(this.frameImage, 15, itemY, 0);
                g.drawRegion(this.upgradeImage, imgW * i, 0, imgW, imgH, 0, 27, itemY + 9, 0);
                Midlet.font.drawString(g, Midlet.textTable[44 + i], 15 + this.frameImage.getWidth() + 8, itemY + 5, 0, false);
                // star.png holds two halves. The right half is drawn for the first
                // upgradeLevels[i] stars and the left half for the rest, each step being half the
                // image width plus 1.
                for (int j = 0; j < 5; j++) {
                    if (j < Racer.upgradeLevels[i]) {
                        g.drawRegion(this.starImage, this.starImage.getWidth() / 2, 0, this.starImage.getWidth() / 2, this.starImage.getHeight(), 0, 15 + this.frameImage.getWidth() + 8 + (j * ((this.starImage.getWidth() / 2) + 1)), (itemY + this.frameImage.getHeight()) - 5 - this.starImage.getHeight(), 0);
                    } else {
                        g.drawRegion(this.starImage, 0, 0, this.starImage.getWidth() / 2, this.starImage.getHeight(), 0, 15 + this.frameImage.getWidth() + 8 + (j * ((this.starImage.getWidth() / 2) + 1)), (itemY + this.frameImage.getHeight()) - 5 - this.starImage.getHeight(), 0);
                    }
                }
                // The highlighted row gets a white outline slightly larger than its frame.
                if (i == cursor) {
                    g.setColor(255, 255, 255);
                    g.drawRect(2, itemY - 2, Midlet.screenWidth - 5, this.frameImage.getHeight() + 3);
                }
                // Rows step down by the frame height plus 5.
                itemY += this.frameImage.getHeight() + 5;
            }
        }
    }

    public final void setMenuPage(int item) {
        this.menu.setCursor(item);
    }

    /**
     * After 500 ms the Timer thread calls startGameLoop, which calls stopLoadTimer in turn. Each
     * call makes a new Timer and overwrites the previous one.
     */
    public final void startLoadTimer() {
        this.loadTask = new TimerTask() {
            public final void run() {
                midlet.startGameLoop();
            }
        };
        this.timer = new Timer();
        this.timer.schedule(this.loadTask, 500L);
    }

    /**
     * Cancels the Timer made by the last startLoadTimer, so it must come after that call.
     */
    public final void stopLoadTimer() {
        this.timer.cancel();
    }
}
