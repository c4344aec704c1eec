/*
 * Runs the circuit, sprint and fast races reached through the city's entries, steering the
 * player's kart with driveRoute. It checks the countdown, AI karts, bumps, nitro, laps, scores and
 * stored times. Each test enters a slot at a level with enterRace, starts the race with FIRE or
 * startRace, and reads race and canvas fields while the game runs. Result pages in mode 24 are
 * read through lineShown. Stored times are checked through canvas.bestTimes, saveRecords and
 * loadRecords.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest extends GameTestCase {

    static final int KEY_5 = 53;

    // The driver takes the race from go to its end, with nitro at the start
    void driveToTheEnd() {
        act(Canvas.FIRE);
        // For the player the race is over once mode leaves 22; the drive is capped at 60 seconds.
        driveRoute("the race ends", () -> race.mode != 22, 60000);
        waitMode(24);
    }

    boolean lineShown(String text) {
        for (int i = 0; i < race.lines.length; i++) {
            String line = race.lines[i].trim();
            // Matching either way round lets a page line hold only part of a wrapped string; empty
            // lines are skipped because every string starts with "".
            if (line.length() > 0 && (text.startsWith(line) || line.startsWith(text.trim()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRaceStartsWithACountdownAndNoKartMovesBeforeGo() {
        newGame();
        enterRace(0, 0);
        assertTrue(lineShown(canvas.strings[101]));
        act(Canvas.FIRE);
        waitMode(22);
        // Circuit races run four karts.
        assertEquals(4, race.karts.length);
        int[] startX = new int[4];
        for (int i = 0; i < 4; i++) {
            startX[i] = race.karts[i].posX;
        }
        waitFor("2", () -> canvas.phase == 1);
        waitFor("1", () -> canvas.phase == 2);
        for (int i = 0; i < 4; i++) {
            // Through the counts "2" (phase 1) and "1" (phase 2), no kart's x changes.
            assertEquals("kart " + i + " waits for go", startX[i], race.karts[i].posX);
        }
        waitFor("go", () -> canvas.phase == 4);
        sleep(500);
        for (int i = 0; i < 4; i++) {
            // After go each kart's x falls, the start pointing toward smaller x.
            assertTrue("kart " + i + " goes", race.karts[i].posX < startX[i]);
        }
        // raceTime counts from about go: 500 ms later it lies between 300 and 1500.
        assertTrue("the clock runs", RaceGame.raceTime > 300 && RaceGame.raceTime < 1500);
    }

    @Test
    public void aiKartsFollowTheRouteKartsBumpAndNitroComesOnce() {
        newGame();
        enterRace(0, 0);
        startRace();
        press(KEY_5);
        Kart player = race.player;
        assertTrue("nitro", player.nitroOn);
        long nitroStart = player.nitroStart;
        // A second KEY_5 and a FIRE both come while the nitro is on; nitroStart unchanged shows
        // neither restarted it.
        press(KEY_5);
        act(Canvas.FIRE);
        assertEquals("once a lap", nitroStart, player.nitroStart);

        // Each AI kart reaching checkIndex 6 shows it follows the route past its first
        // checkpoints.
        waitFor("the AI karts pass checkpoints", () -> race.karts[1].checkIndex >= 6
                && race.karts[2].checkIndex >= 6 && race.karts[3].checkIndex >= 6, 15000);
        // The player's kart, put in a rival's path until it is hit: no key steers it, so only a
        // bump turns it, and it stays turned
        Kart rival = race.karts[2];
        int heading = player.heading;
        waitFor("a bump that turns the player's kart", () -> {
            if (player.heading == heading) {
                // The rival's forward vector times 30, shifted right 8 bits, is taken from the
                // rival's position; the move is redone each poll until the player's heading
                // changes.
                player.posX = rival.posX - (rival.forwardX * 30 >> 8);
                player.posY = rival.posY - (rival.forwardY * 30 >> 8);
                player.syncFixed();
            }
            return player.heading != heading;
        }, 5000);
    }

    @Test
    public void aCircuitWinAddsScoreKeepsTheTimeAndLocksTheEntry() {
        newGame();
        enterRace(0, 0);
        startRace();
        // Level 0 gives one lap.
        assertEquals("laps = 1 + level", 1, race.player.lapsLeft);
        driveToTheEnd();
        // isEnded stays false when the player finishes first.
        assertFalse(race.isEnded);
        assertEquals(167, race.score);
        assertTrue("the won page", lineShown(canvas.strings[116]));
        int time = canvas.bestTimes[0];
        assertTrue(time > 5000);
        // Zeroing the entry and reloading it from RMS shows the time was written out, not only
        // held in memory.
        canvas.bestTimes[0] = 0;
        canvas.loadRecords();
        assertEquals("stored", time, canvas.bestTimes[0]);
        act(Canvas.FIRE);
        waitMode(20);
        // A won entry locks and loses its marker.
        assertTrue(race.carLocked[0]);
        assertFalse("no marker for a won race", race.markers[0].visible);
    }

    @Test
    public void anAiWinLosesTheRaceWithRetryAndQuit() {
        newGame();
        enterRace(0, 1);
        assertTrue("a fast race", race.isFast);
        act(Canvas.FIRE);
        waitMode(22);
        // An AI kart finishing sets isEnded while the race still runs; the player must still reach
        // the finish before the lost page shows.
        waitFor("an AI kart finishes first", () -> race.isEnded, 40000);
        driveRoute("the player's finish", () -> race.mode != 22, 40000);
        waitMode(24);
        assertTrue("the lost page", lineShown(canvas.strings[124]));
        assertEquals(0, race.score);
        // The left soft key retries with a new race, isEnded false again.
        press(SOFT_LEFT);
        waitMode(22);
        assertFalse("retry: a new race", race.isEnded);
        waitFor("an AI kart finishes first", () -> race.isEnded, 40000);
        driveRoute("the player's finish", () -> race.mode != 22, 40000);
        waitMode(24);
        // The right soft key quits to the city, and the lost entry stays open.
        press(SOFT_RIGHT);
        waitMode(20);
        assertFalse("the entry stays open", race.carLocked[0]);
        assertTrue(race.markers[0].visible);
    }

    @Test
    public void sprintAndFastRacesRunOnceFromTheirStartToTheirFinish() {
        newGame();
        enterRace(3, 0);
        assertTrue("a sprint", race.isSlow);
        startRace();
        // A sprint starts from its own checkpoint: checkIndex lies in the eight values from
        // trackTable[30] * 2.
        assertTrue("from the sprint's first checkpoint", race.player.checkIndex >= Kart.trackTable[30] * 2 && race.player.checkIndex < Kart.trackTable[30] * 2 + 8);
        driveToTheEnd();
        assertEquals(167, race.score);
        assertTrue("stored for continue", canvas.hasSavedCareer());
        // Two FIRE presses lead from the result back to the city.
        act(Canvas.FIRE);
        act(Canvas.FIRE);
        waitMode(20);

        enterRace(0, 1);
        assertTrue("a fast race", race.isFast);
        startRace();
        assertEquals(1, race.player.lapsLeft);
        driveToTheEnd();
        // Scores add up: 167 for the sprint at level 0 and 75 for the fast race at level 1 make
        // 242.
        assertEquals(167 + 75, race.score);
    }

    @Test
    public void pauseStopsTheClockAndAbandoningLosesTheRace() {
        newGame();
        enterRace(0, 0);
        startRace();
        sleep(1000);
        press(SOFT_RIGHT);
        waitScreen(1);
        long paused = RaceGame.raceTime;
        sleep(1500);
        press(SOFT_RIGHT);
        waitScreen(13);
        sleep(200);
        // Paused 1.5 s, then back in the race for 200 ms plus the key delays: under 800 ms shows
        // the paused time was not counted.
        assertTrue("no time passed while paused", RaceGame.raceTime - paused < 800);

        press(SOFT_RIGHT);
        waitScreen(1);
        // UP wraps to the pause menu's last item, which abandons the race with a score of 0.
        act(Canvas.UP);
        act(Canvas.FIRE);
        waitMode(24);
        assertEquals(0, race.score);
        act(Canvas.FIRE);
        waitMode(20);
        assertFalse(race.carLocked[0]);
        assertTrue(race.markers[0].visible);
    }

    @Test
    public void aBetterStoredTimeIsKept() {
        newGame();
        // Entry 5 is the one slot 0 at level 1 fills, as the assert below shows; a real run takes
        // far longer than 1000 (the level 0 win takes over 5000), so the stored time stays.
        canvas.bestTimes[5] = 1000;
        canvas.saveRecords();
        enterRace(0, 1);
        startRace();
        driveToTheEnd();
        assertEquals(75, race.score);
        assertEquals(1000, canvas.bestTimes[5]);
    }

    @Test
    public void lapsGrowWithTheLevelUpToThree() {
        newGame();
        enterRace(1, 1);
        act(Canvas.FIRE);
        waitMode(22);
        assertEquals(2, race.player.lapsLeft);
        // The race is abandoned through pause and its page left, so the same entry can be entered
        // again at level 3.
        press(SOFT_RIGHT);
        waitScreen(1);
        act(Canvas.UP);
        act(Canvas.FIRE);
        waitMode(24);
        act(Canvas.FIRE);
        waitMode(20);
        enterRace(1, 3);
        act(Canvas.FIRE);
        waitMode(22);
        // Level 3 gives three laps, the most.
        assertEquals(3, race.player.lapsLeft);
    }
}
