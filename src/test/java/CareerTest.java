/*
 * Plays the career through the keypad on a running game, using the harness's helpers to open
 * menus, wait for modes and screens, and move the kart. Most tests jump to a point in the career
 * by setting the race's level, score, mission and sub-state while the story page is up. They then
 * check the score, markers, messages and pages as races are won and missions are met, delivered or
 * run out of time. The rest cover the records and ranks screens, the gallery, and continuing or
 * refusing a stored career after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CareerTest extends GameTestCase {

    // Fire until the text page gives way to the city
    void leavePage() {
        // FIRE is pressed repeatedly because the page may take more than one press to leave.
        waitMode(24);
        while (race.mode == 24) {
            act(Canvas.FIRE);
        }
        waitMode(20);
    }

    // The right soft key until the message box has been read to its end
    void readMessage() {
        // Each press of the right soft key advances the box, until the game hides it.
        while (canvas.messageShown) {
            press(SOFT_RIGHT);
        }
    }

    // The story page is up: the career to play on from, then the city
    void careerAt(int level, int score, int mission, int subState) {
        toMainMenu();
        chooseMenuItem(0);
        waitMode(24);
        race.level = level;
        race.score = score;
        race.mission = mission;
        race.subState = subState;
        leavePage();
    }

    void winRace(int slot) {
        enterRace(slot, race.level);
        startRace();
        // FIRE once the race has started, then the route is driven until the game leaves mode 22,
        // with a 60 s limit.
        act(Canvas.FIRE);
        driveRoute("the race ends", () -> race.mode != 22, 60000);
    }

    void driveInto(CooldownSprite marker) {
        // The kart is set moving and then placed on the marker's tile, facing heading 0.
        act(Canvas.UP);
        placeKart(marker.tileColumn, marker.tileRow, 0);
    }

    boolean pageShows(String text) {
        String page = CityTest.join(race.lines);
        // '$' becomes a space and the ends are trimmed before searching the joined page lines.
        return page.indexOf(text.replace('$', ' ').trim()) >= 0;
    }

    @Test
    public void aWinAtTheThresholdOpensAMissionDeliveredInTime() {
        // A win adds 75 here, taking 925 to the 1000 threshold. The mission page and marker
        // follow, and the tests read a mission's marker column at index 2 * mission. The delivery
        // adds 200, giving 1200.
        careerAt(1, 925, 1, 0);
        winRace(0);
        waitMode(24);
        assertEquals(1000, race.score);
        assertEquals("the mission page", 1, race.subState);
        leavePage();
        assertEquals(1, race.markers.length);
        assertEquals(RaceGame.meetingPoints[2], race.markers[0].tileColumn);
        assertEquals(canvas.strings[29], canvas.message);
        readMessage();
        driveInto(race.markers[0]);
        waitMode(26);
        assertEquals("the briefing", canvas.strings[50], canvas.message);
        readMessage();
        waitMode(20);
        assertEquals(2, race.subState);
        assertEquals(RaceGame.deliveryPoints[2], race.markers[0].tileColumn);
        act(Canvas.UP);
        waitFor("the clock runs", () -> race.secondsLeft < 14, 3000);
        driveInto(race.markers[0]);
        waitFor("delivered", () -> race.score == 1200, 3000);
        assertEquals(canvas.strings[71], canvas.message);
        readMessage();
        waitMode(24);
        assertTrue("the next mission", pageShows(canvas.strings[106]));
        leavePage();
        assertEquals(RaceGame.meetingPoints[4], race.markers[0].tileColumn);
    }

    @Test
    public void runningOutOfTimeSendsThePlayerBackToTheMeetingPoint() {
        // Sub-state 2 with one second left: time runs out before any delivery. The score stays
        // 560, and play goes back to sub-state 1 at mission 0's meeting point.
        careerAt(0, 560, 0, 2);
        race.secondsLeft = 1;
        act(Canvas.UP);
        waitMode(24);
        assertTrue("time is up", pageShows(canvas.strings[105]));
        assertEquals(560, race.score);
        leavePage();
        assertEquals(1, race.subState);
        assertEquals(RaceGame.meetingPoints[0], race.markers[0].tileColumn);
    }

    @Test
    public void theLastDeliveryOfALevelRaisesItOpensItsRacesAndChangesTheCar() {
        // The delivery takes 500 to 700 and raises the level from 0 to 1. Car image 1 replaces 0,
        // and entries 0 to 3 open while entry 4 stays hidden.
        careerAt(0, 500, 0, 2);
        assertEquals(0, race.player.frame);
        driveInto(race.markers[0]);
        waitFor("delivered", () -> race.score == 700, 3000);
        readMessage();
        waitMode(24);
        assertTrue("level up", pageShows(canvas.strings[104]));
        assertEquals(1, race.level);
        assertEquals(1, race.carImageIndex);
        leavePage();
        assertEquals(0, race.subState);
        for (int slot = 0; slot < 4; slot++) {
            assertTrue("entry " + slot + " open", race.markers[slot].visible);
        }
        assertFalse("no race at entry 4 on level 1", race.markers[4].visible);
        assertEquals("the new car", 1, race.player.frame);
    }

    @Test
    public void finishingTheLastLevelWinsTheGameAndUnlocksTheGallery() {
        // Mission 20 on level 5. The delivery takes 17000 to 17200 and sets maxIndex to 11. That
        // value is still there after a restart because it is stored with the settings.
        careerAt(5, 17000, 20, 2);
        driveInto(race.markers[0]);
        waitFor("delivered", () -> race.score == 17200, 3000);
        readMessage();
        waitMode(24);
        assertTrue("the game is won", pageShows(canvas.strings[109]));
        assertEquals(11, canvas.maxIndex);
        act(Canvas.FIRE);
        act(Canvas.FIRE);
        waitScreen(7);
        press(SOFT_RIGHT);
        waitScreen(5);
        restart();
        assertEquals("still unlocked", 11, canvas.maxIndex);
    }

    @Test
    public void recordsShowEachLevelReachedAndTheRanks() {
        careerAt(1, 1100, 1, 0);
        // Both times are stored, then entry 0 is zeroed in memory only, so seeing 25000 on the
        // records screen proves they were reloaded from the store. With level 1 reached, RIGHT
        // wraps from level 1 back to 0.
        canvas.bestTimes[0] = 25000;
        canvas.bestTimes[4] = 512;
        canvas.saveRecords();
        canvas.bestTimes[0] = 0;
        act(Canvas.UP);
        press(SOFT_RIGHT);
        waitScreen(1);
        act(Canvas.DOWN);
        act(Canvas.FIRE);
        waitScreen(20);
        assertEquals("loaded", 25000, canvas.bestTimes[0]);
        assertEquals(0, race.recordLevel);
        act(Canvas.RIGHT);
        assertEquals(1, race.recordLevel);
        act(Canvas.RIGHT);
        assertEquals("only the levels reached", 0, race.recordLevel);
        act(Canvas.LEFT);
        assertEquals(1, race.recordLevel);
        press(SOFT_LEFT);
        assertTrue("the ranks", canvas.showingTiers);
        act(Canvas.RIGHT);
        assertEquals(1, canvas.tierCursor);
        press(SOFT_LEFT);
        assertFalse(canvas.showingTiers);
        press(SOFT_RIGHT);
        waitScreen(1);
    }

    @Test
    public void theRankFollowsTheScore() {
        // A score of 800 gives rank 2. After the score is set to 560 and play resumes, the rank
        // drops to 1.
        careerAt(0, 800, 0, 0);
        assertEquals("rank 2 from 701", 2, GameCanvas.tier);
        act(Canvas.UP);
        press(SOFT_RIGHT);
        waitScreen(1);
        race.score = 560;
        press(SOFT_RIGHT);
        waitMode(20);
        assertEquals("rank 1 from 501", 1, GameCanvas.tier);
    }

    @Test
    public void theGalleryBrowsesThePicturesOnceUnlocked() {
        toMainMenu();
        // Twelve pictures unlocked. From the first one, LEFT twice reaches the last, index 11.
        canvas.maxIndex = 11;
        chooseMenuItem(1);
        waitScreen(21);
        waitFor("picture 1", () -> canvas.cachedImage != null);
        assertEquals(240, canvas.cachedImage.getWidth());
        act(Canvas.RIGHT);
        assertEquals(1, canvas.menuCursor);
        waitFor("picture 2", () -> canvas.menuChoice == 1);
        act(Canvas.LEFT);
        act(Canvas.LEFT);
        assertEquals("round to the last", 11, canvas.menuCursor);
        waitFor("picture 12", () -> canvas.menuChoice == 11 && canvas.cachedImage != null);
        press(SOFT_RIGHT);
        waitScreen(5);
    }

    @Test
    public void aStoredCareerContinuesAfterARestartAndLeadsOnToMissions() {
        // Winning entry 3 scores 167 and stores the career. After a restart, answering FIRE to the
        // continue prompt brings back that score and the locked entry, and a later win adds to it:
        // 400 + 167 = 567.
        newGame();
        winRace(3);
        leavePage();
        assertTrue(canvas.hasSavedCareer());
        restart();
        toMainMenu();
        chooseMenuItem(0);
        waitScreen(19);
        act(Canvas.FIRE);
        leavePage();
        assertEquals("the score", 167, race.score);
        assertEquals(0, race.level);
        assertTrue("the won entry stays locked", race.carLocked[3]);
        assertFalse(race.markers[3].visible);

        race.score = 400;
        winRace(0);
        waitMode(24);
        assertEquals(567, race.score);
        assertEquals("the mission page", 1, race.subState);
    }

    @Test
    public void noToContinueStartsANewCareer() {
        // A stored score of 300 is refused with the right soft key, which starts over with score 0
        // at the story page.
        newGame();
        race.score = 300;
        canvas.storeProgress();
        restart();
        toMainMenu();
        chooseMenuItem(0);
        waitScreen(19);
        press(SOFT_RIGHT);
        waitMode(24);
        assertEquals(0, race.score);
        assertTrue("the story", race.lines[0].startsWith(canvas.strings[98].substring(0, 10)));
    }
}
