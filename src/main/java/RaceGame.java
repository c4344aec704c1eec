/*
 * Runs the game's screen flow and race logic: screenState picks what paint draws, what tick
 * advances and which key handler runs, and inside the game screen (13) the mode field picks the
 * phase, from free roam through race setup, racing and result text. changeState and setMode raise
 * screenDirty; paint then draws only the loading text and sets drawnOnce, and the next tick calls
 * enterState or setupRace, which load what the new screen needs and clear both flags. While
 * racing, updateRace steps every Kart, resolves collisions between close pairs, counts checkpoints
 * and laps and adds score; updateCareer then compares score with LEVEL_THRESHOLD_TABLE to open the
 * meeting-point mission or the next level and fills lines with the text to show. Much state is
 * shared with GameCanvas (strings, textScroll, messageShown, bestTimes), and the class also wraps
 * text, draws a bitmap font, plays MIDI through a Player and vibrates the display.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class RaceGame {

    /**
     * Triples read by the boss-race setup: kart i takes its x from SPAWN_DATA[i*3] and its last
     * constructor argument from SPAWN_DATA[i*3+2], while the middle value is replaced by
     * canvas.bottomY - 1. The boss race builds three karts, so kart 2 reads indices 6 and 8.
     */
    private static final int SPAWN_DATA[] = {
        5, 596, 0,
        8, 596, 0,
        11, 596, 0,
        12, 596, 0
    };
    /**
     * Free-roam start positions as (x, y, last constructor argument) triples indexed by
     * startPoint. Entries 0 to 4 sit about three tiles inside the matching trackPositions
     * entrance, so a player who leaves a race reappears beside its marker (slot 0: marker at 47,1,
     * start at 47,4); entry 5 is used after a win and when restartPending is set.
     */
    private static final int CAR_START_POSITIONS[] = {
        47, 4, 64,
        66, 24, 246,
        48, 65, 192,
        23, 65, 246,
        4, 33, 64,
        47, 36, 90
    };
    /**
     * Pairs reached through ENTRY_RACES: loadRaceTypes takes the second element of pair
     * ENTRY_RACES[5*level+slot] as that slot's race type, where 1 sets isSlow, 2 isFast and 3
     * isBoss in updateRace, and -666 locks the slot. Example: pair 13 is RACES[26..27], whose -666
     * locks every slot that lists 13.
     */
    public static final int RACES[] = {
        0, 0, 1, 0, 2, 0, 3, 0, 3, 1, 2, 1, 1, 1, 0, 1, 3, 2, 2, 2,
        1, 2, 0, 2, 4, 3, 0, -666
    };
    /**
     * Five pair numbers per level, level 0 first. At level 0 the entries 0, 13, 13, 4, 12 give
     * slot types 0, locked, locked, 1 and 3, so three races are open.
     */
    public static final int ENTRY_RACES[] = {
        0, 13, 13, 4, 12, 8, 1, 5, 11, 13, 7, 10, 2, 3, 13, 4,
        0, 6, 13, 12, 13, 1, 9, 8, 12, 10, 2, 3, 11, 13
    };
    /**
     * Four ints per level: updateCareer reads [level*4] as the score that opens the meeting-point
     * mission and [level*4+2] as the score that advances the level. Level 0 needs 500 and then
     * 700; level 1 needs 1000 and then 1400.
     */
    public static final int LEVEL_THRESHOLD_TABLE[] = {
        500, -1, 700, 0, 1000, -1, 1400, 1, 2000, -1, 2600, 0,
        4000, -1, 4800, 1, 8000, -1, 9000, 0, 16000, -1, 17200, 2
    };
    /**
     * Grid positions (x, y) of the five race entrances in free roam; pair i belongs to slot i.
     * updateRace enters slot i when the player is less than 5 tiles from pair i on both axes while
     * at the map border, and buildMarkers places a marker on each unlocked pair.
     */
    public static final int trackPositions[] = {
        47, 1, 68, 26, 48, 68, 23, 68, 1, 35
    };

    /**
     * Reads the font and the screen size before anything is drawn, because every draw helper uses
     * both, then opens on the sound prompt (state 11) with two choices and the lower one
     * preselected. The key slots are 1 up, 2 down, 3 left, 4 right and 0 fire, following the MIDP
     * game actions in handleGameKey. Failures of canvas.loadBase and of the two font images are
     * ignored, leaving fontImage or fontImageAlt null.
     */
    public RaceGame(GameCanvas gameScreenRef, boolean firstRun) {
        this.canvas = gameScreenRef;
        this.firstRun = firstRun;
        drawSkip = false;
        // Face 0 and style 0 are the MIDP system face and plain style.
        font = Font.getFont(0, 0, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        initialize();
        System.gc();
        readCanvasSize(gameScreenRef);
        changeState(11);
        menuSize = 2;
        menuIndex = 1;
        keysDown = new boolean[5];
        keysPrevious = new boolean[5];
        clearKeys();
        try {
            canvas.loadBase();
        } catch (Exception ignored) {
        }
        try {
            fontImage = Image.createImage("/sFont2.png");
            fontImageAlt = Image.createImage("/xFont2.png");
        } catch (IOException e) {
        }
    }

    /**
     * Every screen switch goes through here: raising screenDirty and clearing drawnOnce makes
     * paint show the loading text once, after which tick calls enterState (or setupRace for state
     * 13) to prepare the new screen. previousState lets handlers return to the screen they came
     * from, as recordsKeyPressed does.
     */
    public void changeState(int state) {
        previousState = screenState;
        screenState = state;
        screenDirty = true;
        drawnOnce = false;
    }

    /**
     * Only modes 91, 19, 21, 27, 28 and 29 raise screenDirty, since those are the modes setupRace
     * has work for; other modes take effect at once and draw on the next frame. Entering the text
     * page (24) resets canvas.visibleRows first.
     */
    public void setMode(int mode) {
        if (mode == 24) {
            canvas.visibleRows = 0;
        }
        previousMode = this.mode;
        this.mode = mode;
        if (this.mode == 91 || this.mode == 19 || this.mode == 21 || this.mode == 27 || this.mode == 28 || this.mode == 29) {
            screenDirty = true;
            drawnOnce = false;
        }
    }

    /**
     * While screenDirty is raised only the loading text is drawn and drawnOnce is set; enterState
     * and the 27, 28, 29 and 91 branches of setupRace wait for that flag, so the loading text is
     * on screen before slow loading starts. An exception while drawing a screen is swallowed and
     * the frame is left partly drawn.
     */
    public void paint(Graphics gfx) {
        if (!screenDirty) {
            try {
                switch (screenState) {
                    case 0:
                        drawIntroFrame(gfx);
                        break;
                    case 1:
                        drawPauseMenu(gfx);
                        break;
                    // The loading states set drawSkip after their text is drawn; tick waits for it
                    // before loading logos, applying the language or entering the game, so that
                    // work never starts before the loading frame.
                    case 2:
                    case 12:
                    case 15:
                        drawLoading(gfx);
                        drawSkip = true;
                        break;
                    case 5:
                        drawMainMenu(gfx);
                        break;
                    case 6:
                        drawOptionsMenu(gfx);
                        break;
                    case 7:
                        drawCredits(gfx);
                        break;
                    case 8:
                        drawInstructions(gfx);
                        break;
                    case 9:
                        // Exit confirmation: the quit label strings[7] with a question mark and an
                        // empty second line.
                        drawTwoLines(gfx, new StringBuffer().append(canvas.strings[7]).append("?").toString(), "");
                        break;
                    case 10:
                        introPlaying = false;
                        drawLanguageChooser(gfx);
                        break;
                    case 11:
                        drawConfirmDialog(gfx);
                        break;
                    case 13:
                        drawScreen(gfx);
                        break;
                    case 16:
                        drawSplash(gfx);
                        break;
                    case 19:
                        // Continue prompt: strings[23] wrapped to the screen width, drawn with
                        // both soft-key labels.
                        drawLines(gfx, wrapLines(canvas.strings[23], screenWidth));
                        break;
                    case 20:
                        canvas.drawRecords(gfx);
                        break;
                    case 21:
                        canvas.drawGallery(gfx);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        } else {
            drawLoading(gfx);
            drawnOnce = true;
        }
    }

    private void drawSplash(Graphics gfx) {
        fillScreen(0, gfx);
        if (splashImage != null) {
            gfx.drawImage(splashImage, 0, 0, 20);
        }
        drawPressAKey(gfx);
    }

    /**
     * Blinks on a two-second cycle measured from lastTick: nothing is drawn in the first second,
     * the prompt in the second, and once two seconds have passed lastTick restarts the cycle.
     * lastTick is also the clock of the race tick counter and the delivery countdown in
     * updateRace, so those share it.
     */
    private void drawPressAKey(Graphics gfx) {
        if (System.currentTimeMillis() - lastTick > 2000L) {
            lastTick = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastTick > 1000L) {
            // Before the first key in free roam the prompt is one centred line; elsewhere it is
            // wrapped to screenWidth - 40 and drawn left-aligned from one fifth of the height, 15
            // px per line.
            if (screenState == 13 && mode == 20 && !trackStarted) {
                drawText(gfx, canvas.strings[13], (screenWidth >> 1) - (font.stringWidth(canvas.strings[13]) >> 1), screenHeight >> 1);
            } else {
                String lines[] = wrapLines(canvas.strings[13], screenWidth - 40);
                int _i = 0;
                for (; _i < lines.length; _i++) {
                    // For language 2 two fixed lines, 15 px apart, are drawn in place of each
                    // wrapped line.
                    if (canvas.language == 2) {
                        canvas.drawText(gfx, "Appuie sur", 10, ((screenHeight / 5) - canvas.font.getHeight()) + 15 * _i);
                        canvas.drawText(gfx, "une touché", 10, (((screenHeight / 5) - canvas.font.getHeight()) + 15 * _i) + 15);
                    } else {
                        canvas.drawText(gfx, lines[_i], 10, ((screenHeight / 5) - canvas.font.getHeight()) + 15 * _i);
                    }
                }

            }
        }
    }

    /**
     * Routes a key to the handler of the current screen; states not listed, such as the loading
     * states, ignore keys.
     */
    public void handleKeyPress(int keyCode, int action) {
        switch (screenState) {
            case 0:
                introKeyPressed(keyCode, action);
                break;
            case 1:
                pauseMenuKeyPressed(keyCode, action);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 19:
                menuKeyPressed(keyCode, action);
                break;
            case 13:
                handleGameKey(keyCode, action);
                break;
            case 16:
                // The splash leaves for the main menu only after enterState has cleared
                // screenDirty, so a key pressed while the splash is still loading is ignored.
                if (!screenDirty) {
                    canvas.clearInput();
                    changeState(5);
                }
                break;
            case 20:
                recordsKeyPressed(keyCode, action);
                break;
            case 21:
                galleryKeyPressed(keyCode, action);
                break;
            default:
                break;
        }
    }

    public void handleKeyRelease(int keyCode, int action) {
        // Releases are handled only while roaming or racing; on the text page (24), race intro
        // (25) and mission briefing (26) the held-key state is left as it is.
        if (screenState == 13 && mode != 24 && mode != 26 && mode != 25) {
            handleGameKeyRelease(keyCode, action);
        }
    }

    /**
     * The sound prompt's two pictures come from frame 0 of /sound.spr; a failure is ignored and
     * soundSet stays null.
     */
    private void loadSound() {
        InputStream is = getClass().getResourceAsStream("/sound.spr");
        try {
            soundSet = GameCanvas.loadSpriteFrame(is, 0);
        } catch (Exception e) {
        }
    }

    /**
     * On the first run the language picked in the chooser is copied to the canvas, loaded and
     * saved; later runs reset the strings and reload the stored language.
     */
    private void loadSplash() {
        if (firstRun) {
            canvas.language = languageIndex;
            canvas.loadLanguage();
            canvas.saveSettings();
        } else {
            canvas.resetStrings();
            canvas.loadLanguage();
        }
        try {
            // A failed load leaves splashImage null, and drawSplash then shows only the prompt on
            // black.
            splashImage = archive.loadImage((byte) 0, (byte) 12);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the one-off setup of a new screen, but only after paint has drawn the loading frame and
     * set drawnOnce; it then clears screenDirty and drawnOnce so the setup runs once per
     * changeState. canvas.menuOffset is reset on every call, whether or not setup runs.
     */
    public void enterState() {
        canvas.menuOffset = 0;
        if (drawnOnce) {
            switch (screenState) {
                case 1:
                    // Pause opens on the first item with held steering released.
                    subSelection = 0;
                    canvas.releaseKeys();
                    canvas.refreshScreen();
                    break;
                case 2:
                case 15:
                    // Both loading states prime the game screen with mode 91, so the following
                    // setupRace loads saved progress and then runs updateCareer.
                    subState = 0;
                    setMode(91);
                    break;
                case 5:
                    canvas.resetMenu();
                    // Without a saved career trackDone is set, which sends the Play item through
                    // loading state 15 (a new career) instead of the continue prompt (19).
                    if (!canvas.hasSavedCareer()) {
                        trackDone = true;
                    }
                    releaseImages();
                    break;
                case 8:
                    lineScroll = 0;
                    lines = null;
                    break;
                case 11:
                    loadSound();
                    break;
                case 13:
                    releaseResources();
                    break;
                case 16:
                    // Coming from the language chooser the choice is saved before loadSplash
                    // applies it.
                    if (previousState == 10) {
                        canvas.saveSettings();
                    }
                    loadSplash();
                    break;
                case 20:
                case 21:
                    // Records and gallery start with cursor and line count at zero; only the
                    // records screen refreshes raceTypes, and the gallery sets its choice to -666,
                    // the value this class uses for no selection.
                    canvas.menuCursor = 0;
                    canvas.lineCount = 0;
                    if (screenState == 20) {
                        loadRaceTypes();
                    } else {
                        canvas.menuChoice = -666;
                    }
                    canvas.initRecords();
                    canvas.loadMissions();
                    break;
                default:
                    break;
            }
            screenDirty = false;
            drawnOnce = false;
        }
    }

    /**
     * Rebuilds the markers for the current stage: in subState 0 one per race entrance, hidden for
     * locked slots; in 1 the meeting point of the current mission; in 2 its delivery point; in 3
     * the race checkpoints. meetingPoints and deliveryPoints hold (x, y) pairs, so mission 2 reads
     * indices 4 and 5.
     */
    private void buildMarkers() {
        if (subState == 0) {
            markers = new CooldownSprite[trackPositions.length / 2];
            for (int _i = 0; _i < markers.length; _i++) {
                markers[_i] = new CooldownSprite(_i, 0, trackPositions[_i * 2], trackPositions[(_i * 2) + 1], canvas);
                if (carLocked[_i]) {
                    markers[_i].visible = false;
                }
            }

        } else if (subState == 1) {
            markers = new CooldownSprite[1];
            markers[0] = new CooldownSprite(mission, 1, meetingPoints[mission << 1], meetingPoints[(mission << 1) + 1], canvas);
            // The unlock text strings[28 + level] is queued once, on the first build of the
            // meeting-point stage after updateCareer set unlockPending.
            if (unlockPending) {
                canvas.messageShown = true;
                canvas.message = canvas.strings[28 + level];
                canvas.textScroll = 0;
                unlockPending = false;
            }
        } else if (subState == 2) {
            markers = new CooldownSprite[1];
            markers[0] = new CooldownSprite(mission, 2, deliveryPoints[mission << 1], deliveryPoints[(mission << 1) + 1], canvas);
        } else if (subState == 3) {
            // Slow and fast races run one lap; others run 1 + level laps capped at 3, so level 0
            // gives 1, level 1 gives 2 and level 2 or more gives 3.
            if (isSlow || isFast) {
                laps = 1;
            } else {
                laps = 1 + level;
                if (laps > 3) {
                    laps = 3;
                }
            }
            // Boss races have no route checkpoints, so markers keeps the array it already held.
            if (!isBoss) {
                markers = new CooldownSprite[trackRoute.length / 2];
                for (int _i = 0; _i < markers.length; _i++) {
                    markers[_i] = new CooldownSprite(_i, 2, trackRoute[_i * 2], trackRoute[(_i * 2) + 1], canvas);
                }

            }
        }
    }

    /**
     * Called by tick on each frame of state 13 while screenDirty is raised, and acts on mode.
     * Modes 91, 27, 28 and 29 wait for drawnOnce; 19 and 21 build the world at once and switch to
     * 20 and 22, which reach the last branch on the next tick and clear the flags there.
     */
    public void setupRace() {
        if (resetPending) {
            resetPending = false;
            if (score >= 776) {
                GameCanvas.tier--;
            }
        }
        // tier counts how many of 500, 700, 1000, 1400, 2000, 2600, 4000, 4800, 8000, 9000, 16000
        // and 17200 the score strictly exceeds, the same scores as in LEVEL_THRESHOLD_TABLE: 700
        // gives tier 1, 701 gives 2, 1500 gives 4, and the finished-career value -123 gives 0.
        if (score < 501) {
            GameCanvas.tier = 0;
        } else if (score < 701) {
            GameCanvas.tier = 1;
        } else if (score < 1001) {
            GameCanvas.tier = 2;
        }
        if (score >= 1001) {
            GameCanvas.tier = 3;
        }
        if (score >= 1401) {
            GameCanvas.tier = 4;
        }
        if (score >= 2001) {
            GameCanvas.tier = 5;
        }
        if (score >= 2601) {
            GameCanvas.tier = 6;
        }
        if (score >= 4001) {
            GameCanvas.tier = 7;
        }
        if (score >= 4801) {
            GameCanvas.tier = 8;
        }
        if (score >= 8001) {
            GameCanvas.tier = 9;
        }
        if (score >= 9001) {
            GameCanvas.tier = 10;
        }
        if (score >= 16001) {
            GameCanvas.tier = 11;
        }
        if (score >= 17201) {
            GameCanvas.tier = 12;
        }
        canvas.menuOffset = 0;
        canvas.idleLimit = 60;
        clearKeys();
        if (mode != 20 && mode != 24 && mode != 25 && mode != 26 && mode != 29) {
            canvas.refreshScreen();
        } else {
            canvas.clearState();
        }
        System.gc();
        // Career load: once the loading frame is up, audio pauses while saved progress is read,
        // and raceOver makes the following updateCareer (mode 27) start a new career unless
        // replayMode was set by the continue prompt.
        if (mode == 91) {
            if (drawnOnce) {
                canvas.pauseAudio();
                try {
                    canvas.loadProgress(screenWidth, screenHeight);
                } catch (Exception e) {
                }
                System.gc();
                canvas.resumeAudio();
                raceOver = true;
                setMode(27);
            }
        } else if (mode == 19) {
            if (score != -123) {
                loadRaceTypes();
            }
            canvas.clearCache();
            canvas.cachedImage = null;
            carSlot = -99;
            isBoss = false;
            isSlow = false;
            isFast = false;
            canvas.loadMissions();
            try {
                // Only the player's car image is needed in free roam; it is loaded on first use
                // and a missing file is ignored.
                if (Kart.carFrames[carImageIndex] == null) {
                    Kart.carFrames[carImageIndex] = Image.createImage(new StringBuffer().append("/car").append(carImageIndex).append(".png").toString());
                }
            } catch (IOException ignored) {
            }
            try {
                canvas.loadMap(-99);
            } catch (Exception ignored) {
            } finally {
                // Returning from the mission briefing (mode 26) keeps the existing kart so the
                // delivery starts where the meeting point was reached; otherwise a new player is
                // placed at CAR_START_POSITIONS[startPoint], or at entry 5 when a new career set
                // restartPending.
                if (previousMode != 26) {
                    karts = new Kart[1];
                    if (restartPending) {
                        restartPending = false;
                        player = new Kart(0, CAR_START_POSITIONS[15], CAR_START_POSITIONS[16], CAR_START_POSITIONS[17], canvas);
                    } else {
                        player = new Kart(0, CAR_START_POSITIONS[startPoint * 3], CAR_START_POSITIONS[(startPoint * 3) + 1], CAR_START_POSITIONS[(startPoint * 3) + 2], canvas);
                    }
                    karts[0] = player;
                    karts[0].reset();
                }
                // buildMarkers runs in the finally block so markers exist even when loadMap
                // throws.
                buildMarkers();
            }
            canvas.phase = 4;
            canvas.setCamera(player.posX, player.posY);
            // Mode 20 with trackStarted false holds the world still until the first key, which
            // handleGameKey turns into trackStarted.
            trackStarted = false;
            setMode(20);
        } else if (mode == 21) {
            for (int _i = 0; _i < 4; _i++) {
                if (Kart.carFrames[_i % Kart.imageCount] == null) {
                    try {
                        Kart.carFrames[_i % Kart.imageCount] = Image.createImage(new StringBuffer().append("/car").append(_i % Kart.imageCount).append(".png").toString());
                    } catch (IOException ignored) {
                    }
                }
            }
            canvas.phase = 0;
            canvas.modeStart = System.currentTimeMillis();
            subState = 3;
            startPoint = carSlot;
            canvas.cachedImage = null;
            raceLost = false;
            canvas.loadRecords();
            try {
                canvas.loadMap(carSlot);
            } catch (Exception ignored) {
            } finally {
                // Boss race: three karts at the SPAWN_DATA x values on y = canvas.bottomY - 1,
                // with markers built before the opponents are added.
                if (isBoss) {
                    karts = new Kart[3];
                    player = new Kart(0, SPAWN_DATA[0], canvas.bottomY - 1, SPAWN_DATA[2], canvas);
                    karts[0] = player;
                    buildMarkers();
                    for (int _i = 1; _i < karts.length; _i++) {
                        karts[_i] = new Kart(_i, SPAWN_DATA[_i * 3], canvas.bottomY - 1, SPAWN_DATA[(_i * 3) + 2], canvas);
                    }

                } else {
                    try {
                        karts = new Kart[4];
                        // Non-boss grid: for type 2 the start checkpoint is
                        // Kart.trackTable[carSlot*10+5] and the last constructor argument
                        // [carSlot*10+8]; for type 1 they are [carSlot*10] and [carSlot*10+3];
                        // other types start at the last route point with 192. The checkpoint index
                        // is doubled because trackRoute holds (x, y) pairs, and some slots add a
                        // small fixed offset.
                        if (raceTypes[carSlot] == 2) {
                            if (carSlot == 2) {
                                player = new Kart(0, trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] + 3, trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1], Kart.trackTable[(carSlot * 10) + 8], canvas);
                            } else if (carSlot == 0) {
                                player = new Kart(0, trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] + 3, (trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1] - 2), Kart.trackTable[(carSlot * 10) + 8], canvas);
                            } else if (carSlot == 1) {
                                player = new Kart(0, trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] + 4, trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1], Kart.trackTable[(carSlot * 10) + 8], canvas);
                            } else {
                                player = new Kart(0, trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2], trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1], Kart.trackTable[(carSlot * 10) + 8], canvas);
                            }
                        } else if (raceTypes[carSlot] == 1) {
                            if (carSlot == 0) {
                                player = new Kart(0, trackRoute[Kart.trackTable[carSlot * 10] * 2] + 4, trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1], Kart.trackTable[(carSlot * 10) + 3], canvas);
                            } else if (carSlot == 2) {
                                player = new Kart(0, trackRoute[Kart.trackTable[carSlot * 10] * 2] + 2, trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1], Kart.trackTable[(carSlot * 10) + 3], canvas);
                            } else {
                                player = new Kart(0, trackRoute[Kart.trackTable[carSlot * 10] * 2], trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1], Kart.trackTable[(carSlot * 10) + 3], canvas);
                            }
                        } else {
                            player = new Kart(0, trackRoute[trackRoute.length - 2], trackRoute[trackRoute.length - 1], 192, canvas);
                        }
                        karts[0] = player;
                        try {
                            buildMarkers();
                        } catch (Exception _e) {
                            System.out.println("null pointer kahe mar raha hai be");
                        }
                        // Opponents fill a two-by-two grid around the player's base point: x
                        // shifts by -(i/2)*4 and y by (i*2)%4, so kart 1 is at (0, +2), kart 2 at
                        // (-4, 0) and kart 3 at (-4, +2), before the per-slot offsets.
                        for (int _i = 1; _i < 4; _i++) {
                            if (raceTypes[carSlot] == 2) {
                                if (carSlot == 2) {
                                    karts[_i] = new Kart(_i, (trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] - ((_i / 2) * 4)) + 3, trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1] + (((_i * 2) % 4)), Kart.trackTable[(carSlot * 10) + 8], canvas);
                                } else if (carSlot == 0) {
                                    karts[_i] = new Kart(_i, (trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] - ((_i / 2) * 4)) + 3, (trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1] + (((_i * 2) % 4))) - 2, Kart.trackTable[(carSlot * 10) + 8], canvas);
                                } else if (carSlot == 1) {
                                    karts[_i] = new Kart(_i, (trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] - ((_i / 2) * 4)) + 4, trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1] + (((_i * 2) % 4)), Kart.trackTable[(carSlot * 10) + 8], canvas);
                                } else {
                                    karts[_i] = new Kart(_i, trackRoute[Kart.trackTable[(carSlot * 10) + 5] * 2] - ((_i / 2) * 4), trackRoute[(Kart.trackTable[(carSlot * 10) + 5] * 2) + 1] + (((_i * 2) % 4)), Kart.trackTable[(carSlot * 10) + 8], canvas);
                                }
                            } else if (raceTypes[carSlot] == 1) {
                                if (carSlot == 0) {
                                    karts[_i] = new Kart(_i, (trackRoute[Kart.trackTable[carSlot * 10] * 2] - ((_i / 2) * 4)) + 4, trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1] + (((_i * 2) % 4)), Kart.trackTable[(carSlot * 10) + 3], canvas);
                                } else if (carSlot == 2) {
                                    if (_i == 0 || _i == 1) {
                                        karts[_i] = new Kart(_i, (trackRoute[Kart.trackTable[carSlot * 10] * 2] - ((_i / 2) * 4)) + 2, trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1] + (((_i * 2) % 4)), Kart.trackTable[(carSlot * 10) + 3], canvas);
                                    } else if (_i == 2 || _i == 3) {
                                        karts[_i] = new Kart(_i, ((trackRoute[Kart.trackTable[carSlot * 10] * 2] - ((_i / 2) * 4)) + 2) + 2, (trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1] + (((_i * 2) % 4))) - 2, Kart.trackTable[(carSlot * 10) + 3], canvas);
                                    }
                                } else {
                                    karts[_i] = new Kart(_i, trackRoute[Kart.trackTable[carSlot * 10] * 2] - ((_i / 2) * 4), (trackRoute[(Kart.trackTable[carSlot * 10] * 2) + 1] + (((_i * 2) % 4))) - 3, Kart.trackTable[(carSlot * 10) + 3], canvas);
                                }
                            } else {
                                karts[_i] = new Kart(_i, trackRoute[trackRoute.length - 2] - ((_i / 2) * 4), trackRoute[trackRoute.length - 1] + (((_i * 2) % 4)), 192, canvas);
                            }
                        }

                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
                for (int _i = 0; _i < karts.length; _i++) {
                    karts[_i].reset();
                }

            }
            canvas.setCamera(player.posX, player.posY);
            // startPos records the checkpoint the player starts from; updateRace gives nitro back
            // once per lap when checkIndex reaches startPos + 2.
            startPos = player.checkIndex;
            nitroRestored = false;
            setMode(22);
        } else if (mode == 27) {
            // Career update after a race, mission or load, deferred until the loading frame is
            // shown.
            if (drawnOnce) {
                canvas.loadMissions();
                updateCareer();
            }
        } else if (mode == 28) {
            // Builds the race intro text: strings[101], followed by strings[103] for a slow race
            // or strings[108] for a boss race; mode 25 then shows it and waits for the player to
            // start or decline.
            if (drawnOnce) {
                canvas.loadMissions();
                if (isSlow) {
                    wrapText(new StringBuffer().append(canvas.strings[101]).append(canvas.strings[103]).toString());
                } else {
                    if (isBoss) {
                        wrapText(new StringBuffer().append(canvas.strings[101]).append(canvas.strings[108]).toString());
                    } else {
                        wrapText(canvas.strings[101]);
                    }
                }
                setMode(25);
            }
        } else if (mode == 29) {
            if (drawnOnce) {
                canvas.loadMissions();
                // The delivery countdown is 15 seconds on even levels and 14 on odd ones.
                secondsLeft = 15 - (level % 2);
                setMode(26);
            }
        } else {
            screenDirty = false;
            drawnOnce = false;
        }
    }

    /**
     * Returns to level 0 with no score, no locked slots and the intro text strings[98] in lines,
     * then recomputes raceTypes for level 0.
     */
    public void resetCareer() {
        recordLevel = 0;
        score = 0;
        level = 0;
        mission = 0;
        raceOver = false;
        isBoss = false;
        isSlow = false;
        isFast = false;
        hasRecord = false;
        carLocked = new boolean[5];
        for (int _i = 0; _i < 5; _i++) {
            carLocked[_i] = false;
        }
        subState = 0;
        wrapText(canvas.strings[98]);
        loadRaceTypes();
    }

    /**
     * Decides what the text page (mode 24) shows after a race, mission or load, and what comes
     * next through subState. raceOver, set by a career load, starts a new career unless replayMode
     * is set. In subState 0, hasRecord tells whether the last race was won; in subState 1 the
     * mission result either advances the level or repeats the stage.
     */
    private void updateCareer() {
        if (raceOver) {
            if (!replayMode) {
                GameCanvas.tier = 0;
                carImageIndex = 0;
                resetCareer();
            }
            raceOver = false;
            subState = 0;
            setMode(24);
            return;
        }
        if (subState == 0) {
            if (!hasRecord) {
                if (!isEnded) {
                    // abs(rng.nextInt() % 5) lies in 0..4 because % keeps the sign of a negative
                    // int, so one of strings[34..38] is picked; with isEnded a line break ('$')
                    // and strings[124] follow.
                    wrapText(canvas.strings[34 + abs(rng.nextInt() % 5)]);
                } else {
                    wrapText(new StringBuffer().append(canvas.strings[34 + abs(rng.nextInt() % 5)]).append("$").append(canvas.strings[124]).toString());
                }
                // Track 1 plays once after a race that was not won.
                playMusic(1, false);
                subState = 0;
                setMode(24);
                return;
            } else {
                if (!canvas.isShown()) {
                    if (canvas.soundOn) {
                        releaseMusic();
                    }
                } else {
                    playMusic(0, false);
                }
                hasRecord = false;
                // The six alternatives amount to a level of 0..5 with score at least
                // LEVEL_THRESHOLD_TABLE[level*4]; for level 0 that is 500, reached by three wins
                // of 167 (501). The meeting-point stage (subState 1) then opens and buildMarkers
                // will show the unlock text.
                if ((level == 5 && score >= LEVEL_THRESHOLD_TABLE[level * 4])
                        || (level == 4 && score >= LEVEL_THRESHOLD_TABLE[level * 4])
                        || (level == 3 && score >= LEVEL_THRESHOLD_TABLE[level * 4])
                        || (level == 2 && score >= LEVEL_THRESHOLD_TABLE[level * 4])
                        || (level == 1 && score >= LEVEL_THRESHOLD_TABLE[level * 4])
                        || (level == 0 && score >= LEVEL_THRESHOLD_TABLE[level * 4])) {
                    unlockPending = true;
                    selection = level * 2;
                    wrapText(canvas.strings[44 + abs(rng.nextInt() % 5)]);
                    subState = 1;
                    setMode(24);
                } else {
                    // resultText holds the race time or top speed set by updateRace; null counts
                    // as empty.
                    if (resultText == null) {
                        resultText = "";
                    }
                    wrapText(new StringBuffer().append(resultText).append(canvas.strings[39 + abs(rng.nextInt() % 5)]).toString());
                    subState = 0;
                    // trackLevel steps through the score milestones 233, 840, 1560, 2880, 5400 and
                    // 10320; reaching the one for the current trackLevel shows strings[trackLevel
                    // + 91] once and moves to the next. Example: trackLevel 2 with score 900 shows
                    // strings[93] and sets trackLevel 3. lapDone lets the right soft key close
                    // that message.
                    if ((score >= 10320 && trackLevel == 6) || (score >= 5400 && trackLevel == 5) || (score >= 2880 && trackLevel == 4) || (score >= 1560 && trackLevel == 3) || (score >= 840 && trackLevel == 2) || (score >= 233 && trackLevel == 1) || (score == 0 && trackLevel == 0)) {
                        canvas.message = canvas.strings[trackLevel + 91];
                        trackLevel++;
                        canvas.textScroll = 0;
                        lapDone = true;
                        canvas.messageShown = true;
                        clearKeys();
                    }
                    setMode(24);
                }
                return;
            }
        } else if (subState == 1) {
            // Mission stage: reaching LEVEL_THRESHOLD_TABLE[level*4+2] advances the level, clears
            // carLocked and sets selection to an odd value that makes the text page ask for an
            // extra confirm. Example: 501 from level 0's races plus 200 for one delivery gives
            // 701, past 700. At level 5 the career ends: level becomes 6, canvas.maxIndex 11 and
            // score -123, which updateRace and selectOption treat as a finished career.
            if (level == 5 && score >= LEVEL_THRESHOLD_TABLE[(level * 4) + 2]) {
                trackDone = true;
                level++;
                canvas.maxIndex = 11;
                wrapText(canvas.strings[109]);
                score = -123;
                subState = 0;
                carLocked = new boolean[5];
                selection = 11;
                setMode(24);
            } else if (level == 4 && score >= LEVEL_THRESHOLD_TABLE[(level * 4) + 2]) {
                level++;
                wrapText(canvas.strings[104]);
                subState = 0;
                carLocked = new boolean[5];
                selection = 9;
                setMode(24);
            } else if (level == 3 && score >= LEVEL_THRESHOLD_TABLE[(level * 4) + 2]) {
                level++;
                wrapText(new StringBuffer().append(canvas.strings[104]).append(canvas.strings[135]).toString());
                canvas.pendingAction = 1;
                subState = 0;
                carLocked = new boolean[5];
                selection = 7;
                setMode(24);
            } else if (level == 2 && score >= LEVEL_THRESHOLD_TABLE[(level * 4) + 2]) {
                level++;
                carImageIndex++;
                wrapText(canvas.strings[104]);
                selection = 5;
                subState = 0;
                carLocked = new boolean[5];
                setMode(24);
            } else if (level == 1 && score >= LEVEL_THRESHOLD_TABLE[(level * 4) + 2]) {
                level++;
                wrapText(new StringBuffer().append(canvas.strings[104]).append("$").append(canvas.strings[120]).toString());
                canvas.pendingAction = 2;
                selection = 3;
                subState = 0;
                carLocked = new boolean[5];
                setMode(24);
            } else if (level == 0 && score >= LEVEL_THRESHOLD_TABLE[2]) {
                level++;
                carImageIndex++;
                selection = 1;
                wrapText(canvas.strings[104]);
                subState = 0;
                carLocked = new boolean[5];
                setMode(24);
            } else if (secondsLeft < 0) {
                player.checkIndex = 0;
                wrapText(canvas.strings[105]);
                subState = 1;
                setMode(24);
            } else {
                player.checkIndex = 0;
                wrapText(canvas.strings[106]);
                subState = 1;
                setMode(24);
            }
        }
    }

    /**
     * Refreshes the five slot types for the current level from ENTRY_RACES and RACES, locking any
     * slot whose type is -666; this method only ever sets locks. Example: level 1 reads
     * ENTRY_RACES[5..9] = 8, 1, 5, 11, 13, giving types 2, 0, 1, 2 and locked.
     */
    public void loadRaceTypes() {
        for (int _i = 0; _i < 5; _i++) {
            raceTypes[_i] = RACES[(ENTRY_RACES[(5 * level) + _i] * 2) + 1];
            if (raceTypes[_i] == -666) {
                carLocked[_i] = true;
            }
        }
    }

    /**
     * One frame of logic: pending screen setup first (setupRace for the game screen, enterState
     * for the rest), then the per-state update. Exceptions from any of it are swallowed so the
     * loop keeps running.
     */
    public void tick() {
        try {
            if (screenDirty) {
                if (screenState == 13) {
                    canvas.resumeAudio();
                    setupRace();
                } else {
                    enterState();
                }
            }
            // fadeTimer doubles as the text colour in drawText, so outside the main menu it is
            // held at white.
            if (screenState != 5) {
                fadeTimer = 0x00FFFFFF;
            }
            if (screenState == 6) {
                flashOn = true;
            }
            switch (screenState) {
                case 0:
                    updateIntro();
                    break;
                case 2:
                    if (drawSkip) {
                        loadLogos();
                        changeState(0);
                    }
                    break;
                case 5:
                    // After each menu move fadeTimer restarts at 0 and grows by 0x111111 per tick,
                    // fading the label from black to white in 15 ticks (15 × 0x111111 = 0xFFFFFF).
                    // flashOn is set from 0x777777 to 0xBBBBBB, cleared at 0xCCCCCC and 0xDDDDDD
                    // and set again from 0xEEEEEE; once white, the arrow hints are cleared.
                    if (fadeTimer != 0x00FFFFFF) {
                        fadeTimer += 0x111111;
                    } else {
                        arrowUp = false;
                        arrowDown = false;
                    }
                    if (fadeTimer > 0x666666 && fadeTimer < 0xCCCCCC) {
                        flashOn = true;
                    } else {
                        if (fadeTimer < 0xEEEEEE) {
                            flashOn = false;
                        } else if (fadeTimer <= 0xFFFFFF) {
                            flashOn = true;
                        } else {
                            flashOn = false;
                        }
                    }
                    break;
                case 7:
                    // Credits scroll up 3 px per tick; drawCredits wraps them back to the bottom.
                    scrollOffset -= 3;
                    break;
                case 12:
                    // Applying a language choice: once the loading frame is up, strings are
                    // reloaded, settings saved and the options screen returns.
                    if (drawSkip) {
                        canvas.loadLanguage();
                        canvas.saveSettings();
                        changeState(6);
                    }
                    break;
                case 13:
                    updateRace();
                    break;
                case 15:
                    // Loading state 15 hands over to the game screen, whose mode enterState set to
                    // 91.
                    if (drawSkip) {
                        changeState(13);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
        }
    }

    public static int abs(int _i) {
        if (_i < 0) {
            return -_i;
        } else {
            return _i;
        }
    }

    /**
     * Draws logos[frameIndex] centred on black; updateIntro and introKeyPressed advance
     * frameIndex.
     */
    public void drawIntroFrame(Graphics gfx) {
        fillScreen(0, gfx);
        gfx.drawImage(logos[frameIndex], centerX - (logos[frameIndex].getWidth() >> 1), centerY - (logos[frameIndex].getHeight() >> 1), 20);
    }

    /**
     * Pause overlay: scanlines on every third row over the frozen game, then the items resume
     * (strings[21]), records (strings[18], wrapped), quit (strings[7]) and, only inside a race
     * (carSlot >= 0), strings[19]. subSelection picks the item that gets the red square to its
     * left.
     */
    public void drawPauseMenu(Graphics gfx) {
        if (canvas.soundOn) {
            releaseMusic();
        }
        pauseShown = true;
        gfx.setColor(0x272B25);
        for (int _i = 0; _i < screenHeight; _i += 3) {
            gfx.drawLine(0, _i, screenWidth, _i);
        }

        // itemY is a fifth of the height left above canvas.iconFrame; rows sit at one to four
        // times that, raised by half a line so the text is centred on each.
        int itemY = (screenHeight - canvas.iconFrame.getFrameHeight(0)) / 5;
        int rowY0 = itemY - (font.getHeight() >> 1);
        int rowY1 = (itemY * 2) - (font.getHeight() >> 1);
        int rowY2 = (itemY * 3) - (font.getHeight() >> 1);
        int rowY3 = (itemY * 4) - (font.getHeight() >> 1);
        drawCenteredText(gfx, canvas.strings[21], rowY0);
        wrapText(canvas.strings[18]);
        for (int _i = 0; _i < lines.length; _i++) {
            drawCenteredText(gfx, lines[_i], rowY1 + _i * font.getHeight());
        }

        drawCenteredText(gfx, canvas.strings[7], rowY2);
        if (carSlot >= 0) {
            drawCenteredText(gfx, canvas.strings[19], rowY3);
        }
        int itemX;
        int itemY2;
        if (subSelection == 0) {
            itemX = (screenWidth >> 1) - (font.stringWidth(canvas.strings[21]) >> 1);
            itemY2 = rowY0;
            // While the first item is selected raceStart follows the current time, so after
            // resuming raceTime = now - raceStart + savedTime counts only from the resume plus the
            // time saved when pausing.
            raceStart = System.currentTimeMillis();
        } else if (subSelection == 1) {
            // With a one-line records label the marker aligns to the unwrapped string, otherwise
            // to the first wrapped line.
            if (lines.length == 1) {
                itemX = (screenWidth >> 1) - (font.stringWidth(canvas.strings[18]) >> 1);
            } else {
                itemX = (screenWidth >> 1) - (font.stringWidth(lines[0]) >> 1);
            }
            itemY2 = rowY1;
        } else if (carSlot >= 0 && subSelection == 3) {
            itemX = (screenWidth >> 1) - (font.stringWidth(canvas.strings[19]) >> 1);
            itemY2 = rowY3;
        } else {
            itemX = (screenWidth >> 1) - (font.stringWidth(canvas.strings[7]) >> 1);
            itemY2 = rowY2;
        }
        gfx.setColor(0xA90009);
        gfx.fillRect(itemX - font.getHeight(), itemY2, font.getHeight() >> 1, font.getHeight() >> 1);
        canvas.drawSoftKeys(gfx, true, true, true);
    }

    public void drawOkButton(Graphics gfx) {
        canvas.drawText(gfx, canvas.strings[134], 5, screenHeight - canvas.font.getHeight());
    }

    /**
     * Rewrites strings[16] with the loading word of canvas.language before drawing. Right after
     * the language chooser (state 10), while GameCanvas.loadingActive is set, the word follows
     * languageIndex instead. animFrame cycles 1, 2, 3, 0 over successive calls.
     */
    public void drawLoading(Graphics gfx) {
        switch (canvas.language) {
            case 0:
                canvas.strings[16] = "Loading...";
                break;
            case 1:
                canvas.strings[16] = "Caricamento...";
                break;
            case 2:
                canvas.strings[16] = "Chargement...";
                break;
            case 3:
                canvas.strings[16] = "Cargando...";
                break;
            case 4:
                canvas.strings[16] = "Laden...";
                break;
        }
        if (++animFrame > 3) {
            animFrame = 0;
        }
        fillScreen(0, gfx);
        if (canvas.strings != null && canvas.strings[16] != null) {
            if (GameCanvas.loadingActive && previousState == 10) {
                switch (languageIndex) {
                    case 0:
                        drawCenteredText(gfx, "Loading...", screenHeight >> 1);
                        break;
                    case 1:
                        drawCenteredText(gfx, "Caricamento...", screenHeight >> 1);
                        break;
                    case 2:
                        drawCenteredText(gfx, "Chargement...", screenHeight >> 1);
                        break;
                    case 3:
                        drawCenteredText(gfx, "Cargando...", screenHeight >> 1);
                        break;
                    case 4:
                        drawCenteredText(gfx, "Laden...", screenHeight >> 1);
                        break;
                }
            } else {
                drawCenteredText(gfx, canvas.strings[16], screenHeight >> 1);
            }
        }
    }

    /**
     * Shows one item at a time: menuIndex picks the label drawn in the bitmap font, in the order
     * of selectOption's cases 0 to 5.
     */
    public void drawMainMenu(Graphics gfx) {
        int _menuSize = 0;
        int menuItems[] = {17, 20, 5, 8, 6, 7};
        int reducedMenuItems[] = {17, 20, 8, 6, 7};
        if (_menuSize != 0) {
            drawMenuItems(gfx, reducedMenuItems);
        } else {
            drawMenuItems(gfx, menuItems);
        }
    }

    /**
     * Common menu frame: background and banner (except on instructions and credits), the flashing
     * side frames and move arrows on the main and options menus, then the label in the bitmap font
     * at y 202. A label 140 px or wider is split at its first space, the rest drawn lineHeight + 6
     * lower.
     */
    private void drawMessage(Graphics gfx, String message, boolean drawBack, boolean drawOk) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (screenState != 8 && screenState != 7) {
            gfx.drawImage(canvas.backgroundImage, 0, 0, 20);
            canvas.bannerFrame.drawFrame(gfx, (screenWidth >> 1) - (canvas.bannerFrame.getFrameWidth(0) >> 1), 20, 0);
        }
        if (!canvas.isShown() && canvas.soundOn) {
            releaseMusic();
        }
        if (screenState == 5 || screenState == 6) {
            if (flashOn) {
                canvas.bannerFrame.drawFrame(gfx, 16, 203, 1);
                canvas.bannerFrame.drawFrame(gfx, 191, 203, 2);
            }
            // The arrow frames are drawn only on a frame where more than 400 ms have passed since
            // the last such frame.
            if (System.currentTimeMillis() - blinkTime > 400L) {
                blinkTime = System.currentTimeMillis();
                if (arrowUp) {
                    canvas.bannerFrame.drawFrame(gfx, 19, 253, 3);
                }
                if (arrowDown) {
                    canvas.bannerFrame.drawFrame(gfx, 203, 253, 4);
                }
            }
        }
        if (message != null) {
            if (measureGlyphs(message) < 140) {
                drawCenteredGlyphs(gfx, message, 202);
            } else {
                drawCenteredGlyphs(gfx, message.substring(0, message.indexOf(" ")), 202);
                drawCenteredGlyphs(gfx, message.substring(message.indexOf(" ") + 1), (202 + lineHeight) + 6);
            }
        }
        canvas.drawSoftKeys(gfx, drawBack, drawOk, false);
    }

    /**
     * The main menu hides the OK soft-key label; other menus show it.
     */
    public void drawMenuItems(Graphics gfx, int itemIndices[]) {
        if (itemIndices != null) {
            if (screenState != 5) {
                drawMessage(gfx, canvas.strings[itemIndices[menuIndex]], true, true);
            } else {
                drawMessage(gfx, canvas.strings[itemIndices[menuIndex]], true, false);
            }
        }
    }

    /**
     * Option rows: sound (strings[9], or [11] when off), vibration (strings[10], or [12] when off)
     * and the language, whose string index is canvas.language itself. With optionsOpen the
     * language box is drawn on top.
     */
    public void drawOptionsMenu(Graphics gfx) {
        int itemIndices[] = {9, 10, canvas.language};
        if (!canvas.vibrationOn) {
            itemIndices[1] = 12;
        }
        if (!canvas.soundOn) {
            itemIndices[0] = 11;
        }
        drawMenuItems(gfx, itemIndices);
        if (optionsOpen) {
            drawLanguageChooser(gfx);
        }
    }

    /**
     * Re-wraps strings[133] every frame and draws only lines whose top lies inside the screen;
     * once the last line has moved above the top, scrollOffset restarts at the bottom. The bottom
     * 20 px are blacked out under the soft-key label.
     */
    public void drawCredits(Graphics gfx) {
        wrapText(canvas.strings[133]);
        for (int _i = 0; _i < lines.length; _i++) {
            int lineOffset = (_i * font.getHeight()) + scrollOffset;
            if (lineOffset > 0 && lineOffset < screenHeight) {
                drawCenteredText(gfx, lines[_i], (_i * font.getHeight()) + scrollOffset);
            }
        }
        if (lines.length * font.getHeight() + scrollOffset < 0) {
            scrollOffset = screenHeight;
        }
        gfx.setClip(0, screenHeight - 20, screenWidth, 20);
        gfx.setColor(0);
        gfx.fillRect(0, screenHeight - 20, screenWidth, 20);
        canvas.drawSoftKeys(gfx, false, true, false);
    }

    // Splits on spaces, '$' forces a line break and '%' stands for a non-breaking space
    public void wrapText(String text) {
        // Tokens come first: each space ends a word (double spaces give empty words) and each '$'
        // ends a word and adds a "$" token. '%' stays inside words, so words joined by it are
        // measured and kept together, and it only becomes a space at the end.
        Vector tokens = new Vector();
        StringBuffer sbWord = new StringBuffer();
        for (int _i = 0; _i < text.length(); _i++) {
            if (!" ".equals(new StringBuffer().append("").append(text.charAt(_i)).toString())) {
                if (!"$".equals(new StringBuffer().append("").append(text.charAt(_i)).toString())) {
                    sbWord.append(text.charAt(_i));
                    continue;
                }
                tokens.addElement(sbWord.toString());
                sbWord.delete(0, sbWord.length());
                tokens.addElement("$");
            } else {
                tokens.addElement(sbWord.toString());
                sbWord.delete(0, sbWord.length());
            }
        }

        tokens.addElement(sbWord.toString().replace('%', ' '));
        Vector lines = new Vector();
        StringBuffer sbLine = new StringBuffer("");
        for (int _i = 0; _i < tokens.size(); _i++) {
            // Greedy fill: a token joins the line while line plus token is narrower than
            // screenWidth - 36, otherwise the line is emitted first. A "$" token emits the line
            // and then an empty line. Example: "A B$C" becomes "A B", "", "C".
            if (measureText(new StringBuffer().append(sbLine.toString()).append(tokens.elementAt(_i)).toString()) < screenWidth - 36) {
                if (!tokens.elementAt(_i).equals("$")) {
                    sbLine.append(new StringBuffer().append(tokens.elementAt(_i)).append(" ").toString());
                } else {
                    lines.addElement(sbLine.toString());
                    sbLine.delete(0, sbLine.length());
                    lines.addElement("");
                }
            } else {
                lines.addElement(sbLine.toString());
                sbLine.delete(0, sbLine.length());
                if (!tokens.elementAt(_i).equals("$")) {
                    sbLine.append(new StringBuffer().append(tokens.elementAt(_i)).append(" ").toString());
                } else {
                    lines.addElement(sbLine.toString());
                    sbLine.delete(0, sbLine.length());
                    lines.addElement("");
                }
            }
        }

        lines.addElement(sbLine.toString().replace('%', ' '));
        // Runs of blank lines collapse to one empty line, and each kept line loses the trailing
        // space the fill added.
        Vector filtered = new Vector();
        boolean blankSeen = false;
        for (int _i = 0; _i < lines.size(); _i++) {
            if (((String) lines.elementAt(_i)).trim().length() > 0) {
                filtered.addElement(lines.elementAt(_i));
                blankSeen = false;
            } else if (!blankSeen) {
                filtered.addElement("");
                blankSeen = true;
            }
        }

        this.lines = new String[filtered.size()];
        for (int _i = 0; _i < this.lines.length; _i++) {
            this.lines[_i] = ((String) filtered.elementAt(_i)).replace('%', ' ').trim();
        }

    }

    /**
     * Same wrapping as wrapText, but against targetWidth - 6 and returned to the caller instead of
     * stored in lines.
     */
    public String[] wrapLines(String source, int targetWidth) {
        Vector tokens = new Vector();
        StringBuffer sbWord = new StringBuffer();
        for (int _i = 0; _i < source.length(); _i++) {
            if (!" ".equals(new StringBuffer().append("").append(source.charAt(_i)).toString())) {
                if (!"$".equals(new StringBuffer().append("").append(source.charAt(_i)).toString())) {
                    sbWord.append(source.charAt(_i));
                    continue;
                }
                tokens.addElement(sbWord.toString());
                sbWord.delete(0, sbWord.length());
                tokens.addElement("$");
            } else {
                tokens.addElement(sbWord.toString());
                sbWord.delete(0, sbWord.length());
            }
        }

        tokens.addElement(sbWord.toString().replace('%', ' '));
        Vector lines = new Vector();
        StringBuffer sbLine = new StringBuffer("");
        for (int _i = 0; _i < tokens.size(); _i++) {
            if (measureText(new StringBuffer().append(sbLine.toString()).append(tokens.elementAt(_i)).toString()) < targetWidth - 6) {
                if (!tokens.elementAt(_i).equals("$")) {
                    sbLine.append(new StringBuffer().append(tokens.elementAt(_i)).append(" ").toString());
                } else {
                    lines.addElement(sbLine.toString());
                    sbLine.delete(0, sbLine.length());
                    lines.addElement("");
                }
            } else {
                lines.addElement(sbLine.toString());
                sbLine.delete(0, sbLine.length());
                if (!tokens.elementAt(_i).equals("$")) {
                    sbLine.append(new StringBuffer().append(tokens.elementAt(_i)).append(" ").toString());
                } else {
                    lines.addElement(sbLine.toString());
                    sbLine.delete(0, sbLine.length());
                    lines.addElement("");
                }
            }
        }

        lines.addElement(sbLine.toString().replace('%', ' '));
        Vector filtered = new Vector();
        boolean blankSeen = false;
        for (int _i = 0; _i < lines.size(); _i++) {
            if (((String) lines.elementAt(_i)).trim().length() > 0) {
                filtered.addElement(lines.elementAt(_i));
                blankSeen = false;
            } else if (!blankSeen) {
                filtered.addElement("");
                blankSeen = true;
            }
        }

        String result[] = new String[filtered.size()];
        for (int _i = 0; _i < result.length; _i++) {
            result[_i] = ((String) filtered.elementAt(_i)).replace('%', ' ').trim();
        }

        return result;
    }

    /**
     * Scrolling window over the instructions: visibleRows lines fit in the height minus 60, drawn
     * from y 20. maxScroll, the lines beyond the window, bounds textScroll in menuKeyPressed: 30
     * lines with 12 rows give 18. Red triangles appear at the top when scrolled down and at the
     * bottom while lines remain below.
     */
    public void drawInstructions(Graphics gfx) {
        int layout = screenWidth >> 4;
        int layout2 = 0;
        int textHeight = screenHeight - (20 * 3);
        int visibleRows = textHeight / font.getHeight();
        // The wrap width is the screen width minus a sixteenth of it minus 20.
        String lines[] = wrapLines(canvas.strings[22], screenWidth - layout - (layout2 << 1) - 20);
        canvas.lineCount = lines.length;
        maxScroll = canvas.lineCount - visibleRows;
        gfx.setClip(0, 0, screenWidth, screenHeight);
        for (int _i = canvas.textScroll; _i < canvas.textScroll + visibleRows && _i < lines.length; _i++) {
            gfx.setColor(0x00FFFFFF);
            gfx.drawString(lines[_i], 20, ((_i - canvas.textScroll) * font.getHeight()) + 20, 20);
        }

        if (canvas.textScroll > 0) {
            gfx.setColor(0x00FF3333);
            gfx.drawLine(screenWidth / 2, (20 - 15) + 4, (screenWidth / 2) + 9, (20 - 15) + 4);
            gfx.drawLine((screenWidth / 2) + 1, (20 - 15) + 3, (screenWidth / 2) + 8, (20 - 15) + 3);
            gfx.drawLine((screenWidth / 2) + 2, (20 - 15) + 2, (screenWidth / 2) + 7, (20 - 15) + 2);
            gfx.drawLine((screenWidth / 2) + 3, (20 - 15) + 1, (screenWidth / 2) + 6, (20 - 15) + 1);
            gfx.drawLine((screenWidth / 2) + 4, 20 - 15, (screenWidth / 2) + 5, 20 - 15);
        }
        if (canvas.textScroll < lines.length - visibleRows) {
            gfx.setColor(0x00FF3333);
            gfx.drawLine(screenWidth / 2, screenHeight - 15, (screenWidth / 2) + 9, screenHeight - 15);
            gfx.drawLine((screenWidth / 2) + 1, (screenHeight - 15) + 1, (screenWidth / 2) + 8, (screenHeight - 15) + 1);
            gfx.drawLine((screenWidth / 2) + 2, (screenHeight - 15) + 2, (screenWidth / 2) + 7, (screenHeight - 15) + 2);
            gfx.drawLine((screenWidth / 2) + 3, (screenHeight - 15) + 3, (screenWidth / 2) + 6, (screenHeight - 15) + 3);
            gfx.drawLine((screenWidth / 2) + 4, screenHeight - 15, (screenWidth / 2) + 5, (screenHeight - 15) + 4);
        }
        drawMessage(gfx, null, false, true);
    }

    /**
     * Black screen with two lines and the soft-key labels, strings[14] at the left and strings[15]
     * right-aligned 3 px from the edge.
     */
    public void drawTwoLines(Graphics gfx, String line1, String line2) {
        fillScreen(0, gfx);
        canvas.drawLine(gfx, line1, 0);
        canvas.drawLine(gfx, line2, canvas.font.getHeight());
        canvas.drawText(gfx, canvas.strings[14], 3, screenHeight - canvas.font.getHeight());
        canvas.drawText(gfx, canvas.strings[15], screenWidth - 3 - canvas.font.stringWidth(canvas.strings[15]), screenHeight - canvas.font.getHeight());
    }

    public void drawLines(Graphics gfx, String lines[]) {
        // suppressDraw is raised when leaving the continue prompt so it is not drawn again while
        // the game loads; drawScreen lowers it.
        if (suppressDraw) {
            return;
        }
        fillScreen(0, gfx);
        for (int _i = 0; _i < lines.length; _i++) {
            canvas.drawLine(gfx, lines[_i], canvas.font.getHeight() * _i);
        }

        canvas.drawText(gfx, canvas.strings[14], 3, screenHeight - canvas.font.getHeight());
        canvas.drawText(gfx, canvas.strings[15], screenWidth - 3 - canvas.font.stringWidth(canvas.strings[15]), screenHeight - canvas.font.getHeight());
    }

    /**
     * Language box sized from the widest name plus "*  *" and 10 px padding, centred, with a dark
     * red border; the entry equal to languageIndex is drawn between asterisks. On the chooser
     * screen (10) languageIndex follows menuIndex, and fadeTimer is set to white for the text.
     */
    public void drawLanguageChooser(Graphics gfx) {
        String langNames[] = {"English", "Italiano", "Français", "Español", "Deutsch"};
        if (screenState == 10) {
            fillScreen(0, gfx);
            drawOkButton(gfx);
            languageIndex = menuIndex;
        }
        int itemHeight = 2;
        int width = 0;
        int height = 5 * (font.getHeight() + itemHeight);
        int pad = 10;
        for (int _i = 0; _i < 5; _i++) {
            int itemWidth = measureText(new StringBuffer().append(langNames[_i]).append("*  *").toString());
            if (width < itemWidth) {
                width = itemWidth;
            }
        }

        int boxWidth = width + (pad << 1);
        int boxHeight = height + (pad << 1);
        int boxX = (screenWidth >> 1) - (boxWidth >> 1);
        int boxY = (screenHeight >> 1) - (boxHeight >> 1);
        gfx.setClip(boxX, boxY, boxWidth, boxHeight);
        gfx.setColor(0x8F0000);
        gfx.fillRect(boxX, boxY, boxWidth, boxHeight);
        gfx.setColor(0);
        gfx.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        fadeTimer = 0x00FFFFFF;
        for (int _i = 0; _i < 5; _i++) {
            if (_i == languageIndex) {
                if (_i == 2 || _i == 3) {
                    drawCenteredText(gfx, new StringBuffer().append("* ").append(langNames[_i]).append(" *").toString(), boxY + pad + _i * (font.getHeight() + itemHeight));
                } else {
                    drawCenteredText(gfx, new StringBuffer().append("* ").append(langNames[_i]).append(" *").toString(), boxY + pad + _i * (font.getHeight() + itemHeight));
                }
            } else if (_i == 2 || _i == 3) {
                drawCenteredText(gfx, langNames[_i], boxY + pad + _i * (font.getHeight() + itemHeight));
            } else {
                drawCenteredText(gfx, langNames[_i], boxY + pad + _i * (font.getHeight() + itemHeight));
            }
        }

    }

    /**
     * Sound prompt: frame 0 of soundSet above the centre line and frame 1 below, with a red box
     * behind the one menuIndex picks; selectOption turns sound on for index 1. fadeTimer 0xF7F7F7
     * colours the text, and strings[134] is set to "OK" for the soft-key label.
     */
    public void drawConfirmDialog(Graphics gfx) {
        fillScreen(0, gfx);
        int rowY = screenHeight >> 1;
        gfx.setColor(0xcc0000);
        if (menuIndex == 0) {
            gfx.setClip((screenWidth >> 1) - (soundSet.getFrameWidth(0) >> 1) - 2, (rowY - 12) - soundSet.getFrameHeight(0), soundSet.getFrameWidth(0) + 4, soundSet.getFrameHeight(0) + 4);
            gfx.fillRect((screenWidth >> 1) - (soundSet.getFrameWidth(0) >> 1) - 2, (rowY - 12) - soundSet.getFrameHeight(0), soundSet.getFrameWidth(0) + 4, soundSet.getFrameHeight(0) + 4);
        } else {
            gfx.setClip((screenWidth >> 1) - (soundSet.getFrameWidth(1) >> 1) - 2, rowY + 8, soundSet.getFrameWidth(1) + 4, soundSet.getFrameHeight(1) + 4);
            gfx.fillRect((screenWidth >> 1) - (soundSet.getFrameWidth(1) >> 1) - 2, rowY + 8, soundSet.getFrameWidth(1) + 4, soundSet.getFrameHeight(1) + 4);
        }
        soundSet.drawFrame(gfx, (screenWidth >> 1) - (soundSet.getFrameWidth(0) >> 1), (rowY - 10) - soundSet.getFrameHeight(0), 0);
        soundSet.drawFrame(gfx, (screenWidth >> 1) - (soundSet.getFrameWidth(1) >> 1), rowY + 10, 1);
        fadeTimer = 0xF7F7F7;
        canvas.strings[134] = "OK";
        drawOkButton(gfx);
    }

    /**
     * Game-screen drawing by mode: roaming and racing show the world, HUD and soft keys, plus the
     * start prompt before the first key; 24 is the text page, with the race clock zeroed when
     * isEnded; 25 the race intro; 26 the world under the briefing. 27, 28 and 91 draw the loading
     * text, and they and 29 set drawSkip.
     */
    public void drawScreen(Graphics gfx) {
        suppressDraw = false;
        switch (mode) {
            case 20:
            case 22:
            case 23:
                drawRace(gfx);
                canvas.drawRaceHud(gfx);
                canvas.drawSoftKeys(gfx, false, true, false);
                if (!trackStarted && mode == 20 && !canvas.messageShown) {
                    drawPressAKey(gfx);
                }
                break;
            case 24:
                if (isEnded) {
                    savedTime = 0L;
                    raceStart = 0L;
                    raceTime = 0L;
                    canvas.drawTextPage(gfx, 0, false);
                } else {
                    canvas.drawTextPage(gfx, 0, true);
                }
                break;
            case 25:
                canvas.drawRaceIntro(gfx);
                break;
            case 26:
                drawRace(gfx);
                canvas.drawRaceHud(gfx);
                canvas.drawSoftKeys(gfx, false, true, false);
                break;
            case 27:
            case 28:
            case 91:
                needsRedraw = true;
                drawLoading(gfx);
                // falls through
            case 29:
                drawSkip = true;
                break;
            default:
                break;
        }
    }

    public void drawRace(Graphics gfx) {
        // The camera follows karts[activeKart], shifted down by routeOffset.
        canvas.setCamera(karts[activeKart].posX, karts[activeKart].posY + routeOffset);
        canvas.drawWorld(gfx);
    }

    public void updateIntro() {
        // Each tick adds 90 to logoTime; it passes 2000 at 2070, the 23rd step, and the next tick
        // advances the logo, so each logo stays 24 ticks. After the second logo a first run goes
        // to the language chooser and later runs to the splash.
        if (logoTime > 2000) {
            logoTime = 0;
            frameIndex++;
        } else {
            logoTime += 90;
        }
        if (logos != null && frameIndex >= 2) {
            if (firstRun) {
                menuSize = 5;
                menuIndex = 0;
                changeState(10);
            } else {
                drawSkip = false;
                changeState(16);
            }
        }
    }

    public static int steerToward(int carX, int carY, int otherX, int otherY, int velX, int velY) {
        // Signed steering value for a car at (carX, carY) moving with (velX, velY) relative to
        // (otherX, otherY). The offset is scaled to length 256 using the octagonal distance; cross
        // is the cross product of velocity and that vector divided by 1024, and when the dot
        // product is negative (velocity pointing toward the other point) the result is folded to
        // ±127 minus cross. Coincident points give 0.
        int dx = carX - otherX;
        int dy = carY - otherY;
        int dist = distance(0, 0, dx, dy);
        if (dist == 0) {
            return 0;
        }
        dx = (dx << 8) / dist;
        dy = (dy << 8) / dist;
        int cross = (velX * dy - velY * dx) >> 10;
        if (((velX * dx + velY * dy) >> 8) < 0) {
            if (cross >= 0) {
                return 127 - cross;
            } else {
                return -127 - cross;
            }
        }
        return cross;
    }

    // Octagonal approximation of the Euclidean distance
    public static int distance(int x1, int y1, int x2, int y2) {
        // Example: dx 3 and dy 4 give 3 + 4 - (3 >> 1) = 6, against the exact 5.
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if (dx < dy) {
            return (dx + dy) - (dx >> 1);
        } else {
            return (dx + dy) - (dy >> 1);
        }
    }

    public void updateDistances() {
        // Fills each kart's distances row once per pair, writing both directions; the diagonal is
        // left untouched. updateRace tests collisions only for pairs within 38.
        for (int _i = 0; _i < karts.length - 1; _i++) {
            for (int _j = _i + 1; _j < karts.length; _j++) {
                int dist = distance(karts[_i].posX, karts[_i].posY, karts[_j].posX, karts[_j].posY);
                karts[_i].distances[_j] = dist;
                karts[_j].distances[_i] = dist;
            }

        }

    }

    public boolean resolveCollision(Kart carA, Kart carB) {
        // Swept corner test of carA against carB's box. Each corner of A moves from its previous
        // to its current world point; if that step is under 18 on both axes, the segment starts at
        // A's centre instead so a slow corner is still tested. For each edge of B (point
        // cornerWorld, normal cornerX/cornerY, direction edgeDx/edgeDy) the corner must end on the
        // inner side and start on the outer side, and both crossing parameters must lie in 0..256,
        // 8.8 fixed point.
        for (int _i = 0; _i < 4; _i++) {
            int rayStartX = carA.prevCornerX[_i];
            int rayStartY = carA.prevCornerY[_i];
            int rayEndX = carA.cornerWorldX[_i];
            int rayEndY = carA.cornerWorldY[_i];
            int rayDeltaX = rayEndX - rayStartX;
            int rayDeltaY = rayEndY - rayStartY;
            if (Math.abs(rayDeltaX) < 18 && Math.abs(rayDeltaY) < 18) {
                rayStartX = carA.posX;
                rayStartY = carA.posY;
                rayDeltaX = rayEndX - rayStartX;
                rayDeltaY = rayEndY - rayStartY;
            }
            for (int edgeIndex = 0; edgeIndex < 4; edgeIndex++) {
                int normalX = carB.cornerX[edgeIndex];
                int normalY = carB.cornerY[edgeIndex];
                if ((rayEndX - carB.cornerWorldX[edgeIndex]) * normalX + (rayEndY - carB.cornerWorldY[edgeIndex]) * normalY > 0) {
                    continue;
                }
                int startRelX = rayStartX - carB.cornerWorldX[edgeIndex];
                int startRelY = rayStartY - carB.cornerWorldY[edgeIndex];
                if (startRelX * normalX + startRelY * normalY < 0) {
                    continue;
                }
                int edgeTangentX = carB.edgeDx[edgeIndex];
                int edgeTangentY = carB.edgeDy[edgeIndex];
                int denom = edgeTangentX * rayDeltaY - edgeTangentY * rayDeltaX;
                if (denom <= 0) {
                    continue;
                }
                int invStartRelX = -startRelX;
                int invStartRelY = -startRelY;
                int tRay = ((invStartRelY * rayDeltaX) - (invStartRelX * rayDeltaY) << 8) / denom;
                if (tRay < 0 || tRay > 256) {
                    continue;
                }
                int tEdge = ((invStartRelY * edgeTangentX) - (invStartRelX * edgeTangentY) << 8) / denom;
                if (tEdge < 0 || tEdge > 256) {
                    continue;
                }
                // The contact point lies tEdge/256 along the corner's path; correctDX/correctDY is
                // the shift that brings the corner back to it.
                int contactX = rayStartX + ((tEdge * rayDeltaX) >> 8);
                int contactY = rayStartY + ((tEdge * rayDeltaY) >> 8);
                int correctDX = contactX - rayEndX;
                int correctDY = contactY - rayEndY;
                carA.contactOffsetX = contactX - (carA.posX + correctDX);
                carA.contactOffsetY = contactY - (carA.posY + correctDY);
                carB.contactOffsetX = contactX - carB.posX;
                carB.contactOffsetY = contactY - carB.posY;
                // Velocity of each car at the contact: its linear velocity plus the rotation term,
                // (steerVel + steerAmount) times the perpendicular of the contact offset,
                // multiplied by 4.
                carA.contactVelX = carA.velX + ((((carA.steerVel + carA.steerAmount) * -carA.contactOffsetY) << 2));
                carA.contactVelY = carA.velY + ((((carA.steerVel + carA.steerAmount) * carA.contactOffsetX) << 2));
                carB.contactVelX = carB.velX + ((((carB.steerVel + carB.steerAmount) * -carB.contactOffsetY) << 2));
                carB.contactVelY = carB.velY + ((((carB.steerVel + carB.steerAmount) * carB.contactOffsetX) << 2));
                // relVX is the closing speed along the edge normal; only approaching contacts
                // (negative) get an impulse. Its size is -384 × relVX over 72 plus each car's
                // rotational term divided by its inertia, applied to the two cars with opposite
                // signs.
                int relVX = ((carA.contactVelX - carB.contactVelX) * normalX >> 8) + ((carA.contactVelY - carB.contactVelY) * normalY >> 8);
                if (relVX < 0) {
                    int contactRelVA = -carA.contactOffsetY * normalX + carA.contactOffsetX * normalY;
                    int contactRelVB = -carB.contactOffsetY * normalX + carB.contactOffsetX * normalY;
                    int impulse = (-384 * relVX) / (72
                            + ((contactRelVA * contactRelVA >> 8) / carA.inertia)
                            + ((contactRelVB * contactRelVB >> 8) / carB.inertia));
                    carA.applyImpulse(impulse, normalX, normalY, contactRelVA);
                    carB.applyImpulse(-impulse, normalX, normalY, contactRelVB);
                    // A is pushed out by the correction and its previous corners set to the new
                    // ones, so the same path is not found again on the next tick. The method
                    // returns at the first resolved contact.
                    if (correctDX != 0 || correctDY != 0) {
                        carA.posX += correctDX;
                        carA.posY += correctDY;
                        carA.syncFixed();
                        for (int _k = 0; _k < 4; _k++) {
                            carA.cornerWorldX[_k] += correctDX;
                            carA.cornerWorldY[_k] += correctDY;
                            carA.prevCornerX[_k] = carA.cornerWorldX[_k];
                            carA.prevCornerY[_k] = carA.cornerWorldY[_k];
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean playerLeads() {
        // The player leads while no other kart has a smaller gridY, and a tie counts as leading;
        // the boss race finishes at gridY below 5, so smaller is further ahead.
        int playerY = karts[0].gridY;
        for (int _i = 1; _i < karts.length; _i++) {
            if (karts[_i].gridY < playerY) {
                return false;
            }
        }
        return true;
    }

    public void updateRace() {
        // Before the first key in free roam nothing moves; the only check is for a finished
        // career, which clears the world and opens the credits from the bottom, with previousState
        // left at 5 by the first changeState.
        if (mode == 20 && !trackStarted) {
            if (score == -123) {
                canvas.clearCache();
                subState = 0;
                setMode(24);
                canvas.stopAudio();
                changeState(5);
                changeState(7);
                scrollOffset = screenHeight;
            }
            return;
        }
        if (mode == 20 || mode == 22 || mode == 23) {
            // Each kart is updated twice per tick: once as it stands, then again after its bumped
            // and spinning flags are cleared; turning is re-enabled after the second update.
            for (int _i = 0; _i < karts.length; _i++) {
                karts[_i].update();
            }
            for (int _i = 0; _i < karts.length; _i++) {
                karts[_i].bumped = false;
                karts[_i].spinning = false;
                karts[_i].update();
                karts[_i].canTurnLeft = true;
                karts[_i].canTurnRight = true;
            }

            updateDistances();
            for (int _i = 0; _i < karts.length - 1; _i++) {
                for (int _j = _i + 1; _j < karts.length; _j++) {
                    // Only pairs within 38 are tested, A into B first and B into A only when that
                    // found nothing; a resolved hit marks both karts bumped.
                    if (karts[_i].distances[_j] <= 38 && (resolveCollision(karts[_i], karts[_j]) || resolveCollision(karts[_j], karts[_i]))) {
                        karts[_i].bumped = true;
                        karts[_j].bumped = true;
                    }
                }

            }

            if (mode == 20 && subState == 0) {
                // Entrances lie on the map border, so they are searched only while gridX or gridY
                // is at most 1 or at least 68. A match less than 5 tiles from an unlocked entrance
                // picks its slot, sets the race-type flags and goes to mode 28 to build the intro.
                if (karts[0].gridX <= 1 || karts[0].gridY <= 1 || karts[0].gridX >= 68 || karts[0].gridY >= 68) {
                    for (int _i = 0; _i < trackPositions.length; _i += 2) {
                        if (carLocked[_i / 2]) {
                            continue;
                        }
                        if (abs(player.gridX - trackPositions[_i]) < 5 && abs(player.gridY - trackPositions[_i + 1]) < 5) {
                            carSlot = _i >> 1;
                            startPoint = carSlot;
                            if (raceTypes[_i / 2] == 3) {
                                isBoss = true;
                            } else {
                                isBoss = false;
                            }
                            if (raceTypes[_i / 2] == 1) {
                                isSlow = true;
                            } else if (raceTypes[_i / 2] == 2) {
                                isFast = true;
                            } else {
                                isSlow = false;
                            }
                            setMode(28);
                        }
                    }

                }
            } else if (mode == 22) {
                if (!isBoss) {
                    // tickCount rises at most once per 10 ms. raceTime counts from raceStart plus
                    // any savedTime carried over a pause.
                    if (System.currentTimeMillis() - lastTick > 10L) {
                        lastTick = System.currentTimeMillis();
                        tickCount++;
                    }
                    raceTime = (System.currentTimeMillis() - raceStart) + savedTime;
                    // Checkpoints are trackRoute pairs and checkIndex is the x index of the
                    // current one. Passing less than 10 tiles from it advances one pair; passing
                    // the following one instead advances two, so a missed checkpoint is skipped.
                    int nextCheckpoint = (player.checkIndex + 2) % trackRoute.length;
                    if (abs(player.gridX - trackRoute[player.checkIndex]) < 10 && abs(player.gridY - trackRoute[player.checkIndex + 1]) < 10) {
                        player.checkIndex += 2;
                    } else if (abs(player.gridX - trackRoute[nextCheckpoint]) < 10 && abs(player.gridY - trackRoute[nextCheckpoint + 1]) < 10) {
                        player.checkIndex += 4;
                    }
                    // A slow race ends at the finish column (within 1 of canvas.finishX) after
                    // checkpoint Kart.trackTable[carSlot*10+2]. A win locks the slot, moves the
                    // next roam start to entry 5, stores the time in bestTimes[level*5 + carSlot]
                    // when lower or unset (0) and adds the level's award: 167, 75, 150, 350, 800
                    // or 1750 for levels 0 to 5.
                    if (isSlow && player.checkIndex > Kart.trackTable[(carSlot * 10) + 2] * 2 && abs(player.gridX - canvas.finishX) <= 1) {
                        if (!raceLost) {
                            hasRecord = true;
                            startPoint = 5;
                            carLocked[carSlot] = true;
                            canvas.loadRecords();
                            if (canvas.bestTimes[level * 5 + carSlot] > raceTime || canvas.bestTimes[level * 5 + carSlot] == 0) {
                                canvas.bestTimes[level * 5 + carSlot] = (int) raceTime;
                                canvas.saveRecords();
                            }
                            resultText = new StringBuffer().append(canvas.strings[116]).append("$").append(formatTime(raceTime)).append("$").toString();
                            if (level == 0) {
                                score += 167;
                            } else if (level == 1) {
                                score += 75;
                            } else if (level == 2) {
                                score += 150;
                            } else if (level == 3) {
                                score += 350;
                            } else if (level == 4) {
                                score += 800;
                            } else if (level == 5) {
                                score += 1750;
                            }
                            canvas.storeProgress();
                        }
                        subState = 0;
                        setMode(27);
                    }
                    // A lap ends when checkIndex runs past the player's checkpoint list, and the
                    // nitro return for the next lap is re-armed.
                    if (player.checkIndex >= player.checkpoints.length) {
                        player.checkIndex = 0;
                        player.lapsLeft--;
                        nitroRestored = false;
                    }
                    // Once per lap, two checkpoints after the start, a used nitro is given back
                    // unless it is still running or no laps are left.
                    if (player.checkIndex == startPos + 2 && !nitroRestored && !player.nitroRunning && player.lapsLeft != 0) {
                        player.nitroUsed = false;
                        player.nitroRunning = false;
                        nitroRestored = true;
                    }
                    // After the last lap the race ends once gridX is below canvas.trackEnd, with
                    // the same win bookkeeping as the slow race; here the result text has no line
                    // break before the time.
                    if (player.lapsLeft <= 0 && canvas.trackEnd > player.gridX) {
                        if (!raceLost) {
                            hasRecord = true;
                            startPoint = 5;
                            carLocked[carSlot] = true;
                            canvas.loadRecords();
                            if (canvas.bestTimes[level * 5 + carSlot] > raceTime || canvas.bestTimes[level * 5 + carSlot] == 0) {
                                canvas.bestTimes[level * 5 + carSlot] = (int) raceTime;
                                canvas.saveRecords();
                            }
                            resultText = new StringBuffer().append(canvas.strings[116]).append(formatTime(raceTime)).append("$").toString();
                            if (level == 0) {
                                score += 167;
                            } else if (level == 1) {
                                score += 75;
                            } else if (level == 2) {
                                score += 150;
                            } else if (level == 3) {
                                score += 350;
                            } else if (level == 4) {
                                score += 800;
                            } else if (level == 5) {
                                score += 1750;
                            }
                        }
                        subState = 0;
                        setMode(27);
                    }
                } else {
                    // Boss race: speed is half the kart's speed and topSpeed keeps the best, shown
                    // as km/h. A blown engine at standstill loses. The player reaching gridY below
                    // 5 wins only while playerLeads, storing topSpeed in bestTimes when higher or
                    // unset; an opponent getting there marks the race lost.
                    speed = karts[0].speed >> 1;
                    if (speed > topSpeed) {
                        topSpeed = speed;
                    }
                    for (int _i = 0; _i < karts.length; _i++) {
                        if (karts[0].engineBlown && karts[0].speed == 0) {
                            raceLost = true;
                            isEnded = true;
                            subState = 0;
                            setMode(27);
                            continue;
                        }
                        if (karts[_i].gridY < 5) {
                            if (_i == 0) {
                                if (playerLeads()) {
                                    canvas.loadRecords();
                                    if (canvas.bestTimes[level * 5 + carSlot] < topSpeed || canvas.bestTimes[level * 5 + carSlot] == 0) {
                                        canvas.bestTimes[level * 5 + carSlot] = topSpeed;
                                        canvas.saveRecords();
                                    }
                                    hasRecord = true;
                                    resultText = new StringBuffer().append(canvas.strings[122]).append("$").append(topSpeed).append(" km/h$").toString();
                                    startPoint = 5;
                                    carLocked[carSlot] = true;
                                    if (level == 0) {
                                        score += 167;
                                    } else if (level == 1) {
                                        score += 75;
                                    } else if (level == 2) {
                                        score += 150;
                                    } else if (level == 3) {
                                        score += 350;
                                    } else if (level == 4) {
                                        score += 800;
                                    } else if (level == 5) {
                                        score += 1750;
                                    }
                                    topSpeed = 0;
                                }
                                subState = 0;
                                setMode(27);
                            } else {
                                raceLost = true;
                                isEnded = true;
                            }
                        }
                    }
                }
            } else if (mode == 20 && subState == 1) {
                // Meeting stage: reaching the visible marker (at most one tile away) shows
                // strings[49 + kind], stops the player and goes to mode 29, which sets the
                // countdown and the briefing.
                if (markers[0].visible && abs(player.gridX - markers[0].tileColumn) < 2 && abs(player.gridY - markers[0].tileRow) < 2) {
                    bonusIndex = markers[0].kind;
                    canvas.messageShown = true;
                    canvas.message = canvas.strings[49 + markers[0].kind];
                    canvas.textScroll = 0;
                    player.speed = 0;
                    player.velX = 0;
                    player.velY = 0;
                    setMode(29);
                }
            } else if (mode == 20 && subState == 2) {
                // Delivery stage: while no message is open, secondsLeft drops by one per second of
                // lastTick, and below zero the mission fails into updateCareer's subState 1.
                // Reaching the marker adds 200, shows strings[70 + kind] and holds the kart;
                // canRecord stays false until the player has read it, and the next tick then runs
                // the career update.
                if (!canvas.messageShown && System.currentTimeMillis() - lastTick > 1000L) {
                    lastTick = System.currentTimeMillis();
                    secondsLeft--;
                }
                if (secondsLeft < 0) {
                    subState = 1;
                    setMode(27);
                    return;
                }
                if (!canvas.messageShown && abs(player.gridX - markers[0].tileColumn) < 2 && abs(player.gridY - markers[0].tileRow) < 2) {
                    mission++;
                    canvas.message = canvas.strings[70 + markers[0].kind];
                    canvas.messageShown = true;
                    canvas.textScroll = 0;
                    score += 200;
                    karts[0].racing = false;
                    canRecord = false;
                } else if (canvas.messageShown && canRecord) {
                    canvas.messageShown = false;
                    subState = 1;
                    setMode(27);
                }
            }
        }
        for (int _i = 0; _i < 5; _i++) {
            keysPrevious[_i] = keysDown[_i];
        }

    }

    public void introKeyPressed(int keyCode, int action) {
        // A key skips the current logo; after the last one it leaves the intro the same way
        // updateIntro does.
        if (frameIndex < 2) {
            frameIndex++;
        } else {
            if (firstRun) {
                menuSize = 5;
                menuIndex = 0;
                changeState(10);
            } else {
                drawSkip = false;
                changeState(16);
            }
        }
    }

    public void pauseMenuKeyPressed(int keyCode, int action) {
        // Items run 0..maxItems with wrap-around: 0 resumes, 1 opens the records, 2 quits to the
        // main menu, and 3 (only inside a race) gives up the race: hasRecord is cleared, the slot
        // unlocked and mode 27 runs the career update as a race not won. Resuming also clears held
        // steering.
        int maxItems = 2;
        if (carSlot >= 0) {
            maxItems = 3;
        }
        // -6 is the left soft key, -7 the right soft key
        if (keyCode == -6 || action == 8) {
            if (subSelection == 0) {
                player.steerState[1] = 0;
                player.steerState[2] = 0;
                changeState(13);
            } else if (subSelection == 1) {
                changeState(20);
            } else if (subSelection == 3) {
                hasRecord = false;
                carLocked[carSlot] = false;
                subState = 0;
                changeState(13);
                setMode(27);
            } else {
                canvas.cachedImage = null;
                canvas.tempImage = null;
                canvas.clearCache();
                canvas.clearState();
                canvas.stopAudio();
                changeState(5);
            }
        } else if (action == 6) {
            subSelection++;
            if (subSelection > maxItems) {
                subSelection = 0;
            }
        } else if (action == 1) {
            subSelection--;
            if (subSelection < 0) {
                subSelection = maxItems;
            }
        } else if (keyCode == -7) {
            player.steerState[1] = 0;
            player.steerState[2] = 0;
            changeState(13);
        }
    }

    public void galleryKeyPressed(int keyCode, int action) {
        // Left and right move the gallery cursor through 0..canvas.maxIndex with wrap-around; the
        // right soft key returns to the main menu.
        if (action == 5) {
            canvas.menuCursor++;
            if (canvas.menuCursor > canvas.maxIndex) {
                canvas.menuCursor = 0;
            }
        } else if (action == 2) {
            canvas.menuCursor--;
            if (canvas.menuCursor < 0) {
                canvas.menuCursor = canvas.maxIndex;
            }
        } else if (keyCode == -7) {
            changeState(5);
        }
    }

    public void recordsKeyPressed(int keyCode, int action) {
        // With the tier list shown and a tier above 0, left and right move tierCursor through
        // 0..tier-1 with wrap-around; otherwise they cycle recordLevel through 0..level. The left
        // soft key toggles the tier list except when opened from the main menu, the right soft key
        // returns to the screen that opened the records, and up and down scroll the text.
        startMillis = System.currentTimeMillis();
        canvas.keyIdleTime = 60;
        int lastTier = GameCanvas.tier;
        lastTier--;
        if (action == 5) {
            if (canvas.showingTiers && GameCanvas.tier > 0) {
                canvas.tierCursor++;
                if (lastTier < canvas.tierCursor) {
                    canvas.tierCursor = 0;
                }
                canvas.menuCursor = canvas.tierCursor;
                return;
            }
            if (!canvas.showingTiers) {
                recordLevel++;
                if (recordLevel > level) {
                    recordLevel = 0;
                } else {
                    canvas.textScroll = 0;
                }
            }
        } else if (action == 2) {
            if (canvas.showingTiers && GameCanvas.tier > 0) {
                canvas.tierCursor--;
                if (canvas.tierCursor < 0) {
                    canvas.tierCursor = lastTier;
                }
                canvas.menuCursor = canvas.tierCursor;
                return;
            }
            if (!canvas.showingTiers) {
                recordLevel--;
                if (recordLevel < 0) {
                    recordLevel = level;
                } else {
                    canvas.textScroll = 0;
                }
            }
        } else {
            if (keyCode == -6 && GameCanvas.tier >= 0) {
                if (previousState != 5) {
                    canvas.showingTiers = !canvas.showingTiers;
                }
                return;
            }
            if (keyCode == -7) {
                if (previousState == 5) {
                    changeState(5);
                } else {
                    changeState(1);
                }
            } else if (action == 6) {
                if (canvas.textScroll < canvas.lineCount) {
                    canvas.textScroll++;
                }
            } else if (action == 1 && canvas.textScroll > 0) {
                canvas.textScroll--;
            }
        }
    }

    public void menuKeyPressed(int keyCode, int action) {
        // Credits accept only the right soft key. Elsewhere the right soft key goes back (except
        // on the main menu), select or fire runs selectOption, and up and down scroll the
        // instructions within maxScroll. Then, with the language box open, up and down cycle
        // languageIndex through 0..4; otherwise items move with wrap-around and fadeTimer restarts
        // the fade.
        if (screenState == 7) {
            if (keyCode == -7) {
                goBack();
            }
        } else {
            if (keyCode == -7 && screenState != 5) {
                goBack();
            } else if (keyCode != -6 && action != 8) {
                if (screenState == 8) {
                    if (action == 6) {
                        if (canvas.textScroll < maxScroll) {
                            canvas.textScroll++;
                        }
                    } else if (action == 1 && canvas.textScroll > 0) {
                        canvas.textScroll--;
                    }
                }
            } else {
                selectOption();
            }
            if (action == 6 && screenState == 6 && optionsOpen) {
                if (languageIndex < 4) {
                    languageIndex++;
                } else {
                    languageIndex = 0;
                }
            } else if (action == 1 && screenState == 6 && optionsOpen) {
                if (languageIndex > 0) {
                    languageIndex--;
                } else {
                    languageIndex = 4;
                }
            } else if ((screenState != 10 && action == 5 || action == 6) && !optionsOpen) {
                if (action == 6 && screenState == 11) {
                    if (menuIndex < menuSize - 1) {
                        menuIndex++;
                        if (menuIndex == 1 && canvas.maxIndex < 0 && screenState == 5) {
                            menuIndex = 2;
                        }
                    } else {
                        menuIndex = 0;
                    }
                    fadeTimer = 0;
                    arrowDown = true;
                    arrowUp = false;
                } else if (action != 6 || screenState != 5 && screenState != 6) {
                    if (menuIndex < menuSize - 1) {
                        menuIndex++;
                        if (menuIndex == 1 && canvas.maxIndex < 0 && screenState == 5) {
                            menuIndex = 2;
                        }
                    } else {
                        menuIndex = 0;
                    }
                    fadeTimer = 0;
                    arrowDown = true;
                    arrowUp = false;
                }
            } else if ((screenState != 10 && action == 2 || action == 1) && !optionsOpen) {
                if (action == 1 && screenState == 11) {
                    if (menuIndex > 0) {
                        menuIndex--;
                        if (menuIndex == 1 && canvas.maxIndex < 0 && screenState == 5) {
                            menuIndex = 0;
                        }
                    } else {
                        menuIndex = menuSize - 1;
                    }
                    fadeTimer = 0;
                    arrowUp = true;
                    arrowDown = false;
                } else if ((action != 1 || screenState != 5 && screenState != 6) && screenState != 11) {
                    if (menuIndex > 0) {
                        menuIndex--;
                        if (menuIndex == 1 && canvas.maxIndex < 0 && screenState == 5) {
                            menuIndex = 0;
                        }
                    } else {
                        menuIndex = menuSize - 1;
                    }
                    fadeTimer = 0;
                    arrowUp = true;
                    arrowDown = false;
                }
            }
            // savedRaceAvailable tracks whether item 1 is selected while a saved career exists.
            if (menuIndex == 1 && canvas.hasSavedCareer()) {
                savedRaceAvailable = true;
            } else if (menuIndex == 1) {
                savedRaceAvailable = false;
            }
        }
    }

    public void handleGameKey(int keyCode, int action) {
        // An open message scrolls with up and down, stopping three lines before its end. The mode
        // then decides: 22 handles boss-race gears and nitro, 24, 25 and 26 handle their text
        // pages and return, and 20 and 22 go on to the common handling below the switch.
        try {
            if (canvas.messageShown) {
                if (action == 6) {
                    if (canvas.textScroll < canvas.lineCount - 3) {
                        canvas.textScroll++;
                    }
                } else if (action == 1 && canvas.textScroll > 0) {
                    canvas.textScroll--;
                }
            } else {
                canvas.textScroll = 0;
            }
            switch (mode) {
                case 20:
                    break;
                case 22:
                    if (isBoss) {
                        // Nitro fires on key 5 or fire when unused, not already on and the speed
                        // is at least Kart.rpmThresholds[6] - 60. In every other case keys 4, 5
                        // and 6 (codes 52 to 54) count as a gear shift, correct when the key
                        // matches shiftLane 0, 1 or 2.
                        if (keyCode != 53 && action != 8 || karts[0].nitroUsed || karts[0].speed < Kart.rpmThresholds[6] - 60 || karts[0].nitroOn) {
                            if (keyCode != 53 && keyCode != 52 && keyCode != 54 && action != 8) {
                                break;
                            }
                            boolean selectPressed = false;
                            if (keyCode == 53 && shiftLane == 1) {
                                selectPressed = true;
                            } else if (keyCode == 52 && shiftLane == 0) {
                                selectPressed = true;
                            } else if (keyCode == 54 && shiftLane == 2) {
                                selectPressed = true;
                            }
                            // shiftFeedback -666 means no shift is being judged and only clamps a
                            // negative speed. Otherwise the gear rises, capped at 6: a correct key
                            // on feedback 1 gives a boost of 20, on feedback 0 none, and anything
                            // else vibrates, costs 20 and clamps a negative speed.
                            if (karts[0].shiftFeedback != -666) {
                                canvas.hitFeedback = true;
                                karts[0].gear++;
                                if (karts[0].shiftFeedback == 1 && selectPressed) {
                                    karts[0].gearShiftBoost = 20;
                                    canvas.feedbackType = 1;
                                    canvas.feedbackTime = System.currentTimeMillis();
                                } else if (karts[0].shiftFeedback == 0 && selectPressed) {
                                    karts[0].gearShiftBoost = 0;
                                    canvas.feedbackType = 0;
                                    canvas.feedbackTime = System.currentTimeMillis();
                                } else {
                                    vibrate(200);
                                    karts[0].gearShiftBoost = -20;
                                    canvas.feedbackType = 2;
                                    canvas.feedbackTime = System.currentTimeMillis();
                                    if (karts[0].speed < 0) {
                                        karts[0].speed = 0;
                                    }
                                }
                            } else if (karts[0].speed < 0) {
                                karts[0].speed = 0;
                            }
                            if (karts[0].gear > 6) {
                                karts[0].gear = 6;
                            }
                            break;
                        }
                        karts[0].nitroOn = true;
                        karts[0].nitroUsed = true;
                    }
                    break;
                case 24:
                    // Game-over page: the right soft key goes back to roaming and the left one
                    // restarts the race (mode 21).
                    if (isEnded) {
                        if (keyCode == -7) {
                            isEnded = false;
                            canvas.pendingAction = -666;
                            previousSelection = -666;
                            selection = previousSelection;
                            setMode(19);
                            return;
                        }
                        if (keyCode == -6) {
                            isEnded = false;
                            setMode(21);
                            return;
                        }
                        if (action == 1) {
                            if (canvas.menuOffset > 0) {
                                canvas.menuOffset--;
                            }
                            return;
                        }
                        // menuOffset reaches at most lines.length - visibleRows, where the last
                        // rows show the last line.
                        if (action == 6 && canvas.menuOffset < lines.length - canvas.visibleRows) {
                            canvas.menuOffset++;
                        }
                        return;
                    }
                    if (keyCode != -6 && action != 8) {
                        if (action == 1) {
                            if (canvas.menuOffset > 0) {
                                canvas.menuOffset--;
                            }
                            return;
                        }
                        if (action == 6 && canvas.menuOffset < lines.length - canvas.visibleRows) {
                            canvas.menuOffset++;
                        }
                        return;
                    }
                    // When updateCareer changed selection since the last confirm, the first press
                    // only records it, so a level-up page needs two presses before roaming
                    // resumes.
                    if (previousSelection != selection) {
                        previousSelection = selection;
                        return;
                    }
                    canvas.pendingAction = -666;
                    previousSelection = -666;
                    selection = previousSelection;
                    setMode(19);
                    return;
                case 25:
                    // Race intro: the right soft key declines and returns to roaming, select or
                    // fire starts the race.
                    if (keyCode == -7) {
                        setMode(19);
                        return;
                    }
                    if (keyCode != -6 && action != 8) {
                        if (action == 1) {
                            if (canvas.menuOffset > 0) {
                                canvas.menuOffset--;
                            }
                            return;
                        }
                        if (action == 6 && canvas.menuOffset < lines.length - canvas.visibleRows) {
                            canvas.menuOffset++;
                        }
                        return;
                    }
                    setMode(21);
                    return;
                case 26:
                    // Mission briefing: the right soft key pages through the text and, at its end,
                    // closes it and starts the delivery stage (subState 2); setupRace keeps the
                    // kart because previousMode is then 26.
                    if (keyCode == -7) {
                        player.steerState[2] = 0;
                        player.steerState[1] = 0;
                        player.steerState[0] = 0;
                        if (canvas.textScroll < canvas.lineCount - 3) {
                            canvas.textScroll++;
                            return;
                        }
                        canvas.messageShown = false;
                        karts[0].racing = true;
                        subState = 2;
                        setMode(19);
                        return;
                    }
                    if (keyCode != -6 && action != 8) {
                        if (action == 1) {
                            if (canvas.menuOffset > 0) {
                                canvas.menuOffset--;
                            }
                            return;
                        }
                        if (action == 6 && canvas.menuOffset < lines.length - canvas.visibleRows) {
                            canvas.menuOffset++;
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
            // Roaming and racing: the first key starts the world and zeroes the player's speed.
            if (!trackStarted) {
                trackStarted = true;
                karts[0].speed = 0;
            }
            // The right soft key closes, page by page, a milestone message first, then a delivery
            // message (setting canRecord), then any other message; with nothing open it pauses,
            // keeping raceTime as savedTime when at most 10 minutes (600000 ms) and canvas.phase
            // is 4.
            if (keyCode == -7 && lapDone && canvas.messageShown) {
                if (canvas.textScroll < canvas.lineCount - 3) {
                    canvas.textScroll++;
                } else {
                    lapDone = false;
                    canvas.messageShown = false;
                    karts[0].racing = true;
                }
            } else if (keyCode == -7 && !canRecord) {
                if (canvas.textScroll < canvas.lineCount - 3) {
                    canvas.textScroll++;
                } else {
                    canRecord = true;
                }
            } else if (keyCode == -7 && canvas.messageShown) {
                if (canvas.textScroll < canvas.lineCount - 3) {
                    canvas.textScroll++;
                } else {
                    canvas.messageShown = false;
                    karts[0].racing = true;
                }
            } else if (keyCode == -7) {
                if (raceTime <= 600000L) {
                    if (canvas.phase == 4) {
                        savedTime = raceTime;
                    } else {
                        savedTime = 0L;
                    }
                } else {
                    savedTime = 0L;
                }
                changeState(1);
            }
            if (!isBoss) {
                // Non-boss steering: left is ignored while right is held, and nitro needs key 5 or
                // fire, a running race (carSlot not -99) and canvas.phase 4.
                if (action == 2 && !keysDown[4]) {
                    keysDown[3] = true;
                    player.steerState[1] = 1;
                } else if (action == 5) {
                    keysDown[4] = true;
                    player.steerState[2] = 1;
                } else if (action == 1) {
                    keysDown[1] = true;
                } else if (action == 6) {
                    keysDown[2] = true;
                    player.steerState[0] = 1;
                } else if ((keyCode == 53 || action == 8) && !karts[0].nitroUsed && carSlot != -99 && canvas.phase == 4) {
                    karts[0].nitroOn = true;
                    karts[0].nitroUsed = true;
                }
            }
        } catch (Exception ignored) {
            System.out.println("i am in inputGameDown4444444444444");
        }
    }

    public void handleGameKeyRelease(int keyCode, int action) {
        // Each release clears the matching key slot and steering flag; fire only clears slot 0.
        if (action == 1) {
            keysDown[1] = false;
        } else if (action == 6) {
            keysDown[2] = false;
            player.steerState[0] = 0;
        } else if (action == 2) {
            player.steerState[1] = 0;
            keysDown[3] = false;
        } else if (action == 5) {
            player.steerState[2] = 0;
            keysDown[4] = false;
        } else if (action == 8) {
            keysDown[0] = false;
        }
    }

    public void clearKeys() {
        for (int key = 0; key < 5; key++) {
            keysDown[key] = false;
            keysPrevious[key] = false;
        }

    }

    public void releaseImages() {
        // Leaving the intro for the main menu: logos, splash and sound pictures are dropped, the
        // canvas state cleared, menu music started if the canvas is shown, and the six-item menu
        // opened at item 0 with the fade restarting.
        if (logos != null) {
            for (int _i = 0; _i < logos.length; _i++) {
                logos[_i] = null;
            }

            logos = null;
        }
        splashImage = null;
        soundSet = null;
        resetCanvas();
        menuSize = 6;
        if (!canvas.isShown()) {
            if (canvas.soundOn) {
                releaseMusic();
            }
        } else {
            playMusic(0, false);
        }
        menuIndex = 0;
        fadeTimer = 0;
    }

    public void selectOption() {
        // Main menu: 0 plays, 1 gallery, 2 options, 3 credits, 4 instructions, 5 exit prompt.
        // Options: 0 toggles sound, 1 toggles vibration with a test buzz, 2 opens the language box
        // or applies its choice through loading state 12.
        int selection = menuIndex;
        if (screenState == 5) {
            switch (selection) {
                case 0:
                    // A finished career (score -123) is reset first, so Play starts over.
                    if (score == -123) {
                        resetCareer();
                        trackDone = true;
                        score = 0;
                        carImageIndex = 0;
                    }
                    // trackDone sends Play to a new career through loading state 15; otherwise the
                    // continue prompt (19) asks first.
                    if (trackDone) {
                        trackDone = false;
                        replayMode = false;
                        drawSkip = false;
                        changeState(15);
                    } else {
                        changeState(19);
                    }
                    break;
                case 1:
                    changeState(21);
                    break;
                case 2:
                    menuIndex = 0;
                    menuSize = 3;
                    changeState(6);
                    break;
                case 3:
                    menuIndex = 0;
                    menuSize = 0;
                    scrollOffset = screenHeight;
                    changeState(7);
                    break;
                case 4:
                    canvas.textScroll = 0;
                    menuIndex = 0;
                    menuSize = 0;
                    changeState(8);
                    break;
                case 5:
                    menuIndex = 0;
                    menuSize = 0;
                    changeState(9);
                    break;
            }
        } else if (screenState == 6) {
            switch (selection) {
                case 0:
                    canvas.soundOn = !canvas.soundOn;
                    if (!canvas.soundOn) {
                        releaseMusic();
                    } else {
                        if (!canvas.isShown()) {
                            if (canvas.soundOn) {
                                releaseMusic();
                            }
                        } else {
                            playMusic(0, false);
                        }
                    }
                    break;
                case 1:
                    canvas.vibrationOn = !canvas.vibrationOn;
                    vibrate(200);
                    break;
                case 2:
                    if (!optionsOpen) {
                        languageIndex = canvas.language;
                        optionsOpen = true;
                    } else {
                        optionsOpen = false;
                        canvas.language = languageIndex;
                        drawSkip = false;
                        changeState(12);
                    }
                    break;
            }
        } else if (screenState == 10) {
            changeState(16);
        } else if (screenState == 11) {
            // Sound prompt: the lower picture (index 1) turns sound on, the upper one off.
            canvas.soundOn = menuIndex == 1;
            drawSkip = false;
            canvas.saveSettings();
            changeState(2);
        } else if (screenState == 9) {
            menuIndex = 0;
            releaseMusic();
            canvas.exitGame();
        } else if (screenState != 7 && screenState != 8 && screenState == 19) {
            // Continue prompt accepted: saved progress is read with replayMode set so updateCareer
            // keeps the career, and resetPending is consumed by the next setupRace.
            resetPending = true;
            suppressDraw = true;
            canvas.clearInput();
            replayMode = true;
            canvas.pauseAudio();
            try {
                canvas.loadProgress(screenWidth, screenHeight);
            } catch (Exception ignored) {
            }
            carSlot = -99;
            changeState(13);
        }
    }

    public void goBack() {
        // Back key per screen: the main menu asks to exit, options close the language box or save
        // and return, the continue prompt starts a new career, and the other screens return to the
        // main menu.
        if (screenState == 5) {
            menuIndex = 0;
            menuSize = 0;
            changeState(9);
        } else if (screenState == 6) {
            if (optionsOpen) {
                languageIndex = canvas.language;
                optionsOpen = false;
            } else {
                canvas.saveSettings();
                changeState(5);
            }
        } else if (screenState == 19) {
            // New career: restartPending puts the player at start entry 5, and replayMode false
            // lets updateCareer reset the career after loading.
            restartPending = true;
            replayMode = false;
            drawSkip = false;
            suppressDraw = true;
            resetToMenu();
            changeState(15);
        } else if (screenState == 9) {
            changeState(5);
        } else if (screenState == 8) {
            lineScroll = 0;
            changeState(5);
        } else if (screenState == 7) {
            scrollOffset = screenHeight;
            changeState(5);
        }
    }

    public void resetToMenu() {
        // Switches to the game screen and frees music and cached images; goBack then moves on to
        // loading state 15.
        changeState(13);
        releaseMusic();
        canvas.cachedImage = null;
        canvas.tempImage = null;
        System.gc();
    }

    public void endRace() {
        // Pauses a running game: raceTime becomes savedTime when at most 10 minutes and
        // canvas.phase is 4, and the pause menu opens when roaming or racing with no message open.
        if (raceTime <= 600000L) {
            if (canvas.phase == 4) {
                savedTime = raceTime;
            } else {
                savedTime = 0L;
            }
        } else {
            savedTime = 0L;
        }
        if (screenState == 13) {
            if (mode == 20 || mode == 22 || mode == 23) {
                if (!canvas.messageShown) {
                    changeState(1);
                    clearKeys();
                }
            }
        }
    }

    private void releaseResources() {
        // Drops the intro and prompt images once the game screen is entered.
        if (logos != null) {
            logos = null;
        }
        if (soundSet != null) {
            soundSet = null;
        }
        if (splashImage != null) {
            splashImage = null;
        }
        System.gc();
    }

    public void loadLogos() {
        // Loads both intro logos and restarts the intro at the first; a failed load leaves a null
        // entry.
        logos = new Image[2];
        try {
            logos[0] = Image.createImage("/igames.png");
            logos[1] = Image.createImage("/iw.png");
        } catch (Exception ignored) {
        }
        frameIndex = 0;
        changeState(0);
    }

    public void resetCanvas() {
        canvas.clearState();
        canvas.stopAudio();
    }

    public final void drawText(Graphics gfx, String text, int x, int y) {
        // Draws in the system font with fadeTimer as colour, 2 px higher than asked; anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        gfx.setFont(font);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(fadeTimer);
        gfx.drawString(text, x, y - 2, 20);
    }

    public final int measureText(String _text) {
        return font.stringWidth(_text);
    }

    // Draws text from the bitmap fonts: codes 32..127 from fontImage, the rest from fontImageAlt
    public final void drawGlyphs(Graphics gfx, String text, int x, int y) {
        // Each glyph is cut out with a clip. fontImage holds 22 × 26 cells, eight per column, so a
        // character with code c sits at column (c - 32) >> 3 and row (c - 32) & 7: 'A' (65) is
        // column 4, row 1. fontImageAlt uses 20 × 30 cells indexed from code 128. Each glyph
        // advances the pen by its doubled width plus 1, and text whose top lies off screen is not
        // drawn.
        int idx = 0;
        int altIndex = 0;
        int _w = 0;
        int cx = x;
        if (y < 0 || y >= screenHeight) {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        while (idx < text.length()) {
            int ch = text.charAt(idx) - 32;
            if (ch < 0x60 && ch >= 0) {
                _w = glyphWidths[ch] << 1;
                gfx.setClip(cx, y, _w, 26);
                gfx.drawImage(fontImage, cx - ((ch >> 3) * 22), y - ((ch & 7) * 26), 20);
            } else {
                altIndex = ch - 96;
                if (altIndex >= 0) {
                    _w = symbolWidths[altIndex] << 1;
                    gfx.setClip(cx, y - 2, _w, 30);
                    gfx.drawImage(fontImageAlt, cx - ((altIndex >> 3) * 20), (y - 2) - ((altIndex & 7) * 30), 20);
                }
            }
            cx += _w + 1;
            idx++;
        }
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    public final int measureGlyphs(String s) {
        // Sums the same advance drawGlyphs uses: doubled table width plus 1 per character.
        int totalW = 0;
        int glyphW = 0;
        for (int _i = 0; _i < s.length(); _i++) {
            int ch = s.charAt(_i) - 32;
            if (ch < 0x60) {
                glyphW = glyphWidths[ch] << 1;
            } else {
                glyphW = symbolWidths[ch - 96] << 1;
            }
            totalW += glyphW + 1;
        }

        return totalW;
    }

    public final void drawCenteredGlyphs(Graphics gfx, String text, int y) {
        drawGlyphs(gfx, text, centerX - (measureGlyphs(text) >> 1), y);
    }

    public final void drawCenteredText(Graphics gfx, String _text, int y) {
        drawText(gfx, _text, centerX - (measureText(_text) >> 1), y);
    }

    public void stopMusic() {
        // Stops the player without freeing it; releaseMusic frees it.
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception ignored) {
            }
        }
    }

    public void onHide() {
    }

    public void releaseMusic() {
        // Frees the player fully (deallocate, close) and drops the reference, so playMusic can
        // create a new one.
        try {
            if (musicPlayer != null) {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
            System.gc();
        } catch (Exception ignored) {
        }
    }

    public void playMusic(int trackIndex, boolean enqueue) {
        // Plays musicFiles[trackIndex] as MIDI when sound is on, after freeing any current player;
        // track 0 plays only while the canvas is shown. enqueue loops without end (count -1),
        // otherwise it plays once; errors are swallowed and the stream closed.
        if (!canvas.soundOn) {
            return;
        }
        releaseMusic();
        if (trackIndex == 0 && !canvas.isShown()) {
            if (canvas.soundOn) {
                releaseMusic();
            }
            return;
        }
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(musicFiles[trackIndex]);
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            VolumeControl volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(100);
            if (enqueue) {
                musicPlayer.setLoopCount(-1);
            } else {
                musicPlayer.setLoopCount(1);
            }
            musicPlayer.prefetch();
            musicPlayer.start();
            is.close();
            is = null;
            System.gc();
        } catch (Exception ignored) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    public void stopSound() {
        releaseMusic();
    }

    public void vibrate(int millis) {
        // Vibrates the midlet's display when vibration is enabled; errors are ignored.
        if (canvas.vibrationOn) {
            try {
                Display.getDisplay(canvas.midlet).vibrate(millis);
            } catch (Exception ignored) {
            }
        }
    }

    public final void fillScreen(int color, Graphics gfx) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(color);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void initialize() {
    }

    public StringBuffer formatTime(long millis) {
        // Formats milliseconds as mm:ss:hh in the shared timeBuffer, which is cleared and
        // returned, so the result must be used before the next call. Example: 83456 ms gives 1
        // min, 23 s and 45 hundredths, "01:23:45".
        timeBuffer.delete(0, timeBuffer.capacity());
        int raceMins = (int) (millis / 60000L);
        int raceSecs = (int) ((millis - (raceMins * 60000)) / 1000L);
        int raceHundredths = (int) ((millis - ((raceSecs * 1000)) - (raceMins * 60000)) / 10L);
        if (raceMins < 10) {
            timeBuffer.append(0);
        }
        timeBuffer.append(raceMins);
        timeBuffer.append(":");
        if (raceSecs < 10) {
            timeBuffer.append(0);
        }
        timeBuffer.append(raceSecs);
        timeBuffer.append(":");
        if (raceHundredths < 10) {
            timeBuffer.append(0);
        }
        timeBuffer.append(raceHundredths);
        return timeBuffer;
    }

    public final void readCanvasSize(GameCanvas gameScreen) {
        // Stores the canvas size here and on the canvas and derives the centre used by the centred
        // draw helpers.
        try {
            screenWidth = gameScreen.getWidth();
            screenHeight = gameScreen.getHeight();
            canvas.canvasWidth = screenWidth;
            canvas.canvasHeight = screenHeight;
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;

        } catch (Exception e) {
        }
    }

    public final void cleanup() {
        stopSound();
    }

    /**
     * Lane 0, 1 or 2 that makes key 4, 5 or 6 count as a correct shift in the boss race.
     */
    public static int shiftLane;
    /**
     * Selected item and item count of the current menu; the move handlers wrap menuIndex over
     * 0..menuSize-1.
     */
    public int menuIndex;
    public int menuSize;
    /**
     * Screen id: 0 logos, 1 pause, 2 and 15 loading, 5 main menu, 6 options, 7 credits, 8
     * instructions, 9 exit prompt, 10 language chooser, 11 sound prompt, 12 language loading, 13
     * game, 16 splash, 19 continue prompt, 20 records, 21 gallery.
     */
    public int screenState = 0;
    public boolean keysDown[];
    public boolean keysPrevious[];
    /**
     * Best boss-race speed of the current run, as halved kart speed; reset after a win.
     */
    public static int topSpeed = 0;
    public static int speed;
    /**
     * Game-screen phase: 91 career load, 19 roaming setup, 20 roaming, 21 race setup, 22 racing,
     * 24 text page, 25 race intro, 26 mission briefing, 27 career update, 28 intro building, 29
     * meeting reached.
     */
    public int mode = 91;
    private int scrollOffset = 0;
    /**
     * Career score; -123 marks a finished career.
     */
    public int score = 0;
    public int level = 4;
    public int tries = 3;
    public static int startPos;
    public static boolean nitroRestored;
    /**
     * Text-page confirm bookkeeping: a confirm while selection and previousSelection differ only
     * syncs them; -666 means none.
     */
    public int previousSelection = -666;
    public int selection = -666;
    public int pendingSelection = -666;
    private boolean savedRaceAvailable = false;
    private int subSelection = 0;
    public int recordLevel = 0;
    /**
     * Menu fade level, also the text colour used by drawText.
     */
    public int fadeTimer = 0;
    public boolean flashOn = false;
    public boolean arrowUp = false;
    public boolean arrowDown = false;
    /**
     * (x, y) pairs per mission, read with the mission number doubled.
     */
    public static int meetingPoints[] = null;
    public static int deliveryPoints[] = null;
    public SpriteFrame soundSet = null;
    public Image splashImage = null;
    /**
     * Shared clock for the prompt blink, the race tick counter and the delivery countdown.
     */
    public long lastTick = System.currentTimeMillis();
    public ResourceArchive archive = new ResourceArchive();
    public Font font;
    public static boolean introPlaying = true;
    public boolean drawnOnce = false;
    /**
     * Entrance slot of the current race; -99 while roaming.
     */
    public int carSlot = 0;
    /**
     * Index into the CAR_START_POSITIONS triples for the next roaming start.
     */
    private int startPoint = 5;
    public CooldownSprite markers[];
    /**
     * Career stage: 0 race entrances, 1 meeting point, 2 delivery, 3 inside a race.
     */
    public int subState = 0;
    public int laps = 3;
    public boolean unlockPending = false;
    private boolean trackStarted;
    /**
     * Checkpoints of the loaded route as (x, y) pairs.
     */
    public static int trackRoute[] = null;
    public static boolean wrongWay;
    public int raceTypes[] = new int[5];
    public int carRanks[] = new int[4];
    private boolean hasRecord;
    private boolean raceOver;
    public int carImageIndex;
    /**
     * -1000 marks that no earlier state exists yet.
     */
    public int previousState = -1000;
    public int previousMode = -1000;
    public boolean pauseShown = false;
    public static int animFrame = 0;
    public long blinkTime = 0L;
    public int hudCounter = 0;
    public long lastUpdate = 0L;
    public long recordTime = 0L;
    public int phase = 0;
    private boolean optionsOpen = false;
    /**
     * Output of wrapText, shown and scrolled by the text pages.
     */
    public String lines[] = null;
    public int lineScroll;
    public static int maxScroll = 0;
    public int languageIndex = 0;
    public boolean needsRedraw;
    public Kart karts[] = null;
    public Kart player = null;
    public int activeKart = 0;
    public boolean raceLost;
    /**
     * Slots won or unavailable at this level; their entrances are hidden and ignored.
     */
    public boolean carLocked[] = new boolean[5];
    private int routeSegments[] = new int[4];
    /**
     * Delivery countdown in seconds, set by setupRace for mode 29.
     */
    public int secondsLeft = 60;
    public int tickCount = 0;
    private int bonusIndex = 0;
    public boolean isSlow;
    public boolean isFast;
    public boolean isBoss;
    public int tickTime = 0;
    public int routeOffset = 0;
    public int resultTimer = 0;
    /**
     * Mission number, raised after each delivery; indexes meetingPoints and deliveryPoints.
     */
    public int mission = 0;
    public Object carPoints[] = {new int[]{0}, new int[]{1}, new int[]{2, 3}, new int[]{4, 5}, new int[]{6, 7, 8},
            new int[]{9}, new int[]{10, 11, 12}, new int[]{13, 14, 15}, new int[]{16, 17}, new int[]{18, 19},
            new int[]{20, 21, 22}, new int[]{23, 24, 25}, new int[]{26, 27, 28}, new int[]{29, 30, 31}, new int[]{32}};
    /**
     * False while a delivery message waits to be read.
     */
    private boolean canRecord = true;
    /**
     * True while a score-milestone message is open.
     */
    public boolean lapDone;
    /**
     * Next score milestone announced by updateCareer; 1 means 233 points.
     */
    public int trackLevel = 1;
    public long startMillis = 0L;
    public String resultText;
    /**
     * Race clock: raceTime = now - raceStart + savedTime, with savedTime carrying time across a
     * pause.
     */
    public static long savedTime;
    public static long raceStart;
    public static long raceTime;
    /**
     * Set when Play should start a new career.
     */
    public boolean trackDone = false;
    public int selectedKart = -1;
    /**
     * Set when the race was lost; the text page then offers restart or roaming.
     */
    public boolean isEnded = false;
    public char nameChars[] = "player".toCharArray();
    public char playerName[] = "player".toCharArray();
    /**
     * True when continuing a saved career, so a career load keeps it.
     */
    private boolean replayMode;
    public boolean resetPending = false;
    public boolean suppressDraw = false;
    public boolean restartPending = false;
    public Image logos[];
    public boolean firstRun;
    /**
     * Set once the loading frame has been drawn; tick runs the pending load only then.
     */
    public boolean drawSkip;
    public int frameIndex;
    public int logoTime;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Raised by changeState and some setMode calls until the new screen has been set up.
     */
    public boolean screenDirty = false;
    /**
     * MIDI tracks by playMusic index: 0 on menus, 1 after a race that was not won.
     */
    public static final String musicFiles[] = {
        "/intro.mid", "/lose.mid", "/win.mid"
    };
    public Player musicPlayer;
    public Random rng = new Random();
    public GameCanvas canvas;
    public Image fontImage;
    public Image fontImageAlt;
    /**
     * Widths of fontImage glyphs, indexed by character code minus 32 and doubled when drawn.
     */
    public byte glyphWidths[] = {
        4, 3, 5, 7, 5, 9, 8, 3, 4, 4,
        7, 9, 4, 6, 4, 6,

        5, 5, 5, 5, 7, 5, 5, 6, 5, 5,

        4, 4, 8, 8, 8, 7,

        11, 5, 6, 6, 6, 5,

        5, 6, 6, 3, 4, 6,

        5, 7, 7, 5, 5, 5,

        5, 5, 5, 5, 7, 5,

        5, 9, 7, 5, 6, 5,

        7, 5, 7, 9, 5, 5,

        5, 5, 5, 5, 5, 5,

        3, 4, 6, 3, 7, 5,

        5, 5, 5, 4, 5, 5,

        5, 7, 9, 5, 6, 6,

        6, 3, 6, 8, 8
    };
    /**
     * Widths of fontImageAlt glyphs, indexed by character code minus 128 and doubled when drawn.
     */
    public byte symbolWidths[] = {
        5, 8, 4, 9, 5, 8, 4, 5, 1, 7,
        3, 5, 7, 7, 7, 7,
        7, 7, 9, 5, 5, 5, 5, 5, 2, 2,
        3, 3, 6, 5, 6, 6,
        6, 6, 6, 5, 5, 5, 5, 5, 6, 5,
        5, 5, 5, 5, 5, 9,
        5, 5, 5, 5, 5, 2,
        2, 3, 3, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };
    /**
     * Height of the system font, set in the constructor; spaces the two rows of a split menu
     * label.
     */
    public int lineHeight = 15;
    /**
     * Single buffer reused by every formatTime call.
     */
    public static StringBuffer timeBuffer = new StringBuffer();

}
