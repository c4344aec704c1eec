/*
 * Walks the screens before play, then the main menu's options, instructions, credits and exit, by
 * keys alone. States seen: 11 is the sound question, 0 the logos, 10 the language chooser, 16 the
 * splash and 5 the main menu; 6, 8, 7 and 9 are options, instructions, credits and the exit
 * question. Settings are read from canvas. Tests that call restart check what RMS keeps for a new
 * MIDlet: language, sound and vibration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndMenusTest extends GameTestCase {

    @Test
    public void startShowsTheLanguageChooserOnTheFirstRunOnly() {
        waitScreen(11);
        // UP moves from item 1 to item 0, which FIRE takes as sound off.
        assertEquals("sound on is offered first", 1, race.menuIndex);
        act(Canvas.UP);
        act(Canvas.FIRE);
        assertFalse(canvas.soundOn);
        waitScreen(0);
        while (race.screenState == 0) {
            act(Canvas.FIRE);
        }
        waitScreen(10);
        // On a first run the language chooser follows the logos; two DOWNs pick language 2.
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        act(Canvas.FIRE);
        waitScreen(16);
        assertEquals(2, canvas.language);
        assertEquals("Options", canvas.strings[5]);
        assertEquals("Jouer", canvas.strings[17]);
        act(Canvas.FIRE);
        waitScreen(5);

        // After a restart the chooser is skipped, the splash follows the logos, and the stored
        // language's strings are loaded.
        restart();
        waitScreen(11);
        act(Canvas.FIRE);
        waitScreen(0);
        while (race.screenState == 0) {
            act(Canvas.FIRE);
        }
        waitScreen(16);
        assertEquals("the stored language is taken", "Jouer", canvas.strings[17]);
    }

    @Test
    public void mainMenuCyclesItsItemsAndSkipsTheLockedGallery() {
        toMainMenu();
        // Only six of the seven entries are filled and joined.
        int[] seen = new int[7];
        for (int i = 0; i < 6; i++) {
            seen[i] = race.menuIndex;
            act(Canvas.RIGHT);
        }
        // RIGHT from 0 reaches 2, passing the locked gallery at 1, and wraps from 5 back to 0.
        assertEquals("0 2 3 4 5 0 ", join(seen, 6));
        act(Canvas.LEFT);
        assertEquals("left skips the gallery too", 0, race.menuIndex);
        act(Canvas.LEFT);
        assertEquals(5, race.menuIndex);

        // With maxIndex 0 the gallery is no longer skipped: RIGHT from 5 gives 0, then 1.
        canvas.maxIndex = 0;
        act(Canvas.RIGHT);
        act(Canvas.RIGHT);
        assertEquals("the gallery shows once unlocked", 1, race.menuIndex);
    }

    @Test
    public void optionsSwitchSoundVibrationAndLanguageAndKeepThem() {
        toMainMenu();
        assertNotNull("the menu music plays", race.musicPlayer);
        chooseMenuItem(2);
        waitScreen(6);
        // FIRE on the first option toggles sound, stopping the music player and then starting it
        // again.
        act(Canvas.FIRE);
        assertFalse(canvas.soundOn);
        assertNull("the music stops", race.musicPlayer);
        act(Canvas.FIRE);
        assertTrue(canvas.soundOn);
        assertNotNull("the music starts again", race.musicPlayer);

        // RIGHT moves to vibration, then to language, where FIRE opens the chooser; four DOWNs
        // take language 4 and FIRE returns to options.
        act(Canvas.RIGHT);
        act(Canvas.FIRE);
        assertFalse(canvas.vibrationOn);

        act(Canvas.RIGHT);
        act(Canvas.FIRE);
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        act(Canvas.FIRE);
        waitScreen(6);
        assertEquals(4, canvas.language);
        assertEquals("Spielen", canvas.strings[17]);
        press(SOFT_RIGHT);
        waitScreen(5);

        // restart keeps RMS, so the settings come back as they were left.
        restart();
        assertEquals(4, canvas.language);
        assertFalse(canvas.vibrationOn);
        assertTrue(canvas.soundOn);
    }

    @Test
    public void instructionsScrollAndCreditsRollUntilBack() {
        toMainMenu();
        chooseMenuItem(4);
        waitScreen(8);
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        // Each DOWN adds one to textScroll.
        assertEquals(2, canvas.textScroll);
        // a frame painted over a magenta one leaves none of it
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 320);
        canvas.paint(g);
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            assertTrue("the frame before shows through", (pixels[i] & 0xFFFFFF) != 0xFF00FF);
        }
        act(Canvas.UP);
        assertEquals(1, canvas.textScroll);
        press(SOFT_RIGHT);
        waitScreen(5);

        // a text shorter than the page is drawn to the end of the frame: the back label shows
        canvas.strings[22] = "Drive round the city.";
        chooseMenuItem(4);
        waitScreen(8);
        canvas.paint(g);
        // Reads the 60 by 20 block at the frame's bottom right (x 180, y 300); any non-black pixel
        // counts as the label.
        screen.getRGB(pixels, 0, 60, 180, 300, 60, 20);
        boolean label = false;
        for (int i = 0; i < 60 * 20; i++) {
            label |= (pixels[i] & 0xFFFFFF) != 0;
        }
        assertTrue("the back label", label);
        press(SOFT_RIGHT);
        waitScreen(5);

        chooseMenuItem(3);
        waitScreen(7);
        int top = race.screenHeight;
        sleep(300);
        // scrollOffset falling below screenHeight within 300 ms, with no key pressed, shows the
        // credits moving.
        assertTrue("the credits scroll by themselves", (Integer) privateField(race, "scrollOffset") < top);
        press(SOFT_RIGHT);
        waitScreen(5);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() {
        toMainMenu();
        chooseMenuItem(5);
        waitScreen(9);
        // The right soft key answers no, back to the main menu on item 0.
        press(SOFT_RIGHT);
        waitScreen(5);
        assertEquals(0, race.menuIndex);
        chooseMenuItem(5);
        waitScreen(9);
        // The left soft key answers yes: the MIDlet ends and the canvas stops running.
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(canvas.running);
    }

    /**
     * Each value is followed by one space, so the result reads like "0 2 3 ".
     */
    static String join(int[] values, int count) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(values[i]).append(' ');
        }
        return text.toString();
    }
}
