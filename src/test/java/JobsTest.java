import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game, in the order a player meets them, on one MIDlet started in Headless.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Phone.start returns at once if another test class already started the MIDlet, so every class
     * in the JVM works on the same one.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Presses down until the cursor reaches item, giving up after ten presses, then asserts it
     * arrived and selects it with fire. The walk skips hidden items and wraps (see job03), so the
     * target must be visible and within ten steps.
     */
    private static void openMainMenuItem(int item) throws Exception {
        for (int i = 0; i < 10 && Phone.menu().cursor != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, Phone.menu().cursor);
        Phone.press(Phone.FIRE);
    }

    /** From the in-race menu: Quit race, Yes, and the main menu out of the race. */
    private static void quitRace() throws Exception {
        // Item 15 is Quit race in the in-race menu. Selecting it opens a page with its cursor on
        // 22, where the left soft key answers Yes.
        openMainMenuItem(15);
        assertEquals(22, Phone.menu().cursor);
        Phone.press(Phone.SOFT_LEFT);
        // Leaving the race does not finish within the key press, so poll until inGame is off and
        // the main menu has its cursor on item 1.
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !Midlet.inGame && Phone.menu().cursor == 1;
            }
        }, 10);
    }

    @Test
    public void job01_startShowsSplashesThenTheSoundDialog() {
        // splash 1 stays only while init runs, which may be shorter than one look
        Phone.startSequence.removeElement("splash1");
        // What remains must be exactly these stages in this order. Phone.start records a stage
        // only when it differs from the last one seen, and menu38 is the page current when start
        // returned: the sound dialog.
        assertEquals("[splash2, splash0, menu38]", Phone.startSequence.toString());
    }

    @Test
    public void job02_soundDialogTurnsSoundOnAndOpensTheMainMenu() throws Exception {
        // On the sound dialog the left soft key turns sound on and opens the main menu, cursor on
        // item 1.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Midlet.soundOn);
        assertEquals(1, Phone.menu().cursor);
        // Clearing the field before loadSettings proves the true value came from the saved record.
        Midlet.soundOn = false;
        Midlet.loadSettings();
        assertTrue("saved", Midlet.soundOn);
    }

    @Test
    public void job03_menuWalksVisibleItemsOnly() throws Exception {
        // With no progress, Continue (2) is hidden, so down from 1 lands on 3. Two ups pass 1 and
        // wrap to Exit (13), skipping Quit race (15), which is hidden out of a race. Down from 13
        // wraps back to 1.
        Menu menu = Phone.menu();
        menu.setCursor(1);
        Phone.press(Phone.DOWN);
        assertEquals("Continue is hidden with no progress", 3, menu.cursor);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("Exit, past the hidden Quit race", 13, menu.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.cursor);
    }

    @Test
    public void job04_newGameResetsProgressAndShowsTheBriefing() throws Exception {
        // Nonzero values are set first, so the zero asserts show that New game reset them.
        Midlet.score = 99;
        Racer.upgradeLevels[0] = 2;
        openMainMenuItem(1);
        assertEquals(0, Midlet.score);
        assertEquals(0, Racer.upgradeLevels[0]);
        assertEquals(Midlet.textTable[18], Midlet.message);
        assertTrue("briefing shown", Midlet.showingPanel);
        // enterRace passes the briefing and waits out the countdown. After it the panel is gone
        // and the race has its racers array.
        GameScreen game = Phone.enterRace();
        assertFalse(Midlet.showingPanel);
        assertNotNull(Phone.get(game, "racers"));
    }

    @Test
    public void job05_raceDrivesSteersBoostsAndFires() throws Exception {
        // Runs in the race job04 left; racer 0 is the player.
        GameScreen game = (GameScreen) Phone.current();
        Racer player = ((Racer[]) Phone.get(game, "racers"))[0];
        // With no key held, the player must already have a negative velY after 300 ms; the assert
        // message calls this driving forward.
        Thread.sleep(300);
        assertTrue("drives forward by itself", player.velY < 0);
        int x = player.posX;
        // Press and release go straight to the GameScreen so the key stays held 150 ms, long
        // enough for ticks to change posX.
        game.keyPressed(Phone.RIGHT);
        Thread.sleep(150);
        game.keyReleased(Phone.RIGHT);
        assertTrue("steers right", player.posX > x);
        int nitro = player.nitroCharges;
        // A short press of up must spend exactly one nitro charge.
        game.keyPressed(Phone.UP);
        Thread.sleep(100);
        game.keyReleased(Phone.UP);
        assertEquals("boost spends a nitro charge", nitro - 1, player.nitroCharges);
        // Sleep so the boost's state is set, then wait up to five seconds for the player to leave
        // state 4 before the fire check.
        Thread.sleep(400);
        Phone.waitFor("the boost to end", new Phone.Condition() {
            public boolean holds() {
                return player.state != 4;
            }
        }, 5);
        int charges = player.charges;
        // Fire held 100 ms must spend exactly one charge.
        game.keyPressed(Phone.FIRE);
        Thread.sleep(100);
        game.keyReleased(Phone.FIRE);
        assertEquals("fire uses a charge", charges - 1, player.charges);
    }

    @Test
    public void job06_wonRaceGivesTheUpgradeScreenAndTheNextLevel() throws Exception {
        // Holds up until the race ends. Without a result screen the race was lost, so the left
        // soft key retries and winRace races until one is won.
        Phone.driveToEnd((GameScreen) Phone.current(), Phone.UP);
        if (!MainCanvas.resultScreen) {
            Phone.press(Phone.SOFT_LEFT);
            Phone.winRace();
        }
        assertTrue(Midlet.message.startsWith(Midlet.textTable[19]));
        // Fire moves from the won-race message to the upgrade screen. There, down then fire buys
        // the second upgrade (index 1) and moves on to level 1, whose briefing is textTable[20].
        Phone.press(Phone.FIRE);
        assertFalse("upgrade screen", Midlet.showingPanel);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("a star on top speed", 1, Racer.upgradeLevels[1]);
        assertEquals(1, Midlet.level);
        assertEquals(Midlet.textTable[20], Midlet.message);
        // Leaves level 1's race running for job07.
        Phone.enterRace();
    }

    @Test
    public void job07_lostRaceOffersRetryAndMenu() throws Exception {
        // Health 0 loses the race with no steering; key 0 holds nothing.
        GameScreen game = (GameScreen) Phone.current();
        ((Racer[]) Phone.get(game, "racers"))[0].health = 0;
        Phone.driveToEnd(game, 0);
        assertTrue(MainCanvas.gameOver);
        assertEquals(Midlet.textTable[47], Midlet.message);
        // The left soft key retries the same level, 1, and the race is entered again to test the
        // other answer.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("retries the level", 1, Midlet.level);
        game = Phone.enterRace();
        ((Racer[]) Phone.get(game, "racers"))[0].health = 0;
        Phone.driveToEnd(game, 0);
        // The right soft key leaves game over for the main menu, cursor on item 1.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(MainCanvas.gameOver);
        assertEquals(1, Phone.menu().cursor);
    }

    @Test
    public void job08_continueStartsTheSavedLevel() throws Exception {
        // Zeroing level and then loading shows that the level 1 reached in job06 was saved.
        Midlet.level = 0;
        Midlet.loadSettings();
        assertEquals("progress read back as at a restart", 1, Midlet.level);
        // The cursor is reset to 1 so the walk down reaches Continue (2), which starts level 1
        // with its briefing.
        Phone.menu().setCursor(1);
        openMainMenuItem(2);
        assertEquals(Midlet.textTable[20], Midlet.message);
        Phone.enterRace();
    }

    @Test
    public void job09_pauseResumesAndQuits() throws Exception {
        final GameScreen game = (GameScreen) Phone.current();
        // The right soft key pauses into the in-race menu, cursor on Continue (2).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the in-race menu", Phone.SHOWS_MENU, 5);
        assertEquals("Continue", 2, Phone.menu().cursor);
        // one steering step of the rival by hand, the player holding right: the rival lets go
        Racer rival = ((Racer[]) Phone.get(game, "racers"))[1];
        // State 0 and velX 3 give the rival a sideways speed to watch. The private rightHeld is
        // set true, as if the player held right.
        rival.state = 0;
        rival.velX = 3;
        Field held = GameScreen.class.getDeclaredField("rightHeld");
        held.setAccessible(true);
        held.setBoolean(game, true);
        // setRacerAction is called by reflection with 1 and -1 for the rival; velX back to 0 shows
        // the rival did not follow rightHeld.
        Method steer = GameScreen.class.getDeclaredMethod("setRacerAction", new Class[] {int.class, int.class});
        steer.setAccessible(true);
        steer.invoke(game, new Object[] {new Integer(1), new Integer(-1)});
        assertEquals("the rival's steering does not follow the player's keys", 0, rival.velX);
        // Fire on Continue returns to the race. The second wait, which the test calls the game
        // ticking, needs game.visible false before hideNotify is called.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race again", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() == game;
            }
        }, 5);
        Phone.waitFor("the game to tick", new Phone.Condition() {
            public boolean holds() {
                return !game.visible;
            }
        }, 5);
        // Calling hideNotify directly must pause to the menu; the race is then quit so job10
        // starts from the main menu.
        game.hideNotify();
        Phone.waitFor("hidden to pause", Phone.SHOWS_MENU, 5);
        quitRace();
    }

    @Test
    public void job10_lastLevelWonSavesTheHighScore() throws Exception {
        // Level 7 with a score of 100000 is started through Continue. Winning it must show
        // textTable[33] and set night.
        Midlet.level = 7;
        Midlet.score = 100000;
        openMainMenuItem(2);
        Phone.winRace();
        assertTrue("the last level's own result text", Midlet.message.startsWith(Midlet.textTable[33]));
        assertTrue("night", Midlet.night);
        // Fire steps to the textTable[48] message; a second fire opens the high-score table page,
        // 14.
        Phone.press(Phone.FIRE);
        assertTrue(Midlet.message.startsWith(Midlet.textTable[48]));
        Phone.press(Phone.FIRE);
        assertEquals("high-score table", 14, Phone.menu().cursor);
        // The score entered first place above 100000, and progress was reset to level 0.
        assertTrue(Midlet.highScores[0] > 100000);
        assertEquals("progress reset", 0, Midlet.level);
        long best = Midlet.highScores[0];
        // Clearing the entry and reloading proves the table was saved.
        Midlet.highScores[0] = 0;
        Midlet.loadHighScores();
        assertEquals("saved", best, Midlet.highScores[0]);
        // Fire leaves the table for main menu item 4.
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.menu().cursor);
    }

    @Test
    public void job11_settingsChangeAndAreSavedOnBack() throws Exception {
        // Settings is item 3, and its page opens with the cursor on 7.
        Phone.menu().setCursor(1);
        openMainMenuItem(3);
        assertEquals(7, Phone.menu().cursor);
        // Left on the first setting toggles sound; the new value is read after the press, for the
        // check after loading.
        Phone.press(Phone.LEFT);
        boolean sound = Midlet.soundOn;
        // Down to difficulty; two rights give 5 and gameSpeed 40. Down to opponent; one right
        // gives 2. Down then fire goes back to item 3, and that saves the settings.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(5, Midlet.difficultyLevel);
        assertEquals(40, Midlet.gameSpeed);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Midlet.opponent);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.menu().cursor);
        // All three fields are changed in memory before loadSettings, so matching values prove the
        // save.
        Midlet.difficultyLevel = 0;
        Midlet.opponent = 1;
        Midlet.soundOn = !sound;
        Midlet.loadSettings();
        assertEquals(5, Midlet.difficultyLevel);
        assertEquals(2, Midlet.opponent);
        assertEquals(sound, Midlet.soundOn);
    }

    @Test
    public void job12_highScoresAndBack() throws Exception {
        // High scores is item 4 and opens page 14; fire returns to 4.
        Phone.menu().setCursor(1);
        openMainMenuItem(4);
        assertEquals(14, Phone.menu().cursor);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.menu().cursor);
    }

    @Test
    public void job13_aboutAndHelpScrollThreePages() throws Exception {
        Menu menu = Phone.menu();
        // About is item 5 and opens page 20. Three downs leave scrollOffset at 2, so it stops at
        // the third page, and one up gives 1.
        openMainMenuItem(5);
        assertEquals(20, menu.cursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Menu.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(1, Menu.scrollOffset);
        // The left soft key returns to 5. Down and fire open Help, page 21, with scrollOffset back
        // at 0; fire returns to item 6.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(5, menu.cursor);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(21, menu.cursor);
        assertEquals(0, Menu.scrollOffset);
        Phone.press(Phone.FIRE);
        assertEquals(6, menu.cursor);
    }

    @Test
    public void job14_musicPlaysInARaceAndStopsOnPause() throws Exception {
        // Sound is forced on before New game so the race starts music; the SoundPlayer's private
        // player must be STARTED.
        Midlet.soundOn = true;
        Phone.menu().setCursor(1);
        openMainMenuItem(1);
        GameScreen game = Phone.enterRace();
        Object sound = Phone.get(game, "sound");
        assertEquals(Player.STARTED, ((Player) Phone.get(sound, "player")).getState());
        // Pausing closes and drops the player. Fire on Continue makes a new one at once, started
        // even before the race is on screen again.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the in-race menu", Phone.SHOWS_MENU, 5);
        assertNull(Phone.get(sound, "player"));
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, ((Player) Phone.get(sound, "player")).getState());
        Phone.waitFor("the race again", Phone.SHOWS_RACE, 5);
        // Pause again and quit, so the main menu is current for the exit jobs.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the in-race menu", Phone.SHOWS_MENU, 5);
        quitRace();
    }

    @Test
    public void job15_exitAsksAndNoGoesBack() throws Exception {
        // Exit (13) opens a question page, 16, and the right soft key returns to 13.
        openMainMenuItem(13);
        assertEquals(16, Phone.menu().cursor);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, Phone.menu().cursor);
    }

    @Test
    public void job16_exitYesEndsTheMidlet() throws Exception {
        // The cursor is still on Exit, so fire asks again and the left soft key ends the MIDlet.
        // After that, MicroEmulator's MIDletBridge has no context for it.
        Midlet midlet = Phone.canvas().midlet;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
    }
}
