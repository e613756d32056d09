/*
 * Checks the rules the jobs rest on, one group at a time: Storage order and the empty store,
 * TextMetrics wrapping, DataReader and ItemList parsing, Collision edges, Menu hiding, Racer hits
 * and charges, high-score insertion and the clamping of loaded settings. It starts the MIDlet
 * through Phone, because the font, text table, menu and record stores come from it. Several tests
 * put shared static fields back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, each group through the program's own classes.
 */
public class RulesTest {
    /**
     * Shares the one MIDlet with JobsTest, whichever class runs first.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void storageReadsBackInWriteOrderAndKnowsAnEmptyStore() throws Exception {
        // The header passed to the constructor is not kept. writeHeader starts the record, close
        // replaces the store with it, and a new Storage reads it back through open, which skips
        // the header.
        Storage storage = new Storage("order", "ORDER");
        storage.writeHeader("ORDER");
        storage.write(1234567890123L);
        storage.write(-7);
        storage.write((byte) 3);
        storage.write(true);
        storage.close();
        Storage again = new Storage("order", "ORDER");
        again.open();
        assertFalse(again.isEmpty());
        assertEquals(1234567890123L, again.readLong());
        assertEquals(-7, again.readInt());
        assertEquals(3, again.readByte());
        assertTrue(again.readBoolean());
        // A name never written: open creates the store with no records, so no input is made and
        // isEmpty is true.
        Storage empty = new Storage("never-written", "X");
        empty.open();
        assertTrue(empty.isEmpty());
    }

    @Test
    public void textWrapsAtSpacesAndKeepsALongWordWhole() {
        // 'a' is glyph 64 of the font, 8 wide; a space is 5
        TextMetrics font = Midlet.font;
        // With no gap between glyphs, "aa aa" is 8+8+5+8+8 = 37 and fits exactly, while one more
        // word passes 37. The six-letter word, 48 wide, stays whole on its own line past width 20.
        assertArrayEquals(new String[] {"aa aa", "aa"}, font.splitText("aa aa aa", 37));
        assertArrayEquals(new String[] {"aaaaaa", "aa"}, font.splitText("aaaaaa aa", 20));
        assertEquals(1, TextMetrics.count(font.splitText("aa", 100)));
    }

    @Test
    public void readersParseNumbersLinesAndMenuItems() throws Exception {
        // readValue and readByte skip the whitespace between the numbers at the start of the level
        // map.
        DataReader map = new DataReader("/maps/level0.mug");
        assertEquals(10, map.readValue());
        assertEquals(40, map.readValue());
        assertEquals(0, map.readByte());
        map.close();
        // The first line is a dash, and the second equals textTable[1].
        DataReader text = new DataReader("/interface.txt");
        assertEquals("-", text.readLine());
        assertEquals(Midlet.textTable[1], text.readLine());
        text.close();
        assertEquals(49, Midlet.textTable.length);
        // A trailing bar counts as one more item, so there are three, and item 3 is the empty
        // string after the last bar.
        assertEquals(3, ItemList.countItems("New game|Continue|"));
        assertEquals("Continue", ItemList.getItem("New game|Continue|", 2));
        assertEquals("", ItemList.getItem("New game|Continue|", 3));
        // 9 < 0+10 on both axes, so one pixel is shared. At x2 = 10, the test x2 < x1 + w1 becomes
        // 10 < 10 and fails.
        assertTrue(Collision.overlaps(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse("touching edges", Collision.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
    }

    @Test
    public void menuHidesItemsByGameStateAndProgress() throws Exception {
        // isHidden's answers follow inGame and level as they change, so both are set directly and
        // restored in finally.
        Menu menu = Phone.menu();
        byte level = Midlet.level;
        try {
            Midlet.inGame = false;
            Midlet.level = 0;
            assertTrue("Continue without progress", menu.isHidden(2));
            assertTrue("Quit race out of a race", menu.isHidden(15));
            assertFalse(menu.isHidden(13));
            Midlet.level = 2;
            assertFalse("Continue with progress", menu.isHidden(2));
            Midlet.inGame = true;
            assertTrue("New game in a race", menu.isHidden(1));
            assertTrue("Exit in a race", menu.isHidden(13));
            assertTrue("Opponent in a race", menu.isHidden(9));
            assertFalse(menu.isHidden(15));
        } finally {
            Midlet.inGame = false;
            Midlet.level = level;
        }
    }

    @Test
    public void racerHitsBrakesBoostsAndSpendsCharges() {
        // resetUpgrades first, so the numbers below do not depend on upgrades bought in JobsTest.
        Racer.resetUpgrades();
        Racer r = new Racer(null, 0, 3, 3);
        r.nitro = 10;
        // A hit of 9 with nitro 10 takes 6 from nitro, leaving 4, and 3 from health, leaving 72,
        // and sets state 3. With nitro 0 the full 9 comes off health: 72 to 63.
        r.hit(9);
        assertEquals("two thirds from nitro", 4, r.nitro);
        assertEquals("a third from health", 72, r.health);
        assertEquals(3, r.state);
        r.nitro = 0;
        r.hit(9);
        assertEquals(63, r.health);
        r.nitroCharges = 0;
        r.state = 0;
        // With no nitro charge, brake with true leaves state 0 and with false sets state 4. With
        // one charge, true spends it and sets boosting.
        r.brake(30, true);
        assertEquals("no boost without a charge", 0, r.state);
        r.brake(30, false);
        assertEquals(4, r.state);
        r.nitroCharges = 1;
        r.brake(30, true);
        assertEquals(0, r.nitroCharges);
        assertTrue(r.boosting);
        // useCharge takes one of three charges, leaving 2, and refuses while actionTimer runs.
        // With the timer at 0 and no charges it also refuses.
        assertTrue(r.useCharge());
        assertEquals(2, r.charges);
        assertFalse("a charge still running", r.useCharge());
        r.actionTimer = 0;
        r.charges = 0;
        assertFalse("none left", r.useCharge());
    }

    @Test
    public void highScoreGoesInPlaceAndATieBelow() {
        // The table and score are saved first, then restored and saved again in finally, so the
        // stored high scores end as they began.
        long[] saved = (long[]) Midlet.highScores.clone();
        int score = Midlet.score;
        try {
            Midlet.highScores = new long[] {500, 200, 100, 50, 10};
            Midlet.score = 150;
            // 150 goes between 200 and 100, pushing 10 off the end. A second 100 goes below the
            // first one, so the older of two equal scores stays higher. 5 is below every entry and
            // changes nothing.
            Midlet.addHighScore();
            assertArrayEquals(new long[] {500, 200, 150, 100, 50}, Midlet.highScores);
            Midlet.score = 100;
            Midlet.addHighScore();
            assertArrayEquals(new long[] {500, 200, 150, 100, 100}, Midlet.highScores);
            Midlet.score = 5;
            Midlet.addHighScore();
            assertArrayEquals(new long[] {500, 200, 150, 100, 100}, Midlet.highScores);
        } finally {
            Midlet.highScores = saved;
            Midlet.score = score;
            Midlet.saveHighScores();
        }
    }

    @Test
    public void settingsAreClampedOnLoad() throws Exception {
        // Writes a settings record field by field for loadSettings, starting with a difficulty
        // byte of 9. Loading must clamp it to 5, giving gameSpeed 40 as in job11, with opponent
        // coming out 1.
        Storage storage = new Storage("settings", "SETTINGS");
        storage.writeHeader("SETTINGS");
        storage.write((byte) 9);
        storage.write(true);
        storage.write((byte) 0);
        storage.write(0);
        storage.write((byte) 0);
        for (int i = 0; i < 3; i++) {
            storage.write((byte) 0);
        }
        storage.close();
        Midlet.loadSettings();
        assertEquals(5, Midlet.difficultyLevel);
        assertEquals(40, Midlet.gameSpeed);
        assertEquals(1, Midlet.opponent);
        // A valid difficulty is saved over the out-of-range record for later tests.
        Midlet.difficultyLevel = 3;
        Midlet.saveSettings();
    }
}
