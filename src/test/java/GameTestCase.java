/*
 * Shares one emulator per JVM among the tests and gives each a fresh MIDlet and empty record
 * stores. Keys go in through DisplayAccess, and waits poll. Subclasses drive the game only with
 * press, hold, release and act, then read midlet, canvas and race directly, reaching private
 * fields by reflection. Screens are told apart by race.screenState, and game pages by race.mode
 * with screenState 13. A wait takes a screen as reached only once screenDirty is false.
 * toMainMenu, newGame, enterRace and startRace chain these waits in the order the game shows its
 * screens.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator (Headless, in this JVM, RMS in memory) and plays it with keys
// through the emulator's display, as a player does
public abstract class GameTestCase {
    /**
     * Soft keys are sent as raw key codes, since key() maps only game actions.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * Loads the game with the system class loader, keeps RMS in memory and uses the large device
     * profile; RaceMidlet is the MIDlet started.
     */
    static final String[] ARGS = {"--usesystemclassloader", "--rms", "memory",
        "--device", "org/microemu/device/large/device.xml", "RaceMidlet"};
    /**
     * Static so the emulator starts once per JVM and every test class shares it; later starts only
     * reinitialise the MIDlet.
     */
    static boolean emulatorUp;

    RaceMidlet midlet;
    GameCanvas canvas;
    RaceGame race;

    @Before
    public void startFresh() {
        if (emulatorUp) {
            // The in-memory RMS outlives a MIDlet, so stores are deleted before every test after
            // the first; the first runs on the emulator's new, empty store.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        start();
    }

    @After
    public void close() {
        // Only a running game is shut down; a test that already ended the MIDlet, such as the exit
        // test, is left alone.
        if (midlet != null && canvas.running) {
            try {
                // Any exception from destroyApp is dropped so notifyDestroyed still runs.
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
            }
            midlet.notifyDestroyed();
        }
    }

    void start() {
        // Remembered so the wait below does not take the previous, closing MIDlet for the new one.
        RaceMidlet old = midlet;
        if (!emulatorUp) {
            Headless.main(ARGS);
            emulatorUp = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The new MIDlet is ready once it is a RaceMidlet other than the old one and has built its
        // canvas.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof RaceMidlet
                && MIDletBridge.getCurrentMIDlet() != old && ((RaceMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (RaceMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        race = canvas.race;
    }

    // The player quits and starts the game again: what RMS holds stays
    void restart() {
        close();
        start();
    }

    void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 10000);
    }

    void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // A condition already true returns at once; a false one fails on the first poll after the
        // deadline.
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            // An interrupt just cuts the sleep short.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    static Object privateField(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones; any reflection failure becomes an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int keyCode) {
        DisplayAccess display = display();
        // The key is held 30 ms, then 120 ms pass after release so the game handles it before the
        // next step.
        display.keyPressed(keyCode);
        sleep(30);
        display.keyReleased(keyCode);
        sleep(120);
    }

    void hold(int keyCode) {
        // hold and release do not sleep; the caller decides how long a key stays down.
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    void act(int gameAction) {
        press(key(gameAction));
    }

    // Waits until a screen has settled (its first frame drawn and entered)
    void waitScreen(int state) {
        waitFor("screen " + state, () -> race.screenState == state && !race.screenDirty);
    }

    void waitMode(int mode) {
        // Gameplay pages share screen 13, and mode tells them apart: as the helpers here use them,
        // 20 is the city, 22 a race, 24 the story and result pages, and 25 a race's introduction.
        waitFor("mode " + mode, () -> race.screenState == 13 && race.mode == mode && !race.screenDirty);
    }

    // Screen 11 (sound) -> logos -> the language chooser (first run) -> splash -> main menu
    void toMainMenu() {
        waitScreen(11);
        act(Canvas.FIRE);
        waitScreen(0);
        // FIRE is pressed for each logo until the screen leaves 0, however many logos there are.
        while (race.screenState == 0) {
            act(Canvas.FIRE);
        }
        waitFor("language chooser or splash", () -> (race.screenState == 10 || race.screenState == 16) && !race.screenDirty);
        // Screen 10, the language chooser, comes only when no language is stored; FIRE takes its
        // current choice.
        if (race.screenState == 10) {
            act(Canvas.FIRE);
            waitScreen(16);
        }
        act(Canvas.FIRE);
        waitScreen(5);
    }

    // Main menu -> play -> the story page -> the city
    void newGame() {
        toMainMenu();
        chooseMenuItem(0);
        waitMode(24);
        act(Canvas.FIRE);
        waitMode(20);
    }

    // Puts the player's kart at a tile, facing a heading, at rest
    void placeKart(int tileX, int tileY, int heading) {
        Kart kart = race.player;
        // Tiles are 16 pixels and adding 8 puts the kart at the tile's centre: tile 45 gives 728.
        kart.posX = tileX * 16 + 8;
        kart.posY = tileY * 16 + 8;
        kart.heading = heading;
        kart.speed = 0;
        kart.velX = 0;
        kart.velY = 0;
        kart.syncFixed();
    }

    /**
     * One row per race entry slot: tile x, tile y and heading for placeKart.
     */
    static final int[][] ENTRY_APPROACH = {{47, 5, 0}, {64, 25, 64}, {47, 64, 128}, {23, 64, 128}, {5, 35, 192}};

    // Drives into race entry slot at a level: its introduction page
    void enterRace(int slot, int level) {
        // Level and race types are set before driving in, so the introduction page shows that
        // level's race.
        race.level = level;
        race.loadRaceTypes();
        race.carLocked[slot] = false;
        // UP lets the city kart move, as the city waits for a key.
        act(Canvas.UP);
        placeKart(ENTRY_APPROACH[slot][0], ENTRY_APPROACH[slot][1], ENTRY_APPROACH[slot][2]);
        waitMode(25);
    }

    // From the introduction page to "go"
    void startRace() {
        act(Canvas.FIRE);
        waitMode(22);
        waitFor("go", () -> canvas.phase == 4);
    }

    // Steers the player's kart at its next checkpoint, holding left or right as a player does
    void driveRoute(String what, BooleanSupplier until, long millis) {
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            assertTrue("driving until " + what, System.currentTimeMillis() < end);
            Kart kart = race.player;
            int[] route = RaceGame.trackRoute;
            // trackRoute holds tile x, y pairs: checkIndex modulo the array's length gives the x,
            // and the next index the y.
            int target = kart.checkIndex % route.length;
            int turn = RaceGame.steerToward(kart.posX, kart.posY, (route[target] << 4) + 8, (route[target + 1] << 4) + 8,
                    kart.forwardX, kart.forwardY);
            // Turns within ±6 drive straight; beyond that, RIGHT or LEFT is held.
            int wanted = turn > 6 ? Canvas.RIGHT : turn < -6 ? Canvas.LEFT : 0;
            // Keys change only when the wanted direction does, so a turn stays held across polls
            // instead of being pressed again.
            if (wanted != held) {
                if (held != 0) {
                    release(key(held));
                }
                if (wanted != 0) {
                    hold(key(wanted));
                }
                held = wanted;
            }
            sleep(20);
        }
        // A key still held is let go so it does not carry into the next step.
        if (held != 0) {
            release(key(held));
        }
    }

    // From the main menu's first item, right to the item wanted
    void chooseMenuItem(int item) {
        // RIGHT passes the gallery (item 1) while it is locked, so item 1 is reached only once
        // unlocked.
        while (race.menuIndex != item) {
            act(Canvas.RIGHT);
        }
        act(Canvas.FIRE);
    }
}
