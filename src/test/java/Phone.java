/*
 * Test harness around MicroEmulator. start runs the Headless host on its own thread with an
 * in-memory record store and the system class loader. It then polls Midlet.display until the main
 * canvas shows a menu page, logging the splash stages it saw on the way. The other methods read
 * private fields by reflection, send keys to whichever Displayable is current, and poll conditions
 * with a time limit. enterRace, driveToEnd and winRace combine these into race steps. All state is
 * static, so every test class in the JVM shares one MIDlet.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host, and presses keys on the
 * Displayable that is current, as the phone does.
 */
public final class Phone {
    /**
     * 50, 56, 52, 54 and 53 are the MIDP codes of number keys 2, 8, 4, 6 and 5; the soft keys are
     * negative codes.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** What the screen showed while the MIDlet started: splash stages, then the menu page. */
    public static final Vector startSequence = new Vector();
    /**
     * Checked and set under the class lock, so a second call from another test class returns
     * without starting a second host.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Headless runs on its own thread so this thread is free to poll the display.
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
            }
        }.start();
        // Polls every 50 ms, up to 200 times, which is about 10 s. Each look records splash plus
        // splashStage, or menu plus the cursor once a menu exists with a cursor above 0. A value
        // equal to the last one is not added again.
        for (int i = 0; i < 200; i++) {
            if (Midlet.display != null && Midlet.display.getCurrent() instanceof MainCanvas) {
                MainCanvas canvas = (MainCanvas) Midlet.display.getCurrent();
                String seen = "splash" + canvas.splashStage;
                Object menu = get(canvas, "menu");
                if (menu != null && ((Menu) menu).cursor > 0) {
                    seen = "menu" + ((Menu) menu).cursor;
                }
                if (startSequence.isEmpty() || !startSequence.lastElement().equals(seen)) {
                    startSequence.addElement(seen);
                }
                // Returns at the first menu page seen, leaving the MIDlet on it for the tests.
                if (seen.startsWith("menu")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not reach its menu: " + startSequence);
    }

    /**
     * Only fields declared by the object's own class are found, private included. A name declared
     * only in a superclass throws NoSuchFieldException.
     */
    public static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static Displayable current() {
        return Midlet.display.getCurrent();
    }

    public static MainCanvas canvas() {
        return (MainCanvas) Midlet.display.getCurrent();
    }

    public static Menu menu() throws Exception {
        return (Menu) get(canvas(), "menu");
    }

    public static void press(int key) {
        Displayable d = current();
        // A GameScreen gets the press and the release together, a MainCanvas only the press. Any
        // other current Displayable fails the cast.
        if (d instanceof GameScreen) {
            ((GameScreen) d).keyPressed(key);
            ((GameScreen) d).keyReleased(key);
        } else {
            ((MainCanvas) d).keyPressed(key);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static final Condition SHOWS_MENU = new Condition() {
        public boolean holds() {
            return current() instanceof MainCanvas;
        }
    };

    public static final Condition SHOWS_RACE = new Condition() {
        public boolean holds() {
            return current() instanceof GameScreen;
        }
    };

    /**
     * The condition is checked before each sleep, so one that already holds returns at once. After
     * seconds have passed, an AssertionError names what was awaited.
     */
    public static void waitFor(String what, Condition c, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the race of a level to be on screen, its briefing passed with a key. */
    public static GameScreen enterRace() throws Exception {
        // The race screen with playing still false is the briefing waiting for a key. gameSpeed is
        // set to 10 before fire starts the race, then the countdown is waited out.
        waitFor("the briefing's press a key", new Condition() {
            public boolean holds() {
                return current() instanceof GameScreen && !Midlet.playing;
            }
        }, 20);
        final GameScreen game = (GameScreen) current();
        Midlet.gameSpeed = 10;
        press(FIRE);
        waitFor("the countdown's end", new Condition() {
            public boolean holds() {
                return !game.countingDown;
            }
        }, 20);
        return game;
    }

    /** Holds the key down until the race ends; 0 holds none. */
    public static void driveToEnd(final GameScreen game, int key) throws Exception {
        // Loops while the race screen is current or inGame is on, with a 60 s limit. Every 20 ms
        // the key is pressed again without release, but only while racing with no panel up. Once
        // out, it waits for a result or game-over panel.
        long end = System.currentTimeMillis() + 60000L;
        while (current() == game || Midlet.inGame) {
            if (key != 0 && current() == game && Midlet.inGame && !Midlet.showingPanel) {
                game.keyPressed(key);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not end");
            }
            Thread.sleep(20);
        }
        waitFor("the result", new Condition() {
            public boolean holds() {
                return (MainCanvas.resultScreen || MainCanvas.gameOver) && Midlet.showingPanel;
            }
        }, 10);
    }

    /** Races the current level holding up until it is won, retrying from game over. */
    public static void winRace() throws Exception {
        // Each try passes the briefing and holds up. A loss leaves game over, where the left soft
        // key retries the same level, up to eight times.
        for (int tries = 0; tries < 8; tries++) {
            driveToEnd(enterRace(), UP);
            if (MainCanvas.resultScreen) {
                return;
            }
            press(SOFT_LEFT);
        }
        throw new AssertionError("no race won in 8 tries");
    }
}
