/*
 * Runs the game's screen. The constructor restores settings from RMS, creates the RaceGame and
 * starts a thread whose loop advances the countdown, ticks the race and repaints about every 50
 * ms, while paint and key events go straight to the RaceGame. The public methods give the game its
 * language text, sprites, tile map, collision tests, camera and the drawing of the world, HUD and
 * full-screen pages. The map, camera and countdown phase are fields shared by those calls, so
 * loadMap must run before trackValueAt, checkCollision or drawWorld see anything but walls, and
 * setCamera must run before drawWorld. Settings, best times and the career each live as record 1
 * of their own record store, written and read field by field in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game's screen: the loop, keys, text, settings, the map, the HUD and the saved game
public class GameCanvas extends Canvas implements Runnable {

    /**
     * How many newline-separated lines loadLanguage takes from a language file, and the size of
     * the strings array.
     */
    public static final int STRING_COUNT = 136;
    /**
     * The target frame length: run sleeps for whatever is left of it, but never less than 5 ms.
     */
    public static final int FRAME_MILLIS = 50;

    // Map tiles, one byte a tile: road and line are asphalt, grass is rough, a wall is solid
    public static final int TILE_ROAD = 0;
    public static final int TILE_LINE = 1;
    public static final int TILE_GRASS = 7;
    /**
     * trackValueAt also returns this for points off the map, and checkCollision treats every tile
     * value from 100 up as solid.
     */
    public static final int TILE_WALL = 100;

    // Indices into tracks.arc
    private static final int CITY_MAP = 0;
    /**
     * loadMap reads track slot n from entry n + 1, so slots 0..4 use entries 1..5, and entry 6 is
     * free for the mission points.
     */
    private static final int MISSIONS = 6;

    /**
     * The three record store names. Each store holds a single record, which is always read and
     * written as record 1.
     */
    private static final String SETTINGS = "settings";
    private static final String RECORDS = "records";
    private static final String CAREER = "career";

    // sin(2*pi*i/256) * 32768 for the first quarter; heading 0 points up, 64 right
    private static final int[] QUARTER_SINE = {
        0, 804, 1608, 2411, 3212, 4011, 4808, 5602, 6393, 7180, 7962, 8740, 9512, 10279, 11039, 11793,
        12540, 13279, 14010, 14733, 15447, 16151, 16846, 17531, 18205, 18868, 19520, 20160, 20788, 21403, 22006, 22595,
        23170, 23732, 24279, 24812, 25330, 25833, 26320, 26791, 27246, 27684, 28106, 28511, 28899, 29269, 29622, 29957,
        30274, 30572, 30853, 31114, 31357, 31581, 31786, 31972, 32138, 32286, 32413, 32522, 32610, 32679, 32729, 32758,
        32768
    };
    /**
     * A full-circle sine with 256 steps, scaled by 32768 and filled by the static block below.
     */
    public static int[] sinTable = new int[256];

    static {
        // Mirrors the 65-entry quarter into the other three. For example, entry 64 takes
        // QUARTER_SINE[64] = 32768, entry 128 takes -QUARTER_SINE[0] = 0, and entry 192 takes
        // -QUARTER_SINE[64] = -32768. The quarter needs its 65th entry because 64 - i reaches 64
        // when i is 0.
        for (int i = 0; i < 64; i++) {
            sinTable[i] = QUARTER_SINE[i];
            sinTable[64 + i] = QUARTER_SINE[64 - i];
            sinTable[128 + i] = -QUARTER_SINE[i];
            sinTable[192 + i] = -QUARTER_SINE[64 - i];
        }
    }

    public MIDlet midlet;
    public RaceGame race;

    // Text and settings
    public String[] strings = new String[STRING_COUNT];
    public int language = 0;
    /**
     * Static; it is cleared only after a language file has been read without an IOException.
     */
    public static boolean loadingActive = true;
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    public Font font;

    // Art
    public Image backgroundImage;
    public Image dirtImage;
    public Image cachedImage;
    public Image tempImage;
    public SpriteFrame bannerFrame;
    public SpriteFrame iconFrame;
    public SpriteFrame frames;
    public SpriteFrame labelFrames;

    // The map and the camera
    public int mapWidth;
    public int mapHeight;
    public int cameraX;
    public int cameraY;
    public int finishX;
    public int trackEnd;
    public int bottomY;
    /**
     * Row-major, with one byte per 16-pixel tile and mapWidth * mapHeight bytes, filled by
     * loadMap.
     */
    private byte[] map;

    // The race's countdown and the drag race's shift feedback
    public int phase;
    public long modeStart;
    public boolean hitFeedback;
    public int feedbackType;
    public long feedbackTime;
    /**
     * Whether the shift window was open on the previous HUD frame, so that a new lane is drawn
     * only on the frame it opens.
     */
    private boolean shiftWindowOpen;

    // Records, career and menus
    public int[] bestTimes = new int[30];
    /**
     * The last gallery picture unlocked; -1 means none. The gallery shows maxIndex + 1 as its
     * picture count, and the value is stored with the settings.
     */
    public int maxIndex = -1;
    /**
     * Static, and stored with the career.
     */
    public static int tier;
    public int tierCursor;
    public boolean showingTiers;
    public int menuCursor;
    public int lineCount;
    public int textScroll;
    public int menuOffset;
    public int visibleRows;
    public String message;
    public boolean messageShown;

    // Written by the game and kept for it
    public int canvasWidth;
    public int canvasHeight;
    public int idleLimit;
    public int keyIdleTime;
    /**
     * The gallery picture now held in cachedImage. -666 matches no cursor, so the next drawGallery
     * reloads.
     */
    public int menuChoice = -666;
    public int pendingAction;

    boolean running = true;

    /**
     * The settings are read before the RaceGame is built because their absence is passed in as
     * firstRun, and the thread starts last so that run never sees race as null.
     */
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boolean firstRun = !readSettings();
        race = new RaceGame(this, firstRun);
        new Thread(this).start();
    }

    /**
     * Each frame advances the countdown, ticks the game and then repaints. serviceRepaints blocks
     * until that paint is done, so ticks and paints do not overlap.
     */
    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            countDown();
            race.tick();
            repaint();
            serviceRepaints();
            // For example, a frame that took 20 ms sleeps 30 ms. One that took 48 ms, or overran,
            // sleeps the 5 ms minimum.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // "3, 2, 1" from modeStart, then go: the karts move and the clock runs
    private void countDown() {
        if (race.screenState == 13 && race.mode == 22 && phase < 4) {
            phase = (int) ((System.currentTimeMillis() - modeStart) / 1000L);
            if (phase > 2) {
                phase = 4;
                RaceGame.raceStart = System.currentTimeMillis();
                RaceGame.savedTime = 0L;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        race.paint(g);
    }

    protected void keyPressed(int keyCode) {
        race.handleKeyPress(keyCode, actionOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        race.handleKeyRelease(keyCode, actionOf(keyCode));
    }

    /**
     * getGameAction throws IllegalArgumentException for a key code that is not valid. Any
     * exception here becomes action 0, so those keys still reach the game with only their raw
     * code.
     */
    private int actionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void hideNotify() {
        race.endRace();
        race.onHide();
    }

    // Ends the MIDlet ("Exit?" answered yes)
    public void exitGame() {
        // Stops the loop after its current frame, then lets the game release its resources before
        // the MIDlet is destroyed.
        running = false;
        race.cleanup();
        midlet.notifyDestroyed();
    }

    // ---- Text ----

    public void loadLanguage() {
        try {
            InputStream is = getClass().getResourceAsStream(new StringBuffer("/lang").append(language).append(".txt").toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((count = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            is.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int i = 0; i < STRING_COUNT && start <= text.length(); i++) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                strings[i] = text.substring(start, end);
                start = end + 1;
            }
            loadingActive = false;
        } catch (IOException e) {
        }
    }

    public void resetStrings() {
        // A new array of nulls, so no line of the previous language survives into the next load.
        strings = new String[STRING_COUNT];
    }

    public void drawText(Graphics g, String s, int x, int y) {
        // The clip is reset to the whole screen first because other drawing narrows it.
        g.setClip(0, 0, race.screenWidth, race.screenHeight);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLine(Graphics g, String s, int y) {
        // Centres s horizontally. For example, 100-pixel text on a 240-pixel screen is drawn at x
        // = 70.
        drawText(g, s, (race.screenWidth - font.stringWidth(s)) >> 1, y);
    }

    // The soft-key labels: left selects, right goes back (pauses in a race, resumes in the pause menu)
    public void drawSoftKeys(Graphics g, boolean left, boolean right, boolean pause) {
        // The right label is strings[21] when paused. On screen 13 it is strings[134] while a
        // message is shown and strings[25] otherwise; anywhere else it is strings[24].
        String rightLabel = strings[24];
        if (pause) {
            rightLabel = strings[21];
        } else if (race.screenState == 13) {
            rightLabel = messageShown ? strings[134] : strings[25];
        }
        int y = race.screenHeight - font.getHeight();
        if (left) {
            drawText(g, strings[134], 3, y);
        }
        if (right) {
            drawText(g, rightLabel, race.screenWidth - 3 - font.stringWidth(rightLabel), y);
        }
    }

    // ---- Settings, records and the career, kept with RMS ----

    private static DataInputStream readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the store if needed. The first write adds the record, which becomes record 1 of a
     * new store; later writes overwrite record 1. Failures are dropped without notice.
     */
    private static void writeRecord(String name, ByteArrayOutputStream bytes) {
        RecordStore store = null;
        try {
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns false when there is no record, since reading from null throws and is caught, or when
     * the record is too short. The read order must match saveSettings: int, boolean, boolean, int.
     */
    private boolean readSettings() {
        DataInputStream in = readRecord(SETTINGS);
        try {
            language = in.readInt();
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            maxIndex = in.readInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(language);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeInt(maxIndex);
        } catch (IOException e) {
        }
        writeRecord(SETTINGS, bytes);
    }

    /**
     * When there is no record, every bestTimes entry keeps its current value. A short record fills
     * only the leading entries.
     */
    public void loadRecords() {
        DataInputStream in = readRecord(RECORDS);
        try {
            for (int i = 0; i < bestTimes.length; i++) {
                bestTimes[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Thirty ints, or 120 bytes, in index order, as loadRecords expects.
     */
    public void saveRecords() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < bestTimes.length; i++) {
                out.writeInt(bestTimes[i]);
            }
        } catch (IOException e) {
        }
        writeRecord(RECORDS, bytes);
    }

    /**
     * Written as five ints from the race, then tier, then one boolean for each carLocked entry.
     * loadProgress reads them in the same order, so carLocked must have the same length when
     * saving and loading.
     */
    public void storeProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(race.score);
            out.writeInt(race.level);
            out.writeInt(race.mission);
            out.writeInt(race.carImageIndex);
            out.writeInt(race.trackLevel);
            out.writeInt(tier);
            for (int i = 0; i < race.carLocked.length; i++) {
                out.writeBoolean(race.carLocked[i]);
            }
        } catch (IOException e) {
        }
        writeRecord(CAREER, bytes);
    }

    public boolean hasSavedCareer() {
        return readRecord(CAREER) != null;
    }

    // Both start paths call this before the game screen reads the career: a resume asked for
    // ("continue?" answered yes) takes the stored career back and starts from the top
    public void loadProgress(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        DataInputStream in = readRecord(CAREER);
        if (!race.resetPending || in == null) {
            return;
        }
        try {
            race.score = in.readInt();
            race.level = in.readInt();
            race.mission = in.readInt();
            race.carImageIndex = in.readInt();
            race.trackLevel = in.readInt();
            tier = in.readInt();
            for (int i = 0; i < race.carLocked.length; i++) {
                race.carLocked[i] = in.readBoolean();
            }
        } catch (IOException e) {
        }
        race.setMode(91);
    }

    // ---- Sound: the game's music player ----

    public void pauseAudio() {
        race.stopMusic();
    }

    public void resumeAudio() {
        // Restarts the player only when sound is on and a player exists. Errors from start are
        // ignored.
        if (soundOn && race.musicPlayer != null) {
            try {
                race.musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void stopAudio() {
        race.releaseMusic();
    }

    // ---- Screen changes ----

    public void resetMenu() {
        messageShown = false;
        showingTiers = false;
        // Leaving through the menu also writes the settings out.
        saveSettings();
    }

    public void initRecords() {
        showingTiers = false;
        tierCursor = 0;
        loadRecords();
    }

    /**
     * Also zeroes the three steering entries of the player's kart, so steering held before the
     * change does not carry over.
     */
    public void releaseKeys() {
        race.clearKeys();
        if (race.player != null) {
            race.player.steerState[0] = 0;
            race.player.steerState[1] = 0;
            race.player.steerState[2] = 0;
        }
    }

    public void clearInput() {
        race.clearKeys();
    }

    public void clearState() {
        tempImage = null;
    }

    public void refreshScreen() {
        repaint();
    }

    /**
     * Drops both images and resets menuChoice to -666 so that the gallery reloads its picture on
     * the next paint, then asks for garbage collection.
     */
    public void clearCache() {
        cachedImage = null;
        tempImage = null;
        menuChoice = -666;
        System.gc();
    }

    // ---- Art ----

    // Our sprite format: frame count, the frames (w<<24|h<<16|x<<8|y), the PNG's length and bytes
    public static SpriteFrame loadSpriteFrame(InputStream is, int flags) throws IOException {
        DataInputStream in = new DataInputStream(is);
        SpriteFrame sprite = new SpriteFrame();
        sprite.flags = (short) flags;
        sprite.frameData = new int[in.readInt()];
        for (int i = 0; i < sprite.frameData.length; i++) {
            sprite.frameData[i] = in.readInt();
        }
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        in.close();
        sprite.image = Image.createImage(png, 0, png.length);
        return sprite;
    }

    private SpriteFrame loadSprite(String name) throws IOException {
        return loadSpriteFrame(getClass().getResourceAsStream(name), 0);
    }

    /**
     * The menu background and four sprite sets. Any read failure propagates, so the art loads
     * completely or the caller handles the error.
     */
    public void loadBase() throws IOException {
        backgroundImage = Image.createImage("/menu.png");
        bannerFrame = loadSprite("/banner.spr");
        iconFrame = loadSprite("/icon.spr");
        frames = loadSprite("/marker.spr");
        labelFrames = loadSprite("/hud.spr");
    }

    // ---- The map ----

    // Slot -99 is the city, 0..3 the four tracks, 4 the drag strip
    public void loadMap(int slot) throws IOException {
        int index = slot < 0 ? CITY_MAP : slot + 1;
        DataInputStream in = new DataInputStream(race.archive.openStream((byte) 1, (byte) index));
        mapWidth = in.readShort();
        mapHeight = in.readShort();
        finishX = in.readShort();
        trackEnd = in.readShort();
        bottomY = in.readShort();
        RaceGame.trackRoute = readPairs(in);
        map = new byte[mapWidth * mapHeight];
        in.readFully(map);
        in.close();
    }

    // A count of tile pairs, then the pairs; none gives null
    private static int[] readPairs(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        if (count == 0) {
            return null;
        }
        int[] pairs = new int[count * 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = in.readUnsignedByte();
        }
        return pairs;
    }

    // The meeting and delivery points of the 21 missions
    public void loadMissions() {
        if (RaceGame.meetingPoints != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(race.archive.openStream((byte) 1, (byte) MISSIONS));
            RaceGame.meetingPoints = readPairs(in);
            RaceGame.deliveryPoints = readPairs(in);
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Pixel coordinates map to tiles by shifting right by 4 (16 pixels). For example, (40, 17) is
     * column 2, row 1, which is map[mapWidth + 2]. Negative coordinates, anything beyond the map,
     * or no map at all give TILE_WALL.
     */
    public int trackValueAt(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        if (map == null || x < 0 || y < 0 || col >= mapWidth || row >= mapHeight) {
            return TILE_WALL;
        }
        return map[row * mapWidth + col];
    }

    // After a kart moves: -2 clear road, -1 rough ground, else the solid tile it hit (pushed back)
    public int checkCollision(Kart kart) {
        int result = -2;
        for (int i = 0; i < 4; i++) {
            int tile = trackValueAt(kart.cornerWorldX[i], kart.cornerWorldY[i]);
            if (tile >= TILE_WALL) {
                result = tile;
                if (i == 0) {
                    kart.canTurnLeft = false;
                } else if (i == 1) {
                    kart.canTurnRight = false;
                }
            } else if (tile == TILE_GRASS && result == -2) {
                result = -1;
            }
        }
        if (result >= 0) {
            kart.posXFixed -= kart.velX >> 1;
            kart.posYFixed -= kart.velY >> 1;
            kart.velX = 0;
            kart.velY = 0;
            kart.speed = 0;
            kart.syncPosition();
        }
        return result;
    }

    /**
     * Centres the view on (x, y) and then clamps it to the map in pixels. For example, on a
     * 240-pixel screen over a 20-tile (320-pixel) map, x = 300 gives 180, which is clamped to 80.
     * The far-edge clamps run before the zero clamps, so a map narrower than the screen ends at 0
     * and shows its left edge.
     */
    public void setCamera(int x, int y) {
        cameraX = x - (race.screenWidth >> 1);
        cameraY = y - (race.screenHeight >> 1);
        if (cameraX > (mapWidth << 4) - race.screenWidth) {
            cameraX = (mapWidth << 4) - race.screenWidth;
        }
        if (cameraY > (mapHeight << 4) - race.screenHeight) {
            cameraY = (mapHeight << 4) - race.screenHeight;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Every value other than road, line and grass, walls included, is drawn brown.
     */
    private static int tileColour(int tile) {
        switch (tile) {
            case TILE_ROAD:
                return 0x505050;
            case TILE_LINE:
                return 0xE0E0E0;
            case TILE_GRASS:
                return 0x3A7D2C;
            default:
                return 0x8B5A2B;
        }
    }

    // The world at the camera: tiles, skid marks, karts and the visible markers
    public void drawWorld(Graphics g) {
        int width = race.screenWidth;
        int height = race.screenHeight;
        g.setClip(0, 0, width, height);
        for (int row = cameraY >> 4; row <= (cameraY + height) >> 4; row++) {
            for (int col = cameraX >> 4; col <= (cameraX + width) >> 4; col++) {
                g.setColor(tileColour(trackValueAt(col << 4, row << 4)));
                g.fillRect((col << 4) - cameraX, (row << 4) - cameraY, 16, 16);
            }
        }
        for (int i = 0; i < race.karts.length; i++) {
            race.karts[i].paintSkids(g, cameraX, cameraY, width, height);
        }
        for (int i = 0; i < race.karts.length; i++) {
            race.karts[i].paint(g, cameraX, cameraY, width, height, i == 0);
        }
        if (race.markers != null) {
            for (int i = 0; i < race.markers.length; i++) {
                if (race.markers[i].visible) {
                    race.markers[i].paint(g);
                }
            }
        }
        g.setClip(0, 0, width, height);
    }

    // Over the world: the countdown, time, laps, speed, the drag race's shifts and the message box
    public void drawRaceHud(Graphics g) {
        int width = race.screenWidth;
        int height = race.screenHeight;
        int lineHeight = font.getHeight();
        int bottom = height - labelFrames.getFrameHeight(0);
        Kart player = race.karts[0];
        long now = System.currentTimeMillis();
        frames.drawFrame(g, 0, 0, 8);
        labelFrames.drawFrame(g, 0, bottom, 0);

        if (race.mode == 22 && race.isBoss) {
            drawText(g, new StringBuffer(strings[107]).append(' ').append(player.gear).toString(), 4, 3);
        } else if (race.mode == 22) {
            drawText(g, race.formatTime(phase == 4 ? RaceGame.raceTime : 0L).toString(), 4, 3);
            String laps = new StringBuffer(strings[100]).append(' ').append(player.lapsLeft).toString();
            drawText(g, laps, width - 4 - font.stringWidth(laps), 3);
            if (RaceGame.wrongWay) {
                drawLine(g, strings[118], lineHeight + 6);
            }
        } else if (race.subState == 2) {
            drawText(g, new StringBuffer(strings[119]).append(' ').append(race.secondsLeft).toString(), 4, 3);
        }

        // Speed: the figure and a gauge clipped to it
        int fullSpeed = race.isBoss ? Kart.rpmThresholds[6] : Kart.gearSpeeds[4];
        int shown = RaceGame.abs(player.speed);
        int gaugeWidth = labelFrames.getFrameWidth(1) * (shown > fullSpeed ? fullSpeed : shown) / fullSpeed;
        labelFrames.drawFrameClipped(g, width - 4 - labelFrames.getFrameWidth(1), bottom + 4, 0, 0, gaugeWidth, labelFrames.getFrameHeight(1), 1);
        int kmh = race.isBoss ? RaceGame.speed : shown >> 8;
        drawText(g, new StringBuffer().append(kmh).append(" km/h").toString(), 4, bottom + 2);

        // Shows 3 - phase during the countdown, then strings[110] for the first second after the
        // start while no saved time is set.
        if (race.mode == 22 && phase < 4) {
            drawLine(g, String.valueOf(3 - phase), height >> 2);
        } else if (race.mode == 22 && RaceGame.savedTime == 0L && now - RaceGame.raceStart < 1000L) {
            drawLine(g, strings[110], height >> 2);
        }

        // shiftFeedback -666 means the window is closed. A new lane of 0..2 is drawn only on the
        // frame the window opens, and it shows as digit '4', '5' or '6'. The circle is green for
        // 1, yellow for 0 and red for anything else. A hit message stays up for 1 s, and then the
        // flag is cleared.
        if (race.mode == 22 && race.isBoss) {
            boolean open = player.shiftFeedback != -666;
            if (open && !shiftWindowOpen) {
                RaceGame.shiftLane = RaceGame.abs(race.rng.nextInt() % 3);
            }
            shiftWindowOpen = open;
            if (open) {
                g.setClip(0, 0, width, height);
                g.setColor(player.shiftFeedback == 1 ? 0x00FF00 : player.shiftFeedback == 0 ? 0xFFFF00 : 0xFF0000);
                g.fillArc((width >> 1) - 12, lineHeight + 8, 24, 24, 0, 360);
                drawLine(g, new StringBuffer(strings[111]).append(' ').append((char) ('4' + RaceGame.shiftLane)).toString(), lineHeight + 36);
            }
            if (hitFeedback && now - feedbackTime < 1000L) {
                drawLine(g, strings[112 + feedbackType], height >> 1);
            } else {
                hitFeedback = false;
            }
        }

        // Shows three wrapped lines starting at textScroll. lineCount is stored so that scrolling
        // can be bounded by the whole text.
        if (messageShown && message != null) {
            String[] lines = race.wrapLines(message, width - 20);
            lineCount = lines.length;
            int boxTop = bottom - 3 * lineHeight - 12;
            g.setClip(0, 0, width, height);
            g.setColor(0x8F0000);
            g.fillRect(4, boxTop, width - 8, 3 * lineHeight + 8);
            g.setColor(0);
            g.fillRect(5, boxTop + 1, width - 10, 3 * lineHeight + 6);
            for (int i = textScroll; i < lineCount && i < textScroll + 3; i++) {
                drawText(g, lines[i], 10, boxTop + 4 + (i - textScroll) * lineHeight);
            }
        }
    }

    // ---- Full-screen pages ----

    // Mode 24: the text page; a lost race offers retry and quit
    public void drawTextPage(Graphics g, int top, boolean plain) {
        drawPage(g, top, plain ? strings[125] : strings[26], plain ? null : strings[27]);
    }

    // Mode 25: a race's introduction
    public void drawRaceIntro(Graphics g) {
        drawPage(g, 0, strings[99], strings[24]);
    }

    /**
     * visibleRows leaves room for the bottom label line and 8 pixels. For example, height 320, top
     * 0 and 16-pixel lines give (320 - 0 - 16 - 8) / 16 = 18 rows, starting at menuOffset.
     */
    private void drawPage(Graphics g, int top, String left, String right) {
        race.fillScreen(0, g);
        int lineHeight = font.getHeight();
        visibleRows = (race.screenHeight - top - lineHeight - 8) / lineHeight;
        if (race.lines != null) {
            for (int i = menuOffset; i < race.lines.length && i < menuOffset + visibleRows; i++) {
                drawLine(g, race.lines[i], top + 4 + (i - menuOffset) * lineHeight);
            }
        }
        int y = race.screenHeight - lineHeight;
        drawText(g, left, 3, y);
        if (right != null) {
            drawText(g, right, race.screenWidth - 3 - font.stringWidth(right), y);
        }
    }

    // Screen 20: the best times of level race.recordLevel (a drag slot holds a top speed), or the ranks
    public void drawRecords(Graphics g) {
        race.fillScreen(0, g);
        int lineHeight = font.getHeight();
        if (showingTiers) {
            drawLine(g, strings[117], 4);
            for (int i = 0; i <= tier; i++) {
                String rank = new StringBuffer(i == tierCursor ? "> " : "").append(strings[117]).append(' ').append(i + 1).toString();
                drawLine(g, rank, 4 + (i + 1) * lineHeight);
            }
        } else {
            drawLine(g, new StringBuffer(strings[18]).append(" - ").append(strings[115]).append(' ').append(race.recordLevel + 1).toString(), 4);
            int rows = (race.screenHeight >> 1) / lineHeight;
            lineCount = 5 > rows ? 5 - rows : 0;
            for (int slot = textScroll; slot < 5 && slot < textScroll + rows; slot++) {
                int type = RaceGame.RACES[RaceGame.ENTRY_RACES[race.recordLevel * 5 + slot] * 2 + 1];
                int best = bestTimes[race.recordLevel * 5 + slot];
                StringBuffer line = new StringBuffer().append(slot + 1).append(". ");
                // A slot with no race (-666) or no record shows "-". Slot type 3 is a top speed in
                // km/h; every other type is a time.
                if (type == -666 || best == 0) {
                    line.append("-");
                } else if (type == 3) {
                    line.append(best).append(" km/h");
                } else {
                    line.append(race.formatTime(best).toString());
                }
                drawLine(g, line.toString(), 4 + (slot - textScroll + 2) * lineHeight);
            }
        }
        drawSoftKeys(g, race.previousState != 5, true, false);
    }

    // Screen 21: picture menuCursor of photos.arc; menuChoice is the picture held in cachedImage
    public void drawGallery(Graphics g) {
        race.fillScreen(0, g);
        // Loads only when the cursor has moved. cachedImage is nulled first so that the old
        // picture can be freed before the new one is decoded.
        if (menuChoice != menuCursor) {
            cachedImage = null;
            cachedImage = race.archive.loadImage((byte) 0, (byte) menuCursor);
            menuChoice = menuCursor;
        }
        if (cachedImage != null) {
            g.drawImage(cachedImage, race.screenWidth >> 1, race.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawLine(g, new StringBuffer().append(menuCursor + 1).append(" / ").append(maxIndex + 1).toString(), 4);
        drawSoftKeys(g, false, true, false);
    }
}
