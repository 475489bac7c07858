/*
 * Game logic and drawing for a MIDP racing game: saved settings and unlock progress, track
 * geometry and heights, race setup and results, and all in-race and menu drawing. Most state sits
 * in static fields or is reached through GameMidlet.app, so methods on any path read and write the
 * same racers, camera and option values. Menu choices feed applyOptions and setupRace.
 * startLoading queues jobs that loadNext works through one per call: records, the track and a
 * noise image. Car and wheel images are built from palette sheets and cached. Each frame, drawRace
 * eases the camera, projects track edges and racers through project, and draws the HUD. Angles
 * index a 512-step wave built from a 128-entry quarter table, and projected screen positions are
 * kept in 1/16 pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends GameMidlet, whose app field refers to the running instance of this class. The static
 * methods here reach instance state such as racerCount, leftEdge and text through that field.
 */
public class AppTHQjuiced2 extends GameMidlet {
    /**
     * Set by checkCheatProperty; while it is false, onCheat ignores every code.
     */
    public static boolean cheatsEnabled;
    /**
     * Compared with 16 and 32. A value of 32 marks the lite edition, and both values count as
     * restricted, which shortens the mode list in mapMode and blocks tier unlocks.
     */
    public static int edition;
    /**
     * Cleared by resetCarSlots, so the next loadCarSheet call runs initCarCache again before
     * building frames.
     */
    public static boolean carCacheReady = false;
    /**
     * Cleared by resetWheels, so the next loadWheels call reallocates the wheel image array.
     */
    public static boolean wheelsReady = false;
    /**
     * Last non-zero volume level; onVolumeChanged skips level 0, so muting keeps the previous
     * value here.
     */
    public int volume = 1;
    /**
     * Saved with the settings; difficultyCount offers a fourth difficulty only when this equals 6.
     */
    public static int progressFlags;
    /**
     * Count of cars the lite edition draws from at random in setupRace; resetSettings sets it to
     * 1.
     */
    public static int unlockedCars;
    public static boolean optionEnabled;
    public static boolean metricUnits;
    /**
     * Best lap in milliseconds per track id (variant << 2 | track): 12 ids cover 3 variants of 4
     * tracks. The value 999999 means no lap has been recorded yet.
     */
    public static int[] bestTimes = new int[12];
    /**
     * Target time in milliseconds per track id, used by the timed modes; resetSettings fills ids
     * 4-11 by copying ids 0-3.
     */
    public static int[] targetTimes = new int[12];
    /**
     * First quarter of a sine wave in 128 steps. sin, sinScaled and sinRaw mirror and negate it
     * into a 512-step full turn with a peak of about 65536.
     */
    public static int[] sineTable;
    /**
     * Read cursor into GameMidlet.fileBuffer while loadTrack parses; readShort and the byte loops
     * advance it.
     */
    public int readOffset;
    public int pointCount;
    /**
     * For each control point, the number of track points from it up to the next control point. It
     * is only needed until segmentInfo is built, then released.
     */
    public byte[] subdivisions;
    /**
     * Edge point per track point, [i][0] is x and [i][1] is y, scaled up by 4096/50 from the file
     * values. heightAt and hitsEdge shift them back down before use.
     */
    public int[][] leftEdge;
    public int[][] rightEdge;
    /**
     * One packed word per track point, holding both edge headings and the index of the owning
     * control point; built by the second stage of loadTrack.
     */
    public int[] segmentInfo;
    public int racerCount;
    /**
     * Packed flags per racer. The low two bits select the car type read by accelOf and the other
     * stat lookups; the higher one-hot fields go through fieldMask, encodeField and decodeField.
     */
    public long[] racerFlags = new long[4];
    public static Racer player;
    public static Racer[] racers;
    public int eliminatedCount;
    /**
     * Packed by makeTrackId as variant << 2 | track; it indexes bestTimes and targetTimes.
     */
    public int trackId;
    /**
     * Race mode copied from optMode. Modes 0 and 2 race opponents and mode 2 eliminates racers;
     * modes 1 and 3 race a target time; mode 4 is what isCareer and hasNextStage test.
     */
    public int mode;
    public int laps;
    public int aiLevel;
    public int stage;
    public int stageCount;
    public int extra;
    public int targetTime;
    public Image noiseImage;
    /**
     * One height byte per track point, spline-interpolated from the control heights. Each point's
     * lowest bit is copied from its control point.
     */
    public byte[] heights;
    public int randomSlot;
    /**
     * Camera world position used by project; updateCamera sets it behind the player each frame.
     */
    public static int camX;
    public static int camY;
    public static int camAngle;
    /**
     * Eased copy of player.heading. prevHeading holds the value from the previous update so
     * scrollSkyline can move the skyline by the change.
     */
    public static int camHeading;
    public static int prevHeading;
    /**
     * Sine and cosine of camAngle scaled to 4096; project multiplies by them.
     */
    public static int camSin;
    public static int camCos;
    /**
     * Per-car-type stats indexed by the low two bits of a racer's flags, read through accelOf,
     * gripOf, topSpeedOf and handlingOf.
     */
    public static final int[] carAccel;
    public static final int[] carGrip;
    public static final int[] carTopSpeed;
    public static final int[] carHandling;
    /**
     * Outputs of hitsEdge for the wall last touched: which side it is, its heading, and that
     * heading turned 90 degrees.
     */
    public static boolean onLeftEdge;
    public static int edgeAngle;
    public static int normalAngle;
    /**
     * Unlock progress count saved by writeProgress; tierFor maps it to a tier through
     * tierThresholds.
     */
    public static int unlockProgress;
    /**
     * Lowest unlockProgress for each of tiers 0-3.
     */
    public static int[] tierThresholds;
    /**
     * Menu selections as indexes; changeOption edits them and applyOptions copies them into the
     * race fields.
     */
    public int optMode = 0;
    public int optVariant = 0;
    public int optTrack = 0;
    public int optLaps = 0;
    public int optOpponents = 0;
    public int optDifficulty = 0;
    public int optCar = 0;
    /**
     * Shared buffer used by setupRace, resultsText, unlockText, tierText and drawLapTime. Each
     * clears it first, so a caller must take the string before another of these runs.
     */
    public StringBuffer text = new StringBuffer();
    public int menuStyle;
    /**
     * True once readProgress finds its marker byte; resetProgress clears it and isFirstLaunch
     * reports the opposite.
     */
    public boolean progressLoaded;
    /**
     * Name offsets 0-6 into the name strings starting at string 140, one per racer; setupRace
     * picks them so they don't repeat.
     */
    public int[] racerNames;
    public long[] carPresets;
    /**
     * Player colour for each car choice, filled by resetProgress and copied to racer 0 by
     * assignCars.
     */
    public int[] carColours;
    /**
     * Nine-character scratch buffer for formatTime; each call overwrites it, but the returned
     * String is built before that happens.
     */
    public static char[] timeChars;
    /**
     * Frame counters that pace drawHud and drawMapTick. Speed and time redraw every fourth call
     * and the map every eighth; needsRedraw sets them so the next increment wraps to 0 at once.
     */
    public static int speedTick;
    public static int mapTick;
    public static int timeTick;
    /**
     * Bounding box from the last findBounds: left and top, width and height, plus exclusive right
     * and bottom. buildFrames reads these to compute frame offsets.
     */
    public static int cropX;
    public static int cropY;
    public static int cropWidth;
    public static int cropHeight;
    private static int cropRight;
    private static int cropBottom;
    /**
     * Source array for pixelAt, set only while crop runs findBounds.
     */
    private static byte[] cropPixels;
    private static int[] cropPixelsInt;
    /**
     * Opponent frames stored as [slot - 1][size 0-2][sheet half 0-1] and sized by allocCarImages;
     * carOffsets holds the matching packed offsets.
     */
    private static Image[][][] carImages;
    private static int[][][] carOffsets;
    /**
     * Player frames at full size; hasCarImages reports whether this is non-null.
     */
    public static Image[] baseImages;
    private static int[] baseOffsets;
    /**
     * Scratch state for one car sheet, set by beginSheet and released by endSheet.
     */
    private static byte[] sheetPixels;
    private static byte[] halfPixels;
    private static byte[] sheetPalette;
    private static int sheetPaletteSize;
    private static byte[] sheetHeader;
    /**
     * Size of one frame: half the sheet width and the full sheet height.
     */
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Arrays that beginSheet points at the current car caches; buildScaledFrames and loadCarSheet
     * write through them.
     */
    public static Image[][][] activeImages;
    public static Image[] activeBase;
    public static int[][][] activeOffsets;
    public static int[] activeBaseOffsets;
    /**
     * Per wheel type and frame index, four bytes: x and y of the first wheel, then x and y of the
     * second, relative to the car position.
     */
    public static final byte[][][] wheelOffsets;
    /**
     * One wheel image per size, built by loadWheels; wheelTarget points at the array being filled
     * or drawn from.
     */
    private static Image[] wheelImages;
    private static Image[] wheelImagesAlt;
    private static int wheelWidth;
    private static int wheelHeight;
    /**
     * Working copy of the wheel pixels, refreshed before each resize because scalePixels
     * overwrites its input.
     */
    private static byte[] wheelWork;
    private static byte[] wheelHeader;
    private static byte[] wheelPalette;
    private static int wheelPaletteSize;
    private static byte[] wheelPixels;
    private static Image[] wheelTarget;
    /**
     * One flag per car slot. It is true once the slot's frames are built or when the slot needs no
     * frames.
     */
    private static boolean[] carDone;
    /**
     * Results of the last project call: projX and projY in 1/16 pixels. Only modes 1 and 2 set
     * projScale.
     */
    public static int projX;
    public static int projY;
    public static int projScale;
    /**
     * State for nextRandom. It is reseeded per track point and per effect, so the same values come
     * out on every frame.
     */
    public static int seed;
    public static int trackVariant;
    /**
     * Accumulated sky offset, four units per degree of heading change.
     */
    public static int skyScroll;
    /**
     * Brightness term for the slice drawTrack is working on, at most 255 << 2 = 1020; drawMarker
     * reads it.
     */
    public static int shade;
    /**
     * Colours per track variant: entry 2 fills the ground and entry 4 the upper sky.
     */
    public static final int[][] trackColours;
    /**
     * Axle midpoints written by computeAxles. They are shared scratch values that the next
     * computeAxles call overwrites.
     */
    public static int frontX;
    public static int frontY;
    public static int rearX;
    public static int rearY;
    /**
     * Packed sprite word of the player from the last collectSprites, passed to drawRacer so other
     * cars can be drawn relative to it.
     */
    public static int playerSprite;
    private static byte[] skyline;
    private static int[] spriteList;
    /**
     * Per racer: a tick in the low 16 bits and the last size index used by drawRacer in the high
     * bits.
     */
    public static int[] spriteState;
    /**
     * Up to eight steps for one track slice: 1 left trackside, 2 left edge, 3 a racer (sprite slot
     * in bits 4 and up), 4 right edge, 5 right trackside.
     */
    private static int[] drawOrder;
    /**
     * Screen-x reference measured by horizonOffset in resetView; drawRacer compares each car's
     * offset with it to pick a size or hide the car.
     */
    private static int horizonRef;
    private static int frameTick;
    /**
     * First visible row of the current list, shared by drawMenu and drawTwoLineMenu.
     */
    private static int scrollTop;
    /**
     * Filled width in pixels of the loading bar; drawLoading eases it toward the real progress.
     */
    public int loadBar;
    public int lastSelection;
    public static boolean extrasEnabled;
    /**
     * Bit set of queued jobs that loadNext works off in the order 2, 1, 16, 8, 4, 32, 128, 512.
     * Bits 32 and 128 are the track and the noise image; the others save, load or reset records.
     */
    private static int pendingLoads;
    /**
     * The low 24 bits name the jobs for startLoading; bits 64 and 256 unload the track and the
     * noise image straight away.
     */
    public static int loadRequest;
    public boolean raceReady;
    public int runState;
    public static boolean raceStarted;
    public static boolean raceActive;
    public static boolean quitPrompt;
    public static int screenMode;
    /**
     * Switches drawSoftkeysOn and drawScrollHint between their two layouts.
     */
    public static boolean displayToggle;

    static {
        sineTable = new int[128];
        sineTable = new int[128];
        // Builds a quarter sine wave by repeated small rotations in 24-bit fixed point.
        long sin = 0L;
        // cos starts at 1 << 24 and sin at 0. Each pass stores sin >> 8, then rotates the pair by
        // a small fixed step, minus a small damping term on both.
        long cos = 16777216L;
        long damping = 1263L;
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            // prevCos keeps the cosine from before this step, so the sine update uses the old pair
            // rather than the cosine just changed.
            long prevCos = cos;
            sineTable[i] = (int) (sin >> 8);
            cos -= (damping * cos >> 24) + (step * sin >> 24);
            sin += (step * prevCos >> 24) - (damping * sin >> 24);
        }
        // Four racer slots; createRacers fills them and slot 0 is the player.
        racers = new Racer[4];
        carAccel = new int[]{8, 45, 77, 120};
        carGrip = new int[]{3, 43, 70, 123};
        carTopSpeed = new int[]{10, 36, 82, 115};
        carHandling = new int[]{5, 40, 75, 111};
        unlockProgress = 0;
        // With these thresholds, tierFor returns 0 for progress 0-3, 1 for 4-11, 2 for 12-23 and 3
        // from 24 on.
        tierThresholds = new int[]{0, 4, 12, 24};
        timeChars = new char[9];
        // Starting each counter one short of wrapping makes the first drawHud and drawMapTick
        // calls draw.
        speedTick = 3;
        mapTick = 7;
        timeTick = 3;
        cropPixels = null;
        cropPixelsInt = null;
        wheelOffsets = new byte[][][]{{{0, 0, 0, 0}, {0, 0, 0, 0}}};
        projX = 0;
        projY = 0;
        projScale = 0;
        seed = 0;
        trackVariant = 2;
        skyScroll = 0;
        shade = 0;
        trackColours = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        int[] table = {};
        frontX = 0;
        frontY = 0;
        rearX = 0;
        rearY = 0;
        // Shape data for drawSkyline: ten pairs of width and height bytes, each in 1/256ths of the
        // screen width.
        skyline = GameMidlet.loadResource("");
        spriteList = new int[4];
        spriteState = new int[4];
        drawOrder = new int[8];
        frameTick = 0;
    }

    /**
     * Allocates the per-racer name, preset and colour arrays, four entries each to match the four
     * racer slots.
     */
    public AppTHQjuiced2() {
        new StringBuffer();
        racerNames = new int[4];
        carPresets = new long[4];
        carColours = new int[4];
    }

    /**
     * Checks the name in the same order as readRecord and writeRecord: the first match resets
     * settings, the second resets progress, and an unmatched name changes nothing.
     */
    public static void resetRecord(String name) {
        if (name.equals("")) {
            resetSettings();
            return;
        }
        if (name.equals("")) {
            resetProgress();
        }
    }

    /**
     * Decodes a record, chosen by name, into the static settings or progress state and returns the
     * offset after the last byte read. An unmatched name reads nothing and returns 0.
     */
    public final int readRecord(String name, byte[] data, int offset) {
        if (name.equals("")) {
            return readSettings(data, offset);
        }
        if (name.equals("")) {
            return readProgress(data, offset);
        }
        return 0;
    }

    /**
     * Encodes settings or progress by record name and returns the end offset, or 0 for an
     * unmatched name.
     */
    public final int writeRecord(String name, byte[] data, int offset) {
        if (name.equals("")) {
            return writeSettings(data, offset);
        }
        if (name.equals("")) {
            return writeProgress(data, offset);
        }
        return 0;
    }

    /**
     * True for edition 16 and for the lite edition (32); mapMode then offers a shorter mode list.
     */
    public final boolean isRestrictedEdition() {
        if (edition != 16 && !isLiteEdition()) {
            return false;
        }
        return true;
    }

    public static boolean isLiteEdition() {
        if (edition == 32) {
            return true;
        }
        return false;
    }

    /**
     * Cheats are on only when the application property exists and, after trimming whitespace,
     * equals the expected text. A missing property leaves them off.
     */
    public static final void checkCheatProperty() {
        String appProperty;
        cheatsEnabled = (appProperty = ((MIDlet) GameMidlet.app).getAppProperty("")) != null
                && "".equals(appProperty.trim());
    }

    /**
     * Gathers the directions into a bit set: up 1, right 2, down 4, left 8. Diagonals set two
     * bits, so up and left give 9.
     */
    public static int directionKeys(boolean held) {
        int keys = 0;
        if (isUpPressed(held)) {
            keys = 1;
        }
        if (isDownPressed(held)) {
            keys |= 4;
        }
        if (isLeftPressed(held)) {
            keys |= 8;
        }
        if (isRightPressed(held)) {
            keys |= 2;
        }
        return keys;
    }

    /**
     * Down counts when game action 6 is active or keypad 8 (key code 56) is held. Up, left, right
     * and fire below follow the same pattern with keys 2, 4, 6 and 5.
     */
    public static boolean isDownPressed(boolean held) {
        if (!GameMidlet.isActionDown(6) && !GameMidlet.isKeyHeld(56)) {
            return false;
        }
        return true;
    }

    public static boolean isUpPressed(boolean held) {
        if (!GameMidlet.isActionDown(1) && !GameMidlet.isKeyHeld(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftPressed(boolean held) {
        if (!GameMidlet.isActionDown(2) && !GameMidlet.isKeyHeld(52)) {
            return false;
        }
        return true;
    }

    public static boolean isRightPressed(boolean held) {
        if (!GameMidlet.isActionDown(5) && !GameMidlet.isKeyHeld(54)) {
            return false;
        }
        return true;
    }

    public static boolean isFirePressed() {
        if (!GameMidlet.isActionDown(8) && !GameMidlet.isKeyHeld(53)) {
            return false;
        }
        return true;
    }

    /**
     * Event 0 stops everything. Otherwise a detail of 0 pauses the game, except in state 14, where
     * the interruption leaves it running.
     */
    public final void handleInterrupt(int event, int detail) {
        if (event == 0) {
            GameMidlet.app.stopAll();
            return;
        }
        if (detail == 0 && GameMidlet.getState() != 14) {
            GameMidlet.pauseGameLocked();
        }
    }

    /**
     * First launch means readProgress found no saved progress marker.
     */
    public static boolean isFirstLaunch() {
        return !GameMidlet.app.progressLoaded;
    }

    public static boolean isCareer() {
        return GameMidlet.app.mode == 4;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isMetric() {
        return metricUnits;
    }

    public static boolean isImperial() {
        if (!metricUnits) {
            return true;
        }
        return false;
    }

    /**
     * Writes 3 flag bytes, two ints and 12 pairs of ints, 107 bytes in all, in the order
     * readSettings expects. Both booleans are stored inverted, with 0 meaning true.
     */
    public static final int writeSettings(byte[] data, int offset) {
        data[offset++] = (byte) GameMidlet.volumeLevel();
        data[offset++] = (byte) (metricUnits ? 0 : 1);
        data[offset++] = (byte) (optionEnabled ? 0 : 1);
        // writeInt returns the next free offset, so the nested calls write progressFlags and then
        // unlockedCars.
        int pos = writeInt(data, writeInt(data, offset, progressFlags), unlockedCars);
        for (int i = 0; i < 12; i++) {
            pos = writeInt(data, writeInt(data, pos, bestTimes[i]), targetTimes[i]);
        }
        return pos;
    }

    /**
     * Stores value little-endian, lowest byte first, and returns offset + 4; 0x01020304 becomes 04
     * 03 02 01. The arithmetic shifts keep the sign bits, and the final & 0xff drops them.
     */
    public static final int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        int rest = value >> 8;
        data[offset++] = (byte) (rest & 0xff);
        int high = rest >> 8;
        data[offset++] = (byte) (high & 0xff);
        data[offset++] = (byte) (high >> 8 & 0xff);
        return offset;
    }

    /**
     * Mirrors writeSettings field for field and applies the volume at once; a stored 0 turns each
     * boolean on.
     */
    public static final int readSettings(byte[] data, int offset) {
        GameMidlet.app.volume = data[offset++];
        GameMidlet.setVolume(GameMidlet.app.volume);
        metricUnits = data[offset++] == 0;
        optionEnabled = data[offset++] == 0;
        progressFlags = readInt(data, offset);
        offset += 4;
        unlockedCars = readInt(data, offset);
        offset += 4;
        for (int i = 0; i < 12; i++) {
            bestTimes[i] = readInt(data, offset);
            offset += 4;
            targetTimes[i] = readInt(data, offset);
            offset += 4;
        }
        return offset;
    }

    /**
     * Reassembles the little-endian int written by writeInt. Each byte is masked to 0..255 first,
     * so the sign of a Java byte doesn't spread into the higher bytes.
     */
    public static int readInt(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }

    /**
     * Restores defaults: metric units, one unlocked car, no best laps and cleared menu selections.
     * 999999 is the no-lap marker that setupRace checks.
     */
    public static final void resetSettings() {
        metricUnits = true;
        optionEnabled = false;
        progressFlags = 0;
        unlockedCars = 1;
        for (int i = 0; i < 12; i++) {
            bestTimes[i] = 999999;
        }
        GameMidlet.app.optMode = 0;
        GameMidlet.app.optVariant = 0;
        GameMidlet.app.optTrack = 0;
        GameMidlet.app.optLaps = 0;
        GameMidlet.app.optDifficulty = 0;
        GameMidlet.app.optOpponents = 0;
        GameMidlet.app.optCar = 0;
        // Targets for tracks 0-3 of variant 0; toMillis(1, 2) is 62000. Variants 1 and 2 reuse the
        // same four values because track id = variant * 4 + track.
        targetTimes[0] = toMillis(1, 2);
        targetTimes[1] = toMillis(1, 5);
        targetTimes[2] = toMillis(1, 0);
        targetTimes[3] = toMillis(1, 16);
        targetTimes[4] = targetTimes[8] = targetTimes[0];
        targetTimes[5] = targetTimes[9] = targetTimes[1];
        targetTimes[6] = targetTimes[10] = targetTimes[2];
        targetTimes[7] = targetTimes[11] = targetTimes[3];
    }

    /**
     * Cosine as sine shifted by 90 degrees; input is whole degrees and may be negative.
     */
    public static final int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Converts degrees to the 512-step wave with degrees * 5825 >> 12, about 512/360, then masks
     * to 0..511 so any integer angle wraps. Index 0-127 reads the table, 128-255 mirrors it and
     * 256-511 negates. So 90 gives index 127, the peak, and -90 shifts to -128, masks to 384 and
     * returns -sineTable[127].
     */
    public static final int sin(int degrees) {
        int index;
        if ((index = degrees * 5825 >> 12 & 0x1ff) < 128) {
            return sineTable[index];
        }
        if (index < 256) {
            return sineTable[255 - index];
        }
        if (index < 384) {
            return -sineTable[index - 256];
        }
        return -sineTable[511 - index];
    }

    /**
     * Same lookup as sin, then multiplies by scale and drops 16 bits, giving the result in scale
     * units; sinScaled(90, 4096) is about 4096. The long product keeps scales such as 62000 from
     * overflowing.
     */
    public static final int sinScaled(int degrees, long scale) {
        int index;
        if ((index = degrees * 5825 >> 12 & 0x1ff) < 128) {
            return (int) (sineTable[index] * scale >> 16);
        }
        if (index < 256) {
            return (int) (sineTable[255 - index] * scale >> 16);
        }
        if (index < 384) {
            return (int) (-sineTable[index - 256] * scale >> 16);
        }
        return (int) (-sineTable[511 - index] * scale >> 16);
    }

    /**
     * Cosine in scale units, computed as sinScaled 90 degrees ahead.
     */
    public static final int cosScaled(int degrees, int scale) {
        return sinScaled(degrees + 90, (long) scale);
    }

    /**
     * Takes an angle already in 512ths of a turn, so the degree conversion is skipped.
     */
    public static final int sinRaw(int angle) {
        int index;
        if ((index = angle & 0x1ff) < 128) {
            return sineTable[index];
        }
        if (index < 256) {
            return sineTable[255 - index];
        }
        if (index < 384) {
            return -sineTable[index - 256];
        }
        return -sineTable[511 - index];
    }

    /**
     * Writes marker byte 1 and then unlockProgress; readProgress treats any other first byte as no
     * saved progress.
     */
    public static int writeProgress(byte[] data, int offset) {
        data[offset++] = 1;
        return afterWrite(writeInt(data, offset, unlockProgress));
    }

    /**
     * With no marker it calls resetProgress and returns the offset just past the marker byte, so
     * nothing after it is read.
     */
    public static int readProgress(byte[] data, int offset) {
        GameMidlet.app.progressLoaded = data[offset++] == 1;
        if (GameMidlet.app.progressLoaded) {
            unlockProgress = readInt(data, offset);
            offset = afterRead(offset + 4);
        } else {
            resetProgress();
        }
        return offset;
    }

    /**
     * Saves through GameMidlet; writeRecord picks the encoder from the record name.
     */
    public static void saveProgress() {
        GameMidlet.saveRecord("");
    }

    /**
     * Level 0 isn't stored, so volume keeps the last audible level; the settings are saved on
     * every change.
     */
    public final void onVolumeChanged(int level, int previous) {
        if (level != 0) {
            volume = level;
        }
        GameMidlet.saveRecord("");
    }

    /**
     * Clears saved progress and restores the four per-car player colours that assignCars copies
     * into racer 0.
     */
    public static final void resetProgress() {
        GameMidlet.app.progressLoaded = false;
        GameMidlet.app.carColours[0] = 15575808;
        GameMidlet.app.carColours[1] = 38125;
        GameMidlet.app.carColours[2] = 12040119;
        GameMidlet.app.carColours[3] = 9031167;
        unlockProgress = 0;
    }

    /**
     * Must run before applyOptions and assignCars, which write status and colour into these slots.
     */
    public static void createRacers() {
        for (int i = 0; i < 4; i++) {
            racers[i] = new Racer(GameMidlet.app);
        }
        player = racers[0];
    }

    /**
     * Two-stage loader driven by step. With step 0, each call builds at most one missing stage and
     * returns a count of the stages it passed. From nothing loaded, the first call parses edges
     * and heights and returns 2 (the second stage then sees step 1 and only counts). The next call
     * builds segmentInfo and returns 1, and a third returns 0, which loadNext treats as done. A
     * non-zero step builds nothing and only counts stages.
     */
    public final int loadTrack(int step) {
        if (this.leftEdge == null) {
            if (step == 0) {
                // Reads the file for the base track (trackId & 3) into fileBuffer. All variants
                // share this file and are derived below by mirroring or reversing.
                GameMidlet.readResource(new StringBuffer().append("").append(trackOf(trackId)).append("").toString());
                readOffset = 0;
                // File layout: int count, count subdivision bytes, int pointCount, the edge data,
                // then count control heights.
                int count = readInt(GameMidlet.fileBuffer, readOffset);
                readOffset += 4;
                subdivisions = new byte[count];
                for (int i = 0; i < count; i++) {
                    subdivisions[i] = GameMidlet.fileBuffer[readOffset++];
                }
                pointCount = readInt(GameMidlet.fileBuffer, readOffset);
                readOffset += 4;
                this.leftEdge = new int[pointCount][2];
                rightEdge = new int[pointCount][2];
                // Coordinates are big-endian shorts, all x values (axis 0) before all y values. On
                // each axis the first left and right points are absolute and the rest are deltas
                // added to the previous point, scaled by 4096/50; a stored 25 becomes (25 << 12) /
                // 50 = 2048.
                for (int axis = 0; axis < 2; axis++) {
                    this.leftEdge[0][axis] = (readShort() << 12) / 50;
                    rightEdge[0][axis] = (readShort() << 12) / 50;
                    for (int i = 1; i < pointCount; i++) {
                        this.leftEdge[i][axis] = this.leftEdge[i - 1][axis] + (readShort() << 12) / 50;
                        rightEdge[i][axis] = rightEdge[i - 1][axis] + (readShort() << 12) / 50;
                    }
                }
                int variant;
                // Variant 1 mirrors x and variant 2 reverses the point order. Both flip the side
                // each edge lies on, so the two edge arrays are swapped afterwards.
                if ((variant = variantOf(trackId)) != 0) {
                    if (variant == 1) {
                        for (int i = 0; i < pointCount; i++) {
                            this.leftEdge[i][0] = -this.leftEdge[i][0];
                            rightEdge[i][0] = -rightEdge[i][0];
                        }
                    } else if (variant == 2) {
                        // Swaps point i with point pointCount - 1 - i on both axes of both edges;
                        // with an odd count the middle point stays put.
                        for (int i = 0; i < pointCount >> 1; i++) {
                            int leftX = this.leftEdge[i][0];
                            this.leftEdge[i][0] = this.leftEdge[pointCount - i - 1][0];
                            this.leftEdge[pointCount - i - 1][0] = leftX;
                            int leftY = this.leftEdge[i][1];
                            this.leftEdge[i][1] = this.leftEdge[pointCount - i - 1][1];
                            this.leftEdge[pointCount - i - 1][1] = leftY;
                            int rightX = rightEdge[i][0];
                            rightEdge[i][0] = rightEdge[pointCount - i - 1][0];
                            rightEdge[pointCount - i - 1][0] = rightX;
                            int rightY = rightEdge[i][1];
                            rightEdge[i][1] = rightEdge[pointCount - i - 1][1];
                            rightEdge[pointCount - i - 1][1] = rightY;
                        }
                    }
                    int[][] swap = this.leftEdge;
                    this.leftEdge = rightEdge;
                    rightEdge = swap;
                }
                // Control heights follow the edge data, one byte per control point.
                byte[] controlHeights = new byte[count];
                for (int i = 0; i < count; i++) {
                    controlHeights[i] = GameMidlet.fileBuffer[readOffset++];
                }
                heights = new byte[pointCount];
                int out = 0;
                // Each control point emits its own height followed by subdivisions[i] - 1
                // interpolated ones, so the subdivisions must add up to pointCount to fill heights
                // exactly. Neighbours wrap around the loop: point 0 takes count - 1 as its
                // predecessor.
                for (int i = 0; i < count; i++) {
                    int prev;
                    if ((prev = i - 1) < 0) {
                        prev = count - 1;
                    }
                    int next = (i + 1) % count;
                    int afterNext = (i + 2) % count;
                    int stepT;
                    // t is a 16-bit fraction that steps by 1/subdivisions per point, and t >> 8
                    // passes 0..255 to catmullRom. With 4 subdivisions t runs 16384, 32768 and
                    // 49152, giving 64, 128 and 192.
                    int t = stepT = 65536 / subdivisions[i];
                    heights[out++] = controlHeights[i];
                    for (int sub = 1; sub < subdivisions[i]; sub++) {
                        // The spline supplies the upper seven bits of each interpolated height;
                        // the lowest bit comes from its control point.
                        heights[out++] = (byte) (catmullRom(controlHeights[prev], controlHeights[i], controlHeights[next], controlHeights[afterNext], t >> 8) & 0xfe | controlHeights[i] & 1);
                        t += stepT;
                    }
                }
                // Variant 2 reverses the heights to match the reversed points, and any variant
                // then inverts them as 127 - h.
                if (variant == 2) {
                    for (int i = 0; i < heights.length >> 1; i++) {
                        byte tmp = heights[heights.length - 1 - i];
                        heights[heights.length - 1 - i] = heights[i];
                        heights[i] = tmp;
                    }
                }
                if (variant != 0) {
                    for (int i = 0; i < heights.length; i++) {
                        heights[i] = (byte) (127 - heights[i]);
                    }
                }
            }
            step++;
        }
        // Second stage: edge headings and control index per point. It runs only on a call where
        // step is still 0 when this point is reached.
        if (segmentInfo == null) {
            if (step == 0) {
                segmentInfo = new int[pointCount];
                int control = 0;
                int nextControl = 0;
                for (int i = 0; i < pointCount; i++) {
                    // nextControl marks the first point of the next control point; reaching it
                    // advances control, so control - 1 owns point i. Subdivisions 3 and 2 give
                    // index 0 for points 0-2 and 1 for points 3-4.
                    if (nextControl == i) {
                        nextControl += subdivisions[control++];
                    }
                    // Heading vectors point from the next point back to this one, wrapping at the
                    // end of the loop.
                    int leftDx = this.leftEdge[i][0] - this.leftEdge[(i + 1) % pointCount][0];
                    int leftDy = this.leftEdge[i][1] - this.leftEdge[(i + 1) % pointCount][1];
                    // bits 0-8: left heading, 9-17: right heading, 18+: control point index
                    segmentInfo[i] = headingOf(GameMidlet.pack(leftDx, leftDy));
                    int rightDx = rightEdge[i][0] - rightEdge[(i + 1) % pointCount][0];
                    int rightDy = rightEdge[i][1] - rightEdge[(i + 1) % pointCount][1];
                    segmentInfo[i] |= headingOf(GameMidlet.pack(rightDx, rightDy)) << 9;
                    segmentInfo[i] |= control - 1 << 18;
                }
                // Subdivisions are only needed by this pass, so they are dropped here; a reload
                // reads them from the file again.
                subdivisions = null;
            }
            step++;
        }
        return step;
    }

    /**
     * Catmull-Rom spline between p1 and p2 with t an 8-bit fraction (0..255 for 0..1). t2 and t3
     * are 16-bit fractions with 65536 as one, so the Hermite weights sum to 65536 and the final >>
     * 16 returns to input units. Tangents are half the differences of the outer neighbours, and t
     * = 0 returns exactly p1.
     */
    public static int catmullRom(int p0, int p1, int p2, int p3, int t) {
        int tangent1 = p2 - p0 >> 1;
        int tangent2 = p3 - p1 >> 1;
        int t2;
        int t3 = (t2 = t * t) * t >> 8;
        return p1 * ((t3 << 1) - 3 * t2 + 65536) + tangent1 * (t3 - (t2 << 1) + (t << 8)) + p2 * ((-t3 << 1) + 3 * t2)
                + tangent2 * (t3 - t2) >> 16;
    }

    /**
     * Drops track geometry, heights and any cached car and wheel images, so loadTrack and the
     * sheet loaders rebuild them; step comes back unchanged.
     */
    public final int unloadTrack(int step) {
        if (leftEdge != null) {
            leftEdge = null;
            rightEdge = null;
        }
        if (segmentInfo != null) {
            segmentInfo = null;
        }
        if (heights != null) {
            heights = null;
        }
        if (hasCarImages()) {
            freeCarImages();
        }
        if (hasWheelImages()) {
            freeWheelImages();
        }
        return step;
    }

    /**
     * Same step protocol as loadTrack with a single stage: a call with step 0 builds the image and
     * returns 1, and the next returns 0.
     */
    public final int loadNoise(int step) {
        if (noiseImage == null) {
            if (step == 0) {
                createNoiseImage();
            }
            step++;
        }
        return step;
    }

    /**
     * An 86 by 24 image filled pixel by pixel with noiseColour.
     */
    public final void createNoiseImage() {
        noiseImage = Image.createImage(86, 24);
        fillNoise(noiseImage.getGraphics(), 0, 0, 86, 24);
    }

    /**
     * Sets a colour per pixel and draws a one-point line over [left, right) by [top, bottom).
     */
    public static final void fillNoise(Graphics graphics, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                graphics.setColor(noiseColour());
                GameMidlet.drawLine(graphics, x, y, x, y);
            }
        }
    }

    /**
     * Same single-stage protocol as loadNoise, but releasing the image.
     */
    public final int unloadNoise(int step) {
        if (noiseImage != null) {
            if (step == 0) {
                noiseImage = null;
            }
            step++;
        }
        return step;
    }

    /**
     * Converts the angle from GameMidlet.angleOf into a heading measured the other way round and
     * turned by 90 degrees: an angle of 0 gives 90 and 90 gives 0.
     */
    public static int headingOf(long vector) {
        return (360 - GameMidlet.angleOf(vector) + 90) % 360;
    }

    /**
     * Big-endian signed 16-bit read from fileBuffer, unlike readInt, which is little-endian. The
     * low byte is masked so its sign can't spread over the high byte.
     */
    public final short readShort() {
        return (short) (GameMidlet.fileBuffer[readOffset++] << 8 | GameMidlet.fileBuffer[readOffset++] & 0xff);
    }

    /**
     * Sign of the cross product of (b - a) and (p - a); zero or negative counts as true, so points
     * on the line are included.
     */
    public static final boolean isLeftOf(int ax, int ay, int bx, int by, int px, int py) {
        if ((bx - ax) * (py - ay) - (px - ax) * (by - ay) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True when p lies on the same side of all three edges, boundaries included. With the winding
     * heightAt uses, that means inside the triangle.
     */
    public static boolean inTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
        if (isLeftOf(x1, y1, x2, y2, px, py) && isLeftOf(x2, y2, x3, y3, px, py) && isLeftOf(x3, y3, x1, y1, px, py)) {
            return true;
        }
        return false;
    }

    /**
     * Scanline interpolation over a triangle. Vertices are sorted by y, the crossings of row py
     * with the long edge (1 to 3) and the short edge (1-2 or 2-3) are found, and the height is
     * blended across x between them. Heights are 16.16 fixed point and edge x positions whole
     * units. Rows above or below the triangle return the nearest vertex's height.
     */
    public static int interpolateHeight(int x1, int y1, int h1, int x2, int y2, int h2, int x3, int y3, int h3, int px, int py) {
        // Three conditional swaps leave the vertices sorted so that y1 <= y2 <= y3.
        if (y1 > y3) {
            int tx = x1;
            x1 = x3;
            x3 = tx;
            int ty = y1;
            y1 = y3;
            y3 = ty;
            int th = h1;
            h1 = h3;
            h3 = th;
        }
        if (y1 > y2) {
            int tx = x1;
            x1 = x2;
            x2 = tx;
            int ty = y1;
            y1 = y2;
            y2 = ty;
            int th = h1;
            h1 = h2;
            h2 = th;
        } else if (y2 > y3) {
            int tx = x2;
            x2 = x3;
            x3 = tx;
            int ty = y2;
            y2 = y3;
            y3 = ty;
            int th = h2;
            h2 = h3;
            h3 = th;
        }
        // These early returns also keep y3 - y1 from being zero in the divisions below.
        if (py <= y1) {
            return h1 << 16;
        }
        if (py >= y3) {
            return h3 << 16;
        }
        int longH = (h1 << 16) + (h3 - h1 << 16) / (y3 - y1) * (py - y1);
        int longX = (x1 << 16) + (x3 - x1 << 16) / (y3 - y1) * (py - y1) >> 16;
        int shortX = x1 << 16;
        int shortH = h1 << 16;
        // Above the middle vertex the short edge runs from 1 to 2, otherwise from 2 to 3.
        if (py < y2) {
            shortH = (h1 << 16) + (h2 - h1 << 16) / (y2 - y1) * (py - y1);
            shortX = (x1 << 16) + (x2 - x1 << 16) / (y2 - y1) * (py - y1) >> 16;
        } else if (y3 != y2) {
            shortH = (h2 << 16) + (h3 - h2 << 16) / (y3 - y2) * (py - y2);
            shortX = (x2 << 16) + (x3 - x2 << 16) / (y3 - y2) * (py - y2) >> 16;
        }
        // Orders the two crossings left to right so the final blend runs from longX to shortX.
        if (shortX < longX) {
            int tx = shortX;
            shortX = longX;
            longX = tx;
            int th = shortH;
            shortH = longH;
            longH = th;
        }
        // Both crossings at one x give a zero-width span, so the edge value is returned instead of
        // dividing by zero.
        if (shortX - longX == 0) {
            return longH;
        }
        return longH + (shortH - longH) / (shortX - longX) * (px - longX);
    }

    /**
     * Applies cheat codes only when cheatsEnabled. One code finishes the player's race at once
     * and, in state 10, queues item 64. The rest set unlockProgress: one below the top threshold
     * (23), back to 0, down by one but not below 0, to the next tier's threshold, or straight to
     * the top threshold.
     */
    public final void onCheat(int code) {
        if (cheatsEnabled) {
            int state = GameMidlet.getState();
            switch (code) {
                case 4369:
                    player.finished = true;
                    player.resultTime = 1;
                    if (state == 10) {
                        GameMidlet.queueItem(64);
                        return;
                    }
                    break;
                case 30577:
                    unlockProgress = tierThresholds[3] - 1;
                    return;
                case 30579:
                    unlockProgress = 0;
                    return;
                case 30582:
                    unlockProgress = GameMidlet.maxOf(0, unlockProgress - 1);
                    break;
                case 30583:
                    {
                        // (tier + 1) & 3 wraps tier 3 to 0: from progress 12 (tier 2) this sets
                        // 24, and from tier 3 it sets 0.
                        int tier = currentTier() + 1 & 3;
                        unlockProgress = tierThresholds[tier];
                        return;
                    }
                case 30585:
                    unlockProgress = tierThresholds[3];
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Mode names start at string 113 and descriptions at string 123, indexed by mode number.
     */
    public static String modeName(int index) {
        return GameMidlet.getString(113 + index);
    }

    public static String modeDescription(int index) {
        return GameMidlet.getString(123 + index);
    }

    /**
     * Eases camHeading about 51% (130/256) of the way to the player's heading each call. It then
     * places the camera 62000 units from the player along that heading (x by sine, y by cosine)
     * and refreshes the values project uses.
     */
    public static void updateCamera() {
        prevHeading = camHeading;
        camHeading += (player.heading - camHeading) * 130 >> 8;
        int angle = Racer.toDegrees(camHeading);
        camX = player.pos.x + sinScaled(angle, 62000L);
        camY = player.pos.y + sinScaled(angle + 90, 62000L);
        camAngle = angle;
        updateCameraTrig();
    }

    /**
     * Sine and cosine scaled to 4096; project multiplies by them and shifts right by 8.
     */
    public static final void updateCameraTrig() {
        camSin = sinScaled(camAngle, 4096L);
        camCos = sinScaled(camAngle + 90, 4096L);
    }

    public static final String carName(int index) {
        return GameMidlet.getString(147 + index);
    }

    /**
     * The low two bits of a flags word pick one of four car types; gripOf, topSpeedOf and
     * handlingOf use the same index.
     */
    public static int accelOf(long flags) {
        return carAccel[(int) (flags & 3L)];
    }

    public static int gripOf(long flags) {
        return carGrip[(int) (flags & 3L)];
    }

    public static int topSpeedOf(long flags) {
        return carTopSpeed[(int) (flags & 3L)];
    }

    public static int handlingOf(long flags) {
        return carHandling[(int) (flags & 3L)];
    }

    /**
     * Start bit of each packed field. Fields 1-4 take two bits each from bit 2. Fields 5 and 6
     * take four bits from 10 and 14, field 7 five bits from 18, and fields 8-11 four bits each
     * from 23. Any other field gives 64.
     */
    public static final int bitShift(int field) {
        switch (field) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 8;
            case 5:
                return 10;
            case 6:
                return 14;
            case 7:
                return 18;
            case 8:
                return 23;
            case 9:
                return 27;
            case 10:
                return 31;
            case 11:
                return 35;
            default:
                return 64;
        }
    }

    /**
     * Fields are one-hot: value v sets only bit shift + v - 1, and value 0 sets nothing.
     * encodeField(7, 3) is 1 << 20.
     */
    public static final long encodeField(int field, int value) {
        if (value == 0) {
            return 0L;
        }
        return 1L << value + bitShift(field) - 1;
    }

    /**
     * Returns one more than the position of the lowest set bit in the field, or 0 when it is
     * empty; only six bits are checked. Flags 1 << 20 with field 7 give (mask 31 << 18) >> 18 = 4,
     * which is bit 2, so the result is 3.
     */
    public static final int decodeField(long flags, int field) {
        int bits = (int) ((fieldMask(field) & flags) >> bitShift(field));
        for (int i = 0; i < 6; i++) {
            if ((bits & 1 << i) != 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Field widths: 2 bits for fields 1-4, 4 for 5, 6 and 8-11, 5 for 7; any other field gets an
     * empty mask.
     */
    public static final long fieldMask(int field) {
        int mask = 0;
        switch (field) {
            case 1:
            case 2:
            case 3:
            case 4:
                mask = 3;
                break;
            case 5:
            case 6:
                mask = 15;
                break;
            case 7:
                mask = 31;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                mask = 15;
                break;
            default:
                break;
        }
        return (long) mask << bitShift(field);
    }

    /**
     * Car types 0 and 1 have their own values; every other type shares the last one.
     */
    public static final int carWeight(int car) {
        switch (car) {
            case 0:
                return 8192;
            case 1:
                return 9492;
            default:
                return 9592;
        }
    }

    public static final int carWidth(int car) {
        switch (car) {
            case 0:
                return 25;
            case 1:
                return 21;
            default:
                return 24;
        }
    }

    /**
     * Packs the variant above a two-bit track number, so variant 2 track 1 gives 9; variantOf and
     * trackOf undo this.
     */
    public static final int makeTrackId(int variant, int track) {
        return variant << 2 | track;
    }

    public static final int variantOf(int id) {
        return id >> 2;
    }

    public static final int trackOf(int id) {
        return id & 3;
    }

    /**
     * Variant names start at string 129 and track names at string 132.
     */
    public static final String variantName(int variant) {
        return GameMidlet.getString(129 + variant);
    }

    public static final String trackName(int track) {
        return GameMidlet.getString(132 + track);
    }

    /**
     * Nine-bit left-edge heading; rightAngle reads the next nine bits of the same word.
     */
    public final int leftAngle(int segment) {
        return segmentInfo[segment] & 0x1ff;
    }

    public final int rightAngle(int segment) {
        return segmentInfo[segment] >> 9 & 0x1ff;
    }

    /**
     * Splits the quad between point segment and the next into two triangles along the diagonal
     * from this left point to the next right point, then interpolates in whichever triangle holds
     * (px, py). Left-edge heights enter negated and right-edge heights as 128 - h. Edge
     * coordinates are shifted down by 12 to match px and py; the result is 16.16 plus base.
     */
    public final int heightAt(int px, int py, int segment, int base) {
        int next = (segment + 1) % pointCount;
        int leftX0 = leftEdge[segment][0] >> 12;
        int leftY0 = leftEdge[segment][1] >> 12;
        int leftX1 = leftEdge[next][0] >> 12;
        int leftY1 = leftEdge[next][1] >> 12;
        int rightX1 = rightEdge[next][0] >> 12;
        int rightY1 = rightEdge[next][1] >> 12;
        int rightX0 = rightEdge[segment][0] >> 12;
        int rightY0 = rightEdge[segment][1] >> 12;
        if (inTriangle(leftX0, leftY0, rightX1, rightY1, leftX1, leftY1, px, py)) {
            return interpolateHeight(leftX0, leftY0, -heights[segment], leftX1, leftY1, -heights[next], rightX1, rightY1, 128 - heights[next], px, py) + base;
        }
        return interpolateHeight(leftX0, leftY0, -heights[segment], rightX1, rightY1, 128 - heights[next], rightX0, rightY0, 128 - heights[segment], px, py) + base;
    }

    /**
     * Tests the point against the left edge line from this point to the next, and against the
     * right edge line in the reverse direction, so both tests catch the outer side. On a hit it
     * records the wall's heading and a normal 90 degrees from it. Dividing every coordinate by 8
     * keeps the cross products smaller.
     */
    public final boolean hitsEdge(int x, int y, int segment) {
        int current = segment;
        int next = (segment + 1) % pointCount;
        if (isLeftOf(leftEdge[current][0] >> 3, leftEdge[current][1] >> 3, leftEdge[next][0] >> 3, leftEdge[next][1] >> 3, x >> 3, y >> 3)) {
            edgeAngle = leftAngle(current);
            normalAngle = edgeAngle + 90;
            onLeftEdge = true;
            return true;
        }
        if (isLeftOf(rightEdge[next][0] >> 3, rightEdge[next][1] >> 3, rightEdge[current][0] >> 3, rightEdge[current][1] >> 3, x >> 3, y >> 3)) {
            edgeAngle = rightAngle(current);
            normalAngle = edgeAngle - 90;
            onLeftEdge = false;
            return true;
        }
        return false;
    }

    /**
     * Moves forward one point when past the line across the next pair of edge points, and back one
     * when behind the current pair. The result isn't wrapped, so callers must bring -1 or
     * pointCount back into range.
     */
    public final int updateSegment(int x, int y, int segment) {
        int current = segment;
        int next = (segment + 1) % pointCount;
        if (isLeftOf(leftEdge[next][0] >> 3, leftEdge[next][1] >> 3, rightEdge[next][0] >> 3, rightEdge[next][1] >> 3, x >> 3, y >> 3)) {
            segment++;
        } else if (isLeftOf(leftEdge[current][0] >> 3, leftEdge[current][1] >> 3, x >> 3, y >> 3, rightEdge[current][0] >> 3, rightEdge[current][1] >> 3)) {
            segment--;
        }
        return segment;
    }

    /**
     * toMillis(1, 16) is 76000.
     */
    public static final int toMillis(int minutes, int seconds) {
        return minutes * 1000 * 60 + seconds * 1000;
    }

    public static final boolean optionSupported() {
        return false;
    }

    /**
     * Win rule per mode: mode 0 needs first place (position 0), mode 1 a race time under
     * targetTime, mode 2 not being eliminated. Any other mode counts as not won.
     */
    public static final boolean playerWon() {
        if (GameMidlet.app.mode == 0 && player.position == 0 || GameMidlet.app.mode == 1 && player.raceTime < GameMidlet.app.targetTime || GameMidlet.app.mode == 2 && !player.eliminated) {
            return true;
        }
        return false;
    }

    /**
     * True after a won race when unlockProgress sits exactly on a threshold (4, 12 or 24), because
     * only then do tierFor(progress) and tierFor(progress - 1) differ. The lite edition never
     * unlocks.
     */
    public static boolean tierUp() {
        if (isLiteEdition()) {
            return false;
        }
        if (playerWon()) {
            if (tierFor(unlockProgress - 1) != tierFor(unlockProgress)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same test narrowed to reaching tier 3, which means progress is exactly 24.
     */
    public static boolean reachedTopTier() {
        if (isLiteEdition()) {
            return false;
        }
        if (playerWon()) {
            if (tierFor(unlockProgress - 1) != tierFor(unlockProgress) && tierFor(unlockProgress) == 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean raceWon() {
        return playerWon();
    }

    /**
     * Scans the thresholds from the top and returns the first one progress reaches, so 13 gives 2;
     * negative progress falls through to 0.
     */
    public static final int tierFor(int progress) {
        for (int i = tierThresholds.length - 1; i >= 0; i--) {
            if (progress >= tierThresholds[i]) {
                return i;
            }
        }
        return 0;
    }

    public static final int currentTier() {
        return tierFor(unlockProgress);
    }

    public static boolean updatesTargets() {
        return true;
    }

    public static boolean hasOption() {
        return false;
    }

    public static boolean hasExtraMode() {
        return false;
    }

    /**
     * Pass-through hook on the offset after the progress int, used by writeProgress; afterRead
     * plays the same part for readProgress.
     */
    public static int afterWrite(int offset) {
        return offset;
    }

    public static int afterRead(int offset) {
        return offset;
    }

    /**
     * Prepares a race from the menu options and builds the pre-race summary in text. The lite
     * edition first picks a random variant, track and car and sets optLaps, optOpponents and
     * optDifficulty to 1, which applyOptions turns into 2 laps and 3 racers.
     */
    public final void setupRace(boolean keepCars) {
        GameMidlet.app.loadBar = 0;
        GameMidlet.app.raceReady = true;
        GameMidlet.app.eliminatedCount = 0;
        if (isLiteEdition()) {
            optMode = 0;
            optVariant = GameMidlet.randomBelow(variantCount());
            optTrack = GameMidlet.randomBelow(trackCount());
            optCar = GameMidlet.randomBelow(unlockedCars);
            optLaps = 1;
            optOpponents = 1;
            optDifficulty = 1;
            applyOptions(keepCars);
        } else if (updatesTargets()) {
            applyOptions(keepCars);
        }
        // Gives each opponent a name index 0-6 that no earlier opponent has. On a clash, the
        // labelled continue retries the same slot with a new random pick. Slot 0, the player, gets
        // no name.
        int i = 1;
        pick: while (i < racerCount) {
            racerNames[i] = GameMidlet.randomBelow(7);
            int other = i;
            while (--other > 0) {
                if (racerNames[i] == racerNames[other]) {
                    continue pick;
                }
            }
            i++;
        }
        // Summary: mode, variant and track number, then either the best lap for this track (a
        // placeholder when none is recorded) or, in modes 1 and 3, the target time.
        text.setLength(0);
        text.append("");
        text.append(GameMidlet.getString(102));
        text.append("");
        text.append(modeName(mode));
        text.append("");
        text.append(GameMidlet.getString(109));
        text.append("");
        text.append(GameMidlet.getString(129 + variantOf(trackId)));
        text.append("");
        text.append(trackOf(trackId) + 1);
        text.append("");
        if (mode != 3 && mode != 1) {
            text.append(GameMidlet.getString(110));
            text.append("");
            if (bestTimes[trackId] == 999999) {
                text.append("");
                return;
            }
            text.append(formatTime(bestTimes[trackId]));
            return;
        }
        text.append("");
        text.append(GameMidlet.getString(155));
        text.append("");
        text.append(formatTime(targetTime));
    }

    public final String racerName(int index) {
        return GameMidlet.getString(140 + racerNames[index]);
    }

    /**
     * Copies menu choices into race fields. Laps are 2 in modes 1 and 3, optOpponents + 1 in mode
     * 2, and optLaps + 1 otherwise. Modes 0 and 2 have optOpponents + 2 racers; other modes have
     * the player alone. aiLevel is (optDifficulty - 2) * 2, so difficulties 0-3 give -4, -2, 0 and
     * 2.
     */
    public final void applyOptions(boolean keepCars) {
        mode = optMode;
        laps = mode != 1 && mode != 3 ? mode == 2 ? optOpponents + 1 : optLaps + 1 : 2;
        trackId = makeTrackId(optVariant, optTrack);
        targetTime = targetTimes[trackId];
        racerCount = mode != 2 && mode != 0 ? 1 : optOpponents + 2;
        aiLevel = racerCount > 1 ? optDifficulty - 2 << 1 : 0;
        if (!keepCars) {
            assignCars(optCar);
        }
        for (int i = 0; i < racerCount; i++) {
            racers[i].status = 0;
            // Field 7 is set to value 3 for every racer; its mask is cleared first because
            // encodeField only sets bits.
            racerFlags[i] &= ~fieldMask(7);
            racerFlags[i] |= encodeField(7, 3);
        }
    }

    /**
     * While car images exist it only resets eliminatedCount and leaves flags and colours
     * unchanged. Otherwise every opponent copies the player's whole flags word, and so the same
     * car type, and takes a colour from pickColour that stays clear of the earlier racers.
     */
    public final void assignCars(int car) {
        eliminatedCount = 0;
        if (hasCarImages()) {
            return;
        }
        randomSlot = GameMidlet.randomBelow(racerCount);
        // The car index fills the low two bits that accelOf and nextCarFor read.
        racerFlags[0] = GameMidlet.app.carPresets[car] | car;
        racers[0].colour = GameMidlet.app.carColours[car];
        for (int i = 1; i < racerCount; i++) {
            racerFlags[i] = racerFlags[0];
            racers[i].colour = pickColour(i);
        }
    }

    // Picks a palette colour that differs enough from the colours of the first count racers.
    public static int pickColour(int count) {
        int colour = 0;
        int attempts = 0;
        // Makes up to 10 random palette picks. A pick is rejected when its squared RGB distance to
        // any earlier racer is below 20000; a gap of 80 in every channel gives 19200 and is
        // rejected. After 10 rejections the last pick is returned anyway.
        retry: while (attempts < 10) {
            colour = GameMidlet.paletteColour(8, GameMidlet.randomBelow(12), 0);
            for (int i = 0; i < count; i++) {
                int other = racers[i].colour;
                if (square(GameMidlet.redOf(colour) - GameMidlet.redOf(other)) + square(GameMidlet.greenOf(colour) - GameMidlet.greenOf(other)) + square(GameMidlet.blueOf(colour) - GameMidlet.blueOf(other)) < 20000) {
                    attempts++;
                    continue retry;
                }
            }
            break;
        }
        return colour;
    }

    public static int square(int value) {
        return value * value;
    }

    /**
     * Searches the opponents for the one holding position; if none does, it returns the racer at
     * that array index.
     */
    public final Racer racerAtPosition(int position) {
        for (int i = 1; i < racerCount; i++) {
            if (position == racers[i].position) {
                return racers[i];
            }
        }
        return racers[position];
    }

    /**
     * Builds the results into text from templates with numbered tokens. In modes 0, 4 and 2 the
     * player's place comes first and up to three opponent rows follow. slot counts finishing
     * places and skips the player's own place, so each row shows the next opponent in order.
     */
    public final String resultsText() {
        text.setLength(0);
        StringBuffer buffer = new StringBuffer();
        int slot = 0;
        switch (mode) {
            case 0:
            case 4:
                {
                    text.append(GameMidlet.getString(168));
                    GameMidlet.replaceTokens(text, 0, GameMidlet.getString(179 + player.position));
                    GameMidlet.replaceTokens(text, 1, formatTime(player.resultTime));
                    for (int row = 1; row < 4; row++) {
                        buffer.setLength(0);
                        if (row < racerCount) {
                            // With the player second (position 1), the rows list positions 0, 2
                            // and 3.
                            if (slot == player.position) {
                                slot++;
                            }
                            buffer.append(GameMidlet.getString(169));
                            Racer racer = racerAtPosition(slot);
                            int index;
                            // Finds the opponent's array index to look up its name; the search
                            // starts at 1 because the player is never listed here.
                            for (index = 1; racer != racers[index]; index++) {}
                            GameMidlet.replaceTokens(buffer, 0, GameMidlet.getString(183 + slot));
                            GameMidlet.replaceTokens(buffer, 1, racerName(index));
                            GameMidlet.replaceTokens(buffer, 2, formatTime(racer.resultTime));
                        }
                        // Rows beyond racerCount are filled from an empty buffer, so their tokens
                        // are still replaced.
                        GameMidlet.replaceTokens(text, row + 1, buffer.toString());
                        slot++;
                    }
                    break;
                }
            case 1:
                {
                    // Lowers the stored target for this track when it is beaten. targetTime still
                    // holds the value copied by applyOptions, so the pass check below uses the
                    // target the race started with.
                    if (updatesTargets() && targetTimes[trackId] > player.resultTime) {
                        targetTimes[trackId] = player.resultTime;
                    }
                    if (player.resultTime > targetTime) {
                        text.append(GameMidlet.getString(178));
                        break;
                    }
                    text.append(GameMidlet.getString(171));
                    GameMidlet.replaceTokens(text, 0, formatTime(targetTime));
                    GameMidlet.replaceTokens(text, 1, formatTime(player.resultTime));
                    GameMidlet.replaceTokens(text, 2, "");
                    // The last token shows the margin under the target: a target of 62000 and a
                    // result of 60500 give 1500 ms.
                    GameMidlet.replaceTokens(text, 3, formatTime(targetTime - player.resultTime));
                    break;
                }
            case 2:
                {
                    text.append(GameMidlet.getString(170));
                    GameMidlet.replaceTokens(text, 0, GameMidlet.getString(179 + player.position));
                    for (int row = 1; row < 4; row++) {
                        buffer.setLength(0);
                        if (row < racerCount) {
                            if (slot == player.position) {
                                slot++;
                            }
                            buffer.append(GameMidlet.getString(169));
                            Racer racer = racerAtPosition(slot);
                            int index;
                            for (index = 1; racer != racers[index]; index++) {}
                            GameMidlet.replaceTokens(buffer, 0, GameMidlet.getString(183 + slot));
                            GameMidlet.replaceTokens(buffer, 1, racerName(index));
                            GameMidlet.replaceTokens(buffer, 2, "");
                        }
                        GameMidlet.replaceTokens(text, row, buffer.toString());
                        slot++;
                    }
                    break;
                }
            default:
                break;
        }
        return text.toString();
    }

    /**
     * Runs each time a racer completes a lap. For the player, unless a timed race has run over its
     * target, it times the lap, records a new best and shows it, and in mode 0 also shows the gap
     * to the quickest opponent. In mode 2, while the player is still in, it eliminates at most one
     * racer per call.
     */
    public final void onLapCompleted(Racer racer) {
        if (racer == player) {
            int overTime = 0;
            if ((mode == 1 || mode == 3) && player.raceTime > targetTime) {
                overTime = 1;
            }
            if (overTime == 0) {
                int lapTime;
                boolean best;
                // lapTimes holds running totals, so the lap is the difference of the last two
                // entries and needs lap >= 2; 61000 and 125000 give a 64000 ms lap.
                if (best = (lapTime = player.lapTimes[player.lap - 1] - player.lapTimes[player.lap - 2]) < bestTimes[trackId]) {
                    bestTimes[trackId] = lapTime;
                }
                Effects.showLapTime(lapTime, best);
                if (mode == 0 && player.lap <= laps) {
                    // The leader time is the smallest split among opponents who have reached this
                    // lap; if none has, the gap shown is 0.
                    int leaderTime = Integer.MAX_VALUE;
                    for (int i = 1; i < GameMidlet.app.racerCount; i++) {
                        if (racers[i].lap >= player.lap && racers[i].lapTimes[player.lap - 1] < leaderTime) {
                            leaderTime = racers[i].lapTimes[player.lap - 1];
                        }
                    }
                    Effects.showGap(leaderTime == Integer.MAX_VALUE ? 0 : player.lapTimes[player.lap - 1] - leaderTime);
                }
            }
        }
        if (mode == 2 && !player.eliminated) {
            for (int i = 0; i < racerCount; i++) {
                if (!racers[i].eliminated) {
                    // A racer is last when its lap count is below that of every other racer still
                    // running. With no other racer still running, it also counts as last.
                    int last = 1;
                    for (int other = 0; other < racerCount; other++) {
                        if (i != other && !racers[other].eliminated && !racers[other].finished && racers[i].lap >= racers[other].lap) {
                            last = 0;
                        }
                    }
                    if (last != 0) {
                        racers[i].eliminated = true;
                        racers[i].finished = true;
                        // Eliminated racers get a result time just below Integer.MAX_VALUE,
                        // lowered by 10 for each earlier elimination, so each later elimination
                        // gets a smaller time.
                        racers[i].resultTime = Integer.MAX_VALUE - eliminatedCount * 10;
                        if (racers[i] == player) {
                            GameMidlet.queueItem(62);
                            return;
                        }
                        Effects.showEliminated(i);
                        // eliminatedCount, which the HUD subtracts from the racer count, only
                        // grows while the player is within the race's laps.
                        if (player.lap <= laps) {
                            eliminatedCount++;
                        }
                        return;
                    }
                }
            }
            return;
        }
    }

    public final boolean isLastStage() {
        if (!hasNextStage()) {
            return true;
        }
        return false;
    }

    public final boolean isOptionSupported() {
        return optionSupported();
    }

    /**
     * Stages continue only in mode 4, until stage reaches stageCount.
     */
    public final boolean hasNextStage() {
        if (mode == 4 && stage != stageCount) {
            return true;
        }
        return false;
    }

    public final boolean isCompactMenu() {
        if (menuStyle == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws the race HUD into viewports set by GameMidlet.pushFrame: time, lap and position digits
     * (a countdown bar in mode 3), an optional gauge, the unit sign, the speed and a finish
     * message. The time and speed panels redraw only every fourth call unless a full redraw is
     * pending.
     */
    public static final void drawHud() {
        Graphics gfx = GameMidlet.graphics;
        if (GameMidlet.needsRedraw()) {
            timeTick = 3;
        }
        // ++timeTick & 3 reaches 0 every fourth call; after needsRedraw sets it to 3, it reaches 0
        // on this very call.
        if ((timeTick = ++timeTick & 3) == 0) {
            GameMidlet.pushFrame(23643919521218567L, 0, 0);
            GameMidlet.fillScreen(0);
            // Modes 1 and 3 show the time left, with both values rounded down to 10 ms and the
            // result floored at 0; other modes show the elapsed time.
            drawTime(GameMidlet.app.mode != 3 && GameMidlet.app.mode != 1 ? player.raceTime : GameMidlet.maxOf(0, GameMidlet.app.targetTime / 10 * 10 - player.raceTime / 10 * 10), 41);
            GameMidlet.popFrame();
        }
        if (GameMidlet.app.mode == 3) {
            GameMidlet.drawImageRef(gfx, 10, 5, 8);
            GameMidlet.pushRect(3, 22, 24, 5);
            GameMidlet.fillScreen(0);
            gfx.setColor(0);
            gfx.drawRect(0, 0, GameMidlet.viewW - 1, GameMidlet.viewH - 1);
            // Fill runs 0..256 as the timer, capped at 5000, falls: a timer of 1250 gives (3750 <<
            // 8) / 5000 = 192, three quarters of the inner width.
            int fill = (5000 - GameMidlet.minOf(player.timer, 5000) << 8) / 5000;
            int width = (GameMidlet.viewW - 2) * fill >> 8;
            gfx.setColor(3355443);
            GameMidlet.fillRect(gfx, 1 + width, 1, GameMidlet.viewW - 2 - width, GameMidlet.viewH - 2);
            if (player.timer < 5000) {
                gfx.setColor(GameMidlet.blendColor(16777215, 14363045, fill));
                GameMidlet.fillRect(gfx, 1, 1, GameMidlet.maxOf(width, 1), GameMidlet.viewH - 2);
            }
            GameMidlet.popFrame();
        } else {
            GameMidlet.pushFrame(844489356541959L, 0, 0);
            GameMidlet.fillScreen(0);
            // Lap readout: the current lap capped at lapTimes.length - 1, then the glyph at offset
            // -70, then lapTimes.length - 1; each digit is selected by a -7 offset per value.
            GameMidlet.drawImageRef(gfx, 2, 0, -7 * GameMidlet.minOf(player.lapTimes.length - 1, player.lap));
            int x = 0 + (6 - (player.lap == 1 ? 2 : 0));
            GameMidlet.drawImageRef(gfx, 2, x, -70);
            x += 4;
            GameMidlet.drawImageRef(gfx, 2, x, -7 * (player.lapTimes.length - 1));
            GameMidlet.popFrame();
            GameMidlet.pushFrame(844433520590858L, 0, 0);
            GameMidlet.fillScreen(0);
            GameMidlet.drawImageRef(gfx, 3, 0, 0, player.position);
            GameMidlet.popFrame();
            GameMidlet.pushFrame(3377721196412935L, 0, 0);
            GameMidlet.fillScreen(0);
            GameMidlet.drawImageRef(gfx, 2, 0, -70);
            // Racers still in the race: racerCount minus eliminatedCount.
            GameMidlet.drawImageRef(gfx, 2, 4, -7 * (GameMidlet.app.racerCount - GameMidlet.app.eliminatedCount));
            GameMidlet.popFrame();
        }
        if (player.gaugeMax != 0) {
            GameMidlet.pushFrame(844854428106761L, 0, 0);
            GameMidlet.drawImageRef(gfx, 4, 0, 0, 2);
            GameMidlet.popFrame();
            GameMidlet.pushFrame(844897378107397L, 0, 0);
            GameMidlet.fillScreen(0);
            gfx.setColor(0);
            gfx.drawRect(0, 0, GameMidlet.viewW - 1, GameMidlet.viewH - 1);
            // Fill is gaugeValue / gaugeMax of the inner width; the block is skipped when gaugeMax
            // is 0, so no division by zero happens.
            int width = (GameMidlet.viewW - 2) * player.gaugeValue / player.gaugeMax;
            gfx.setColor(3355443);
            GameMidlet.fillRect(gfx, 1 + width, 1, GameMidlet.viewW - 2 - width, GameMidlet.viewH - 2);
            gfx.setColor(14363045);
            GameMidlet.fillRect(gfx, 1, 1, width, GameMidlet.viewH - 2);
            GameMidlet.popFrame();
        }
        GameMidlet.pushFrame(30681232024076296L, 0, 0);
        GameMidlet.drawImageRef(gfx, 4, GameMidlet.viewW - 15, 0, metricUnits ? 0 : 1);
        GameMidlet.popFrame();
        if (GameMidlet.needsRedraw()) {
            speedTick = 3;
        }
        if ((speedTick = ++speedTick & 3) == 0) {
            GameMidlet.pushFrame(30399718392725511L, 0, 0);
            GameMidlet.fillScreen(0);
            // Speed >> 10 in display units, after multiplying by 159/256 (about 0.62) for imperial
            // units. Up to three digits are drawn from the right, so 123 draws 3, then 2, then 1.
            int speed = GameMidlet.absOf((metricUnits ? player.speed : player.speed * 159 >> 8) >> 10);
            GameMidlet.drawImageRef(gfx, 2, 12, -7 * (speed % 10));
            if (speed >= 10) {
                int tens = speed / 10;
                GameMidlet.drawImageRef(gfx, 2, 6, -7 * (tens % 10));
                if (tens >= 10) {
                    GameMidlet.drawImageRef(gfx, 2, 0, -7 * (tens / 10 % 10));
                }
            }
            GameMidlet.popFrame();
        }
        if (player.finished || player.eliminated) {
            // Finish messages: string 172 for a win and 173 for a loss in modes 0 and 1; mode 2
            // shows 174 only when the player is eliminated.
            int message = 0;
            switch (GameMidlet.app.mode) {
                case 0:
                    if (player.position == 0) {
                        message = 172;
                        break;
                    }
                    message = 173;
                    break;
                case 1:
                    if (player.raceTime >= GameMidlet.app.targetTime) {
                        message = 173;
                        break;
                    }
                    message = 172;
                    break;
                case 2:
                    if (player.eliminated) {
                        message = 174;
                    }
                    break;
                default:
                    break;
            }
            if (message != 0) {
                GameMidlet.drawWrapped(GameMidlet.graphics, 0, 0, GameMidlet.viewW, GameMidlet.viewH, GameMidlet.getString(message), 0, 0, 3);
            }
        }
    }

    /**
     * Draws a time in milliseconds as minutes, seconds and hundredths, leftwards from x = right,
     * capped at 3599999 (59:59.99). 83450 gives hundredths 8345, seconds 83 and minutes 1, drawn
     * as 1:23:45, with the -77 glyph where formatTime puts its colons.
     */
    public static final void drawTime(int time, int right) {
        Graphics gfx = GameMidlet.graphics;
        if (time > 3599999) {
            time = 3599999;
        }
        int hundredths;
        int seconds;
        int minutes = (seconds = (hundredths = time / 10) / 100) / 60;
        int x = right - 6;
        GameMidlet.drawImageRef(gfx, 2, x, -7 * (hundredths % 10));
        x -= 6;
        GameMidlet.drawImageRef(gfx, 2, x, -7 * (hundredths / 10 % 10));
        x -= 5;
        GameMidlet.drawImageRef(gfx, 2, x, -77);
        x -= 5;
        GameMidlet.drawImageRef(gfx, 2, x, -7 * (seconds % 10));
        x -= 6;
        GameMidlet.drawImageRef(gfx, 2, x, -7 * (seconds / 10 % 6));
        x -= 5;
        GameMidlet.drawImageRef(gfx, 2, x, -77);
        x -= 5;
        GameMidlet.drawImageRef(gfx, 2, x, -7 * (minutes % 10));
        if (minutes >= 10) {
            x -= 6;
            GameMidlet.drawImageRef(gfx, 2, x, -7 * (minutes / 10 % 10));
        }
    }

    /**
     * Text form of drawTime, filled from the right of the shared timeChars. A minus sign goes just
     * left of the first minute digit, and the substring starts past unused slots. 83450 gives
     * 1:23:45, 623450 gives 10:23:45 and -5000 gives -0:05:00.
     */
    public static String formatTime(int time) {
        int negative;
        if ((negative = time < 0 ? 1 : 0) != 0) {
            time = -time;
        }
        if (time > 3599999) {
            time = 3599999;
        }
        int hundredths;
        int seconds;
        int minutes = (seconds = (hundredths = time / 10) / 100) / 60;
        timeChars[8] = (char) (48 + hundredths % 10);
        timeChars[7] = (char) (48 + hundredths / 10 % 10);
        timeChars[6] = ':';
        timeChars[5] = (char) (48 + seconds % 10);
        timeChars[4] = (char) (48 + seconds / 10 % 6);
        timeChars[3] = ':';
        timeChars[2] = (char) (48 + minutes % 10);
        if (minutes >= 10) {
            timeChars[1] = (char) (48 + minutes / 10 % 10);
            if (negative != 0) {
                timeChars[0] = '-';
                return new String(timeChars, 0, 9);
            }
            return new String(timeChars, 1, 8);
        }
        if (negative != 0) {
            timeChars[1] = '-';
            return new String(timeChars, 1, 8);
        }
        return new String(timeChars, 2, 7);
    }

    /**
     * Redraws the progress strip every eighth call, or at once after needsRedraw sets the counter
     * to 7.
     */
    public static final void drawMapTick() {
        if (GameMidlet.needsRedraw()) {
            mapTick = 7;
        }
        if ((mapTick = ++mapTick & 7) == 0) {
            GameMidlet.pushFrame(10133571611787269L);
            drawMap();
            GameMidlet.popFrame();
        }
    }

    /**
     * Draws a strip where each racer's square moves right with its segment. scale maps pointCount
     * plus half the strip height onto the width in 16.16, and a quarter of the height is
     * subtracted to centre the square. Racers that haven't started a lap sit at segment 1, and
     * squares are clamped so they stay inside the strip.
     */
    public static final void drawMap() {
        Graphics gfx = GameMidlet.graphics;
        GameMidlet.fillScreen(0);
        gfx.setColor(14363045);
        GameMidlet.drawHLine(gfx, 0, (GameMidlet.viewH >> 2) + 1, GameMidlet.viewW);
        int scale = (GameMidlet.viewW << 16) / (GameMidlet.app.pointCount + (GameMidlet.viewH >> 1));
        // Counts down to racer 0, so the player's square is drawn last, on top.
        for (int i = GameMidlet.app.racerCount - 1; i >= 0; i--) {
            Racer racer;
            if (!(racer = racers[i]).eliminated) {
                gfx.setColor(racers[0].colour);
                int x = ((racer.lapsStarted <= 0 ? 1 : racer.segment) * scale >> 16) - (GameMidlet.viewH >> 2);
                if (++x + 1 + GameMidlet.viewH - 2 >= GameMidlet.viewW) {
                    x = GameMidlet.viewW - GameMidlet.viewH;
                }
                GameMidlet.fillRect(gfx, x + 1, 1, GameMidlet.viewH - 2, GameMidlet.viewH - 2);
                gfx.setColor(racer == player ? 14363045 : 3355443);
                GameMidlet.drawHLine(gfx, x, 0, x + GameMidlet.viewH - 1);
                GameMidlet.drawVLine(gfx, x, 0, GameMidlet.viewH - 1);
                GameMidlet.drawVLine(gfx, x + GameMidlet.viewH - 1, 0, GameMidlet.viewH - 1);
                GameMidlet.drawHLine(gfx, x, GameMidlet.viewH - 1, x + GameMidlet.viewH - 1);
            }
        }
    }

    /**
     * Nearest-neighbour resize in place with 16.16 steps; 32 to 14 wide steps 32/14 (about 2.29)
     * source pixels per output pixel. Each write lands at or before the pixel being read only
     * while neither size grows, so the target must not exceed the source.
     */
    public static final byte[] scalePixels(byte[] pixels, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int stepX = (srcWidth << 16) / dstWidth;
        int stepY = (srcHeight << 16) / dstHeight;
        int out = 0;
        int srcY = 0;
        for (int y = 0; y < dstHeight; y++) {
            int srcX = 0;
            int row = (srcY >> 16) * srcWidth;
            for (int x = 0; x < dstWidth; x++) {
                pixels[out++] = pixels[row + (srcX >> 16)];
                srcX += stepX;
            }
            srcY += stepY;
        }
        return pixels;
    }

    /**
     * Builds a new palette of length bytes from RGB triples starting at byte 3; entry 0 stays zero
     * in the result. Entries with red and green below 2 and non-zero blue are tint markers: blue
     * below 128 blends tint toward 0 with weight (127 - b) * 2, and higher blue toward white with
     * weight (b - 127) * 2. Every entry is then blended with a fixed colour by fade.
     */
    public static final byte[] recolour(byte[] palette, int length, int tint, int fade) {
        byte[] result = new byte[length];
        for (int i = 3; i < length; i += 3) {
            int r = palette[i] & 0xff;
            int g = palette[i + 1] & 0xff;
            int b = palette[i + 2] & 0xff;
            int colour;
            if (r < 2 && g < 2 && b != 0) {
                int shaded;
                if (b < 128) {
                    shaded = GameMidlet.blendColor(tint, 0, 127 - b << 1);
                } else {
                    shaded = GameMidlet.blendColor(tint, 16777215, b - 127 << 1);
                }
                colour = GameMidlet.blendColor(2434341, shaded, fade);
            } else {
                colour = GameMidlet.blendColor(2434341, GameMidlet.rgb(palette[i] & 0xff, palette[i + 1] & 0xff, palette[i + 2] & 0xff), fade);
            }
            if (GameMidlet.redOf(colour) <= GameMidlet.redOf(0) && GameMidlet.greenOf(colour) <= GameMidlet.greenOf(0) && GameMidlet.blueOf(colour) <= GameMidlet.blueOf(0)) {
                colour = 0;
            }
            result[i] = (byte) GameMidlet.redOf(colour);
            result[i + 1] = (byte) GameMidlet.greenOf(colour);
            result[i + 2] = (byte) GameMidlet.blueOf(colour);
        }
        return result;
    }

    /**
     * Trims pixels to the bounding box of its non-zero indexes, in place, packing the kept rows at
     * the start of the array; cropX, cropY, cropWidth and cropHeight describe the result. An image
     * that is already tight comes back untouched.
     */
    public static final byte[] crop(byte[] pixels, int width, int height) {
        cropPixels = pixels;
        findBounds(width, height);
        cropPixels = null;
        if (cropX == 0 && cropRight == width && cropY == 0 && cropBottom == height) {
            return pixels;
        }
        copyRegion(pixels, width, cropX, cropRight, cropY, cropBottom);
        return pixels;
    }

    // Finds the bounding box of the non-transparent pixels.
    private static final void findBounds(int width, int height) {
        // top moves past leading empty rows. bottom is reset to height on each non-empty row and
        // set by the first empty row after it, so it ends one past the last non-empty row. left
        // takes the smallest first-opaque x and right one past the largest last-opaque x. An
        // all-empty image leaves top and bottom both at height.
        int top = 0;
        int bottom = height;
        int left = width - 1;
        int right = 0;
        int rowStart = 0;
        int seen = 0;
        for (int y = 0; y < height; y++) {
            int x;
            for (x = 0; x < width && isTransparent(pixelAt(rowStart + x)); x++) {}
            if (x == width) {
                if (seen == 0) {
                    top = y + 1;
                } else if (y < bottom) {
                    bottom = y;
                }
            } else {
                seen = 1;
                bottom = height;
                if (x < left) {
                    left = x;
                }
                int last;
                for (last = width - 1; last >= 0 && isTransparent(pixelAt(rowStart + last)); last--) {}
                if (last >= right) {
                    right = last + 1;
                }
            }
            rowStart += width;
        }
        cropWidth = right - left;
        cropHeight = bottom - top;
        cropX = left;
        cropY = top;
        cropRight = right;
        cropBottom = bottom;
    }

    public static final boolean isTransparent(int pixel) {
        if (pixel == 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies rows [top, bottom) and columns [left, right) to the start of the same array. The
     * write index never passes the read index, so no source pixel is overwritten before it is
     * read; skip jumps from one row's right edge to the next row's left edge.
     */
    public static final void copyRegion(byte[] pixels, int width, int left, int right, int top, int bottom) {
        int out = 0;
        int in = top * width + left;
        int skip = width - right + left;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                pixels[out++] = pixels[in++];
            }
            in += skip;
        }
    }

    /**
     * Reads the byte source as unsigned while crop has set cropPixels, and the int source
     * otherwise.
     */
    private static final int pixelAt(int index) {
        if (cropPixels != null) {
            return cropPixels[index] & 0xff;
        }
        return cropPixelsInt[index];
    }

    /**
     * Turns palette-indexed pixels into an Image. The palette is recoloured when tint >= 0, the
     * pixels are resized when the target size differs, and they are optionally trimmed to the
     * opaque box, leaving the size in cropWidth and cropHeight. pixels is overwritten by the
     * resize and trim, so callers pass a scratch copy.
     */
    public static final Image buildImage(byte[] palette, int paletteSize, byte[] header, int tint, int fade, byte[] pixels, int width, int height, int targetWidth,
            int targetHeight, boolean trim) {
        byte[] colours = tint >= 0 ? recolour(palette, paletteSize, tint, fade) : palette;
        byte[] scaled = pixels;
        if (width != targetWidth || height != targetHeight) {
            scaled = scalePixels(pixels, width, height, targetWidth, targetHeight);
        }
        if (trim) {
            scaled = crop(scaled, targetWidth, targetHeight);
            targetWidth = cropWidth;
            targetHeight = cropHeight;
        }
        return makeImage(colours, header, targetWidth, targetHeight, scaled);
    }

    /**
     * The PNG is encoded into GameMidlet.fileBuffer, replacing its contents, and decoded from
     * there.
     */
    public static final Image makeImage(byte[] colours, byte[] header, int width, int height, byte[] pixels) {
        int length = GameMidlet.buildPng(GameMidlet.fileBuffer, pixels, width, height, colours, 0);
        return GameMidlet.makeImage(GameMidlet.fileBuffer, length);
    }

    public static final boolean hasCarImages() {
        if (baseImages != null) {
            return true;
        }
        return false;
    }

    public static final void freeCarImages() {
        carImages = null;
        carOffsets = null;
        baseImages = null;
        baseOffsets = null;
        activeImages = null;
        activeBase = null;
        activeOffsets = null;
        activeBaseOffsets = null;
    }

    /**
     * Sets up one car sheet holding two frames side by side: frameWidth is half the sheet width
     * and halfPixels holds one frame. It also points the active arrays at the current car caches.
     */
    public static final void beginSheet(int width, int height, byte[] pixels, byte[] palette, int paletteSize, byte[] header) {
        frameWidth = width >> 1;
        frameHeight = height;
        halfPixels = new byte[frameWidth * frameHeight];
        sheetPixels = pixels;
        sheetPalette = palette;
        sheetPaletteSize = paletteSize;
        sheetHeader = header;
        activeImages = carImages;
        activeBase = baseImages;
        activeOffsets = carOffsets;
        activeBaseOffsets = baseOffsets;
    }

    public static final void endSheet() {
        sheetPalette = null;
        sheetPaletteSize = 0;
        sheetHeader = null;
        sheetPixels = null;
        halfPixels = null;
    }

    /**
     * Allocates count - 1 opponent slots of three sizes with two frames each; with the count of 2
     * that initCarCache passes, one opponent set shared by all opponents.
     */
    public static final void allocCarImages(int count) {
        activeOffsets = null;
        activeImages = null;
        carImages = new Image[count - 1][3][2];
        carOffsets = new int[count - 1][3][2];
    }

    public static final void drawCar(Graphics graphics, int car, int size, int x, int y, int frame) {
        drawCarFrame(graphics, carImages[0][size], carOffsets[0][size], x, y, frame);
    }

    /**
     * Frames below 1 are mirrored: frame 0 draws image 1 with transform 8192 and the x offset
     * negated, while frames 1 and 2 draw images 0 and 1 as they are. The offset unpacks into a
     * sign-extended x from the low 16 bits and y from the high 16 bits.
     */
    public static final void drawCarFrame(Graphics graphics, Image[] images, int[] offsets, int x, int y, int frame) {
        int transform = 0;
        int mirrored;
        if ((mirrored = frame < 1 ? 1 : 0) != 0) {
            frame = 1 - frame;
            transform = 8192;
        } else {
            frame--;
        }
        int offset = offsets[frame];
        Image image = images[frame];
        int dx = offset << 16 >> 16;
        int dy = offset >> 16;
        if (mirrored != 0) {
            dx = -dx;
        }
        GameMidlet.drawRotated(graphics, image, x + dx, y + dy, 3, transform);
    }

    /**
     * For each half of the sheet, copies that half's rows into halfPixels, leaving the wide sheet
     * intact for later sizes, then builds a trimmed image that may also be resized and tinted.
     */
    public static final void buildFrames(int targetWidth, int targetHeight, Image[] images, int[] offsets, int tint, int fade) {
        for (int half = 0; half < 2; half++) {
            int src = half * frameWidth;
            for (int row = 0; row < frameHeight; row++) {
                System.arraycopy(sheetPixels, src, halfPixels, row * frameWidth, frameWidth);
                src += frameWidth << 1;
            }
            images[half] = buildImage(sheetPalette, sheetPaletteSize, sheetHeader, tint, fade, halfPixels, frameWidth, frameHeight, targetWidth, targetHeight, true);
            // The packed offset is the left margin minus the right margin in x, and the top margin
            // minus the bottom one in y, so an evenly trimmed frame gets 0.
            if (offsets != null) {
                // low 16 bits: x offset, high 16 bits: y offset of the cropped frame
                offsets[half] = 0xffff & cropX - (targetWidth - cropWidth - cropX) | cropY - (targetHeight - cropHeight - cropY) << 16;
            }
        }
    }

    public static final boolean hasWheelImages() {
        if (wheelImages != null) {
            return true;
        }
        return false;
    }

    public static final void freeWheelImages() {
        wheelImages = null;
        wheelImagesAlt = null;
        wheelTarget = null;
    }

    public static final void allocWheelImages() {
        wheelImages = new Image[3];
    }

    /**
     * Stores the wheel sheet and a work buffer of the same size; only mode 2 points wheelTarget at
     * wheelImages.
     */
    public static final void beginWheels(int mode, int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        wheelWidth = width;
        wheelHeight = height;
        wheelPixels = pixels;
        wheelWork = new byte[pixels.length];
        wheelHeader = header;
        wheelPaletteSize = paletteSize;
        wheelPalette = palette;
        if (mode == 2) {
            wheelTarget = wheelImages;
        }
    }

    public static final void endWheels() {
        wheelWork = null;
        wheelHeader = null;
        wheelPalette = null;
        wheelPixels = null;
    }

    /**
     * Copies the full-size source into wheelWork first because scalePixels overwrites its input;
     * without the copy, the smaller sizes would be scaled from an image already shrunk.
     */
    public static final void buildWheel(int index, int width, int height) {
        System.arraycopy(wheelPixels, 0, wheelWork, 0, wheelWork.length);
        wheelTarget[index] = buildImage(wheelPalette, wheelPaletteSize, wheelHeader, -1, -1, wheelWork, wheelWidth, wheelHeight, width, height, false);
    }

    /**
     * Draws one wheel image twice, at the two offsets wheelOffsets gives for this frame. For sizes
     * above 0 the offsets scale by image width / 5 and height / 3 in 20-bit fixed point; mirrored
     * frames negate x.
     */
    public static final void drawWheels(Graphics graphics, int x, int y, int type, int size, int frame, boolean flag) {
        wheelTarget = wheelImages;
        Image image = wheelTarget[size];
        boolean mirrored = isMirrored(frame);
        int index = frameIndex(frame);
        byte[] offsets;
        int x1 = (offsets = wheelOffsets[type][index])[0];
        int y1 = offsets[1];
        int x2 = offsets[2];
        int y2 = offsets[3];
        if (size > 0) {
            int scaleX = (image.getWidth() << 20) / 5;
            int scaleY = (image.getHeight() << 20) / 3;
            x1 = x1 * scaleX >> 20;
            y1 = y1 * scaleY >> 20;
            x2 = x2 * scaleX >> 20;
            y2 = y2 * scaleY >> 20;
        }
        if (mirrored) {
            x1 = -x1;
            x2 = -x2;
        }
        graphics.drawImage(image, x + x1, y + y1, 3);
        graphics.drawImage(image, x + x2, y + y2, 3);
    }

    /**
     * Marks car frames and wheels as needing rebuilding; the image arrays themselves stay until
     * the next build replaces them.
     */
    public static final void resetCarCache() {
        if (carDone != null) {
            resetCarSlots(carDone.length);
        }
        resetWheels();
    }

    /**
     * Marks slots from min(count, 2) on as done, then sets slot 0 done and slot 1 pending and
     * clears carCacheReady. For the four-slot array this gives done, pending, done, done for any
     * count.
     */
    public static final void resetCarSlots(int count) {
        boolean done = false;
        int limit = GameMidlet.minOf(count, 2);
        for (int i = 0; i < carDone.length; i++) {
            if (i == limit) {
                done = true;
            }
            carDone[i] = done;
        }
        carDone[0] = true;
        carDone[1] = false;
        carCacheReady = false;
    }

    public static final void resetWheels() {
        wheelsReady = false;
    }

    public static final boolean isMirrored(int frame) {
        if (frame < 1) {
            return true;
        }
        return false;
    }

    /**
     * Same mapping as drawCarFrame: frame 0 gives 1, frame 1 gives 0 and frame 2 gives 1.
     */
    public static final int frameIndex(int frame) {
        if (isMirrored(frame)) {
            return 1 - frame;
        }
        return frame - 1;
    }

    /**
     * One entry point per car-type sheet (types 0-3); each builds the frames of every pending slot
     * whose car uses that type.
     */
    public final void loadFirstCarSheet(int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        loadCarSheet(0, paletteSize, palette, header, width, height, pixels);
    }

    public final void loadSecondCarSheet(int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        loadCarSheet(1, paletteSize, palette, header, width, height, pixels);
    }

    public final void loadThirdCarSheet(int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        loadCarSheet(2, paletteSize, palette, header, width, height, pixels);
    }

    public final void loadFourthCarSheet(int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        loadCarSheet(3, paletteSize, palette, header, width, height, pixels);
    }

    public static void loadWheelSheet(int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        loadWheels(2, paletteSize, palette, header, width, height, pixels);
    }

    /**
     * Initialises the cache on first use, then builds every pending slot for this car type,
     * setting up the sheet once per slot. Slot 0 builds the player's full-size frames in the
     * player's colour at fade 256; later slots build three shrinking sizes.
     */
    private void loadCarSheet(int carType, int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        if (!carCacheReady) {
            initCarCache();
            carCacheReady = true;
        }
        if (allCarsDone()) {
            return;
        }
        int slot;
        while ((slot = nextCarFor(carType)) >= 0) {
            beginSheet(width, height, pixels, palette, paletteSize, header);
            if (slot == 0) {
                int colour = player.colour;
                buildFrames(frameWidth, frameHeight, activeBase, activeBaseOffsets, colour, 256);
            } else if (slot > 0) {
                buildScaledFrames(slot);
            }
            endSheet();
        }
    }

    /**
     * Builds three wheel sizes from full size down to 7/16 in even 16.16 steps: width 16 gives 16,
     * 11 (16 - 4.5, truncated) and 7.
     */
    private static final void loadWheels(int mode, int paletteSize, byte[] palette, byte[] header, int width, int height, byte[] pixels) {
        if (!wheelsReady) {
            initWheels();
            wheelsReady = true;
        }
        beginWheels(mode, paletteSize, palette, header, width, height, pixels);
        int minWidth = (width << 16) * 7 >> 4;
        int minHeight = (height << 16) * 7 >> 4;
        int stepWidth = (width << 16) - minWidth >> 1;
        int stepHeight = (height << 16) - minHeight >> 1;
        int currentWidth = width << 16;
        int currentHeight = height << 16;
        int size = 0;
        do {
            buildWheel(size, currentWidth >> 16, currentHeight >> 16);
            currentWidth -= stepWidth;
            currentHeight -= stepHeight;
        } while (++size < 3);
        endWheels();
    }

    public static final boolean allCarsDone() {
        for (int i = 0; i < carDone.length; i++) {
            if (!carDone[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the opponent frames at three sizes, full size down to 7/16, with fade stepping 256,
     * 178 and 100 ((256 - 100) / 2 = 78 per step); all use racer 0's colour.
     */
    public static void buildScaledFrames(int slot) {
        int width = frameWidth;
        int height = frameHeight;
        int minWidth = (width << 16) * 7 >> 4;
        int minHeight = (height << 16) * 7 >> 4;
        int stepWidth = (width << 16) - minWidth >> 1;
        int stepHeight = (height << 16) - minHeight >> 1;
        int currentWidth = width << 16;
        int currentHeight = height << 16;
        int colour = racers[0].colour;
        int fadeStep = 16777216 - 6553600 >> 1;
        int fade = 16777216;
        int size = 0;
        do {
            int targetWidth = currentWidth >> 16;
            int targetHeight = currentHeight >> 16;
            buildFrames(targetWidth, targetHeight, activeImages[slot - 1][size], activeOffsets[slot - 1][size], colour, fade >> 16);
            currentWidth -= stepWidth;
            currentHeight -= stepHeight;
            fade -= fadeStep;
        } while (++size < 3);
    }

    /**
     * Creates the four done flags once, resets them for the current racer count and allocates one
     * opponent image set.
     */
    private static final void initCarCache() {
        if (carDone == null) {
            carDone = new boolean[4];
        }
        resetCarSlots(GameMidlet.app.racerCount);
        allocCarImages(2);
    }

    private static final void initWheels() {
        resetWheels();
        allocWheelImages();
    }

    /**
     * Returns and marks the first pending slot that matches carType. In a one-racer race any slot
     * matches the player's type; otherwise slot 0 matches the player and later slots match racer
     * 1. Returns -1 when nothing matches, which ends loadCarSheet's loop.
     */
    private static final int nextCarFor(int carType) {
        for (int i = 0; i < carDone.length; i++) {
            if (!carDone[i]) {
                if (GameMidlet.app.racerCount == 1) {
                    if (carType == (int) (GameMidlet.app.racerFlags[0] & 3L)) {
                        carDone[i] = true;
                        return i;
                    }
                } else if (i == 0 && carType == (int) (GameMidlet.app.racerFlags[0] & 3L) || i != 0 && carType == (int) (GameMidlet.app.racerFlags[1] & 3L)) {
                    carDone[i] = true;
                    return i;
                }
            }
        }
        return -1;
    }

    public static final void setSeed(int value) {
        seed = value;
    }

    /**
     * Advances seed and scrambles it; & 0x7fffffff clears the sign bit, so the remainder lies in
     * 0..bound - 1. The same seed always gives the same sequence.
     */
    public static final int nextRandom(int bound) {
        return ((++seed ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff) % bound;
    }

    /**
     * Only odd segments get a marker. Type 3 replaces type 2 on segments whose low four bits equal
     * 3: on side 1 (drawn with the left edge in drawTrack) for variant 0, and on side 0 for
     * variant 1.
     */
    public static final void drawTrackside(int segment, int side) {
        if ((segment & 1) == 0) {
            return;
        }
        int type = 2;
        if ((segment & 0xf) != 3) {
            type = 2;
        } else if (side == 1) {
            if (trackVariant == 0) {
                type = 3;
            }
        } else if (side == 0 && trackVariant == 1) {
            type = 3;
        }
        drawMarker(side, segment, type);
    }

    /**
     * Non-forced calls consume one nextRandom value, keeping each track point's random sequence in
     * step. Type 10 always uses side 0 and projects points just outside both edges and at the
     * middle at two heights.
     */
    public static final void drawMarker(int side, int segment, int type) {
        int forced = 0;
        if (type == 10) {
            side = 0;
            forced = 1;
        }
        if (forced == 0) {
            nextRandom(20);
        }
        if (1024 - shade == 0) {
            return;
        }
        int index;
        // Points lag the segment by two and are wrapped into 0..pointCount - 1, because % keeps
        // the sign of a negative dividend.
        if ((index = (segment - 2) % GameMidlet.app.pointCount) < 0) {
            index += GameMidlet.app.pointCount;
        }
        int nearX;
        int nearY;
        int farX;
        int farY;
        if (side == 0) {
            nearX = GameMidlet.app.rightEdge[index][0];
            nearY = GameMidlet.app.rightEdge[index][1];
            farX = GameMidlet.app.leftEdge[index][0];
            farY = GameMidlet.app.leftEdge[index][1];
        } else {
            nearX = GameMidlet.app.leftEdge[index][0];
            nearY = GameMidlet.app.leftEdge[index][1];
            farX = GameMidlet.app.rightEdge[index][0];
            farY = GameMidlet.app.rightEdge[index][1];
        }
        // Direction from the far edge to the near edge, shrunk by 32 so its squares stay within
        // int range, then scaled to length 1024.
        int dx = nearX - farX >> 5;
        int dy = nearY - farY >> 5;
        int length = 1 + GameMidlet.isqrt(dx * dx + dy * dy);
        int unitX = (dx << 10) / length;
        int unitY = (dy << 10) / length;
        if (type == 10) {
            projectPoint(nearX + unitX * 5, nearY + unitY * 5, -20000);
            project(farX - unitX * 5, farY - unitY * 5, -20000, 0, 0, 1);
            project(nearX - (nearX - farX >> 1), nearY - (nearY - farY >> 1), -10000, 0, 0, 1);
            project(nearX - (nearX - farX >> 1), nearY - (nearY - farY >> 1), -20000, 0, 0, 1);
        }
    }

    /**
     * Approximates a disc with three rectangles: a centre column 2 * inner wide and 2 * radius
     * tall, plus two side pieces 2 * inner tall, where inner = radius * 180 / 256, about 0.7 of
     * the radius; radius 4 gives inner 2. A radius of 1 or less draws a square.
     */
    public static final void fillCircle(Graphics graphics, int x, int y, int radius) {
        int inner = radius * 180 >> 8;
        if (radius > 1) {
            GameMidlet.fillRect(graphics, x - inner, y - radius, inner << 1, radius << 1);
            GameMidlet.fillRect(graphics, x - radius, y - inner, radius - inner, inner << 1);
            GameMidlet.fillRect(graphics, x + inner, y - inner, radius - inner, inner << 1);
            return;
        }
        GameMidlet.fillRect(graphics, x, y, radius << 1, radius << 1);
    }

    /**
     * Walks ten points from far (step 9) to near, projecting the midpoint between the edges, and
     * joins each to the previous one with a line trimmed by a third at both ends, which leaves
     * gaps between the dashes. Points sit two behind base, as in drawTrack.
     */
    public static final void drawCentreLine(int base) {
        int prevX = -1;
        int prevY = -1;
        Graphics gfx = GameMidlet.graphics;
        for (int step = 9; step >= 0; step--) {
            int index;
            if ((index = (base + step - 2) % GameMidlet.app.pointCount) < 0) {
                index += GameMidlet.app.pointCount;
            }
            int rightX = GameMidlet.app.rightEdge[index][0];
            int rightY = GameMidlet.app.rightEdge[index][1];
            project(rightX - (rightX - GameMidlet.app.leftEdge[index][0] >> 1), rightY - (rightY - GameMidlet.app.leftEdge[index][1] >> 1), 0, 0, 0, 2);
            int x = projX >> 4;
            int y = projY >> 4;
            if (prevX != -1) {
                int dx = (x - prevX) / 3;
                int dy = (y - prevY) / 3;
                gfx.setColor(10724259);
                // Skips a dash that would run from left of the screen to beyond x 128.
                if (x - dx < 0 && prevX + dx > 128) {
                    continue;
                }
                drawThickLine(gfx, x - dx, y - dy, prevX + dx, prevY + dy, GameMidlet.viewH / 60, 0);
            }
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Repeats the line shifted one pixel per pass: rightwards for a positive direction, leftwards
     * otherwise.
     */
    public static final void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int thickness, int direction) {
        for (int i = 0; i < thickness; i++) {
            int offset = direction > 0 ? i : -i;
            GameMidlet.drawLine(graphics, x1 + offset, y1, x2 + offset, y2);
        }
    }

    /**
     * Takes the points a third of the way from each rear wheel toward its front wheel, projects
     * them, and spawns smoke at both; the difference in their screen heights tilts the puffs.
     * Wheel positions are packed with x in the high part and y in the low part.
     */
    public static final void drawSmoke(Racer racer) {
        if (player.smokeLevel > 0) {
            long rearLeft = racer.wheels[2];
            long rearRight = racer.wheels[3];
            long frontLeft = racer.wheels[0];
            long frontRight = racer.wheels[1];
            int leftX = GameMidlet.hiPart(rearLeft) - (GameMidlet.hiPart(rearLeft) - GameMidlet.hiPart(frontLeft)) / 3;
            int leftY = GameMidlet.loPart(rearLeft) - (GameMidlet.loPart(rearLeft) - GameMidlet.loPart(frontLeft)) / 3;
            int rightX = GameMidlet.hiPart(rearRight) - (GameMidlet.hiPart(rearRight) - GameMidlet.hiPart(frontRight)) / 3;
            int rightY = GameMidlet.loPart(rearRight) - (GameMidlet.loPart(rearRight) - GameMidlet.loPart(frontRight)) / 3;
            project(leftX, leftY, 0, -1100, -2000, 0);
            int leftScreenX = projX;
            int leftScreenY = projY;
            project(rightX, rightY, 0, -1100, 1100, 0);
            int rightScreenX = projX;
            int rightScreenY = projY;
            int slope = leftScreenY - rightScreenY;
            Effects.spawnSmoke(leftScreenX >> 4, (leftScreenY >> 4) + 31, 3, slope >> 1);
            Effects.spawnSmoke(rightScreenX >> 4, (rightScreenY >> 4) + 31, 3, slope >> 1);
        }
    }

    /**
     * Reseeding from effect.seed replays the same random numbers on every frame, so each particle
     * keeps its direction and lifespan without stored state. elapsed is the effect's age over its
     * lifetime in 1024ths; each particle lives 512-1023 of those. Three values are drawn per
     * particle even when it isn't shown, which keeps later particles in step.
     */
    public static final void drawEffect(Effects effect) {
        Graphics gfx = GameMidlet.graphics;
        setSeed(effect.seed);
        int elapsed = (effect.age() << 10) / effect.lifetime();
        int count = effect.count;
        int originX = GameMidlet.shiftLeft12(effect.x);
        int originY = GameMidlet.shiftLeft12(effect.y);
        for (int i = 0; i < count; i++) {
            int dx = (effect.spread + (-10 + nextRandom(10))) * GameMidlet.viewW;
            int dy = (10 + nextRandom(20)) * GameMidlet.viewW;
            int life = 512 + nextRandom(512);
            int moveX = dx * elapsed >> 7;
            int moveY = dy * elapsed >> 7;
            int x = originX + moveX + (dx << 1);
            int y = originY + moveY + (dy << 1);
            int age;
            if (elapsed < life && (age = (elapsed << 10) / life) < 1024) {
                int radius;
                // radius = 3 * (1024 - age) / 1024 + 1: age 0 gives 4, age 400 gives 2, and age
                // 700 gives 1, which falls to the default case and isn't drawn.
                switch (radius = (3 * (1024 - age) >> 10) + 1) {
                    case 2:
                        gfx.setColor(230, 200, 5);
                        break;
                    case 3:
                        gfx.setColor(255, 255, 255);
                        break;
                    case 4:
                        gfx.setColor(240, 210, 10);
                        break;
                    default:
                        radius = 0;
                        break;
                }
                if (radius > 0) {
                    fillCircle(gfx, GameMidlet.shiftRight12(x), GameMidlet.shiftRight12(y), radius);
                }
            }
        }
    }

    // Projects a world point into screen space; results go to projX, projY and projScale.
    public static final boolean project(int x, int y, int elevation, int height, int offset, int mode) {
        boolean visible = true;
        // Offsets from the camera are divided by 16 and rotated by camSin and camCos (4096 scale,
        // so >> 8 leaves a factor of 16). side runs across the view and depth along it.
        int dx = x - camX >> 4;
        int dy = y - camY >> 4;
        int side = camCos * dx - camSin * dy >> 8;
        int depth;
        // Points closer than depth 256, including those behind the camera, are projected at depth
        // 2560 and reported not visible; this also keeps the divisions below from reaching zero.
        if ((depth = -(camCos * dy + camSin * dx >> 8)) < 256) {
            depth = 2560;
            visible = false;
        }
        // Both results are in 1/16 pixels: y divides 10000 - height by depth, and x divides side
        // plus offset by depth. The origin is half the screen width across and 24 pixels above
        // half the height.
        int screenY = (10000 - height << 12) / depth;
        int screenX = (side + offset << 12) / depth;
        int scale = depth >> 8;
        projX = -screenX + (GameMidlet.viewW >> 1 << 4);
        projY = screenY + ((GameMidlet.viewH >> 1) - 24 << 4);
        // Mode 1 stores a screen row for elevation, mode 2 stores depth / 256 as a size, and mode
        // 0 leaves projScale as it was.
        if (mode == 1) {
            projScale = elevation / scale + (GameMidlet.viewH >> 1) - 24 << 4;
        } else if (mode == 2) {
            projScale = scale;
        }
        return visible;
    }

    public static final boolean projectPoint(int x, int y, int elevation) {
        return project(x, y, elevation, 0, 0, 0);
    }

    /**
     * Spawns an effect at the screen position of the player's current wheel.
     */
    public static final void spawnPlayerEffect() {
        projectPoint(GameMidlet.hiPart(player.wheels[player.wheelIndex]), GameMidlet.loPart(player.wheels[player.wheelIndex]), 0);
        Effects.spawn(projX >> 4, projY >> 4, 5);
    }

    /**
     * Snaps the camera to the player's heading, clears sprite state and sky scroll, and takes the
     * track variant from trackId. It then measures horizonRef from the player's rear axle and
     * resets the car image cache, so the next frame starts from a clean view.
     */
    public static final void resetView() {
        camHeading = player.heading;
        prevHeading = player.getHeading();
        skyScroll = 0;
        for (int i = 0; i < spriteState.length; i++) {
            spriteState[i] = 0;
        }
        trackVariant = variantOf(GameMidlet.app.trackId);
        updateCamera();
        computeAxles(player);
        int x = rearX;
        int y = rearY;
        projectPoint(x, y, 0);
        horizonRef = horizonOffset(projX, x, y);
        resetCarCache();
        frameTick = 0;
    }

    /**
     * Draws on every second call; needsRedraw resets frameTick to 0, so the increment makes it 1
     * and the frame draws at once. Order: clear if needed, camera, scene, a dividing line at y 97,
     * HUD and map, then effects on top.
     */
    public final void drawRace() {
        if (GameMidlet.needsRedraw()) {
            frameTick = 0;
        }
        frameTick = ++frameTick & 1;
        if (frameTick == 0) {
            return;
        }
        if (GameMidlet.needsRedraw()) {
            GameMidlet.pushFrame(8388736L);
            GameMidlet.fillScreen(0);
            GameMidlet.popFrame();
        }
        GameMidlet.pushFrame(133152374850L);
        updateCamera();
        drawScene();
        GameMidlet.popFrame();
        GameMidlet.graphics.setColor(0);
        GameMidlet.drawHLine(GameMidlet.graphics, 0, 97, 128);
        GameMidlet.pushFrame(8388736L);
        drawHud();
        drawMapTick();
        GameMidlet.popFrame();
        Effects.drawAll();
    }

    /**
     * Background and skyline come first. collectSprites must run before drawTrack, which draws the
     * racers in among the track slices.
     */
    public final void drawScene() {
        drawBackground();
        scrollSkyline(skyline, camHeading >> 8, prevHeading >> 8);
        collectSprites(spriteList);
        drawTrack(spriteList);
    }

    private void drawBackground() {
        Graphics gfx = GameMidlet.graphics;
        int variant = variantOf(GameMidlet.app.trackId);
        drawSky(gfx, variant, GameMidlet.viewW, 9);
        gfx.setColor(trackColours[variant][2]);
        GameMidlet.fillRect(gfx, 0, 9, GameMidlet.viewW, 57);
    }

    /**
     * Fills the upper half of the band with the variant's colour 4 and the lower half with one of
     * three colours chosen by variant.
     */
    private static void drawSky(Graphics graphics, int variant, int width, int height) {
        int top = height >> 1;
        graphics.setColor(trackColours[variant][4]);
        GameMidlet.fillRect(graphics, 0, 0, GameMidlet.viewW, top);
        int y = 0 + top;
        int rest = height - top;
        int colour = 3808004;
        if (variant == 1) {
            colour = 2499391;
        } else if (variant > 1) {
            colour = 3153197;
        }
        graphics.setColor(colour);
        GameMidlet.fillRect(graphics, 0, y, width, rest);
    }

    /**
     * Unwraps the heading across 0/360 before taking the difference, so crossing north moves the
     * sky only a little: previous 350 and heading 5 become 350 and 365, a change of 15 that adds
     * 60 to skyScroll.
     */
    private static final void scrollSkyline(byte[] shapes, int heading, int previous) {
        if (heading < 90 && previous > 270) {
            heading += 360;
        } else if (heading > 270 && previous < 90) {
            previous += 360;
        }
        skyScroll += heading - previous << 2;
        drawSkyline(shapes, 1447446, GameMidlet.viewW, GameMidlet.viewH >> 1, skyScroll);
    }

    /**
     * Draws ten rectangles from byte pairs (width and height in 1/256ths of the screen width) side
     * by side. Each is drawn at x and again at x - width, so shapes pushed past the right edge
     * reappear on the left; shapes reaching above the screen are clipped at y 0.
     */
    private static final void drawSkyline(byte[] shapes, int colour, int width, int horizon, int scroll) {
        Graphics gfx = GameMidlet.graphics;
        int x = width * (256 - (scroll + 36000) % 255) >> 8;
        int index = 0;
        for (int i = 0; i < 10; i++) {
            int shapeWidth = width * shapes[index++] >> 8;
            int shapeHeight = width * shapes[index++] >> 8;
            int top;
            if ((top = horizon - shapeHeight - 24) < 0) {
                shapeHeight += top;
                top = 0;
            }
            if (x < width) {
                gfx.setColor(colour);
            }
            GameMidlet.fillRect(gfx, x, top, shapeWidth, shapeHeight);
            if (x + shapeWidth > width) {
                gfx.setColor(colour);
            }
            GameMidlet.fillRect(gfx, x - width, top, shapeWidth, shapeHeight);
            x += shapeWidth;
        }
    }

    /**
     * Index of the next non-zero sprite after the given one, or -1; zero marks an empty or already
     * drawn slot.
     */
    public static final int nextSprite(int[] sprites, int after) {
        for (int i = after + 1; i < 4; i++) {
            if (sprites[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Packs every racer within a short window around the player that projects as visible into one
     * word, then sorts the four words by screen y.
     */
    public static final void collectSprites(int[] sprites) {
        for (int i = 0; i < 4; i++) {
            sprites[i] = 0;
        }
        for (int i = 0; i < GameMidlet.app.racerCount; i++) {
            Racer racer = racers[i];
            int playerSegment = player.segment;
            int ahead;
            // Distance in points is taken the shorter way round the loop, and racers from one
            // behind to six ahead qualify. With 100 points, the player at 98 and a racer at 2,
            // ahead is -96 and wrapped is 4, so 4 is used.
            int wrapped = (ahead = racer.segment - playerSegment) + GameMidlet.app.pointCount;
            int distance;
            if ((distance = (GameMidlet.absOf(ahead) < GameMidlet.absOf(wrapped) ? ahead : wrapped) % (GameMidlet.app.pointCount - 1)) >= -1 && distance < 7
                    && project(racer.pos.x, racer.pos.y, 0, 0, 0, 2)) {
                // bits 0-13: screen x, 14-27: screen y, 28+: racer index
                sprites[i] = 0x3fff & projX >> 4 | (0x3fff & projY >> 4) << 14 | i << 28;
                if (racer == player) {
                    playerSprite = sprites[i];
                }
            }
        }
        // Bubble sort on the sign-extended y field (<< 4 >> 18 extracts bits 14-27); empty words
        // sort as y 0. The racer index travels in bits 28 and up, so reordering loses nothing.
        for (int i = sprites.length - 1; i >= 0; i--) {
            for (int j = 1; j <= i; j++) {
                if (sprites[j - 1] << 4 >> 18 > sprites[j] << 4 >> 18) {
                    int tmp = sprites[j - 1];
                    sprites[j - 1] = sprites[j];
                    sprites[j] = tmp;
                }
            }
        }
    }

    /**
     * Scales a packed fixed-point vector to unit length with GameMidlet's fixed-point helpers; a
     * zero-length vector comes back unchanged.
     */
    public static final long normalize(long vector) {
        int x = GameMidlet.hiPart(vector);
        int y = GameMidlet.loPart(vector);
        int length;
        if ((length = GameMidlet.sqrtFixed(GameMidlet.mulFixed(x, x) + GameMidlet.mulFixed(y, y))) != 0) {
            x = GameMidlet.divFixed(x, length);
            y = GameMidlet.divFixed(y, length);
        }
        return GameMidlet.pack(x, y);
    }

    /**
     * Turns dot through complementAngle into a step of 0 or 1, then returns frame 1 (straight on),
     * or 0 or 2 depending on flip.
     */
    public static int turnFrame(int dot, boolean flip) {
        int step = GameMidlet.minOf(GameMidlet.maxOf(0, GameMidlet.complementAngle(dot) * 3 >> 6), 1);
        return 1 + (flip ? -step : step);
    }

    /**
     * The viewer's car always draws at size 0, with frame clamp(3072 + gap, 0, 4096) >> 11 for the
     * gap between direction and heading: a gap of 0 gives frame 1, below -1024 gives 0, and 1024
     * or more gives 2. Other cars get a frame from their facing relative to the camera and a size
     * from their rear axle's horizon offset. They are hidden when that offset exceeds horizonRef
     * by more than 5.
     */
    public static final void drawRacer(Racer racer, Racer viewer, int sprite, int viewerSprite) {
        if (racer.eliminated && racer != viewer) {
            return;
        }
        // Sprite words unpack into a sign-extended 14-bit x from bits 0-13 and y from bits 14-27.
        int x = sprite << 18 >> 18;
        int y = sprite << 4 >> 18;
        int frame = 0;
        int visible = 1;
        int size;
        if (racer == viewer) {
            size = 0;
            frame = GameMidlet.maxOf(0, GameMidlet.minOf(4096, 2048 + (racer.direction - racer.heading) + 1024)) >> 11;
            drawCar(GameMidlet.graphics, 0, 0, x, y, frame);
        } else {
            int index = sprite >> 28;
            int viewerX = viewerSprite << 18 >> 18;
            int viewerY = viewerSprite << 4 >> 18;
            // dot compares the racer's facing with the normalised direction from the camera to the
            // viewer.
            long toViewer = normalize(GameMidlet.pack(viewer.pos.x - camX, viewer.pos.y - camY));
            int angle = Racer.toDegrees(racer.direction);
            int dot = GameMidlet.dotPacked(GameMidlet.pack(-sinScaled(angle, 4096L), -sinScaled(angle + 90, 4096L)), toViewer);
            computeAxles(racer);
            projectPoint(frontX, frontY, 0);
            int frontScreenX = projX;
            int frontScreenY = projY;
            int axleX = rearX;
            int axleY = rearY;
            projectPoint(rearX, rearY, 0);
            int rearScreenX = projX;
            int rearScreenY = projY;
            int offset = horizonOffset(rearScreenX, axleX, axleY);
            int tick = ((spriteState[index] & 0xffff) + 1) % 1;
            spriteState[index] = spriteState[index] & ~0xffff | tick;
            // The size is kept in the high half of spriteState alongside the tick.
            size = tick == 0 ? lerpSize(offset, 0, 2) : spriteState[index] >> 16;
            spriteState[index] = spriteState[index] & 0xffff | size << 16;
            if (horizonRef - offset >= -5) {
                frame = turnFrame(dot, isLeftOf(viewerX, viewerY, rearScreenX >> 4, rearScreenY >> 4, frontScreenX >> 4, frontScreenY >> 4));
                drawCar(GameMidlet.graphics, index, size, x, y, frame);
            } else {
                visible = 0;
            }
        }
        if (visible != 0) {
            drawRacerSprite(racer, x, y, size, frame);
        }
    }

    /**
     * Writes the midpoints of the front wheel pair (wheels 0 and 1) and the rear pair (2 and 3)
     * into the shared frontX/Y and rearX/Y fields.
     */
    public static void computeAxles(Racer racer) {
        long frontLeft = racer.wheels[0];
        long frontRight = racer.wheels[1];
        long rearLeft = racer.wheels[2];
        long rearRight = racer.wheels[3];
        frontX = GameMidlet.hiPart(frontLeft) + (GameMidlet.hiPart(frontRight) - GameMidlet.hiPart(frontLeft) >> 1);
        frontY = GameMidlet.loPart(frontLeft) + (GameMidlet.loPart(frontRight) - GameMidlet.loPart(frontLeft) >> 1);
        rearX = GameMidlet.hiPart(rearLeft) + (GameMidlet.hiPart(rearRight) - GameMidlet.hiPart(rearLeft) >> 1);
        rearY = GameMidlet.loPart(rearLeft) + (GameMidlet.loPart(rearRight) - GameMidlet.loPart(rearLeft) >> 1);
    }

    /**
     * Projects a point 10000 units to the side of (x, y), at right angles to the camera heading,
     * and returns its pixel distance from screenX. It overwrites projX and projY.
     */
    public static int horizonOffset(int screenX, int x, int y) {
        projectPoint(x + sinScaled(Racer.toDegrees(camHeading) + 90, 10000L), y + sinScaled(Racer.toDegrees(camHeading) + 90 + 90, 10000L), 0);
        return (screenX >> 4) - (projX >> 4);
    }

    /**
     * Maps how far offset lies below horizonRef to a size between min and max, reaching max at a
     * gap of 30 pixels; a gap of 15 with 0..2 gives 1.
     */
    public static int lerpSize(int offset, int min, int max) {
        int gap = GameMidlet.maxOf(horizonRef - offset, 0);
        return GameMidlet.minOf(gap * (max - min) / 30 + min, max);
    }

    /**
     * Draws the wheels, with opponents using racer 1's wheel type, and clears wheelFlag
     * afterwards.
     */
    public static final void drawRacerSprite(Racer racer, int x, int y, int size, int frame) {
        drawWheels(GameMidlet.graphics, x, y, racer == player ? racer.wheelType : racers[1].wheelType, size, frame, racer.wheelFlag);
        racer.wheelFlag = false;
    }

    /**
     * Paints ten slices from far (step 9) to near, so nearer slices cover farther ones. Each slice
     * projects both edge points, and the first slice only records them. Each later slice queues
     * left trackside and edge, the racers on that point, and right edge and trackside. Each edge
     * pair goes before or after the racers depending on which way that edge moved since the
     * previous slice.
     */
    public static final void drawTrack(int[] sprites) {
        Graphics gfx = GameMidlet.graphics;
        int base = player.segment;
        int prevRightX = 0;
        int prevLeftX = 0;
        int prevLeftBase = 0;
        int prevRightBase = 0;
        int spritesDone = 0;
        drawCentreLine(base);
        for (int step = 9; step >= 0; step--) {
            int index;
            if ((index = (base + step - 2) % GameMidlet.app.pointCount) < 0) {
                index += GameMidlet.app.pointCount;
            }
            int[] point;
            project((point = GameMidlet.app.rightEdge[index])[0], point[1], 0, 0, 0, 2);
            int rightX = projX >> 4;
            int rightTop = projY >> 4;
            // projScale is depth / 256, and depth is at least 256 here, so the divisor is never 0.
            int rightHeight = 7000 / projScale - 24;
            int rightBase = rightHeight + (GameMidlet.viewH >> 1);
            int lastRightX = prevRightX;
            int lastRightBase = prevRightBase;
            prevRightX = rightX;
            prevRightBase = rightBase;
            project((point = GameMidlet.app.leftEdge[index])[0], point[1], 0, 0, 0, 2);
            int leftX = projX >> 4;
            int leftTop = projY >> 4;
            int scale = projScale;
            int leftHeight = 7000 / scale - 24;
            int leftBase = leftHeight + (GameMidlet.viewH >> 1);
            int lastLeftX = prevLeftX;
            int lastLeftBase = prevLeftBase;
            prevLeftX = leftX;
            prevLeftBase = leftBase;
            // Shade grows with the slice's scale and step and is capped at 255 before the << 2.
            shade = GameMidlet.minOf(255, (scale >> 3) + (step << 2) + 70) << 2;
            int count = 0;
            if (step != 9) {
                int leftDelta = lastLeftX - leftX;
                int rightDelta = lastRightX - rightX;
                if (leftDelta < 0) {
                    drawOrder[count++] = 1;
                    drawOrder[count++] = 2;
                }
                if (rightDelta > 0) {
                    drawOrder[count++] = 5;
                    drawOrder[count++] = 4;
                }
                // Racers are looked for only until a pass finds none at all; spritesDone then
                // stays 1 for the rest of the slices.
                if (spritesDone == 0) {
                    int next;
                    spritesDone = (next = nextSprite(sprites, -1)) < 0 ? 1 : 0;
                    for (; next >= 0; next = nextSprite(sprites, next)) {
                        int sprite = sprites[next];
                        if (racers[sprite >> 28].segment == index) {
                            drawOrder[count++] = 3 | next << 4;
                        }
                    }
                }
                if (leftDelta >= 0) {
                    drawOrder[count++] = 2;
                    drawOrder[count++] = 1;
                }
                if (rightDelta <= 0) {
                    drawOrder[count++] = 4;
                    drawOrder[count++] = 5;
                }
                int segment;
                if ((segment = (base + step) % GameMidlet.app.pointCount) < 0) {
                    segment += GameMidlet.app.pointCount;
                }
                for (int i = 0; i < count; i++) {
                    int entry;
                    switch ((entry = drawOrder[i]) & 0xf) {
                        case 1:
                            // Seeds depend only on the point index, (index + 1) * 2 for the left
                            // side and index + 1 for the right, so trackside decoration comes out
                            // the same on every frame.
                            setSeed(index + 1 << 1);
                            drawTrackside(segment, 1);
                            break;
                        case 2:
                            gfx.setColor(10724259);
                            // Far slices (step > 5) skip an edge line whose ends lie off opposite
                            // sides of the screen.
                            if ((leftX < 0 && lastLeftX > 128 || lastLeftX < 0 && leftX > 128) && step > 5) {
                                break;
                            }
                            drawSegmentLine(leftX, leftBase, lastLeftX, lastLeftBase);
                            drawPost(leftX, leftTop, leftBase);
                            break;
                        case 3:
                            {
                                int slot = (entry & 0xff) >> 4;
                                int sprite = sprites[slot];
                                drawRacer(racers[sprite >> 28], player, sprite, playerSprite);
                                // Clearing the slot makes later nextSprite scans skip this racer,
                                // so it is drawn once.
                                sprites[slot] = 0;
                                break;
                            }
                        case 4:
                            gfx.setColor(10724259);
                            if ((rightX < 0 && lastRightX > 128 || lastRightX < 0 && rightX > 128) && step > 5) {
                                break;
                            }
                            drawSegmentLine(rightX, rightBase, lastRightX, lastRightBase);
                            drawPost(rightX, rightTop, rightBase);
                            break;
                        case 5:
                            setSeed(index + 1);
                            drawTrackside(segment, 0);
                            break;
                        default:
                            break;
                    }
                }
                // Point 3 of the loop gets the type 10 marker.
                if (segment == 3) {
                    drawMarker(0, segment, 10);
                }
            }
        }
        drawSmoke(player);
    }

    public static final void drawSegmentLine(int x1, int y1, int x2, int y2) {
        GameMidlet.drawLine(GameMidlet.graphics, x2, y2, x1, y1);
    }

    public static final void drawPost(int x, int top, int bottom) {
        GameMidlet.drawVLine(GameMidlet.graphics, x, top, bottom);
    }

    /**
     * Fills a white triangle column by column, each column one pixel shorter at both ends, then
     * outlines its two slanted sides in black; the other arrow methods do the same along other
     * axes.
     */
    public static final void drawArrowRight() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(16777215);
        int inset = 1;
        for (int x = 0; x < GameMidlet.viewW - 1; x++) {
            GameMidlet.drawLine(gfx, x, inset, x, GameMidlet.viewH - inset - 1);
            inset++;
        }
        gfx.setColor(0);
        GameMidlet.drawLine(gfx, 0, 0, GameMidlet.viewW - 1, GameMidlet.viewH - 1 >> 1);
        GameMidlet.drawLine(gfx, GameMidlet.viewW - 1, GameMidlet.viewH >> 1, 0, GameMidlet.viewH - 1);
    }

    public static final void drawArrowLeft() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(16777215);
        int inset = 1;
        for (int x = GameMidlet.viewW - 1; x > 0; x--) {
            GameMidlet.drawLine(gfx, x, inset, x, GameMidlet.viewH - inset - 1);
            inset++;
        }
        gfx.setColor(0);
        GameMidlet.drawLine(gfx, GameMidlet.viewW - 1, 0, 0, GameMidlet.viewH - 1 >> 1);
        GameMidlet.drawLine(gfx, 0, GameMidlet.viewH >> 1, GameMidlet.viewW - 1, GameMidlet.viewH - 1);
    }

    public static final void drawArrowDown() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(16777215);
        int inset = 1;
        for (int y = 0; y < GameMidlet.viewH - 1; y++) {
            GameMidlet.drawLine(gfx, inset, y, GameMidlet.viewW - inset - 1, y);
            inset++;
        }
        gfx.setColor(0);
        GameMidlet.drawLine(gfx, 0, 0, GameMidlet.viewW - 1 >> 1, GameMidlet.viewH - 1);
        GameMidlet.drawLine(gfx, GameMidlet.viewW >> 1, GameMidlet.viewH - 1, GameMidlet.viewW - 1, 0);
    }

    public static final void drawArrowUp() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(16777215);
        int inset = 1;
        for (int y = GameMidlet.viewH - 1; y > 0; y--) {
            GameMidlet.drawLine(gfx, inset, y, GameMidlet.viewW - inset - 1, y);
            inset++;
        }
        gfx.setColor(0);
        GameMidlet.drawLine(gfx, 0, GameMidlet.viewH - 1, GameMidlet.viewW - 1 >> 1, 0);
        GameMidlet.drawLine(gfx, GameMidlet.viewW >> 1, 0, GameMidlet.viewW - 1, GameMidlet.viewH - 1);
    }

    /**
     * Rows shrink by two pixels and move in by one, narrowing to a downward point.
     */
    public static final void drawSmallArrowDown() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(16777215);
        int row = 0;
        for (int width = GameMidlet.viewW - 1; width >= 0; width -= 2) {
            gfx.drawLine(row, row, row + width, row);
            row++;
        }
        gfx.setColor(0);
        GameMidlet.drawLine(gfx, 0, 1, GameMidlet.viewW >> 1, GameMidlet.viewH - 1);
        GameMidlet.drawLine(gfx, GameMidlet.viewW - 1, 1, GameMidlet.viewW >> 1, GameMidlet.viewH - 1);
    }

    public static final void drawSmallArrowUp() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(16777215);
        int row = 0;
        for (int width = GameMidlet.viewW - 1; width >= 0; width -= 2) {
            gfx.drawLine(row, GameMidlet.viewH - row - 2, row + width, GameMidlet.viewH - row - 2);
            row++;
        }
        gfx.setColor(0);
        GameMidlet.drawLine(gfx, 0, GameMidlet.viewH - 1, GameMidlet.viewW, GameMidlet.viewH - 1);
    }

    /**
     * Colour depends on whether the current list item's value has 0x1 in its top four bits, the
     * toggle tag that itemValue sets; drawFrameBoxAlt does the same.
     */
    public final void drawFrameBox(Graphics graphics, int x, int y, int width, int height, int filled) {
        drawBox((GameMidlet.statValue(GameMidlet.getStat()) & 0xf0000000) == 268435456 ? 16777215 : 16751052, graphics, x, y, width, height, filled);
    }

    public final void drawFrameBoxAlt(Graphics graphics, int x, int y, int width, int height, int filled) {
        drawBox((GameMidlet.statValue(GameMidlet.getStat()) & 0xf0000000) == 268435456 ? 16777215 : 16751052, graphics, x, y, width, height, filled);
    }

    public final void drawLevelBars(Graphics graphics, int x, int y, int width, int height, int level) {
        drawBars(graphics, x, y, width, level);
    }

    public final void drawLevelBarsAlt(Graphics graphics, int x, int y, int width, int height, int level) {
        drawBars(graphics, x, y, width, level);
    }

    /**
     * Draws four bars from right to left, lit when at or below level; each bar is three stepped
     * lines shifting right as they rise.
     */
    private static void drawBars(Graphics graphics, int x, int y, int width, int level) {
        int barWidth = width >> 2;
        int barX = x + 3 * barWidth;
        for (int bar = 4; bar > 0; bar--) {
            graphics.setColor(bar <= level ? 16777215 : 7829367);
            GameMidlet.drawHLine(graphics, barX, y + 2, barX + barWidth - 2 - 0);
            GameMidlet.drawHLine(graphics, barX + 1, y + 1, barX + barWidth - 1 - 0);
            GameMidlet.drawHLine(graphics, barX + 2, y, barX + barWidth - 0);
            barX -= barWidth;
        }
    }

    /**
     * A black copy of the rectangle, one pixel down and to the right, lies under the coloured one;
     * filled boxes fill both.
     */
    private static void drawBox(int colour, Graphics graphics, int x, int y, int width, int height, int filled) {
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, width - 1, height - 1);
        if (filled != 0) {
            GameMidlet.fillRect(graphics, x + 2, y + 3, width - 4, height - 5);
        }
        graphics.setColor(colour);
        graphics.drawRect(x, y, width - 1, height - 1);
        if (filled != 0) {
            GameMidlet.fillRect(graphics, x + 2, y + 2, width - 4, height - 4);
        }
    }

    public static final boolean needsRedraw() {
        return GameMidlet.needsRedraw();
    }

    /**
     * Paints the current Hud panel, if there is one, then scroll arrows when Hud reports more text
     * below or above.
     */
    public static final void drawTextPanel() {
        Hud panel;
        if ((panel = GameMidlet.currentHudSlot()) == null) {
            return;
        }
        GameMidlet.pushFrame(3940864428802113L);
        panel.paint(GameMidlet.graphics);
        GameMidlet.popFrame();
        if (Hud.canScrollDown()) {
            GameMidlet.pushFrame(32088615496908804L);
            drawArrowDown();
            GameMidlet.popFrame();
        }
        if (Hud.canScrollUp()) {
            GameMidlet.pushFrame(32088370683772932L);
            drawArrowUp();
            GameMidlet.popFrame();
        }
    }

    /**
     * sides is a bit set: 1 top, 8 left, 2 right. With 4 set, the side lines curve in at the
     * bottom instead of running straight down; drawBorder(11) draws top, left and right.
     */
    public static final void drawBorder(int sides) {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(6710886);
        if ((sides & 1) != 0) {
            GameMidlet.pushFrame(1689030256492547L);
            GameMidlet.drawHLine(gfx, 3, 0, GameMidlet.viewW - 4);
            GameMidlet.drawHLine(gfx, 1, 1, 2);
            GameMidlet.drawHLine(gfx, 0, 2, 0);
            GameMidlet.drawHLine(gfx, GameMidlet.viewW - 3, 1, GameMidlet.viewW - 2);
            GameMidlet.drawHLine(gfx, GameMidlet.viewW - 1, 2, GameMidlet.viewW - 1);
            GameMidlet.popFrame();
        }
        if ((sides & 8) != 0) {
            GameMidlet.pushFrame(844613908889672L);
            GameMidlet.drawVLine(gfx, 2, 0, 0);
            GameMidlet.drawVLine(gfx, 1, 1, 2);
            if ((sides & 4) != 0) {
                GameMidlet.drawVLine(gfx, 0, 3, GameMidlet.viewH - 4);
                GameMidlet.drawVLine(gfx, 1, GameMidlet.viewH - 3, GameMidlet.viewH - 2);
                GameMidlet.drawVLine(gfx, 2, GameMidlet.viewH - 1, GameMidlet.viewH - 1);
            } else {
                GameMidlet.drawVLine(gfx, 0, 3, GameMidlet.viewH - 1);
            }
            GameMidlet.popFrame();
        }
        if ((sides & 2) != 0) {
            GameMidlet.pushFrame(34340136137457736L);
            GameMidlet.drawVLine(gfx, 0, 0, 0);
            GameMidlet.drawVLine(gfx, 1, 1, 2);
            if ((sides & 4) != 0) {
                GameMidlet.drawVLine(gfx, 2, 3, GameMidlet.viewH - 4);
                GameMidlet.drawVLine(gfx, 1, GameMidlet.viewH - 3, GameMidlet.viewH - 2);
                GameMidlet.drawVLine(gfx, 0, GameMidlet.viewH - 1, GameMidlet.viewH - 1);
            } else {
                GameMidlet.drawVLine(gfx, 2, 3, GameMidlet.viewH - 1);
            }
            GameMidlet.popFrame();
        }
    }

    /**
     * Fills the panel area, then lets a full-screen panel paint itself, or falls back to
     * drawTextPanel with its scroll arrows.
     */
    public static final void drawPanelScreen() {
        Hud panel = GameMidlet.currentHudSlot();
        GameMidlet.pushFrame(1689060321263682L);
        GameMidlet.fillScreen(4079166);
        GameMidlet.popFrame();
        if (panel.fullScreen) {
            GameMidlet.pushFrame(3940864428802113L);
            panel.paint(GameMidlet.graphics);
            GameMidlet.popFrame();
            return;
        }
        drawTextPanel();
    }

    public static String optionLabel(int index) {
        return GameMidlet.getString(83 + index);
    }

    public static final String menuText(int index) {
        return GameMidlet.getString(98 + index);
    }

    public static final String modeLabel(int index) {
        return GameMidlet.getString(94 + index);
    }

    /**
     * Maps a list row to a mode number: the lite edition lists modes 0, 2 and 3, other restricted
     * editions list 0, 1 and 3, and every other case keeps the row number. Rows past 2 fall
     * through both switches unchanged.
     */
    public static final int mapMode(int index) {
        if (isLiteEdition()) {
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 2;
                case 2:
                    return 3;
                default:
                    break;
            }
        }
        if (GameMidlet.app.isRestrictedEdition()) {
            switch (index) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 3;
                default:
                    break;
            }
        }
        return index;
    }

    public static String modeLabelAt(int index) {
        return modeLabel(index);
    }

    public final String currentOptionLabel() {
        return optionLabel(GameMidlet.optionIndex);
    }

    public static String mappedModeLabel(int index) {
        return modeLabel(mapMode(index));
    }

    public final String currentModeLabel() {
        return optionLabel(mapMode(GameMidlet.modeIndex));
    }

    /**
     * Fills token 0 of string 93 with an application property, or with an empty value when it is
     * missing.
     */
    public final String versionText() {
        String appProperty;
        if ((appProperty = ((MIDlet) GameMidlet.app).getAppProperty("")) == null) {
            appProperty = "";
        }
        StringBuffer buffer;
        GameMidlet.replaceTokens(buffer = new StringBuffer(GameMidlet.getString(93)), 0, appProperty);
        return buffer.toString();
    }

    /**
     * List item 47 reports as a toggle (0x10000000) whose low bit is the sound state; drawMenuItem
     * draws such values with image 6 or 7.
     */
    public static int itemValue(int item) {
        if (GameMidlet.listItem(item) == 47) {
            return 0x10000000 | (GameMidlet.isSoundOn() ? 1 : 0);
        }
        return 0;
    }

    /**
     * Shows three rows at a time, moving scrollTop just enough to keep the selection visible and
     * never past the end: with 5 items, item 4 selected and scrollTop 0, scrollTop becomes 2.
     * Arrows appear when rows are hidden above or below.
     */
    public static final void drawMenu() {
        GameMidlet.graphics.setColor(0);
        GameMidlet.pushFrame(8163010554298416L);
        int selected = GameMidlet.getStat();
        int count = GameMidlet.getStatMax();
        if (selected < scrollTop) {
            scrollTop = selected;
        }
        if (selected >= scrollTop + 3) {
            scrollTop = selected - 3 + 1;
        }
        if (scrollTop + 3 > count) {
            scrollTop = GameMidlet.maxOf(0, count - 3);
        }
        int visible = GameMidlet.minOf(3, GameMidlet.getStatMax());
        for (int i = 0; i < visible; i++) {
            drawMenuItem(i + scrollTop, i);
        }
        GameMidlet.popFrame();
        if (scrollTop > 0) {
            GameMidlet.pushFrame(16888700466429956L);
            drawSmallArrowUp();
            GameMidlet.popFrame();
        }
        if (scrollTop < GameMidlet.getStatMax() - 3) {
            GameMidlet.pushFrame(16888958164467716L);
            drawSmallArrowDown();
            GameMidlet.popFrame();
        }
    }

    /**
     * Same scrolling with two visible entries, each entry taking two text lines.
     */
    public static final void drawTwoLineMenu() {
        GameMidlet.graphics.setColor(0);
        GameMidlet.pushFrame(3940864428802113L);
        int selected = GameMidlet.getStat();
        int count = GameMidlet.getStatMax();
        if (selected < scrollTop) {
            scrollTop = selected;
        }
        if (selected >= scrollTop + 2) {
            scrollTop = selected - 2 + 1;
        }
        if (scrollTop + 2 > count) {
            scrollTop = GameMidlet.maxOf(0, count - 2);
        }
        int visible = GameMidlet.minOf(2, GameMidlet.getStatMax());
        for (int i = 0; i < visible; i++) {
            drawTwoLineItem(i + scrollTop, i);
        }
        GameMidlet.popFrame();
        if (scrollTop > 0) {
            GameMidlet.pushFrame(32088370683772932L);
            drawArrowUp();
            GameMidlet.popFrame();
        }
        if (scrollTop < GameMidlet.getStatMax() - 2) {
            GameMidlet.pushFrame(32088615496908804L);
            drawArrowDown();
            GameMidlet.popFrame();
        }
    }

    /**
     * Draws one row, highlighted when selected. Values tagged 0x20000000 add an image after the
     * label using their low 12 bits, and 0x10000000 toggles add one using bit 0. Other rows are
     * indented by 10 when they carry arrow flags, and the selected one gets left (0x2000000) and
     * right (0x4000000) arrows.
     */
    private static final void drawMenuItem(int item, int row) {
        Graphics gfx = GameMidlet.graphics;
        int selected;
        if ((selected = item == GameMidlet.getStat() ? 1 : 0) != 0) {
            GameMidlet.pushFrame(8163010554298381L, 0, row * GameMidlet.frameHeight(8163010554298381L) + 4);
            gfx.setColor(0);
            GameMidlet.fillRect(gfx, 1, 0, GameMidlet.viewW, GameMidlet.viewH);
            GameMidlet.drawVLine(gfx, 0, 1, GameMidlet.viewH - 2);
            GameMidlet.popFrame();
        }
        GameMidlet.pushFrame(10977760320749580L, 0, row * GameMidlet.frameHeight(8163010554298381L) + 4);
        String label = GameMidlet.statLabel(item);
        int x = 0;
        int flags;
        if (((flags = GameMidlet.statValue(item)) & 0xf0000000) == 536870912) {
            int image = selected != 0 ? 9 : 8;
            int textEnd = 0 + GameMidlet.drawTextAligned(0, label, 36);
            textEnd += 4;
            GameMidlet.drawImageRef(gfx, image, textEnd, (GameMidlet.viewH - GameMidlet.imageH(image) >> 1) + 1, flags & 0xfff);
        } else if ((flags & 0xf0000000) == 268435456) {
            int image = selected != 0 ? 7 : 6;
            int textEnd = 0 + GameMidlet.drawText(0, label, 0, GameMidlet.viewH, 32);
            textEnd += 4;
            GameMidlet.drawImageRef(gfx, image, textEnd, (GameMidlet.viewH - GameMidlet.imageH(image) >> 1) + 0, flags & 1);
        } else {
            if ((flags & 0x6000000) != 0) {
                x += 10;
            }
            int textEnd = x + GameMidlet.drawText(0, label, x, GameMidlet.viewH, 36);
            if (selected != 0) {
                GameMidlet.pushRect(x - 10, (GameMidlet.viewH >> 1) - 5, 5, 9);
                if ((flags & 0x2000000) != 0) {
                    drawArrowLeft();
                }
                GameMidlet.popFrame();
                GameMidlet.pushRect(textEnd + 3, (GameMidlet.viewH >> 1) - 5, 5, 9);
                if ((flags & 0x4000000) != 0) {
                    drawArrowRight();
                }
                GameMidlet.popFrame();
            }
        }
        GameMidlet.popFrame();
    }

    /**
     * Splits the label at the first '|' (char 124): the text before it is a heading line and the
     * text after it a value line, which gets a highlight box and arrows when selected.
     */
    private static final void drawTwoLineItem(int item, int row) {
        Graphics gfx = GameMidlet.graphics;
        String label;
        int split = (label = GameMidlet.statLabel(item)).indexOf(124);
        int selected = item == GameMidlet.getStat() ? 1 : 0;
        GameMidlet.pushRect(0, (row << 1) * 13 + 6, 99, 13);
        GameMidlet.drawTextObj(0, GameMidlet.graphics, label, 0, split, 0, GameMidlet.viewH, 36);
        GameMidlet.popFrame();
        GameMidlet.pushRect(0, ((row << 1) + 1) * 13 + 6, 99, 13);
        int flags = GameMidlet.statValue(item);
        if (selected != 0) {
            int width = GameMidlet.textLengthRange(0, label, split + 1, label.length() - split - 1);
            gfx.setColor(0);
            GameMidlet.fillRect(gfx, 10, 0, width + 2, GameMidlet.viewH);
            GameMidlet.drawVLine(gfx, 9, 1, GameMidlet.viewH - 2);
            GameMidlet.drawVLine(gfx, 12 + width, 1, GameMidlet.viewH - 2);
        }
        int textEnd = 12 + GameMidlet.drawTextObj(0, GameMidlet.graphics, label, split + 1, label.length() - split - 1, 12, GameMidlet.viewH - 0, 36);
        if (selected != 0) {
            GameMidlet.pushRect(2, (GameMidlet.viewH >> 1) - 4, 5, 9);
            if ((flags & 0x2000000) != 0) {
                drawArrowLeft();
            }
            GameMidlet.popFrame();
            GameMidlet.pushRect(textEnd + 3, (GameMidlet.viewH >> 1) - 4, 5, 9);
            if ((flags & 0x4000000) != 0) {
                drawArrowRight();
            }
            GameMidlet.popFrame();
        }
        GameMidlet.popFrame();
    }

    /**
     * Fills a fixed 128 by 128 area.
     */
    public static void clearScreen() {
        Graphics gfx;
        (gfx = GameMidlet.graphics).setColor(3355443);
        GameMidlet.fillRect(gfx, 0, 0, 128, 128);
    }

    /**
     * Unless compact, draws image 5 as a banner. The title sits in a two-tone tab sized to its
     * text, whose left end is drawn one pixel further left per row across 13 rows.
     */
    public static void drawTitle(String title, String subtitle, boolean compact) {
        Graphics gfx = GameMidlet.graphics;
        if (!compact) {
            GameMidlet.pushFrame(8388642L);
            if (GameMidlet.getImage(5, 0) != null) {
                GameMidlet.drawImageRef(gfx, 5, 4, -3, GameMidlet.viewW, GameMidlet.viewH, 0);
            }
            GameMidlet.popFrame();
        }
        if (title != null) {
            GameMidlet.pushRect(0, compact ? 5 : 25, 128, 13);
            int width = GameMidlet.textLength(0, title) + 128 - 125;
            gfx.setColor(0);
            GameMidlet.fillRect(gfx, GameMidlet.viewW - width, 0, 94, 6);
            gfx.setColor(1118481);
            GameMidlet.fillRect(gfx, GameMidlet.viewW - width, 6, 94, 7);
            GameMidlet.pushFrame(compact ? 13792295338704908L : 11540581424824333L);
            GameMidlet.drawTextAligned(0, title, 40);
            GameMidlet.popFrame();
            gfx.setColor(0);
            int left;
            int edge = left = 128 - width - 1;
            for (int row = 0; row < 13; row++) {
                if (row == 6) {
                    gfx.setColor(1118481);
                }
                if (row != 0) {
                    GameMidlet.drawHLine(gfx, GameMidlet.maxOf(left, edge - 13 + (row == 12 ? 5 : 4)), row, edge);
                }
                left--;
            }
            GameMidlet.popFrame();
        }
        if (subtitle != null) {
            GameMidlet.pushFrame(compact ? 20547750612762633L : 2533438006362123L);
            GameMidlet.drawTextAligned(0, subtitle, 40);
            GameMidlet.popFrame();
        }
    }

    public static void drawMessage(String message) {
        GameMidlet.pushFrame(3377867231068220L);
        GameMidlet.drawWrapped(GameMidlet.graphics, 0, 0, GameMidlet.viewW, GameMidlet.viewH, message, 0, 0, 3);
        GameMidlet.popFrame();
    }

    /**
     * A colour of -1 leaves the softkey bar as it is.
     */
    public static void fillSoftkeyBar(int colour) {
        if (colour == -1) {
            return;
        }
        GameMidlet.pushFrame(498224594956L);
        GameMidlet.fillScreen(colour);
        GameMidlet.popFrame();
    }

    public final void drawSoftkeys() {
        drawSoftkeysOn(0);
    }

    public final void drawScrollHint() {
        if (displayToggle) {
            GameMidlet.pushRect(116, 12, 4, 7);
            if (GameMidlet.getState() == 10 || GameMidlet.getState() == 9) {
                drawArrowRight();
            }
            GameMidlet.popFrame();
            return;
        }
        GameMidlet.pushFrame(498224594956L);
        if (GameMidlet.getState() == 10 || menuStyle == 0) {
            GameMidlet.pushRect(GameMidlet.viewW - 10, (GameMidlet.viewH >> 1) - 2 + 2, 7, 5);
            drawSmallArrowDown();
            GameMidlet.popFrame();
        }
        GameMidlet.popFrame();
    }

    /**
     * Two layouts chosen by displayToggle. In both, a colour of -1 skips the background fill
     * before the left and right softkey labels are drawn.
     */
    public final void drawSoftkeysOn(int colour) {
        if (displayToggle) {
            if (colour != -1) {
                GameMidlet.pushFrame(498224594956L);
                GameMidlet.fillScreen(colour);
                GameMidlet.popFrame();
            }
            GameMidlet.pushFrame(8388736L, -9, 0);
            String left = GameMidlet.leftSoftkeyLabel();
            String right = GameMidlet.rightSoftkeyLabel();
            GameMidlet.drawTextAligned(0, left, 40);
            GameMidlet.drawTextAligned(0, right, 24);
            GameMidlet.popFrame();
            return;
        }
        GameMidlet.pushFrame(498224594956L);
        fillSoftkeyBar(colour);
        if (colour != -1) {
            GameMidlet.fillScreen(colour);
        }
        GameMidlet.pushFrame(844923154333708L);
        String left = GameMidlet.leftSoftkeyLabel();
        String right = GameMidlet.rightSoftkeyLabel();
        GameMidlet.drawTextAligned(0, left, 6);
        GameMidlet.drawTextAligned(0, right, 10);
        GameMidlet.popFrame();
        GameMidlet.popFrame();
    }

    /**
     * States 7 and 8 use the in-game layout. The bar never stays ahead of done / total: it snaps
     * down to the target, starts at 2 pixels, then closes 70/256 of the gap plus one pixel per
     * call. With width 100 and 5 of 10 done, the target is 48 and a bar at 2 grows to 2 + 12 + 1 =
     * 15. State 8 fills it.
     */
    public final void drawLoading(String message) {
        Graphics gfx = GameMidlet.graphics;
        int inGame;
        GameMidlet.pushFrame((inGame = GameMidlet.getState() != 7 && GameMidlet.getState() != 8 ? 0 : 1) != 0 ? 5066588241461260L : 5066781514989580L);
        GameMidlet.drawTextAligned(0, message, 3);
        GameMidlet.popFrame();
        GameMidlet.pushFrame(inGame != 0 ? 7599923160219659L : 7600116433747979L);
        int done = GameMidlet.loadStats[1];
        int total = GameMidlet.loadStats[0];
        if (total != 0) {
            int target;
            if ((target = GameMidlet.minOf(GameMidlet.viewW - 4, (GameMidlet.viewW - 4) * done / total)) < loadBar) {
                loadBar = target;
            }
            loadBar = GameMidlet.maxOf(2, loadBar);
            if (loadBar < GameMidlet.viewW - 4) {
                loadBar += (target - loadBar) * 70 >> 8;
                loadBar++;
            }
        }
        if (inGame != 0 && GameMidlet.getState() == 8) {
            loadBar = GameMidlet.viewW - 4;
        }
        GameMidlet.fillScreen(0);
        gfx.setColor(16777215);
        gfx.drawRect(0, 0, GameMidlet.viewW - 1, GameMidlet.viewH - 1);
        if (total != 0) {
            gfx.setColor(16751052);
            GameMidlet.fillRect(gfx, 2, 2, loadBar, GameMidlet.viewH - 4);
        }
        GameMidlet.popFrame();
    }

    /**
     * Redraws the title and softkeys only after a redraw request or a change of selection, tracked
     * in lastSelection; the list itself draws every call.
     */
    public final void drawMenuScreen(String title) {
        if (needsRedraw() || lastSelection != GameMidlet.getStat()) {
            drawScreenTitle(title);
            lastSelection = GameMidlet.getStat();
        }
        drawMenu();
    }

    public final void drawListScreen(String title, String subtitle) {
        if (needsRedraw() || lastSelection != GameMidlet.getStat()) {
            drawScreenTitle(title);
            GameMidlet.pushFrame(1689060321263682L);
            GameMidlet.fillScreen(4079166);
            GameMidlet.popFrame();
            drawBorder(11);
            lastSelection = GameMidlet.getStat();
            if (subtitle != null) {
                drawSubtitle(subtitle, false, false);
            }
        }
        drawTwoLineMenu();
    }

    public final void drawScreenTitle(String title) {
        clearScreen();
        drawTitle(title, null, false);
        drawSoftkeys();
    }

    /**
     * Background width is the text width plus 6, plus 6 more when wide, plus 4 when flush, which
     * also moves it to x 0.
     */
    public static void drawSubtitle(String text, boolean flush, boolean wide) {
        GameMidlet.pushFrame(2533438006362123L);
        int x = 4;
        int width = GameMidlet.textLength(0, text) + 6;
        if (wide) {
            width += 6;
        }
        if (flush) {
            width += 4;
            x = 0;
        }
        GameMidlet.graphics.setColor(3355443);
        GameMidlet.fillRect(GameMidlet.graphics, x, 0, width, GameMidlet.viewH);
        GameMidlet.drawText(0, text, 8, GameMidlet.viewH, 36);
        GameMidlet.popFrame();
    }

    public final void drawInfoScreen(String title, String subtitle, boolean flush, boolean wide) {
        if (needsRedraw()) {
            drawScreenTitle(title);
            drawBorder(11);
            GameMidlet.pushFrame(1689060321263682L);
            GameMidlet.fillScreen(4079166);
            GameMidlet.popFrame();
            if (subtitle != null) {
                drawSubtitle(subtitle, flush, wide);
            }
        }
    }

    public final void drawPanelInfoScreen(String title, String subtitle, boolean flush, boolean wide) {
        if (needsRedraw()) {
            drawScreenTitle(title);
            GameMidlet.pushFrame(1689060321263682L);
            GameMidlet.fillScreen(4079166);
            GameMidlet.popFrame();
            drawBorder(11);
            drawTextPanel();
            if (subtitle != null) {
                drawSubtitle(subtitle, flush, wide);
            }
            drawSoftkeys();
        }
    }

    public final void drawTextScreen(String title) {
        if (needsRedraw()) {
            drawScreenTitle(title);
        }
        drawPanelScreen();
    }

    public final void drawMessageScreen(String title, String message) {
        if (needsRedraw()) {
            drawScreenTitle(title);
        }
        drawMessage(message);
    }

    public final void drawLoadingScreen(String message) {
        if (needsRedraw()) {
            clearScreen();
        }
        drawLoading(message);
    }

    public final void drawBlankScreen() {
        if (GameMidlet.needsRedraw()) {
            clearScreen();
        }
        fillSoftkeyBar(-1);
    }

    public final void drawGame() {
        drawRace();
        drawScrollHint();
    }

    /**
     * Label and current value for each of the seven option rows, in the same row order as
     * changeOption and optionRowFlags.
     */
    public final String optionRowText(int row) {
        switch (row) {
            case 0:
                return new StringBuffer().append(GameMidlet.getString(102)).append("").append(modeText(optMode)).toString();
            case 1:
                return new StringBuffer().append(GameMidlet.getString(103)).append("").append(variantText(optVariant)).toString();
            case 2:
                return new StringBuffer().append(GameMidlet.getString(104)).append("").append(trackText(optTrack)).toString();
            case 3:
                return new StringBuffer().append(GameMidlet.getString(105)).append("").append(lapsText(optLaps)).toString();
            case 4:
                return new StringBuffer().append(GameMidlet.getString(106)).append("").append(opponentsText(optOpponents)).toString();
            case 5:
                return new StringBuffer().append(GameMidlet.getString(107)).append("").append(difficultyText(optDifficulty)).toString();
            case 6:
                return new StringBuffer().append(GameMidlet.getString(108)).append("").append(carText(optCar)).toString();
            default:
                return "";
        }
    }

    /**
     * Sets the left-arrow flag (0x2000000) above the first value and the right-arrow flag
     * (0x4000000) below the last; value 0 of 3 gets only the right arrow.
     */
    private static int arrowFlags(int value, int count) {
        return (value > 0 ? 33554432 : 0) | (value < count - 1 ? 67108864 : 0);
    }

    /**
     * 16777216 (0x1000000) marks a row that doesn't apply and can't be changed: laps outside mode
     * 0, and opponents and difficulty outside modes 0 and 2. The number of cars offered grows with
     * tier, up to 4.
     */
    public final int optionRowFlags(int row) {
        switch (row) {
            case 0:
                return arrowFlags(optMode, modeCount());
            case 1:
                return arrowFlags(optVariant, variantCount());
            case 2:
                return arrowFlags(optTrack, trackCount());
            case 3:
                if (optMode == 0) {
                    return arrowFlags(optLaps, 3);
                }
                return 16777216;
            case 4:
                if (optMode != 0 && optMode != 2) {
                    return 16777216;
                }
                return arrowFlags(optOpponents, 3);
            case 5:
                if (optMode != 0 && optMode != 2) {
                    return 16777216;
                }
                return arrowFlags(optDifficulty, difficultyCount());
            case 6:
                return arrowFlags(optCar, GameMidlet.minOf(currentTier() + 1, 4));
            default:
                return 0;
        }
    }

    /**
     * Cycles value by delta within 0..count - 1, adding count once for a negative result, so
     * deltas down to -count wrap: 0 with delta -1 in 3 gives 2. A count of 0 returns 0.
     */
    private static int wrap(int value, int count, int delta) {
        if (count == 0) {
            return 0;
        }
        int result;
        if ((result = value + delta) < 0) {
            result += count;
        }
        return result % count;
    }

    /**
     * Ignores rows marked as not applying. Mode 1 forces optLaps to 1 and sets optOpponents to -1,
     * and leaving mode 1 restores 0. In mode 2 the laps follow the opponent count, and changing
     * the variant clamps the track to the track count.
     */
    public final void changeOption(int delta) {
        if (optionRowFlags(GameMidlet.selectedRow) != 16777216) {
            switch (GameMidlet.selectedRow) {
                case 0:
                    optMode = wrap(optMode, modeCount(), delta);
                    if (optMode == 1) {
                        optLaps = 1;
                        optOpponents = -1;
                        return;
                    }
                    if (optOpponents == -1) {
                        optOpponents = 0;
                    }
                    if (optMode == 2) {
                        optLaps = optOpponents;
                        return;
                    }
                    break;
                case 1:
                    optVariant = wrap(optVariant, variantCount(), delta);
                    optTrack = GameMidlet.minOf(optTrack, trackCount() - 1);
                    return;
                case 2:
                    optTrack = wrap(optTrack, trackCount(), delta);
                    return;
                case 3:
                    optLaps = wrap(optLaps, 3, delta);
                    return;
                case 4:
                    optOpponents = wrap(optOpponents, 3, delta);
                    if (optMode == 2) {
                        optLaps = optOpponents;
                        return;
                    }
                    break;
                case 5:
                    optDifficulty = wrap(optDifficulty, difficultyCount(), delta);
                    return;
                case 6:
                    optCar = wrap(optCar, GameMidlet.minOf(currentTier() + 1, 4), delta);
                    break;
                default:
                    break;
            }
        }
    }

    public static int modeCount() {
        return 3;
    }

    public static String modeText(int value) {
        return GameMidlet.getString(113 + value);
    }

    /**
     * Tier 0 offers one variant, tier 1 two, and tier 2 or higher three.
     */
    public static int variantCount() {
        return GameMidlet.minOf(currentTier() + 1, 3);
    }

    public static String variantText(int value) {
        return variantName(value);
    }

    public static int trackCount() {
        return 4;
    }

    public static String trackText(int value) {
        return trackName(value);
    }

    public static String lapsText(int value) {
        return Integer.toString(value + 1);
    }

    public static String opponentsText(int value) {
        return Integer.toString(value + 1);
    }

    public final String difficultyText(int value) {
        if (optMode == 1) {
            return modeText(optMode);
        }
        return GameMidlet.getString(136 + value);
    }

    /**
     * A fourth difficulty is offered only when progressFlags equals 6.
     */
    public static int difficultyCount() {
        if (progressFlags == 6) {
            return 4;
        }
        return 3;
    }

    public static String carText(int value) {
        return carName(value);
    }

    public static boolean hasOptions() {
        return true;
    }

    /**
     * Names the next unlock (string 161 + next, skipping 164) and, below tier 3, how many more
     * points it needs. Progress 10 is tier 1, so 12 - 10 = 2 remain; exactly 1 uses the singular
     * string 156.
     */
    public final String unlockText() {
        text.setLength(0);
        int next;
        if ((next = currentTier() + 1) >= 3) {
            next++;
        }
        text.append(GameMidlet.getString(157));
        GameMidlet.replaceTokens(text, 0, GameMidlet.getString(161 + next));
        String header = text.toString();
        if (next < 5) {
            text.setLength(0);
            int remaining;
            // remaining is 0 once progress reaches the top threshold.
            if ((remaining = (unlockProgress >= tierThresholds[tierThresholds.length - 1] ? 1 : 0) == 0 ? tierThresholds[currentTier() + 1] - unlockProgress : 0) == 1) {
                text.append(header);
                text.append(GameMidlet.getString(156));
            } else {
                String count = text.append(remaining).toString();
                text.setLength(0);
                text.append(header);
                text.append(GameMidlet.getString(90));
                GameMidlet.replaceTokens(text, 0, count);
            }
        }
        return text.toString();
    }

    /**
     * Names the car for the current tier and, below tier 3, the variant name with the same index.
     */
    public final String tierText() {
        text.setLength(0);
        text.append(GameMidlet.getString(159));
        GameMidlet.replaceTokens(text, 0, carName(currentTier()));
        if (currentTier() < 3) {
            text.append(GameMidlet.getString(158));
            GameMidlet.replaceTokens(text, 0, GameMidlet.getString(129 + currentTier()));
        }
        return text.toString();
    }

    public final String completeText() {
        return GameMidlet.getString(160);
    }

    public static int noiseColour() {
        return 0;
    }

    public final String raceResultText() {
        return resultsText();
    }

    /**
     * Reports optionEnabled only when the option exists and is supported; otherwise the option
     * counts as on.
     */
    public final boolean isOptionOn() {
        if (hasOption() && isOptionSupported()) {
            return optionEnabled;
        }
        return true;
    }

    public final int leftMargin() {
        return 0;
    }

    public final int topMargin() {
        return 0;
    }

    public final int extraFlags() {
        return 0;
    }

    /**
     * Draws the number, or string 187 at zero, only while the computed top edge of the text stays
     * below row 31.
     */
    public static void drawCountdown(int value, int size) {
        if ((GameMidlet.viewH >> 1) - (size >> 2) - (GameMidlet.lineHeight(0) >> 1) - 1 > 31) {
            GameMidlet.drawTextG(0, GameMidlet.graphics, value == 0 ? GameMidlet.getString(187) : Integer.toString(value), GameMidlet.viewW >> 1, (GameMidlet.viewH >> 1) - (size >> 2), 3);
        }
    }

    public static void drawEliminated(int index) {
        GameMidlet.drawTextG(0, GameMidlet.graphics, new StringBuffer().append(GameMidlet.app.racerName(index)).append(" ").append(GameMidlet.getString(189)).toString(), GameMidlet.viewW >> 1,
                GameMidlet.viewH >> 1, 3);
    }

    public static void drawFinishTime(int time, boolean record) {
        GameMidlet.pushFrame(23643962470891527L);
        drawTime(time, 41);
        GameMidlet.popFrame();
        if (record) {
            GameMidlet.pushFrame(23081059762241544L, 0, 8);
            GameMidlet.drawTextAligned(0, GameMidlet.getString(188), 40);
            GameMidlet.popFrame();
        }
    }

    /**
     * Shows the player's latest lapTimes entry and, when the gap is non-zero, the gap from
     * formatTime, which is negative when the player is ahead.
     */
    public static void drawLapTime(int gap) {
        StringBuffer buffer;
        (buffer = GameMidlet.app.text).setLength(0);
        buffer.append(GameMidlet.getString(190));
        buffer.append(formatTime(player.lapTimes[player.lap - 1]));
        if (gap != 0) {
            buffer.append("");
            buffer.append(formatTime(gap));
            buffer.append("");
        }
        GameMidlet.drawWrapped(GameMidlet.graphics, 0, 0, GameMidlet.viewW, GameMidlet.viewH - (GameMidlet.viewH >> 2), buffer.toString(), 0, 0, 3);
    }

    public static boolean areExtrasEnabled() {
        return extrasEnabled;
    }

    public final boolean areExtrasDisabled() {
        if (!areExtrasEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Runs one pending job per call in fixed priority order and advances loadStats[1], the done
     * count drawLoading shows. Record jobs add 1 and track and noise jobs 30 per call. The track
     * and noise bits stay set until their loader returns 0, which takes several calls. Returns
     * true once nothing is pending.
     */
    public final boolean loadNext() {
        if ((pendingLoads & 2) != 0) {
            GameMidlet.saveRecord("");
            pendingLoads &= ~2;
            GameMidlet.loadStats[1]++;
        } else if ((pendingLoads & 1) != 0) {
            GameMidlet.loadRecord("");
            pendingLoads &= ~1;
            GameMidlet.loadStats[1]++;
        } else if ((pendingLoads & 0x10) != 0) {
            GameMidlet.saveRecord("");
            pendingLoads &= ~0x10;
            GameMidlet.loadStats[1]++;
        } else if ((pendingLoads & 8) != 0) {
            resetProgress();
            GameMidlet.loadRecord("");
            GameMidlet.applyStat();
            pendingLoads &= ~8;
            GameMidlet.loadStats[1]++;
        } else if ((pendingLoads & 4) != 0) {
            GameMidlet.loadRecord("");
            pendingLoads &= ~4;
            GameMidlet.loadStats[1]++;
        } else if ((pendingLoads & 0x20) != 0) {
            if (loadTrack(0) == 0) {
                pendingLoads &= ~0x20;
            }
            GameMidlet.loadStats[1] += 30;
        } else if ((pendingLoads & 0x80) != 0) {
            if (loadNoise(0) == 0) {
                pendingLoads &= ~0x80;
            }
            GameMidlet.loadStats[1] += 30;
        } else if ((pendingLoads & 0x200) != 0) {
            resetProgress();
            resetSettings();
            GameMidlet.loadRecord("");
            GameMidlet.loadRecord("");
            pendingLoads &= ~0x200;
            GameMidlet.loadStats[1]++;
        }
        if (pendingLoads == 0) {
            return true;
        }
        return false;
    }

    /**
     * Queues the low 24 bits of loadRequest and estimates the total work: one per bit, plus
     * loadTrack(1) * 30 - 29 for the track. That is 61 when nothing is loaded, since loadTrack(1)
     * only counts stages and returns 3; the noise image works the same way. Unload requests run at
     * once, take back their count and leave pendingLoads, so loadNext never sees them.
     */
    public final int startLoading() {
        int steps = 0;
        loadBar = 0;
        int requested;
        if ((requested = loadRequest & 0xffffff) != 0) {
            pendingLoads |= requested;
            steps = 0 + GameMidlet.bitCount(requested);
        }
        if ((loadRequest & 0x20) != 0) {
            steps += loadTrack(1) * 30 - 29;
        }
        if ((loadRequest & 0x40) != 0) {
            unloadTrack(0);
            steps--;
        }
        if ((loadRequest & 0x80) != 0) {
            steps += loadNoise(1) * 30 - 29;
        }
        if ((loadRequest & 0x100) != 0) {
            unloadNoise(0);
            steps--;
        }
        if ((pendingLoads & 0x140) != 0) {
            pendingLoads &= ~0x140;
        }
        return steps;
    }

    /**
     * When loadResources reports completion, clears the request, sets the bar and queues item 64.
     */
    public final void onLoadEvent(int event) {
        if (GameMidlet.loadResources(event)) {
            loadRequest = 0;
            loadBar = 69;
            GameMidlet.queueItem(64);
        }
    }
}
