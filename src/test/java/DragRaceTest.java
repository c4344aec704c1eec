/*
 * Drives the drag race reached through entry slot 4 and checks gear shifts, engine failure, nitro,
 * and how the race is won or lost. The shift light in player.shiftFeedback tells when to shift,
 * and RaceGame.shiftLane tells which of the keys 4, 5 and 6 to press. shiftAt and shiftEveryGearAt
 * read both and press, while the assertions read the feedback the canvas shows and the kart's
 * gear, speed and boost. Results land in race.score, race.lines and canvas.bestTimes[4].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DragRaceTest extends GameTestCase {

    /**
     * The MIDP codes of the 4 and 5 keys, the characters '4' and '5'; the shift keys run from 52
     * to 54.
     */
    static final int KEY_4 = 52;
    static final int KEY_5 = 53;

    void toDragRace() {
        newGame();
        enterRace(4, 0);
        assertTrue("the drag race", race.isBoss);
        startRace();
    }

    // Waits for the shift light to show a feedback, then presses the key it asks for (or another)
    void shiftAt(int feedback, boolean rightKey) {
        Kart player = race.player;
        waitFor("shift light " + feedback, () -> player.shiftFeedback == feedback, 15000);
        // The shown key is KEY_4 plus shiftLane, and a wrong key takes the next lane mod 3: with
        // shiftLane 2 the right key is 54, and the wrong one is (2 + 1) % 3 = 0, key 52.
        press(KEY_4 + (RaceGame.shiftLane + (rightKey ? 0 : 1)) % 3);
    }

    // Shifts with the shown key whenever the light shows the feedback, until the race ends;
    // shifting on green, the driver also takes the nitro near top speed
    void shiftEveryGearAt(int feedback) {
        // A 40 second cap ends the loop if the race never leaves mode 22, and waitMode(24) then
        // fails on its own wait.
        long end = System.currentTimeMillis() + 40000;
        while (race.mode == 22 && System.currentTimeMillis() < end) {
            if (race.player.shiftFeedback == feedback) {
                press(KEY_4 + RaceGame.shiftLane);
            } else if (feedback == 1 && race.player.speed >= Kart.rpmThresholds[6] - 60 && !race.player.nitroUsed) {
                press(KEY_5);
            }
            sleep(10);
        }
        waitMode(24);
    }

    @Test
    public void threeKartsStartInTheirLanesAndRunUpTheStrip() {
        newGame();
        enterRace(4, 0);
        // FIRE alone starts the race without waiting for go, so the grid can be checked during the
        // countdown.
        act(Canvas.FIRE);
        waitMode(22);
        assertEquals(3, race.karts.length);
        for (int i = 0; i < 3; i++) {
            // Every kart lines up on row bottomY - 1, in lanes whose x grows with kart index.
            assertEquals(canvas.bottomY - 1, race.karts[i].gridY);
        }
        assertTrue(race.karts[0].gridX < race.karts[1].gridX && race.karts[1].gridX < race.karts[2].gridX);
        waitFor("1", () -> canvas.phase == 2);
        // Phase 2 is the count's "1" and phase 4 is go.
        assertEquals("no kart moves before go", canvas.bottomY - 1, race.karts[1].gridY);
        waitFor("go", () -> canvas.phase == 4);
        sleep(1500);
        for (int i = 0; i < 3; i++) {
            // Three rows up after 1.5 s shows every kart moving, the player's included, with no
            // key held.
            assertTrue("kart " + i + " runs up the strip", race.karts[i].gridY < canvas.bottomY - 3);
        }
    }

    @Test
    public void theShownKeyInTheWindowShiftsUpPerfectLateInItAndGoodEarly() {
        toDragRace();
        Kart player = race.player;
        // Light 1 is the late, perfect part of the window: feedbackType 1 and a positive
        // gearShiftBoost.
        shiftAt(1, true);
        assertEquals(2, player.gear);
        assertEquals("perfect", 1, canvas.feedbackType);
        assertTrue(canvas.hitFeedback);
        assertTrue(player.gearShiftBoost > 0);
        // Light 0 is the early part, scored good (feedbackType 0).
        shiftAt(0, true);
        assertEquals(3, player.gear);
        assertEquals("good", 0, canvas.feedbackType);
    }

    @Test
    public void theWrongKeyFireOrALateShiftIsBadAndCostsSpeed() {
        toDragRace();
        Kart player = race.player;
        // The wrong key still shifts up but scores bad (feedbackType 2) with a negative boost;
        // FIRE below does the same.
        shiftAt(1, false);
        assertEquals(2, player.gear);
        assertEquals("wrong key", 2, canvas.feedbackType);
        assertTrue(player.gearShiftBoost < 0);
        waitFor("shift light", () -> player.shiftFeedback == 1, 15000);
        act(Canvas.FIRE);
        assertEquals("fire", 2, canvas.feedbackType);
        assertEquals(3, player.gear);
        // Light 2 is past the window, so even the right key scores bad.
        shiftAt(2, true);
        assertEquals("late", 2, canvas.feedbackType);
        assertEquals(4, player.gear);
    }

    @Test
    public void holdingAGearPastThreeSecondsBlowsTheEngineAndLosesTheRace() {
        toDragRace();
        Kart player = race.player;
        // Waiting for light 2 and then not shifting lets the engine blow within 3 more seconds.
        waitFor("shift light", () -> player.shiftFeedback == 2, 8000);
        waitFor("the engine blows", () -> player.engineBlown, 3000);
        waitMode(24);
        assertTrue("the lost page", race.isEnded);
        assertEquals(0, race.score);
        // The left soft key on the lost page restarts the race in gear 1.
        press(SOFT_LEFT);
        waitMode(22);
        assertEquals("retry: a new race", 1, race.player.gear);
    }

    @Test
    public void nitroComesOnceNearTopSpeed() {
        toDragRace();
        Kart player = race.player;
        // At launch speed KEY_5 does not turn the nitro on.
        press(KEY_5);
        assertFalse("not at low speed", player.nitroOn);
        // Five perfect shifts take gear 1 to 6, so the kart can reach rpmThresholds[6] - 60.
        for (int gear = 1; gear < 6; gear++) {
            shiftAt(1, true);
        }
        waitFor("near top speed", () -> player.speed >= Kart.rpmThresholds[6] - 60, 8000);
        press(KEY_5);
        assertTrue("nitro", player.nitroOn);
        waitFor("nitro spent", () -> !player.nitroOn, 3000);
        press(KEY_5);
        assertFalse("only once", player.nitroOn);
    }

    @Test
    public void theFirstPastRowFiveWinsAndItsTopSpeedIsTheRecord() {
        toDragRace();
        shiftEveryGearAt(1);
        assertEquals(167, race.score);
        assertTrue("AI karts shift by themselves", race.karts[1].gear > 1 && race.karts[2].gear > 1);
        // In the drag race, slot 4's bestTimes entry holds the top speed, which the page's third
        // line shows in km/h.
        int top = canvas.bestTimes[4];
        assertTrue(top > 300);
        assertEquals(canvas.strings[122].trim(), race.lines[0].trim());
        assertEquals(top + " km/h", race.lines[2].trim());
    }

    @Test
    public void aRivalFirstPastRowFiveLosesTheRace() {
        toDragRace();
        // Shifting only on light 2 scores every shift bad and takes no nitro, so a rival finishes
        // first; nothing is stored and slot 4 stays open.
        shiftEveryGearAt(2);
        assertTrue("lost", race.isEnded);
        assertEquals(0, race.canvas.bestTimes[4]);
        press(SOFT_RIGHT);
        waitMode(20);
        assertFalse(race.carLocked[4]);
    }
}
