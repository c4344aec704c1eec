/*
 * Plays the city, the free-driving part of the game, through GameTestCase's key helpers and checks
 * the kart, camera, ground, entry markers and pause from the game's own fields. Each test starts
 * from newGame or toMainMenu and presses UP so the kart may move. It then either moves the kart
 * with placeKart or holds keys, and polls with waitFor rather than asserting at once, since
 * changes show up some frames later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CityTest extends GameTestCase {

    @Test
    public void newGameShowsTheStoryThenTheCityWaitingForAKey() {
        toMainMenu();
        chooseMenuItem(0);
        waitMode(24);
        assertTrue("the story", race.lines[0].startsWith("You arrive in the city"));
        act(Canvas.DOWN);
        // DOWN on the story page moves menuOffset by one; UP brings it back before FIRE leaves the
        // page.
        assertEquals(1, canvas.menuOffset);
        act(Canvas.UP);
        act(Canvas.FIRE);
        waitMode(20);
        Kart kart = race.player;
        assertEquals("at the start point", 45, kart.gridX);
        assertEquals(36, kart.gridY);
        // The camera is the kart's position less half of a 240 by 320 screen, the size these tests
        // paint into, so the kart sits at the screen's centre.
        assertEquals(kart.posX - 120, canvas.cameraX);
        assertEquals(kart.posY - 160, canvas.cameraY);
        sleep(300);
        // The 300 ms sleep gives the game time to move the kart if it were going to; until a key
        // comes, trackStarted stays false and the kart keeps its tile.
        assertFalse("press a key", (Boolean) privateField(race, "trackStarted"));
        assertEquals("no move before a key", 45, kart.gridX);
        act(Canvas.UP);
        assertTrue((Boolean) privateField(race, "trackStarted"));
    }

    @Test
    public void theKartSpeedsUpSteersBrakesReversesAndTheCameraFollows() {
        newGame();
        Kart kart = race.player;
        act(Canvas.UP);
        sleep(500);
        // Only one UP press is made, so a speed past 5000 comes from the game accelerating the
        // kart without a held key.
        assertTrue("speeds up by itself", kart.speed > 5000);
        assertTrue(kart.gridX > 45);
        // The camera is moved away to check that the game pulls it back to the kart; the delta of
        // 30 allows for the kart moving between frame and read.
        canvas.setCamera(0, 0);
        sleep(100);
        assertEquals("the camera follows", kart.posX - 120, canvas.cameraX, 30);
        int heading = kart.heading;
        hold(key(Canvas.LEFT));
        sleep(200);
        release(key(Canvas.LEFT));
        // Left lowers heading, so a 200 ms hold must take it down by more than 8.
        assertTrue("turns left", heading - kart.heading > 8);
        hold(key(Canvas.DOWN));
        // Held DOWN first brakes; the wait ends only once speed is below zero, the kart moving
        // backwards.
        waitFor("brakes then reverses", () -> kart.speed < 0, 3000);
        release(key(Canvas.DOWN));
    }

    @Test
    public void grassSlowsAndThrowsDustAndABuildingStopsTheKart() {
        newGame();
        act(Canvas.UP);
        placeKart(35, 35, 128);
        Kart kart = race.player;
        // collision -1 marks rough ground; values at or above TILE_WALL mark a wall.
        waitFor("rough ground", () -> kart.collision == -1, 3000);
        // A spark whose frameIndex is non-negative is playing; either of the two counts as dust.
        waitFor("dust", () -> kart.sparks[0].frameIndex >= 0 || kart.sparks[1].frameIndex >= 0, 1000);
        waitFor("the wall", () -> kart.collision >= GameCanvas.TILE_WALL, 3000);
        sleep(500);
        // Half a second after the hit the kart must be at or above row 38, with the ground under
        // its centre below TILE_WALL.
        assertTrue("held out of the building", kart.gridY <= 38);
        assertTrue(canvas.trackValueAt(kart.posX, kart.posY) < GameCanvas.TILE_WALL);
    }

    @Test
    public void hardTurnsLeaveSkidsAndTheEdgeHoldsTheKart() {
        newGame();
        act(Canvas.UP);
        Kart kart = race.player;
        placeKart(35, 35, 64);
        sleep(700);
        hold(key(Canvas.RIGHT));
        waitFor("skid marks", () -> {
            for (int i = 0; i < kart.skids.length; i++) {
                // A skid mark is in use when its depth is non-negative.
                if (kart.skids[i].depth >= 0) {
                    return true;
                }
            }
            return false;
        }, 2000);
        release(key(Canvas.RIGHT));

        placeKart(35, 3, 0);
        sleep(1500);
        // The kart starts at posY 56 (3 × 16 + 8) and after 1.5 s is held at 19, still in the city
        // mode.
        assertEquals("held in at the top", 19, kart.posY);
        assertEquals(20, race.mode);
    }

    @Test
    public void unlockedEntriesShowMarkersAndDrivingInOpensTheRace() {
        newGame();
        act(Canvas.UP);
        // markers are indexed by entry slot: slot 1 is still locked in a new game, slot 4 is open.
        assertFalse("a locked entry has no marker", race.markers[1].visible);
        assertTrue(race.markers[4].visible);
        Image screen = Image.createImage(240, 320);
        race.paint(screen.getGraphics());
        int[] edge = new int[4 * 320];
        // Reads the four leftmost columns of every row, with scanlength 4, into edge.
        screen.getRGB(edge, 0, 4, 0, 0, 4, 320);
        boolean markerAtLeftEdge = false;
        for (int i = 0; i < edge.length; i++) {
            // The alpha byte is masked off before comparing with the marker's colour.
            markerAtLeftEdge |= (edge[i] & 0xFFFFFF) == 0xFF3030;
        }
        assertTrue("the west entry's marker is held at the screen's edge", markerAtLeftEdge);

        // This is slot 0's row in ENTRY_APPROACH, so the kart drives into entry 0 and its
        // introduction page opens.
        placeKart(47, 5, 0);
        waitMode(25);
        assertEquals(0, race.carSlot);
        assertEquals(canvas.strings[101], join(race.lines));
        // The right soft key leaves the introduction page and puts the kart back on the entry's
        // start tile (45,4).
        press(SOFT_RIGHT);
        waitMode(20);
        assertEquals("back at the entry's start point", 45, race.player.gridX);
        assertEquals(4, race.player.gridY);
    }

    @Test
    public void theRightSoftKeyAndHidingPauseTheGame() {
        newGame();
        act(Canvas.UP);
        press(SOFT_RIGHT);
        waitScreen(1);
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        act(Canvas.DOWN);
        // Three DOWN presses bring subSelection back to 0, so the pause menu wraps; the right soft
        // key then resumes.
        assertEquals("round to resume", 0, privateField(race, "subSelection"));
        press(SOFT_RIGHT);
        waitScreen(13);
        assertEquals(20, race.mode);

        // Showing another Displayable hides the canvas, and the game must pause to screen 1; it
        // stays paused when the canvas returns, until FIRE.
        Display.getDisplay(midlet).setCurrent(new Form("A call"));
        waitFor("hidden: paused", () -> race.screenState == 1);
        Display.getDisplay(midlet).setCurrent(canvas);
        waitScreen(1);
        act(Canvas.FIRE);
        waitScreen(13);
        press(SOFT_RIGHT);
        waitScreen(1);
        // UP from the first pause item wraps to the last, and FIRE there leaves for the main menu.
        act(Canvas.UP);
        act(Canvas.FIRE);
        waitScreen(5);
    }

    /**
     * Joins page lines with one space between them; an empty array gives "".
     */
    static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(lines[i]);
        }
        return text.toString();
    }
}
