/*
 * Runs the core of a Nokia MIDlet racing game as an abstract base whose subclass, AppTHQjuiced2,
 * supplies the game screens, with nearly all state kept in static fields. resumeApp loads the
 * table database from "/db" and enters handler 6. A loader thread then reads fonts, sprite
 * definitions, the sound index and the string index, and updateLoading later streams in the
 * pixels, sounds and strings a handler's mask selects, through one shared stream. Keys become
 * triggers, looked up per handler in table 4. A trigger's command packs a condition, an action run
 * by runAction and an op that switches handlers or runs a conditional chain. Drawing nests
 * translated, clipped frames that are reset on each paint, builds sprites as in-memory PNG images
 * and lays out text with bitmap fonts.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The subclass supplies the text and margin hooks declared at the end. run() serves the loader
 * threads that startThread creates with app as their Runnable.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * Milliseconds between TickTask runs, and also the time budget of one blocking updateLoading
     * call.
     */
    public static int timerPeriod = 60;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQjuiced2 app;
    /**
     * pressKey, releaseKey, pause and resume, frame counting, renderLocked and the final trigger
     * of loadAll all hold this monitor, so key bits and handler state cannot change in the middle
     * of an update or a paint.
     */
    public static final Object lock = new Object();
    /**
     * Set by render at the start of a paint and cleared by clearGraphics at the end of
     * renderState, so the frame stack and drawText work only during a paint.
     */
    public static Graphics graphics;
    public static int viewW;
    public static int viewH;
    /**
     * Sum of the shifts of the frames now pushed; pushFrame subtracts it to turn a frame's
     * absolute position into the current translated space.
     */
    public static int offX;
    public static int offY;

    // six ints per frame: left, top, shiftX, shiftY, width, height
    private static int[] stack = new int[72];
    /**
     * resetStack puts two base ints (screen width and height) at the bottom, so the stack holds 2
     * + 6n ints for n frames and its 72 ints allow at most 11 nested frames. popFrame reads the
     * parent's size from the two ints under the frame it removes.
     */
    private static int stackTop;

    /**
     * Byte position in "/audio" of each slot's size field, recorded by loadSounds so that
     * loadSoundStep can skip straight to it.
     */
    public static final int[] soundOffsets = new int[3];
    public static final Object[] sounds = new Object[3];
    /**
     * -2 marks a slot absent from the file, -1 a slot with its own data, and any other value is
     * the index of the slot whose Sound object this slot reuses.
     */
    public static final int[] soundOwners = new int[3];
    /**
     * Looping slot to start when deferral ends, or -1 for none; set by playSlot and stopAndResume
     * and consumed by flushDeferred.
     */
    public static int pendingSoundSlot = -1;
    /**
     * Bit 1 marks music and bit 2 marks looping; loadSounds ORs the looping bit in from the file's
     * separate looping flag.
     */
    private static final byte[] soundFlags = new byte[3];
    /**
     * Music plays only while this is set and effects only while soundPref is set, and both also
     * need a volume above zero; see soundWanted.
     */
    private static boolean soundEnabled = true;
    private static boolean soundPref = true;
    private static int currentSound = -1;
    private static Object currentSoundObj;
    private static boolean soundsLoaded;
    /**
     * True while the game is paused: playSlot then records looping slots in pendingSoundSlot
     * instead of playing them.
     */
    private static boolean soundDeferred;
    private static int volume = 1;
    /**
     * Volume that setHasVolume(true) restores after setHasVolume(false) has zeroed volume.
     */
    private static int lastVolume = 1;

    public static final String[] strings = new String[191];
    /**
     * Byte position of each string record in the locale file. 0 means the id has no record, since
     * records start after a 5-byte header.
     */
    private static final int[] stringOffsets = new int[191];
    public static final int[] sinTable = new int[91];
    /**
     * Progress counters: [0] is the number of load steps expected and [1] the number done so far.
     */
    public static int[] loadStats = new int[2];
    /**
     * Shared scratch for whole-resource reads, record-store data and every generated PNG, so none
     * of these can exceed 3940 bytes.
     */
    public static final byte[] fileBuffer = new byte[3940];
    /**
     * The single open stream of step-wise loading. Images, sounds and strings use it in turn; each
     * closes it and sets it to null when its pass ends, so the next pass reopens its own file.
     */
    public static DataInputStream stream;
    /**
     * Bit set chosen by updateLoading. A string, image or sound loads when its mask in database
     * tables 5, 6 or 7 shares a bit with it.
     */
    public static int loadMask;
    /**
     * Shared cursor of the current load pass: outfit index, sound slot or string id.
     */
    public static int loadIndex;
    /**
     * Bytes already consumed from stream, so that skipBytes(offset - streamPos) lands on the next
     * wanted record.
     */
    public static int streamPos;
    /**
     * Images whose ids lie in rangeFrom..rangeTo load whatever their mask (see hasImageFor).
     * loadResources passes -1 and -1, which selects no id.
     */
    public static int rangeFrom;
    public static int rangeTo;
    private static boolean stringsDone;
    private static boolean imagesDone;
    private static boolean soundsDone;
    private static boolean resourcesReady;
    private static long startTime;
    private static boolean loadStarted = false;
    /**
     * Set by markDirty to make updateLoading recount all resources even when the mask and range
     * have not changed.
     */
    private static boolean forceLoad;

    /**
     * Per sprite id: 9 header bytes, a set count, 4 bytes per animation set, a 2-byte frame count,
     * then a 2-byte outfit index per frame. loadOutfits fills at most these 16 ids.
     */
    private static byte[][] imageData = new byte[16][];
    /**
     * Per outfit, 6 bytes: [0..1] palette index, [2] transform, [3..4] pixel group, [5] filter id.
     */
    private static byte[][] outfitData;
    private static byte[][] palettes;
    private static Image[] images;
    /**
     * 1 when a sprite selected for loading uses the outfit; rebuilt by each countLoadedImages.
     */
    private static byte[] imageFlags;
    private static int outfitCount;
    // true while the pixel data of the current group has not been read
    private static boolean imagesDirty;
    /**
     * Size of the pixel group read most recently from "/images".
     */
    private static int frameW;
    private static int frameH;
    /**
     * Indexed pixels of the current group; later outfits of the same group reuse them instead of
     * reading them again.
     */
    private static byte[] imageBuf;
    /**
     * True while imageBuf holds the current group's pixels; cleared whenever loadImageOne moves
     * into a new group.
     */
    private static boolean imageReady;

    private static byte[][] fontData;
    /**
     * Per font: byte 0 is 1 for a bitmap font; the later bytes hold the metrics that the font
     * methods below read.
     */
    private static byte[][] fontInfo = new byte[2][];
    private static Font[] fonts = new Font[2];

    /**
     * Hex digits typed after '*', or -1 when no code is being collected.
     */
    private static int keyBuf = -1;
    /**
     * Game actions from mapKey, one bit per action number.
     */
    private static long keysDown;
    /**
     * Game actions released in the same frame as they were pressed; clearKeyReleases clears them
     * after the update has seen them.
     */
    private static long keysReleasedPending;
    /**
     * Raw key codes 0..63 that are held down; keysHeldExt holds negative codes by their magnitude.
     */
    private static long keysHeld;
    private static long keysHeldExt;
    /**
     * Raw codes released in the same frame as they were pressed, waiting for clearKeyReleases.
     */
    private static long keysPressed;
    private static long keysPressedExt;
    /**
     * Clock time of the last press; lastKeyAfter holds the clock time of the last release.
     */
    private static int lastKey;
    private static int lastKeyAfter;
    /**
     * frameCount at the last press, which releaseKey uses to detect a release within the same
     * frame.
     */
    private static int lastStamp;

    /**
     * Tables from "/db", stored row-major with dbCols[t] values per row; read through dbValue.
     */
    public static int[][] dbRows;
    public static int[] dbCols;
    private static int[] atanTable;

    private Timer timer;
    private TickTask tickTask;

    private static final Hud[] huds = new Hud[5];
    /**
     * Character count of each line from layoutLines, with -1 after the last line.
     */
    private static short[] shortWidths = new short[20];
    /**
     * Widest line measured by lineBreak; lineBreak only raises it and never resets it.
     */
    private static int maxWidth;

    public static int[] crcTable;
    private static int adlerInit;
    private static int adlerLow;
    private static int adlerHigh;

    /**
     * Selections kept for handlers 29, 32 and 36 in place of the per-handler list selection.
     */
    public static int optionIndex;
    public static int modeIndex;
    public static int selectedRow;

    /**
     * Thread started for each slot; run() finds its own slot here and clears it when done.
     */
    private static Thread[] threads = new Thread[3];
    private static Image[] splashImages;
    private static int splashFrame;
    private static int splashTime;
    public static int frameCount;
    /**
     * 0 before startup, 1 running, 2 paused. It is volatile because the timer thread reads it as
     * well.
     */
    public static volatile int state = 0;
    private static boolean pauseBlocked;

    /**
     * Bit i set means handler h offers item i; offerItems and itemsChanged read these masks.
     */
    private static long[] itemMasks = new long[41];
    /**
     * Selected list row per handler, kept when the game leaves the handler and comes back.
     */
    private static int[] selections = new int[41];
    private static final Clock clock = new Clock(null);
    private static int current = 0;
    /**
     * Trigger queued by queueItem and fired by runPendingItem on the next key press or after the
     * next paint.
     */
    private static int pendingItem = -1;
    /**
     * Item placed in each soft-key slot type 0..5, or -128 when the slot is empty.
     */
    private static int[] quickSlots = new int[6];
    /**
     * Items of type 2 shown as list rows, with slotCount of them in use.
     */
    private static int[] listItems = new int[16];
    private static int slotCount;
    private static int handlerStart;
    /**
     * Clock time at which trigger 59 fires; Integer.MAX_VALUE means no timeout.
     */
    private static int handlerTimeout = Integer.MAX_VALUE;
    /**
     * Time taken at the start of renderState and compared with handlerTimeout in updateHandler.
     */
    private static int frameTime;
    private static boolean redrawPending;
    private static boolean fullRedrawPending;
    /**
     * fullRedraw is true only while renderState draws a pass that was requested as full; the
     * splash and other code read it through needsRedraw.
     */
    private static boolean fullRedraw;
    private static Hud currentHud;
    /**
     * Number of values and current value of a handler with update type 2; valueCount 0 turns the
     * vertical nudge in fireTrigger off.
     */
    private static int valueCount;
    private static int valueIndex;
    private static boolean lateActionDone;
    private static boolean threadStarted;
    /**
     * Set after the first paint of a handler, which lets updateHandler run its late action and
     * start its thread.
     */
    private static boolean firstFrameDrawn;
    /**
     * True inside switchHandler so that setStat, called from initHandler, does not rebuild slots
     * through applyStat.
     */
    private static boolean switchingHandler = false;
    /**
     * Item shown for the HUD's current selection, or -128; syncHudKey compares it with the HUD to
     * notice a change.
     */
    private static int hudKey = -128;
    /**
     * Indexed by target handler: the handler that opened it, which op -4 returns to.
     */
    private static int[] previousHandler = new int[41];

    // sine table in 16.16 fixed point, built by stepping a rotation
    static {
        // sin and cos carry 24 fraction bits, so 16777216 stands for 1.0. Each pass turns the pair
        // by one table step with a small damping term, then stores sin shifted down 8 bits into
        // the 16 fraction bits the table uses. sinTable[0] stays 0 and entries 1 to 90 are filled,
        // indexed by the degrees that sinScaled looks up.
        long sin = 0L;
        long cos = 16777216L;
        long damping = 2555L;
        long rotation = 292802L;
        for (int i = 0; i < 90; i++) {
            // Kept because cos is overwritten before the sin update needs its old value.
            long previousCos = cos;
            cos -= (damping * cos >> 24) + (rotation * sin >> 24);
            sin += (rotation * previousCos >> 24) - (damping * sin >> 24);
            sinTable[i + 1] = (int) (sin >> 8);
        }
    }

    /**
     * resumeApp calls this before any drawing or key mapping, since mapKey casts canvas and
     * playSlot and the loaders reach resources through app.
     */
    public static final void init(AppTHQjuiced2 application) {
        GameMidlet.app = application;
        display = Display.getDisplay(application);
        canvas = new GameCanvas();
    }

    /**
     * Returns the top frame's translation and size, packed as packFrame does. With no frame
     * pushed, stackTop is 2 and the whole 128 by 128 screen comes back.
     */
    public static final long topFrame() {
        int top;
        if ((top = stackTop) < 6) {
            return packFrame(0, 0, 128, 128);
        }
        return packFrame(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
    }

    public static final void pushFrame(long frame) {
        pushFrame(frame, 0, 0);
    }

    /**
     * The frame holds an absolute position, and subtracting offX and offY makes it relative to the
     * current origin. dx and dy move only the drawing origin: the offsets grow by x and y alone.
     * Example: offX 10, frame x 30, dx 5 gives x 20, a translation by 25, and offX 30.
     */
    public static final void pushFrame(long frame, int dx, int dy) {
        int h = (int) frame & 0xffff;
        int w = (int) (frame >> 16) & 0xffff;
        int y = ((int) (frame >> 32) & 0xffff) - offY;
        int x = ((int) (frame >> 48) & 0xffff) - offX;
        pushRaw(x + dx, y + dy, w, h, x, y);
    }

    /**
     * left and top are relative to the current origin and serve as both the translation and the
     * shift added to offX and offY.
     */
    public static final void pushRect(int left, int top, int w, int h) {
        pushRaw(left, top, w, h, left, top);
    }

    /**
     * Undoes pushRaw in reverse: it drops this frame's size, reads the shifts and translation,
     * then takes the parent's size from the two ints below. The clip becomes the whole parent view
     * through setClip, so a narrower clip the parent had set before the push is not brought back.
     * Each pop must match one push.
     */
    public static final void popFrame() {
        stackTop -= 2;
        int shiftY = stack[--stackTop];
        int shiftX = stack[--stackTop];
        int top = stack[--stackTop];
        int left = stack[--stackTop];
        int h = viewH = stack[stackTop - 1];
        int w = viewW = stack[stackTop - 2];
        graphics.translate(-left, -top);
        setClipRect(graphics, 0, 0, w, h);
        offX -= shiftX;
        offY -= shiftY;
    }

    /**
     * Fills the current view only, since viewW and viewH follow the frame stack.
     */
    public static final void fillScreen(int col) {
        graphics.setColor(col);
        fillRect(graphics, 0, 0, viewW, viewH);
    }

    /**
     * Finds the anchor point inside the current view, at the right edge, the centre or the font's
     * baseline, and leaves the final offset to drawText with the same anchor. Example: viewW 100
     * with HCENTER gives fx 50. Null text draws nothing and returns 0.
     */
    public static final int drawTextAligned(int fontId, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int fx = 0;
        int fy = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            fx += viewW;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            fx += viewW >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            fy += viewH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            fy += viewH >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            fy += baselineOf(fontId);
        }
        return drawText(fontId, text, fx, fy, anchor);
    }

    /**
     * Packs 16 bits each of x, y, width and height, in that order from the top; frameWidth,
     * frameHeight and pushFrame unpack them.
     */
    public static final long packFrame(int sx, int sy, int w, int h) {
        return (long) sx << 48 | (long) sy << 32 | w << 16 | h;
    }

    public static final int frameWidth(long frame) {
        return (int) (frame >> 16) & 0xffff;
    }

    public static final int frameHeight(long frame) {
        return (int) frame & 0xffff;
    }

    /**
     * Each paint starts from a fresh stack, so frames left over from an earlier pass cannot shift
     * this one. While paused the screen is first cleared to black.
     */
    public static void render(Graphics g) {
        graphics = g;
        resetStack();
        if (isPaused()) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 128, 128);
        }
    }

    public static void clearGraphics() {
        graphics = null;
    }

    /**
     * Uses clipRect, which intersects with the current clip, so a nested frame never draws outside
     * its parent.
     */
    private static final void pushRaw(int left, int top, int w, int h, int shiftX, int shiftY) {
        stack[stackTop++] = left;
        stack[stackTop++] = top;
        stack[stackTop++] = shiftX;
        stack[stackTop++] = shiftY;
        stack[stackTop++] = w;
        viewW = w;
        stack[stackTop++] = h;
        viewH = h;
        graphics.translate(left, top);
        clipRect(graphics, 0, 0, w, h);
        offX += shiftX;
        offY += shiftY;
    }

    /**
     * Pushes only the base size pair, with no translation, so topFrame sees no frame and popFrame
     * of the first frame finds 128 by 128.
     */
    private static final void resetStack() {
        stackTop = 0;
        offX = 0;
        offY = 0;
        stack[stackTop++] = 128;
        viewW = 128;
        stack[stackTop++] = 128;
        viewH = 128;
    }

    public static final void playSoundSlot(int slot) {
        playSlot(slot);
    }

    public static final void stopSoundAll() {
        stopSound();
    }

    /**
     * Returns the volume while sound is on, else 0; runAction 23 uses 0 to decide between turning
     * sound on and off.
     */
    public static final int getSoundState() {
        if (isSoundOn()) {
            return volumeLevel();
        }
        return 0;
    }

    /**
     * Any nonzero value turns sound on and sets it as the volume; 0 turns it off and zeroes the
     * volume.
     */
    public static final void setSoundVolume(int v) {
        setSoundOn(v != 0);
        setVolume(v);
    }

    public static boolean isLoadingDisabled() {
        return false;
    }

    /**
     * Also clears pendingSoundSlot, so a stop during a pause cancels the resume too.
     */
    public static final void stopSound() {
        if (currentSoundObj != null) {
            stopSoundObj(currentSoundObj);
            currentSoundObj = null;
        }
        pendingSoundSlot = -1;
        currentSound = -1;
    }

    /**
     * Does nothing for a slot without data. A music slot that is already playing is left alone. If
     * the current music uses the same Sound object and is playing, only currentSound is
     * relabelled, so the music does not restart. Otherwise the current sound stops. While
     * deferred, only a looping slot is remembered; else the slot becomes current and plays only if
     * soundWanted allows it.
     */
    public static final void playSlot(int slot) {
        if (soundObj(slot) == null) {
            return;
        }
        if (isMusic(slot)) {
            if (soundPlaying(slot)) {
                return;
            }
            if (currentSound != -1 && sounds[slot] == sounds[currentSound] && soundPlaying(currentSound)
                    && isMusic(currentSound)) {
                currentSound = slot;
                return;
            }
        }
        stopSound();
        if (soundDeferred) {
            if (isLooping(slot)) {
                pendingSoundSlot = slot;
            }
            return;
        }
        currentSound = slot;
        if (!soundWanted(slot)) {
            return;
        }
        currentSoundObj = playSoundObj(slot);
    }

    public static final int volumeLevel() {
        return volume;
    }

    /**
     * Only stores the value; setSoundOn and setHasVolume run restartSound to apply it.
     */
    public static final void setVolume(int v) {
        if (volume == v) {
            return;
        }
        volume = v;
    }

    public static final boolean isMusic(int slot) {
        if ((soundFlags[slot] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isLooping(int slot) {
        if ((soundFlags[slot] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Turning sound on while the volume is 0 sets volume 1 so that the change can be heard.
     * restartSound then restarts or stops the current sound to match.
     */
    public static final void setSoundOn(boolean on) {
        if (on != soundEnabled) {
            if (on && getSoundState() == 0) {
                volume = 1;
            }
            soundEnabled = on;
            restartSound();
        }
    }

    /**
     * Sets both the music and the effect switch. Turning off keeps the old volume in lastVolume
     * (unless it is already 0) and zeroes it; turning on restores lastVolume.
     */
    public static final void setHasVolume(boolean has) {
        if (has != hasVolume()) {
            soundEnabled = has;
            soundPref = has;
            if (has) {
                volume = lastVolume;
            } else {
                if (volume != 0) {
                    lastVolume = volume;
                }
                volume = 0;
            }
            restartSound();
        }
    }

    public static final boolean isSoundOn() {
        if (hasVolume() && soundEnabled) {
            return true;
        }
        return false;
    }

    public static final boolean hasVolume() {
        if (volume > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the "/audio" index: 3 skipped bytes and a count, then per slot a present flag and, if
     * present, a looping flag, a flags byte and an owner byte. A slot with owner -1 also has a
     * 2-byte size and its data, which is skipped here and read later by loadSoundStep. A missing
     * file returns before soundsLoaded is set.
     */
    public static final void loadSounds() {
        for (int i = 0; i < 3; i++) {
            soundOwners[i] = -2;
        }
        InputStream in = null;
        try {
            if ((in = app.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }
            DataInputStream din = new DataInputStream(in);
            din.skipBytes(3);
            int count = din.readUnsignedByte();
            // pos mirrors the bytes read: 3 skipped plus the count byte.
            int pos = 4;
            for (int i = 0; i < count; i++) {
                pos++;
                if (din.readBoolean()) {
                    boolean looping = din.readBoolean();
                    int flags = din.readUnsignedByte();
                    soundFlags[i] = (byte) (flags | (looping ? 2 : 0));
                    byte owner = din.readByte();
                    pos += 3;
                    // Records the position of the size field, which only slots with owner -1 have.
                    soundOffsets[i] = pos;
                    if (owner == -1) {
                        int size = din.readUnsignedShort();
                        din.skipBytes(size);
                        pos += 2 + size;
                    } else {
                        // A sharing slot has no data of its own in the file and points at its
                        // owner's object.
                        sounds[i] = sounds[owner];
                    }
                    soundOwners[i] = owner;
                }
            }
            din.close();
        } catch (Exception e) {
        }
        soundsLoaded = true;
    }

    /**
     * Counts the load steps still needed, starting at 1 for the closing step that loadSoundStep
     * counts at the end. A wanted owner first borrows an already loaded object from a slot that
     * shares it and is counted only if still empty. An unwanted owner is cleared together with
     * every slot that shares it.
     */
    public static final int countLoadedSounds() {
        int count = 1;
        for (int i = 0; i < 3; i++) {
            if (soundNeedsLoad(i)) {
                for (int j = i + 1; j < 3; j++) {
                    if (soundOwners[j] == i && sounds[j] != null) {
                        sounds[i] = sounds[j];
                        break;
                    }
                }
                if (sounds[i] == null) {
                    count++;
                }
            } else {
                clearSound(i);
                for (int j = i + 1; j < 3; j++) {
                    if (soundOwners[j] == i) {
                        clearSound(j);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Opens "/audio" only when no other pass holds the stream, so the image pass must have closed
     * it first.
     */
    public static final void beginSoundLoad() {
        if (stream == null) {
            stream = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
            streamPos = 0;
            loadIndex = 0;
        }
    }

    /**
     * Loads at most one slot per call. A failure skips the loadIndex increment, so the next call
     * tries the same slot again.
     */
    public static final boolean loadSoundStep() {
        if (loadIndex < 3) {
            try {
                if (soundNeedsLoad(loadIndex) && sounds[loadIndex] == null) {
                    stream.skipBytes(soundOffsets[loadIndex] - streamPos);
                    int size = stream.readUnsignedShort();
                    sounds[loadIndex] = readSound(stream, size);
                    streamPos = soundOffsets[loadIndex] + 2 + size;
                    loadStats[1]++;
                }
                loadIndex++;
            } catch (Exception e) {
            }
        }
        if (loadIndex == 3) {
            closeStream();
            // Runs from the last slot down so that a wanted sharing slot takes its owner's object
            // before an unwanted owner at a lower index is cleared.
            for (int i = 2; i >= 0; i--) {
                if ((dbValue(7, i, 0) & loadMask) == 0) {
                    if (soundOwners[i] == -1) {
                        clearSound(i);
                    }
                } else if (soundOwners[i] >= 0) {
                    sounds[i] = sounds[soundOwners[i]];
                }
            }
            // Counts the closing step that countLoadedSounds reserved with its starting count of
            // 1.
            loadStats[1]++;
            return true;
        }
        return false;
    }

    public static final Object soundObj(int slot) {
        return sounds[slot];
    }

    public static final void clearSound(int slot) {
        sounds[slot] = null;
    }

    /**
     * Pause path: remembers the current slot in pendingSoundSlot, stops it and defers all play.
     * Before the sounds are loaded with nothing playing, it only sets the deferral.
     */
    public static final void stopAndResume() {
        if (!soundsLoaded && currentSound == -1) {
            soundDeferred = true;
            return;
        }
        int slot = currentSound;
        stopSound();
        if (slot != -1) {
            pendingSoundSlot = slot;
        }
        soundDeferred = true;
    }

    /**
     * Resume path: if no pause deferred play, it first captures and stops the current sound as a
     * pause would, then plays the remembered slot.
     */
    public static final void flushDeferred() {
        if (!soundsLoaded) {
            soundDeferred = false;
            return;
        }
        if (!soundDeferred) {
            stopAndResume();
        }
        soundDeferred = false;
        if (pendingSoundSlot != -1) {
            playSlot(pendingSoundSlot);
        }
        pendingSoundSlot = -1;
    }

    /**
     * incrementFrame calls this each frame. A looping sound that has stopped by itself while it is
     * still wanted is started again.
     */
    public static void restartIfNeeded() {
        if (currentSound == -1) {
            return;
        }
        try {
            if (soundWanted(currentSound) && isLooping(currentSound) && !isSoundPlaying(currentSoundObj)) {
                restartSound();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies a sound setting change. A wanted looping sound is restarted from scratch and a
     * wanted one-shot is left alone. An unwanted one is stopped, but currentSound is kept so that
     * a later change can restart it.
     */
    public static final void restartSound() {
        if (currentSound == -1) {
            return;
        }
        if (soundWanted(currentSound)) {
            if (isLooping(currentSound)) {
                int slot = currentSound;
                stopSound();
                playSlot(slot);
            }
        } else if (currentSoundObj != null) {
            stopSoundObj(currentSoundObj);
            currentSoundObj = null;
        }
    }

    /**
     * An owner slot needs its data when its own mask or the mask of any slot sharing it matches
     * loadMask; a sharing slot returns false because it never loads data itself.
     */
    private static boolean soundNeedsLoad(int slot) {
        if (soundOwners[slot] == -1) {
            if ((dbValue(7, slot, 0) & loadMask) != 0) {
                return true;
            }
            for (int i = slot + 1; i < 3; i++) {
                if (soundOwners[i] == slot && (dbValue(7, i, 0) & loadMask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
    }

    /**
     * A looping slot counts as playing as long as it is the current object, without asking the
     * device; a one-shot is asked for its state.
     */
    private static final boolean soundPlaying(int slot) {
        if (currentSound == slot && currentSoundObj != null) {
            if (isLooping(slot)) {
                return true;
            }
            if (isSoundPlaying(currentSoundObj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Music follows soundEnabled and effects follow soundPref, and both need a volume above zero.
     */
    private static final boolean soundWanted(int slot) {
        if (!hasVolume()) {
            return false;
        }
        if (isMusic(slot)) {
            return soundEnabled;
        }
        return soundPref;
    }

    public static void loadAudio() {
        loadSounds();
    }

    /**
     * Format 1 is the tone-sequence format of Nokia's Sound class. On failure null comes back, the
     * slot stays empty and the next recount counts it again.
     */
    public static Object readSound(DataInputStream in, int size) {
        try {
            byte[] buf = new byte[size];
            readFully(in, buf, 0, size);
            return new Sound(buf, 1);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object playSoundObj(int slot) {
        Sound s;
        if ((s = (Sound) soundObj(slot)) != null) {
            // 0 plays the sound in an endless loop
            s.play(isLooping(slot) ? 0 : 1);
        }
        return s;
    }

    public static void stopSoundObj(Object sound) {
        ((Sound) sound).stop();
    }

    /**
     * State 0 is Nokia Sound's playing state.
     */
    public static boolean isSoundPlaying(Object sound) {
        if (((Sound) sound).getState() == 0) {
            return true;
        }
        return false;
    }

    /**
     * A negative index gives null without an array read, which handler 1 uses through
     * getString(-1).
     */
    public static final String getString(int index) {
        if (index < 0) {
            return null;
        }
        return strings[index];
    }

    /**
     * Item labels start at string 24, so item n is labelled by string 24 + n.
     */
    public static final String getStringAt(int slot) {
        return strings[24 + slot];
    }

    /**
     * Reads only the record positions of the locale file: 3 header bytes and a 2-byte count, then
     * per record an id, a 2-byte size and size bytes, which are skipped. pos starts at 5 for the
     * header, and each offset points at the size field that loadStringStep reads again.
     */
    public static final void loadStringIndex() {
        try {
            DataInputStream in = new DataInputStream(app.getClass().getResourceAsStream("/" + getLocale()));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            int count = in.readUnsignedShort();
            int pos = 5;
            for (int i = 0; i < count; i++) {
                int id = in.readUnsignedShort();
                pos += 2;
                stringOffsets[id] = pos;
                int size = in.readUnsignedShort();
                in.skipBytes(size);
                pos += 2 + size;
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Counts wanted strings that have a record and are not loaded yet; strings not in the mask are
     * dropped so their memory can be freed.
     */
    public static final int countLoadedStrings() {
        int count = 0;
        for (int i = 0; i < 191; i++) {
            if ((dbValue(5, i, 0) & loadMask) != 0) {
                if (strings[i] == null && stringOffsets[i] != 0) {
                    count++;
                }
            } else {
                strings[i] = null;
            }
        }
        return count;
    }

    /**
     * Starts at -1 so that advanceStringIndex moves to the first wanted id with a record.
     */
    public static final void beginStringLoad() {
        if (stream == null) {
            stream = new DataInputStream(app.getClass().getResourceAsStream("/" + getLocale()));
            streamPos = 0;
            loadIndex = -1;
            advanceStringIndex();
        }
    }

    /**
     * Decodes modified UTF-8 of up to three bytes per char, counting down the byte length. Bytes
     * are sign-extended into the char, but each test and each merge masks the high bits away.
     * Example: C3 A9 gives (3 << 6) | 0x29 = 233.
     */
    private static final String readUtf(DataInputStream in) throws IOException {
        int size = in.readShort();
        StringBuffer buf = new StringBuffer(size);
        while (size-- > 0) {
            char c = (char) in.readByte();
            if ((c & 0x80) != 0) {
                if ((c & 0xe0) == 0xc0) {
                    c = (char) ((c & 0x1f) << 6 | in.readByte() & 0x3f);
                    size--;
                } else {
                    c = (char) ((c & 0x0f) << 12 | (in.readByte() & 0x3f) << 6 | in.readByte() & 0x3f);
                    size -= 2;
                }
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Loops until one string is read, so each call costs one string and any skips before it. A
     * record holds an outer size and then the string with its own 2-byte length, which size
     * covers, so streamPos lands after both. Loaded strings are skipped by size.
     */
    public static final boolean loadStringStep() {
        boolean loaded = false;
        while (loadIndex < 191 && !loaded) {
            try {
                stream.skipBytes(stringOffsets[loadIndex] - streamPos);
                int size = stream.readUnsignedShort();
                if (strings[loadIndex] == null) {
                    strings[loadIndex] = readUtf(stream);
                    loadStats[1]++;
                    loaded = true;
                } else {
                    stream.skipBytes(size);
                }
                streamPos = stringOffsets[loadIndex] + 2 + size;
                advanceStringIndex();
            } catch (Exception e) {
            }
        }
        if (loadIndex == 191) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
            return true;
        }
        return false;
    }

    /**
     * Skips ids whose mask misses loadMask or that have no record; reaching 191 ends the pass.
     */
    private static void advanceStringIndex() {
        loadIndex++;
        while (loadIndex < 191 && ((dbValue(5, loadIndex, 0) & loadMask) == 0 || stringOffsets[loadIndex] == 0)) {
            loadIndex++;
        }
    }

    public static final int signOf(int x) {
        if (x == 0) {
            return 0;
        }
        if (x < 0) {
            return -1;
        }
        return 1;
    }

    public static final int absOf(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    public static final int maxOf(int a, int b) {
        return a > b ? a : b;
    }

    public static final int minOf(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Clamps a to the range b..c; example clampOf(12, 0, 10) is 10.
     */
    public static final int clampOf(int a, int b, int c) {
        return a < b ? b : (a > c ? c : a);
    }

    /**
     * Digit-by-digit integer square root that returns the floor. Starting from 1 << 28, the
     * largest power of four an int holds, it covers every non-negative int; example isqrt(10) is
     * 3.
     */
    public static final int isqrt(int n) {
        int num = n;
        int res = 0;
        for (int bit = 1 << 28; bit != 0; bit >>= 2) {
            int test = res + bit;
            res >>= 1;
            if (test <= num) {
                num -= test;
                res += bit;
            }
        }
        return res;
    }

    /**
     * Reuses the sine lookup a quarter turn on, with the same scaling by factor.
     */
    public static int cosScaled(int angle, int factor) {
        return sinScaled(angle + 90, factor);
    }

    /**
     * Folds any angle, negative ones included, into 0..359 and reads the quarter table mirrored
     * and negated per quadrant. Example: -30 becomes 330, case 3, -sinTable[30]. The 16.16 table
     * value times factor, shifted back 16 bits, gives sin times factor.
     */
    public static final int sinScaled(int angle, int factor) {
        int a = angle % 360;
        long out = 0;
        if (a < 0) {
            a = 360 + a;
        }
        switch (a / 90) {
            case 0:
                out = sinTable[a];
                break;
            case 1:
                out = sinTable[180 - a];
                break;
            case 2:
                out = -sinTable[a - 180];
                break;
            case 3:
                out = -sinTable[360 - a];
                break;
            default:
                break;
        }
        return (int) (out * factor >> 16);
    }

    /**
     * Takes the clock's random stream, made positive, modulo val.
     */
    public static final int randomBelow(int val) {
        return absOf(Clock.nextRandom()) % val;
    }

    /**
     * Keeps only the low 8 bits of each char.
     */
    public static final byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            b[i] = (byte) (0xff & s.charAt(i));
        }
        return b;
    }

    // replaces "{<number>}" with value
    public static final void replaceTokens(StringBuffer b, int number, String value) {
        for (int i = 0; i < b.length(); i++) {
            if (b.charAt(i) == '{') {
                int num = 0;
                int j = i + 1;
                // Looks at most three positions past '{', so the '}' must come within them: "{12}"
                // matches and "{123}" does not. Example: "{1} of {2}" with number 2 and value "5"
                // becomes "{1} of 5".
                while (j < i + 4 && j < b.length()) {
                    int k;
                    if ((k = b.charAt(j) - '0') >= 0 && k < 10) {
                        num = num * 10 + k;
                        j++;
                        continue;
                    }
                    if (k == '}' - '0' && num == number) {
                        j++;
                        b.delete(i, j);
                        b.insert(i, value);
                        // Moves past the inserted text so that a replacement is not scanned again.
                        i += value.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Tests all 32 bits, the mask stopping when it shifts out to 0, so negative values count their
     * sign bit too.
     */
    public static final int bitCount(int v) {
        int count = 0;
        for (int i = 1; i != 0; i <<= 1) {
            if ((v & i) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Bit 2 gives +1 and bit 8 gives -1, so both bits together give 0; dirY uses bit 4 for +1 and
     * bit 1 for -1.
     */
    public static final int dirX(int dirs) {
        return ((dirs & 2) == 0 ? 0 : 1) + ((dirs & 8) == 0 ? 0 : -1);
    }

    public static final int dirY(int dirs) {
        return ((dirs & 4) == 0 ? 0 : 1) + ((dirs & 1) == 0 ? 0 : -1);
    }

    /**
     * x sits in the high 32 bits and y in the low 32; masking y keeps its sign from spreading into
     * x.
     */
    public static long pack(int x, int y) {
        return (long) x << 32 | y & 0xffffffffL;
    }

    public static int hiPart(long vector) {
        return (int) (vector >> 32);
    }

    public static int loPart(long vector) {
        return (int) vector;
    }

    /**
     * Adds the halves as separate ints and masks the low sum, so a carry out of y never reaches x.
     * Example: pack(1, -1) plus pack(0, 1) gives pack(1, 0).
     */
    public static long addPacked(long vectorA, long vectorB) {
        return (long) ((int) (vectorA >> 32) + (int) (vectorB >> 32)) << 32
                | (int) vectorA + (int) vectorB & 0xffffffffL;
    }

    public static long subPacked(long vectorA, long vectorB) {
        return (long) ((int) (vectorA >> 32) - (int) (vectorB >> 32)) << 32
                | (int) vectorA - (int) vectorB & 0xffffffffL;
    }

    /**
     * Both halves are 12-bit fixed point, so each product is shifted back by 12 bits.
     */
    public static int dotPacked(long vectorA, long vectorB) {
        return mulFixed(hiPart(vectorA), hiPart(vectorB)) + mulFixed(loPart(vectorA), loPart(vectorB));
    }

    /**
     * Returns degrees 0..359, with +y at 90. Each octant calls arctan with the smaller component
     * over the larger, so the ratio stays within 0..1 where the table is defined. Axis cases are
     * answered directly; (0, 0) gives 270. Example: (-3, 4) gives 90 + arctan(3/4).
     */
    public static final int angleOf(long vector) {
        int x = hiPart(vector);
        int y = loPart(vector);
        if (x == 0) {
            if (y > 0) {
                return 90;
            }
            return 270;
        }
        if (y == 0) {
            if (x > 0) {
                return 0;
            }
            return 180;
        }
        int ax = absOf(x);
        int ay = absOf(y);
        if (x > 0) {
            if (y > 0) {
                if (ax > ay) {
                    return arctan(divFixed(ay, ax));
                }
                return 90 - arctan(divFixed(ax, ay));
            }
            if (ax > ay) {
                return 360 - arctan(divFixed(ay, ax));
            }
            return 270 + arctan(divFixed(ax, ay));
        }
        if (y > 0) {
            if (ax > ay) {
                return 180 - arctan(divFixed(ay, ax));
            }
            return 90 + arctan(divFixed(ax, ay));
        }
        if (ax > ay) {
            return 180 + arctan(divFixed(ay, ax));
        }
        return 270 - arctan(divFixed(ax, ay));
    }

    /**
     * Loads with no image id range and no garbage collection, blocking for up to timerPeriod ms
     * per call; callers repeat it each frame until it returns true.
     */
    public static final boolean loadResources(int mask) {
        return updateLoading(mask, -1, -1, true, false);
    }

    public static final int getLoadMask() {
        return loadMask;
    }

    public static final void markDirty() {
        forceLoad = true;
    }

    /**
     * One read call: the returned count, at most 3940, is what callers use, so a resource longer
     * than the buffer is cut short. A failure returns 0.
     */
    public static final int readResource(String name) {
        int count = 0;
        try {
            DataInputStream in = new DataInputStream(app.getClass().getResourceAsStream(name));
            count = in.read(fileBuffer);
            in.close();
        } catch (Exception e) {
        }
        return count;
    }

    public static final int readFully(DataInputStream in, byte[] buffer, int offset, int length) throws Exception {
        in.readFully(buffer, offset, length);
        return length;
    }

    // Loads the resources selected by the mask step by step; true once all are loaded
    private static final boolean updateLoading(int mask, int from, int to, boolean block, boolean collect) {
        if (isLoadingDisabled()) {
            loadStats[0] = 1;
            loadStats[1] = 0;
            return false;
        }
        long now = Clock.millis();
        // On the first call of a load, the time is noted and app.startLoading reports its own
        // pending steps, which are counted separately from images, sounds and strings.
        if (!loadStarted) {
            startTime = now;
            int pending;
            resourcesReady = (pending = app.startLoading()) == 0;
            if (!resourcesReady) {
                loadStats[0] = pending;
                loadStats[1] = 0;
            }
            loadStarted = true;
        }
        // Same request as last time: keep stepping. Completion is held back until at least 1000 ms
        // after the start, so a short load still shows its progress.
        if (!forceLoad && mask == loadMask && from == rangeFrom && to == rangeTo) {
            if (stringsDone && imagesDone && soundsDone && resourcesReady) {
                if (now - startTime < 1000L) {
                    return false;
                }
                loadStarted = false;
                return true;
            }
            int period = timerPeriod;
            // Steps until nothing is left or the frame budget is spent; with block false, exactly
            // one step runs.
            while (stepLoad() && block && Clock.millis() - now < period) {
            }
            return false;
        }
        // New request: only recount and return false, so stepping starts on the next call.
        forceLoad = false;
        loadMask = mask;
        rangeFrom = from;
        rangeTo = to;
        if (resourcesReady) {
            loadStats[0] = 0;
            loadStats[1] = 0;
        }
        int ic;
        imagesDone = (ic = countLoadedImages()) == 0;
        int sc;
        soundsDone = (sc = countLoadedSounds()) == 0;
        int tc;
        stringsDone = (tc = countLoadedStrings()) == 0;
        // Adds to the total, so steps already counted for the app's own loading stay in it.
        loadStats[0] += ic + sc + tc;
        if (collect) {
            System.gc();
        }
        return false;
    }

    /**
     * Runs exactly one step, in the fixed order images, sounds, strings, then the app's own
     * loading. The order matters because the three resource passes share stream and loadIndex.
     * Returns false once everything is done.
     */
    private static boolean stepLoad() {
        if (!imagesDone) {
            imagesDone = loadImageStep();
            return true;
        }
        if (!soundsDone) {
            beginSoundLoad();
            soundsDone = loadSoundStep();
            return true;
        }
        if (!stringsDone) {
            beginStringLoad();
            stringsDone = loadStringStep();
            return true;
        }
        if (!resourcesReady) {
            resourcesReady = app.loadNext();
            return true;
        }
        return false;
    }

    public static final void drawImageRef(Graphics g, int id, int x, int y) {
        drawImageRef(g, id, x, y, 0);
    }

    public static final void drawImageRef(Graphics g, int id, int x, int y, int mode) {
        drawSprite(g, id, imageData[id], x, y, mode);
    }

    /**
     * Uses the sprite's anchor byte, a Graphics anchor, to move the point within a w by h box:
     * right or centre horizontally, bottom or centre vertically. drawSprite then anchors the image
     * there, so it lands right-aligned or centred in the box.
     */
    public static final void drawImageRef(Graphics g, int id, int x, int y, int w, int h, int mode) {
        byte cfg;
        if (((cfg = imageData[id][2]) & 8) > 0) {
            x += w;
        } else if ((cfg & 1) > 0) {
            x += w >> 1;
        }
        if ((cfg & 0x20) > 0) {
            y += h;
        } else if ((cfg & 2) > 0) {
            y += h >> 1;
        }
        drawSprite(g, id, imageData[id], x, y, mode);
    }

    public static final boolean hasImage(int id) {
        if (imageData[id] != null) {
            return true;
        }
        return false;
    }

    /**
     * Header bytes 6 and 7 hold the cell width and height as unsigned values.
     */
    public static final int imageW(int i) {
        return imageData[i][6] & 0xff;
    }

    public static final int imageH(int i) {
        return imageData[i][7] & 0xff;
    }

    /**
     * Maps the sprite's frame j to its outfit, whose decoded image is kept in images.
     */
    public static final Image getImage(int i, int j) {
        int fi = imageIndex(i, j);
        return images[fi];
    }

    /**
     * Reads "/outfits": 3 skipped bytes, the outfit count with 3 bytes each, the sprite
     * definitions, then the palettes of count times 3 RGB bytes. Only the definitions are read
     * here; pixels come later in loadImageStep. Any failure stops reading and keeps what was read.
     */
    public static final void loadOutfits() {
        try {
            DataInputStream din = new DataInputStream(app.getClass().getResourceAsStream("/outfits"));
            din.skipBytes(3);
            outfitCount = din.readUnsignedShort();
            outfitData = new byte[outfitCount][];
            imageFlags = new byte[outfitCount];
            images = new Image[outfitCount];
            for (int i = 0; i < outfitCount; i++) {
                byte[] b = new byte[6];
                // The 3 bytes fill positions 2..4, the transform and group; positions 0, 1 and 5
                // are filled from the sprite header below.
                readFully(din, b, 2, 3);
                outfitData[i] = b;
            }
            int count = din.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                byte[] header = new byte[9];
                readFully(din, header, 0, 9);
                byte setCount = din.readByte();
                byte[] sets = new byte[setCount << 2];
                readFully(din, sets, 0, setCount << 2);
                int frames = din.readUnsignedShort();
                byte[] indices = new byte[frames << 1];
                readFully(din, indices, 0, frames << 1);
                // Packs the parts back to back so that imageCount and imageIndex can find the
                // frame list after the sets.
                byte[] data = new byte[10 + (setCount << 2) + 2 + (frames << 1)];
                imageData[i] = data;
                System.arraycopy(header, 0, data, 0, 9);
                data[9] = setCount;
                System.arraycopy(sets, 0, data, 10, setCount << 2);
                data[10 + (setCount << 2)] = (byte) (frames >> 8);
                data[10 + (setCount << 2) + 1] = (byte) frames;
                System.arraycopy(indices, 0, data, 10 + (setCount << 2) + 2, frames << 1);
                // Each outfit a sprite uses gets the sprite's palette and filter; an outfit used
                // by several sprites keeps the values of the last one.
                int cnt = imageCount(i);
                for (int j = 0; j < cnt; j++) {
                    int fi = imageIndex(i, j);
                    outfitData[fi][0] = header[0];
                    outfitData[fi][1] = header[1];
                    outfitData[fi][5] = header[8];
                }
            }
            int paletteCount;
            palettes = new byte[paletteCount = din.readUnsignedShort()][];
            for (int i = 0; i < paletteCount; i++) {
                int size;
                byte[] b = new byte[size = din.readUnsignedShort() * 3];
                readFully(din, b, 0, size);
                palettes[i] = b;
            }
            din.close();
        } catch (Exception e) {
        }
    }

    /**
     * Marks each outfit used by a sprite that is selected, frees the images of the rest and counts
     * the marked ones not yet decoded. It resets loadIndex and marks the first group unread, so
     * the next pass starts at the top of "/images".
     */
    public static final int countLoadedImages() {
        int count = 0;
        for (int i = 0; i < outfitCount; i++) {
            imageFlags[i] = 0;
        }
        for (int id = 0; id < 16; id++) {
            if (hasImageFor(id)) {
                int cnt = imageCount(id);
                for (int i = 0; i < cnt; i++) {
                    int fi = imageIndex(id, i);
                    imageFlags[fi] = 1;
                }
            }
        }
        for (int i = 0; i < outfitCount; i++) {
            if (imageFlags[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                count++;
            }
        }
        loadIndex = 0;
        imagesDirty = true;
        return count;
    }

    /**
     * Continues until one image is decoded or the outfits run out, so each call decodes at most
     * one image but may skip many.
     */
    public static final boolean loadImageStep() {
        for (boolean loaded = false; loadIndex < outfitCount && !loaded; loaded = loadImageOne()) {
        }
        if (loadIndex == outfitCount) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
            return true;
        }
        return false;
    }

    /**
     * Walks "/images" in outfit order. On entering a new group, the previous group's pixels are
     * skipped if nobody read them. A wanted outfit is decoded, reusing the buffered pixels when an
     * earlier outfit of the same group was decoded. The stream is opened past its 5-byte header on
     * first use.
     */
    private static boolean loadImageOne() {
        boolean loaded = false;
        try {
            if (stream == null) {
                stream = new DataInputStream(app.getClass().getResourceAsStream("/images"));
                stream.skipBytes(5);
            }
            int group = outfitGroup(loadIndex);
            if (loadIndex != 0 && group != outfitGroup(loadIndex - 1)) {
                imageReady = false;
                if (imagesDirty) {
                    int size = readFrameSize();
                    stream.skipBytes(size);
                }
                imagesDirty = true;
            }
            boolean shared = sharedReady(group, loadIndex);
            if (imageFlags[loadIndex] == 1 && images[loadIndex] == null) {
                imagesDirty = false;
                images[loadIndex] = decodeAndCount(shared);
                loaded = true;
            }
        } catch (Exception e) {
        }
        loadIndex++;
        return loaded;
    }

    /**
     * A sprite is selected when it has a definition and its table 6 mask meets loadMask or its id
     * lies in the requested range.
     */
    private static boolean hasImageFor(int id) {
        if (hasImage(id) && ((dbValue(6, id, 0) & loadMask) != 0 || rangeFrom <= id && id <= rangeTo)) {
            return true;
        }
        return false;
    }

    // true when the pixel data of this group is already in the buffer
    private static boolean sharedReady(int set, int index) {
        // Walks back through earlier outfits of the same group until one with a decoded image is
        // found.
        if (imageReady && index > 0 && set == outfitGroup(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            }
            return sharedReady(set, index - 1);
        }
        return false;
    }

    private static int outfitGroup(int i) {
        byte[] b = outfitData[i];
        return (b[3] & 0xff) << 8 | b[4] & 0xff;
    }

    /**
     * The frame count sits just after the animation sets, at 10 + 4 times the set count.
     */
    private static int imageCount(int id) {
        byte[] b = imageData[id];
        int pos = 10 + ((b[9] & 0xff) << 2);
        return (b[pos] & 0xff) << 8 | b[pos + 1] & 0xff;
    }

    private static int imageIndex(int id, int frame) {
        byte[] b = imageData[id];
        int pos = 10 + ((b[9] & 0xff) << 2) + 2 + (frame << 1);
        return (b[pos] & 0xff) << 8 | b[pos + 1] & 0xff;
    }

    /**
     * Reads a group's width and height; the caller skips that many pixel bytes.
     */
    private static int readFrameSize() throws Exception {
        frameW = stream.readUnsignedShort();
        frameH = stream.readUnsignedShort();
        return frameW * frameH;
    }

    private static Image decodeAndCount(boolean shared) throws Exception {
        Image image = decodeImage(shared);
        loadStats[1]++;
        return image;
    }

    /**
     * Reads the group's pixels unless they are already buffered. Outfits with a filter id hand the
     * pixels and palette to applyFilter and return null. Others become a PNG in fileBuffer,
     * decoded through DirectUtils.
     */
    private static final Image decodeImage(boolean shared) throws Exception {
        byte[] b = outfitData[loadIndex];
        int paletteIndex = (b[0] & 0xff) << 8 | b[1] & 0xff;
        int transform = b[2] & 0xff;
        if (!shared) {
            frameW = stream.readUnsignedShort();
            frameH = stream.readUnsignedShort();
            imageBuf = new byte[frameW * frameH];
            imageReady = true;
            readFully(stream, imageBuf, 0, frameW * frameH);
        }
        byte[] palette = palettes[paletteIndex];
        Image image = null;
        int filter;
        if ((filter = b[5] & 0xff) > 0) {
            applyFilter(filter, palette.length, palette, 0, null, frameW, frameH, imageBuf);
        } else {
            int size = buildPng(fileBuffer, imageBuf, frameW, frameH, palette, transform);
            image = makeImage(fileBuffer, size);
        }
        return image;
    }

    /**
     * Applies the header offsets, then either hands the box to drawLayer or draws animation set
     * animTime / duration % setCount. Each set gives a cell, a transform and extra offsets.
     * Duration bytes with the top bit set count in tens: 0x85 is 50, 0x05 is 5. Without sets,
     * animTime is the cell itself.
     */
    private static final void drawSprite(Graphics g, int id, byte[] b, int x, int y, int animTime) {
        x += b[4];
        y += b[5];
        int cw = b[6] & 0xff;
        int ch = b[7] & 0xff;
        byte cfg = b[2];
        int setCount = b[9] & 0xff;
        int effect;
        if ((effect = b[8] & 0xff) > 0) {
            drawLayer(effect, g, x, y, cw, ch, animTime);
            return;
        }
        byte durationByte;
        int duration;
        if (((durationByte = b[3]) & 0x80) != 0) {
            duration = (durationByte & 0x7f) * 10;
        } else {
            duration = durationByte & 0x7f;
        }
        int cell = animTime;
        byte transform = 0;
        if (setCount > 0) {
            int idx = 10 + (animTime / duration % setCount << 2);
            transform = b[1 + idx];
            x += b[2 + idx];
            y += b[3 + idx];
            cell = b[0 + idx];
        }
        // a single strip image is cut into cells when it is larger than one cell
        boolean tiled = true;
        Image image = null;
        // A sprite with at most one frame, whose image is larger than one cell in both
        // orientations, is a strip cut by drawClipped; every other sprite has one image per frame.
        if (b.length <= 10 + (setCount << 2) + 2 + 3) {
            int width = (image = getImage(id, 0)).getWidth();
            int height = image.getHeight();
            if (cw == 0 || ch == 0 || width <= cw && height <= ch || height <= cw && width <= ch) {
                tiled = false;
            }
        } else {
            tiled = false;
        }
        if (tiled) {
            // drawClipped draws from the left and top, so the anchor is applied here by hand.
            if ((cfg & 8) > 0) {
                x -= cw;
            } else if ((cfg & 1) > 0) {
                x -= cw >> 1;
            }
            if ((cfg & 0x20) > 0) {
                y -= ch;
            } else if ((cfg & 2) > 0) {
                y -= ch >> 1;
            }
            drawClipped(g, x, y, cw, ch, image, cell, transform);
            return;
        }
        Image frameImage = getImage(id, cell);
        int modulation;
        // Bits 0-1 give quarter turns as degrees, and bits 2 and 3 shift up to 0x2000 and 0x4000,
        // the horizontal and vertical flip flags of Nokia's DirectGraphics. Example: transform 5
        // gives 90 | 0x2000.
        if ((modulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            g.drawImage(frameImage, x, y, cfg);
            return;
        }
        drawRotated(g, frameImage, x, y, cfg, modulation);
    }

    public static final Font defaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0);
    }

    public static final int drawText(int fn, String text, int sx, int sy, int anchor) {
        return drawTextG(fn, graphics, text, sx, sy, anchor);
    }

    /**
     * Bitmap fonts are drawn here; other fonts go to app.drawCustomText. Returns the advance in
     * pixels.
     */
    public static final int drawTextObj(int fn, Graphics g, Object text, int offset, int length, int sx, int sy,
            int anchor) {
        byte type;
        if ((type = fontInfo[fn][0]) == 1) {
            return drawFontBitmap(fn, g, text, offset, length, sx, sy, anchor);
        }
        return app.drawCustomText(fn, g, text, offset, length, sx, sy, anchor);
    }

    public static final int drawTextG(int fn, Graphics g, String text, int sx, int sy, int anchor) {
        return drawTextObj(fn, g, text, 0, text.length(), sx, sy, anchor);
    }

    /**
     * For non-bitmap fonts, byte 1 chooses: 0 forwards to the font whose id is in byte 2, 1 gives
     * the fixed advance in byte 5, and any other value asks the app.
     */
    public static final int charAdvance(int fn, char ch) {
        byte type;
        if ((type = fontInfo[fn][0]) == 1) {
            return glyphAdvanceOf(fontInfo[fn], ch);
        }
        byte[] info;
        switch ((info = fontInfo[fn])[1]) {
            case 0:
                return charAdvance(info[2], ch);
            case 1:
                return info[5];
            default:
                return app.customCharAdvance(fn, ch);
        }
    }

    /**
     * The spacing added after ch; non-bitmap fonts forward through an alias or have none.
     */
    public static final int charBase(int fn, char ch) {
        byte type;
        if ((type = fontInfo[fn][0]) == 1) {
            return bitmapBaseOf(fontInfo[fn], ch);
        }
        byte[] info;
        switch ((info = fontInfo[fn])[1]) {
            case 0:
                return charBase(info[2], ch);
            default:
                return 0;
        }
    }

    public static final int textLength(int fn, Object text) {
        if (text instanceof String) {
            return textLengthRange(fn, text, 0, ((String) text).length());
        }
        return textLengthRange(fn, text, 0, ((char[]) text).length);
    }

    public static final int textLengthRange(int fn, Object text, int offset, int len) {
        byte type;
        if ((type = fontInfo[fn][0]) == 1) {
            return bitmapLength(fn, text, offset, len);
        }
        byte[] info;
        switch ((info = fontInfo[fn])[1]) {
            case 0:
                return textLengthRange(info[2], text, offset, len);
            case 1:
                return rangeWidth(fn, len);
            default:
                return app.customTextLength(fn, text, offset, len);
        }
    }

    /**
     * Bitmap fonts compute it from the glyph image; aliases forward to byte 2 and other fonts
     * store it in byte 4.
     */
    public static final int baselineOf(int fn) {
        byte type;
        if ((type = fontInfo[fn][0]) == 1) {
            return bitmapBaseline(fn);
        }
        byte[] info;
        switch ((info = fontInfo[fn])[1]) {
            case 0:
                return baselineOf(info[2]);
            default:
                return info[4];
        }
    }

    /**
     * Same pattern as baselineOf, with the stored height in byte 3.
     */
    public static final int lineHeight(int fn) {
        byte type;
        if ((type = fontInfo[fn][0]) == 1) {
            return bitmapLineHeight(fn);
        }
        byte[] info;
        switch ((info = fontInfo[fn])[1]) {
            case 0:
                return lineHeight(info[2]);
            default:
                return info[3];
        }
    }

    /**
     * Reads "/fnt" whole into fileBuffer: after 3 header bytes, a count of glyph tables and then a
     * count of font records, each with a 2-byte length. Font records of type 0 also get a device
     * font built from byte 1, whose masks pick out the MIDP face, style and size bits.
     */
    public static final void loadFonts() {
        int count = 0;
        int length = 0;
        readResource("/fnt");
        int pos = 3;
        fontData = new byte[count = fileBuffer[pos++]][];
        for (int i = 0; i < count; i++) {
            length = (fileBuffer[pos++] & 0xff) << 8;
            length = length | fileBuffer[pos++] & 0xff;
            fontData[i] = new byte[length];
            System.arraycopy(fileBuffer, pos, fontData[i], 0, length);
            pos += length;
        }
        count = fileBuffer[pos++];
        for (int i = 0; i < count; i++) {
            length = (fileBuffer[pos++] & 0xff) << 8;
            length = length | fileBuffer[pos++] & 0xff;
            fontInfo[i] = new byte[length];
            System.arraycopy(fileBuffer, pos, fontInfo[i], 0, length);
            pos += length;
        }
        for (int i = 0; i < 2; i++) {
            if (fontInfo[i][0] == 0) {
                byte b = fontInfo[i][1];
                fonts[i] = Font.getFont(b & 0x60, b & 7, b & 0x18);
            }
        }
    }

    /**
     * Draws glyph cells from image font[7] left to right. Before each char it adds the spacing of
     * the one before, and undrawable glyph -2 shows as a red box. The overlay image, when present,
     * is drawn font[6] pixels lower. Anchors use Graphics values: 8 right, 1 centre, 32 bottom, 2
     * vertical centre, 64 baseline. Returns the width drawn.
     */
    private static final int drawFontBitmap(int fn, Graphics g, Object text, int offset, int length, int sx,
            int sy, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] font = fontInfo[fn];
        boolean useString = text instanceof String;
        int top = sy + font[3];
        byte glyphImage = font[7];
        byte overlayImage = font[9];
        boolean hasOverlay = font[8] != 0;
        int h = bitmapLineHeight(fn);
        int iw = imageW(glyphImage);
        byte overlayOffset = font[6];
        if ((anchor & 8) > 0) {
            sx -= bitmapLength(fn, text, offset, length);
        } else if ((anchor & 1) > 0) {
            sx -= bitmapLength(fn, text, offset, length) >> 1;
        }
        if ((anchor & 0x20) > 0) {
            top -= h;
        } else if ((anchor & 2) > 0) {
            top -= h >> 1;
        } else if ((anchor & 0x40) > 0) {
            top -= h - font[4];
        }
        int startX = sx;
        int spacing = 0;
        for (int i = offset; i < offset + length; i++) {
            int ox = sx + spacing;
            char ch = useString ? ((String) text).charAt(i) : ((char[]) text)[i];
            int n = bitmapIndex(fn, ch);
            spacing = bitmapBaseOf(font, ch);
            if (n == -2) {
                g.setColor(0xff0000);
                fillRect(g, ox, top, iw, h);
            } else if (n != -1) {
                drawImageRef(g, glyphImage, ox, top, n);
                int overlay;
                if (hasOverlay && (overlay = bitmapShadow(fn, ch)) != -1) {
                    drawImageRef(g, overlayImage, ox, top + overlayOffset, overlay);
                }
            }
            sx = ox + glyphAdvanceOf(font, ch);
            // A blank at the end of the run still adds its spacing, so measured runs can be joined
            // without losing the gap.
            if (n == -1 && i == offset + length - 1) {
                sx += spacing;
            }
        }
        if (length == 0) {
            return 0;
        }
        return sx - startX;
    }

    private static final int bitmapIndex(int fn, char ch) {
        if (ch >= '!' && ch <= '\u0173') {
            byte set = fontInfo[fn][11];
            return fontData[set][ch - 33];
        }
        return -1;
    }

    private static final int bitmapShadow(int fn, char ch) {
        if (ch >= '!' && ch <= '\u0173') {
            byte set = fontInfo[fn][11];
            // The overlay cells follow the 339 glyph entries in the same table.
            return fontData[set][339 + ch - 33];
        }
        return -1;
    }

    /**
     * Proportional fonts take the per-char width from byte 12 on, less font[1], plus the cell
     * width; bitmapBaseOf adds font[1] minus the cell width back. Example: cell 8, font[1] 9,
     * width 6 gives advance 5 and spacing 1, 6 in all. Chars outside the range have no advance.
     */
    private static final int glyphAdvanceOf(byte[] font, char ch) {
        if (ch >= '!' && ch <= '\u0173') {
            if (font[10] != 0) {
                return font[12 + ch - 33] - font[1] + imageW(font[7]);
            }
            return imageW(font[7]);
        }
        return 0;
    }

    /**
     * Chars outside the glyph range take the gap in byte 2, or the cell width when that byte is
     * negative.
     */
    private static final int bitmapBaseOf(byte[] font, char ch) {
        if (ch >= '!' && ch <= '\u0173') {
            return font[1] - imageW(font[7]);
        }
        byte gap;
        if ((gap = font[2]) < 0) {
            return imageW(font[7]);
        }
        return font[2];
    }

    /**
     * Walks backwards, skipping '|' and, on '}', the two chars before it, so three-char tags such
     * as "{h}" take no width. Spacing is added for every char but the last. Example "AB": advance
     * of B plus advance and spacing of A.
     */
    private static final int bitmapLength(int fn, Object text, int offset, int length) {
        byte[] font = fontInfo[fn];
        if (length == 0) {
            return 0;
        }
        int width = 0;
        String str = null;
        char[] chs = null;
        if (text instanceof String) {
            str = (String) text;
        } else {
            chs = (char[]) text;
        }
        for (int i = length - 1; i >= 0; i--) {
            char ch;
            if ((ch = str != null ? str.charAt(offset + i) : chs[offset + i]) != '|') {
                if (ch == '}') {
                    i -= 2;
                } else {
                    width += glyphAdvanceOf(font, ch);
                    if (i < length - 1) {
                        width += bitmapBaseOf(font, ch);
                    }
                }
            }
        }
        return width;
    }

    /**
     * Cell height plus the padding above (byte 3) and below (byte 4); the baseline uses byte 5 in
     * place of byte 4.
     */
    private static final int bitmapLineHeight(int fn) {
        byte[] font;
        return imageH((font = fontInfo[fn])[7]) + font[3] + font[4];
    }

    private static final int bitmapBaseline(int fn) {
        byte[] font;
        return imageH((font = fontInfo[fn])[7]) + font[3] + fontInfo[fn][5];
    }

    /**
     * Fixed pitch: len 3 with pitch 6 and last width 5 gives 2 * 6 + 5 = 17.
     */
    private static final int rangeWidth(int fn, int length) {
        byte[] font = fontInfo[fn];
        if (length == 0) {
            return 0;
        }
        return (length - 1) * font[6] + font[5];
    }

    /**
     * Returns extraFlags() for font 1 and 0 for any other font, as the width drawn.
     */
    public final int drawCustomText(int fn, Graphics g, Object text, int offset, int length, int sx, int sy,
            int anchor) {
        switch (fn) {
            case 1:
                return extraFlags();
            default:
                return 0;
        }
    }

    public final int customCharAdvance(int fn, char ch) {
        switch (fn) {
            case 1:
                return topMargin();
            default:
                return 0;
        }
    }

    public final int customTextLength(int fn, Object text, int offset, int length) {
        switch (fn) {
            case 1:
                return leftMargin();
            default:
                return 0;
        }
    }

    // direction bits: 1 up, 2 right, 4 down, 8 left
    public static final int pressedDirection() {
        if (isActionDown(1)) {
            return 1;
        }
        if (isActionDown(6)) {
            return 4;
        }
        if (isActionDown(2)) {
            return 8;
        }
        if (isActionDown(5)) {
            return 2;
        }
        return 0;
    }

    /**
     * Negative codes are looked up in keysHeldExt by magnitude, mirroring pressKey.
     */
    public static final boolean isKeyHeld(int k) {
        if (k >= 0) {
            if ((keysHeld & 1L << k) > 0L) {
                return true;
            }
            return false;
        }
        if ((keysHeldExt & 1L << -k) > 0L) {
            return true;
        }
        return false;
    }

    public static final boolean isActionDown(int k) {
        if ((keysDown & 1L << k) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearKeysDown() {
        keysDown = 0L;
    }

    public static final void clearKeysHeld() {
        keysHeld = 0L;
        keysHeldExt = 0L;
    }

    public static final int currentKeyStamp() {
        return lastKey;
    }

    public static final int lastKeyStamp() {
        return lastKeyAfter;
    }

    public static final void resetKeyStamps() {
        lastKey = 0;
        lastKeyAfter = 0;
    }

    /**
     * Returns the last press time, negated when k equals it and either a release came later or
     * fewer than threshold ms have passed.
     */
    public static final int keyStampOf(int k, int threshold) {
        int time = currentTime();
        int down = currentKeyStamp();
        int up = lastKeyStamp();
        if (k == down && (down < up || time - down < threshold)) {
            return -down;
        }
        return down;
    }

    /**
     * Runs after each update: releases that arrived in the same frame as their press take effect
     * only now, so a tap shorter than a frame is still seen by one update.
     */
    public static final void clearKeyReleases() {
        keysDown &= ~keysReleasedPending;
        keysReleasedPending = 0L;
        keysHeld &= ~keysPressed;
        keysPressed = 0L;
        keysHeldExt &= ~keysPressedExt;
        keysPressedExt = 0L;
    }

    /**
     * Marks the raw key and its game action as down, then offers the key in order to the soft
     * keys, the '*' code buffer, a queued item, list scrolling, the game action trigger and
     * finally trigger 60. A handler that takes it stops the chain. Code 0 only stamps the frame.
     */
    public static final void pressKey(int k) {
        synchronized (lock) {
            lastStamp = frameCount;
            if (k == 0) {
                return;
            }
            lastKey = currentTime();
            if (k >= 0 && k <= 63) {
                keysHeld |= 1L << k;
                keysPressed &= ~(1L << k);
            } else if (k < 0 && k >= -63) {
                keysHeldExt |= 1L << -k;
                keysPressedExt &= ~(1L << -k);
            }
            // Soft keys and any key during a pause stop here without setting a game action.
            if (handleSoftKey(k)) {
                return;
            }
            int m;
            if ((m = mapKey(k)) != 0) {
                keysDown |= 1L << m;
                keysReleasedPending &= ~(1L << m);
            }
            keyBufUpdate(k);
            if (runPendingItem()) {
                return;
            }
            if (scrollSelection()) {
                return;
            }
            if (m != 0 && dispatchKey(m)) {
                return;
            }
            fireTrigger(60);
        }
    }

    public static final void releaseKey(int k) {
        synchronized (lock) {
            if (k == 0) {
                return;
            }
            lastKeyAfter = currentTime();
            // a release in the same frame as the press is applied after the frame
            if (frameCount > lastStamp) {
                if (k >= 0 && k <= 63) {
                    keysHeld &= ~(1L << k);
                } else if (k < 0 && k >= -63) {
                    keysHeldExt &= ~(1L << -k);
                }
            } else if (k >= 0 && k <= 63) {
                keysPressed |= 1L << k;
            } else if (k < 0 && k >= -63) {
                keysPressedExt |= 1L << -k;
            }
            int m;
            if ((m = mapKey(k)) != 0) {
                if (frameCount > lastStamp) {
                    keysDown &= ~(1L << m);
                } else {
                    keysReleasedPending |= 1L << m;
                }
            }
        }
    }

    /**
     * Steps val by dir within 0..count-1, wrapping or stopping at the ends. Example: val 0, count
     * 4, dir -1 gives 3 with wrap and 0 without. Clearing the keys afterwards makes a held key
     * move one step per press.
     */
    public static final int nudgeValue(int val, int count, boolean wrap, int dir) {
        if (dir != 0) {
            val += dir;
            count--;
            if (val < 0) {
                val = wrap ? count : 0;
            }
            if (val > count) {
                val = wrap ? 0 : count;
            }
            clearKeysDown();
            clearKeysHeld();
        }
        return val;
    }

    /**
     * Up gives -1 and down +1, so lists move down with the down key.
     */
    public static final int nudgeByDir(int val, int count, boolean wrap) {
        return nudgeValue(val, count, wrap, dirY(pressedDirection()));
    }

    /**
     * Code 0 maps to FIRE (8), and Nokia's soft keys -6 and -7 map to no action because
     * handleSoftKey deals with them.
     */
    public static final int mapKey(int k) {
        if (k == 0) {
            return 8;
        }
        if (k == -6) {
            return 0;
        }
        if (k == -7) {
            return 0;
        }
        return ((FullCanvas) canvas).getGameAction(k);
    }

    // '*' starts a code, digits are collected as hex nibbles, '#' submits it
    private static final void keyBufUpdate(int k) {
        // '*' (42) starts a code and '#' (35) hands it to app.onCheat; digits shift in four bits
        // each, so "*123#" gives 0x123.
        if (k == 42) {
            keyBuf = 0;
            return;
        }
        if (k == 35) {
            app.onCheat(keyBuf);
            keyBuf = -1;
            return;
        }
        if (k >= 48 && k <= 57) {
            keyBuf <<= 4;
            keyBuf |= k - 48;
        }
    }

    public static final void loadRecordDefault() {
        loadRecord("juiced2gd");
    }

    /*
     * Loads the record store with the given id; a default record is created
     * when it is missing or empty.
     */
    public static final void loadRecord(String id) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(id, false)) == null) {
                AppTHQjuiced2.resetRecord(id);
                return;
            }
            try {
                if (store.getNumRecords() == 0) {
                    AppTHQjuiced2.resetRecord(id);
                    return;
                }
                // Only record 1 is used; the app reads its own layout from fileBuffer.
                store.getRecord(1, fileBuffer, 0);
                app.readRecord(id, fileBuffer, 0);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            AppTHQjuiced2.resetRecord(id);
        }
    }

    /*
     * Saves the record store with the given id, creating it if needed.
     */
    public static final void saveRecord(String id) {
        // The app writes into fileBuffer and returns the length; the store is then created or
        // record 1 replaced.
        try {
            int count = app.writeRecord(id, fileBuffer, 0);
            RecordStore store;
            if ((store = RecordStore.openRecordStore(id, true)).getNumRecords() == 0) {
                store.addRecord(fileBuffer, 0, count);
            } else {
                store.setRecord(1, fileBuffer, 0, count);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian; returns the position after the four bytes so that calls can be chained.
     */
    public static int writeInt(byte[] data, int pos, int val) {
        data[pos++] = (byte) (val >> 24);
        data[pos++] = (byte) (val >> 16);
        data[pos++] = (byte) (val >> 8);
        data[pos++] = (byte) val;
        return pos;
    }

    public static final int dbValue(int table, int row, int col) {
        return dbRows[table][dbCols[table] * row + col];
    }

    /**
     * Row count follows from the flat array length divided by the column count.
     */
    public static final int dbRowCount(int i) {
        return dbRows[i].length / dbCols[i];
    }

    /**
     * Reads "/db": after 3 header bytes, a table count, then per table a column count, one byte
     * width per column, a 2-byte row count and the rows. Tables in use: 0 handlers, 1 item types,
     * 2 and 3 conditional chains, 4 triggers, 5-7 load masks of strings, images and sounds.
     */
    public static final void loadDatabase() {
        int count = 0;
        readResource("/db");
        int pos = 3;
        dbRows = new int[count = fileBuffer[pos++]][];
        dbCols = new int[count];
        for (int i = 0; i < count; i++) {
            byte cols;
            byte[] sizes = new byte[cols = fileBuffer[pos++]];
            for (int k = 0; k < cols; k++) {
                sizes[k] = fileBuffer[pos++];
            }
            int rows = (fileBuffer[pos++] & 0xff) << 8;
            rows = rows | fileBuffer[pos++] & 0xff;
            int[] db = new int[rows * cols];
            int bi = 0;
            for (int j = 0; j < rows; j++) {
                for (int k = 0; k < cols; k++) {
                    // big endian, the first byte keeps its sign
                    int value = 0;
                    for (int t = 0; t < sizes[k]; t++) {
                        int part = fileBuffer[pos++];
                        // Only the first byte keeps its sign. Example: a 2-byte FF FE gives (-1 <<
                        // 8) | 0xFE = -2.
                        if (t > 0) {
                            part &= 0xff;
                        }
                        value = value << 8 | part;
                    }
                    db[bi++] = value;
                }
            }
            dbRows[i] = db;
            dbCols[i] = cols;
        }
    }

    public static final int shiftRight12(int x) {
        return x >> 12;
    }

    public static final int shiftLeft12(int x) {
        return x << 12;
    }

    /**
     * 12 fraction bits: mulFixed(8192, 6144), that is 2.0 times 1.5, gives 12288, which is 3.0.
     * The long product keeps large values from overflowing before the shift.
     */
    public static final int mulFixed(int x, int y) {
        return (int) ((long) x * y >> 12);
    }

    /**
     * Scales x by 12 bits before dividing; a y of 0 throws ArithmeticException.
     */
    public static final int divFixed(int x, int y) {
        return (int) (((long) x << 12) / y);
    }

    /**
     * Square root in 12-bit fixed point, taken on x shifted up 12 bits. Example: sqrtFixed(16384),
     * which is 4.0, gives 8192, which is 2.0.
     */
    public static final int sqrtFixed(int x) {
        long num = (long) x << 12;
        long res = 0L;
        for (long bit = 1L << 42; bit != 0L; bit >>= 2) {
            long test = res + bit;
            res >>= 1;
            if (test <= num) {
                num -= test;
                res += bit;
            }
        }
        return (int) res;
    }

    // inverse sine in degrees by binary search in the sine table
    public static final int angleIndex(int ratio) {
        // The ratio is 12-bit fixed and the table 16.16, so a 4-bit shift lines them up. The
        // search stops within 5 of the target or when the range closes, and returns the index, in
        // degrees.
        int target = ratio << 4;
        int low = 0;
        int high = sinTable.length - 1;
        int mid = 0 + high >> 1;
        int value;
        while (absOf((value = sinTable[mid]) - target) >= 5) {
            if (value > target) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
            mid = low + high >> 1;
            if (low >= high) {
                break;
            }
        }
        return mid;
    }

    public static final int complementAngle(int ratio) {
        return 90 - angleIndex(ratio);
    }

    /**
     * Same search as angleIndex over a table rising from 0 to 65536, the 16.16 form of a ratio of
     * 1, with a tolerance of 572. It returns the index 0..45, which angleOf adds to its octant
     * base.
     */
    public static final int arctan(int ratio) {
        if (atanTable == null) {
            atanTable = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930,
                    15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964,
                    33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991,
                    56970, 59009, 61113, 63287, 65536 };
        }
        int target = ratio << 4;
        int low = 0;
        int high = atanTable.length - 1;
        int mid = 0 + high >> 1;
        int value;
        while (absOf((value = atanTable[mid]) - target) >= 572) {
            if (value > target) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
            mid = low + high >> 1;
            if (low >= high) {
                break;
            }
        }
        return mid;
    }

    /**
     * Reads the 20 bytes of a skyline, its only reader, from the classpath root. An empty name
     * names no resource, and a missing resource gives a blank skyline.
     */
    public static final byte[] loadResource(String name) {
        byte[] data = new byte[20];
        try {
            if (name.length() > 0) {
                DataInputStream in = new DataInputStream(GameMidlet.class.getResourceAsStream("/" + name));
                in.readFully(data);
                in.close();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * The colour at index of a palette from "/outfits" as 0xRRGGBB.
     */
    public static final int paletteColour(int palette, int index, int unused) {
        // Each palette entry takes three bytes, red, green and blue.
        byte[] p = palettes[palette];
        return rgb(p[index * 3] & 0xff, p[index * 3 + 1] & 0xff, p[index * 3 + 2] & 0xff);
    }

    /**
     * Goes through fileBuffer, so the image file must fit in 3940 bytes.
     */
    public static final Image loadImage(String resource) {
        int length = readResource(resource);
        return makeImage(fileBuffer, length);
    }

    public static final Image makeImage(byte[] data, int length) {
        return DirectUtils.createImage(data, 0, length);
    }

    /**
     * manipulation is a DirectGraphics value: rotation degrees ORed with flip flags, as built in
     * drawSprite.
     */
    public static final void drawRotated(Graphics g, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, manipulation);
    }

    /**
     * Shows cell ci of a sheet laid out in rows of iw / w cells. The clip is narrowed to the
     * cell's box and the whole image drawn so that the cell lands at x, y; the old clip is
     * restored afterwards. Example: iw 48, w 16 gives 3 per row, and ci 4 starts at 16, 16.
     */
    public static final void drawClipped(Graphics g, int x, int y, int w, int h, Image image, int ci,
            int transform) {
        int lcx = g.getClipX();
        int lcy = g.getClipY();
        int lcw = g.getClipWidth();
        int lch = g.getClipHeight();
        int iw = image.getWidth();
        int ih = image.getHeight();
        int count = iw / w;
        int sx = ci % count * w;
        int sy = ci / count * h;
        int left = maxOf(x, lcx);
        int top = maxOf(y, lcy);
        setClipRect(g, left, top, minOf(x + w, lcx + lcw) - left, minOf(y + h, lcy + lch) - top);
        boolean swapped = false;
        // Rotating the image moves the cell, so its source corner is remapped to where it lies in
        // the rotated image; quarter turns swap width and height.
        switch (transform & 3) {
            case 1: {
                int t = sy;
                sy = iw - sx - w;
                sx = t;
                swapped = true;
                break;
            }
            case 2:
                sx = iw - sx - w;
                sy = ih - sy - h;
                break;
            case 3: {
                int t = ih - sy - h;
                sy = sx;
                sx = t;
                swapped = true;
                break;
            }
            default:
                break;
        }
        int dx;
        int dy;
        // With a flip, the offset is measured from the far edge, since the flipped cell sits
        // mirrored within the image.
        switch (transform & 0xc) {
            case 4:
                dx = x - (swapped ? ih - (sx + h) : iw - (sx + w));
                dy = y - sy;
                break;
            case 8:
                dx = x - sx;
                dy = y - (swapped ? iw - (sy + w) : ih - (sy + h));
                break;
            case 12:
                dx = x - (swapped ? ih - (sx + h) : iw - (sx + w));
                dy = y - (swapped ? iw - (sy + w) : ih - (sy + h));
                break;
            default:
                dx = x - sx;
                dy = y - sy;
                break;
        }
        int modulation;
        if ((modulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            g.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
        } else {
            drawRotated(g, image, dx, dy, Graphics.LEFT | Graphics.TOP, modulation);
        }
        setClipRect(g, lcx, lcy, lcw, lch);
    }

    public final void createTimer() {
        timer = new Timer();
    }

    /**
     * The task first runs one period after scheduling and then every period.
     */
    public final void startTimerTask() {
        tickTask = new TickTask();
        timer.schedule(tickTask, timerPeriod, timerPeriod);
    }

    public final void stopTimerTask() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    public final void cancelTimerTask() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    /**
     * Update first, then release the keys the update has seen, then draw. An item queued while
     * drawing, such as in handler 25, is fired at once after the paint.
     */
    public static void updateAndRender(Graphics g, int width, int height) {
        if (!isPaused()) {
            updateClock();
            updateHandler();
            clearKeyReleases();
        }
        setClipRect(g, 0, 0, width, height);
        renderState(g);
        runPendingItem();
    }

    /**
     * While paused every key is consumed and only the left soft key resumes. Otherwise the left
     * soft key fires slot 0 or else 5, the right fires slot 1 or else 3, and code 0 fires slot 3.
     * The labels in leftSoftkeyLabel and rightSoftkeyLabel use the same fallbacks.
     */
    public static boolean handleSoftKey(int k) {
        if (isPaused()) {
            if (k == -6) {
                resumeAction();
            }
            return true;
        }
        if (k == -6) {
            if (triggerQuickSlot(0)) {
                return true;
            }
            return triggerQuickSlot(5);
        }
        if (k == -7) {
            if (triggerQuickSlot(1)) {
                return true;
            }
            return triggerQuickSlot(3);
        }
        if (k == 0) {
            return triggerQuickSlot(3);
        }
        return false;
    }

    public static String getLocale() {
        return "en";
    }

    public static String getResumeLabel() {
        return "Resume";
    }

    public static String getPausedLabel() {
        return "Paused";
    }

    /**
     * setClip replaces the clip, whereas clipRect below intersects with it; the frame stack relies
     * on the difference.
     */
    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static final void drawHLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    public static final int redOf(int color) {
        return color >> 16 & 0xff;
    }

    public static final int greenOf(int color) {
        return color >> 8 & 0xff;
    }

    public static final int blueOf(int color) {
        return color & 0xff;
    }

    public static final int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    // blends from colorA to colorB by amount/256
    public static final int blendColor(int colorA, int colorB, int amount) {
        // Red and blue are blended together in one masked word and green separately, each channel
        // moved by (b - a) * amount / 256. Example: 0x000000 to 0xff00ff at 128 gives 0x7f007f.
        return (colorA & 0xff00ff) + (((colorB & 0xff00ff) - (colorA & 0xff00ff)) * amount >> 8) & 0xff00ff
                | (colorA & 0xff00) + (((colorB & 0xff00) - (colorA & 0xff00)) * amount >> 8) & 0xff00;
    }

    /**
     * Handler table column 2 holds the update type in byte 0 and the HUD slot in byte 1; only type
     * 1 has a HUD.
     */
    public static final Hud currentHudSlot() {
        int row;
        if (((row = dbValue(0, getState(), 2)) & 0xff) != 1) {
            return null;
        }
        return huds[row >> 8 & 0xff];
    }

    public static final Hud newHudFromSlot() {
        Hud hud = currentHudSlot();
        int textId = dbValue(0, getState(), 2) >> 16 & 0xff;
        // Text id 0 asks the app for text that depends on the handler; others use string 82 + id.
        hud.setText(textId == 0 ? app.hudText() : getString(82 + textId));
        return hud;
    }

    public static final void registerHud(Hud hud, int slot, long frame, int a, int b, int c) {
        hud.configure(frame, a, b, c);
        huds[slot] = hud;
    }

    /**
     * Lays out the text first, then draws each line. Vertical centring moves the block to the
     * middle of h; bottom alignment puts it at the bottom of h, ignoring the y passed in. Example:
     * h 100, total 60, line height 12 with VCENTER starts at y + 50 - 30 + 6.
     */
    public static final void drawWrapped(Graphics g, int x, int y, int w, int h, String s, int fontA, int fontB,
            int anchor) {
        boolean hyphens = hasSoftHyphen(s);
        int total = layoutLines(w, h, s, fontA, fontB);
        int pos = 0;
        int font = -1;
        for (int line = 0; line < 20; line++) {
            short len;
            if ((len = shortWidths[line]) < 0) {
                return;
            }
            int lh = lineHeight(font = lineFont(font, s, pos, fontA, fontB));
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y = y + (h >> 1) - (total >> 1) + (lh >> 1);
                } else if ((anchor & 0x20) != 0) {
                    y = h - total + lh;
                }
            }
            drawTextLine(g, font, s, pos, len, -1, x, y, anchor, hyphens, w);
            y += lh;
            pos += len;
        }
    }

    // splits the text into at most 20 lines; returns the total height
    public static final int layoutLines(int w, int h, String s, int fontA, int fontB) {
        int height = 0;
        int pos = 0;
        int line = 0;
        int font = -1;
        int length = s.length();
        while (line < 20 && pos < length && height < h) {
            int lh = lineHeight(font = lineFont(font, s, pos, fontA, fontB));
            // Each entry counts characters, not pixels; the font may change per paragraph through
            // lineFont.
            shortWidths[line] = (short) lineBreak(font, w, s, pos);
            height += lh;
            pos += shortWidths[line];
            line++;
        }
        // h + 1 tells the caller the text overflowed, since all 20 lines were used.
        if (line >= 20) {
            return h + 1;
        }
        for (; line < 20; line++) {
            shortWidths[line] = -1;
        }
        return height;
    }

    // returns the number of characters that fit on a line starting at start
    public static final int lineBreak(int font, int w, String s, int start) {
        int length;
        if ((length = s.length()) >= 1 && start < length) {
            int breakAt = -1;
            boolean forced = false;
            int pos = start;
            int width = 0;
            int spacing = 0;
            while (!forced && width < w && pos < length) {
                width += spacing;
                char c = s.charAt(pos);
                spacing = charBase(font, c);
                if (c == '{') {
                    pos++;
                    for (; c != '}' && pos < length; pos++) {
                        if ((c = s.charAt(pos)) == 't') {
                            width = (width / 12 + 1) * 12;
                        }
                    }
                    if (pos < length) {
                        width += spacing;
                        c = s.charAt(pos);
                        spacing = charBase(font, c);
                        // The char after a tag is measured in the same pass, and the checks below
                        // apply to it.
                        width += charAdvance(font, c);
                    }
                } else {
                    width += charAdvance(font, c);
                }
                if (c != ' ' && c != '\t') {
                    if (pos > 0 && c == '-' && width < w) {
                        char prev;
                        if ((prev = s.charAt(pos - 1)) != ' ' && prev != '}') {
                            breakAt = pos;
                            if (width > maxWidth) {
                                maxWidth = width;
                            }
                        }
                        pos++;
                        continue;
                    }
                    if (c == '_' && width < w) {
                        breakAt = pos;
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                        pos++;
                        // A soft hyphen takes no width unless the line ends there, where
                        // drawTextLine shows it as '-'.
                        width -= charAdvance(font, c) + spacing;
                        continue;
                    }
                    if (c == '|') {
                        forced = true;
                        pos++;
                        continue;
                    }
                    // A char that would overflow is not consumed, so it starts the next line.
                    if (0 < width && width < w) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    // A blank between two digits is no break point, keeping numbers such as "1
                    // 000" together; a blank before ':', '?' or '!' is none either.
                    if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakAt = pos;
                            if (width > maxWidth) {
                                maxWidth = width;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakAt = pos;
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                    }
                } else {
                    breakAt = pos;
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }
                pos++;
            }
            // When the scan stops on blanks before the end, the trail loop moves past them instead
            // of returning to a break point.
            trail: {
                if (!forced && pos < length) {
                    char c;
                    if ((c = s.charAt(pos)) == ' ' || c == '\t') {
                        while (true) {
                            if (c != ' ' && c != '\t' || pos >= length) {
                                break trail;
                            }
                            c = s.charAt(pos);
                            pos++;
                        }
                    }
                    if (breakAt > -1) {
                        pos = breakAt + 1;
                    }
                }
            }
            if (width < w && width > maxWidth) {
                maxWidth = width;
            }
            return pos - start;
        }
        return 0;
    }

    /**
     * Draws lines first to first + count - 1 of a layout that starts at character start; limit,
     * when not negative, reveals only that many characters of each line, and lines centre within
     * the current frame's width.
     */
    public static final void drawLines(Graphics g, int x, int y, String s, int start, short[] lengths, int limit,
            int first, int count, int fontA, int fontB, int anchor, boolean hyphens) {
        int pos = start;
        int font = -1;
        for (int i = 0; i < count; i++) {
            short len = lengths[first + i];
            font = lineFont(font, s, pos, fontA, fontB);
            drawTextLine(g, font, s, pos, len, limit, x, y, anchor, hyphens, frameWidth(topFrame()));
            y = y + lineHeight(font);
            pos += len;
        }
    }

    // a paragraph starting with "{h}" uses the heading font
    public static final int lineFont(int font, String s, int pos, int headingFont, int bodyFont) {
        int length = s.length();
        if (font < 0) {
            if (length - pos > 2) {
                char next = s.charAt(pos + 1);
                char after = s.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c;
                    if ((c = s.charAt(i)) == '{' && next == 'h' && after == '}'
                            && (i == 0 || s.charAt(i - 1) == '|')) {
                        return headingFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    after = next;
                    next = c;
                }
            }
            return bodyFont;
        }
        if (pos > 0 && s.charAt(pos - 1) != '|') {
            return font;
        }
        if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
            return headingFont;
        }
        return bodyFont;
    }

    /**
     * Finds the next three-char tag "{tag}" starting in from..to - 3, or returns -1.
     */
    public static final int findTag(String s, char tag, int from, int to) {
        for (int open = s.indexOf('{', from); open >= from && open < to - 2; open = s.indexOf('{', open + 3)) {
            if (s.charAt(open + 1) == tag && s.charAt(open + 2) == '}') {
                return open;
            }
        }
        return -1;
    }

    public static final boolean hasSoftHyphen(String s) {
        if (s.indexOf('_') >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws one laid-out line, without trailing blanks and '|'. Tags are skipped, with 't' moving
     * to the next 12-pixel stop. Text after a "{r}" tag is drawn by a second call with anchor 24
     * (right and top), so it sits against the right edge.
     */
    private static final void drawTextLine(Graphics g, int font, String s, int offset, int len, int limit, int x,
            int y, int anchor, boolean hyphens, int width) {
        int fullLength = len;
        if (limit >= 0) {
            len = limit;
        }
        char c;
        for (; len > 0 && ((c = s.charAt(offset + len - 1)) == ' ' || c == '\t' || c == '|'); len--) {
        }
        if (hyphens) {
            // soft hyphens are dropped, or shown as '-' at the end of the line
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char ch;
                if ((ch = s.charAt(offset + i)) == '_') {
                    if (i == len - 1) {
                        buffer.append('-');
                    }
                } else {
                    buffer.append(ch);
                }
            }
            s = buffer.toString();
            offset = 0;
            len = s.length();
        }
        int end = offset + len;
        int tag;
        if ((tag = findTag(s, 'r', offset, end)) >= offset) {
            end = tag + 3;
        }
        if ((anchor & 1) != 0) {
            if (limit < 0) {
                x += width >> 1;
            } else {
                // When the line is partly revealed, the start is centred from its full length and
                // the anchor made left, so the text stays in place as it grows.
                x = (width - textLengthRange(font, s, offset, fullLength) >> 1) + 2;
                anchor &= ~1;
            }
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int from = offset;
        for (int open = s.indexOf('{', from); open >= 0 && open < end; open = s.indexOf('{', from)) {
            x += drawTextObj(font, g, s, from, open - from, x, y, anchor);
            if ((from = s.indexOf('}', from)) < 0 || from >= end) {
                from = end;
                break;
            }
            if (s.charAt(from - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }
            from++;
        }
        drawTextObj(font, g, s, from, end - from, x, y, anchor);
        if (end < offset + len) {
            drawTextLine(g, font, s, end, len + offset - end, limit, 0, y, 24, hyphens, width);
        }
    }

    public static Hud newHud() {
        return new Hud(0);
    }

    // writes an indexed-color PNG with an uncompressed zlib stream into out
    public static final int buildPng(byte[] out, byte[] pixels, int w, int h, byte[] palette, int transform) {
        boolean swap = (transform & 3) == 1 || (transform & 3) == 3;
        int width = swap ? h : w;
        int height = swap ? w : h;
        int ihdrStart;
        int pos = ihdrStart = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
        pos = writeInt(out, writeInt(out, writeInt(out, writeInt(out, pos, 1229472850), width), height), 134414336);
        out[pos++] = 0;
        int plteStart;
        pos = plteStart = writeInt(out, writeInt(out, pos, (int) crc32(out, ihdrStart, pos - ihdrStart)),
                palette.length);
        pos = writeInt(out, pos, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            out[pos++] = palette[i];
        }
        int trnsStart;
        pos = trnsStart = writeInt(out, writeInt(out, pos, (int) crc32(out, plteStart, pos - plteStart)), 1);
        pos = writeInt(out, pos, 1951551059);
        out[pos++] = 0;
        pos = writeInt(out, pos, (int) crc32(out, trnsStart, pos - trnsStart));
        byte[] rows = rawPixels(pixels);
        // One filter byte of 0 precedes each row; example: 16 by 8 gives 136.
        int size = width * height + height;
        int idatStart;
        // Two zlib header bytes, a 5-byte stored-block header and a 4-byte Adler-32 add 11 to the
        // pixel data. The block's 16-bit length means w*h + h must stay below 65536.
        pos = idatStart = writeInt(out, pos, 11 + size);
        pos = writeInt(out, pos, 1229209940);
        out[pos++] = 120;
        out[pos++] = -38;
        out[pos++] = 1;
        // A stored block's length comes low byte first, followed by its ones' complement.
        out[pos++] = (byte) size;
        out[pos++] = (byte) (size >>> 8);
        out[pos++] = (byte) (size ^ 0xff);
        out[pos++] = (byte) (size >>> 8 ^ 0xff);
        int dataStart = pos;
        for (int row = 0; row < height; row++) {
            out[pos++] = 0;
            System.arraycopy(rows, row * width, out, pos, width);
            pos += width;
        }
        pos = writeInt(out, pos, (int) adler32(out, dataStart, pos - dataStart));
        int iendStart;
        pos = iendStart = writeInt(out, writeInt(out, pos, (int) crc32(out, idatStart, pos - idatStart)), 0);
        pos = writeInt(out, pos, 1229278788);
        return writeInt(out, pos, (int) crc32(out, iendStart, pos - iendStart));
    }

    private static byte[] rawPixels(byte[] pixels) {
        return pixels;
    }

    /**
     * Reflected CRC-32 with the usual polynomial; the table is built on first use and shared by
     * all calls.
     */
    public static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 7; k >= 0; k--) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Adler-32 in chunks of at most 5552 bytes, the largest count whose sums cannot overflow 32
     * bits before the modulo. With reset false, it continues the previous sums.
     */
    public static long adler32Update(boolean reset, byte[] data, int offset, int length) {
        if (reset) {
            adlerInit = 1;
            adlerLow = adlerInit & 0xffff;
            adlerHigh = adlerInit >>> 16;
        }
        while (length > 0) {
            int chunk = length < 5552 ? length : 5552;
            length -= chunk;
            while (--chunk >= 0) {
                adlerLow += data[offset++] & 0xff;
                adlerHigh += adlerLow;
            }
            adlerLow %= 65521;
            adlerHigh %= 65521;
        }
        return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
    }

    public static long adler32(byte[] data, int offset, int length) {
        return adler32Update(true, data, offset, length);
    }

    /**
     * Registers the five HUDs that handler rows name by slot; the packed frames are passed to
     * Hud.configure unchanged.
     */
    public static void initHuds() {
        registerHud(newHud(), 0, 3940864428802113L, 0, 0, 11);
        registerHud(newHud(), 1, 7881673015689240L, 0, 0, -128);
        registerHud(newHud(), 2, 3940864428802113L, 0, 1, 11);
        registerHud(newHud(), 3, 3377867231068220L, 0, 0, 11);
        registerHud(newHud(), 4, 3940864428802113L, 0, 0, 11);
    }

    /**
     * Supplies the HUD text for handlers whose text id is 0; other handlers get null.
     */
    public final String hudText() {
        switch (getState()) {
            case 12:
                return AppTHQjuiced2.modeDescription(app.mode);
            case 26:
                return versionText();
            case 27:
                return raceResultText();
            case 28:
                return unlockText();
            case 31:
                return currentOptionLabel();
            case 34:
                return currentModeLabel();
            case 40:
                return tierText();
            default:
                return null;
        }
    }

    /**
     * Handlers 29, 32 and 36 keep their own index; others use the list selection. setStat rebuilds
     * offered items through applyStat only when the value really changes.
     */
    public static final int getStat() {
        switch (getState()) {
            case 29:
                return optionIndex;
            case 32:
                return modeIndex;
            case 36:
                return selectedRow;
            default:
                return getSelection();
        }
    }

    public static final void setStat(int value) {
        int previous = getStat();
        switch (getState()) {
            case 29:
                optionIndex = value;
                break;
            case 32:
                modeIndex = value;
                break;
            case 36:
                selectedRow = value;
                break;
            default:
                setSelection(value);
                break;
        }
        if (value != previous) {
            applyStat();
        }
    }

    /**
     * Handler 32 gets a fourth value when the extra mode exists; other handlers use the list
     * length.
     */
    public static final int getStatMax() {
        switch (getState()) {
            case 29:
                return 4;
            case 32:
                if (AppTHQjuiced2.hasExtraMode()) {
                    return 4;
                }
                return 3;
            case 36:
                return 7;
            default:
                return getSlotCount();
        }
    }

    public static final int statValue(int index) {
        switch (getState()) {
            case 36:
                return app.optionRowFlags(index);
            default:
                return AppTHQjuiced2.itemValue(index);
        }
    }

    public static final String statLabel(int index) {
        switch (getState()) {
            case 29:
                return AppTHQjuiced2.modeLabelAt(index);
            case 32:
                return AppTHQjuiced2.mappedModeLabel(index);
            case 36:
                return app.optionRowText(index);
            default:
                return listLabel(index);
        }
    }

    /**
     * Slot 2 runs loadAll; slots 0 and 1 do nothing.
     */
    public final void runThreadTask(int slot) {
        switch (slot) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                loadAll();
                break;
            default:
                break;
        }
    }

    /**
     * The slot is found from the running thread. Afterwards it is cleared only if no newer thread
     * took it, so a replaced thread cannot wipe its successor.
     */
    public final void run() {
        int slot;
        synchronized (threads) {
            if ((slot = currentThreadSlot()) == -1) {
                return;
            }
        }
        try {
            runThreadTask(slot);
        } catch (Exception e) {
        }
        synchronized (threads) {
            if (!isThreadReplaced(slot)) {
                clearThread(slot);
            }
        }
    }

    public static final boolean isThreadReplaced(int slot) {
        boolean replaced;
        synchronized (threads) {
            replaced = threads[slot] != Thread.currentThread();
        }
        return replaced;
    }

    public static final void clearThread(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }

    public static final void startThread(int slot) {
        startThread(slot, 1);
    }

    /**
     * The slot is stored before start so that run() can always find it.
     */
    public static final void startThread(int slot, int priority) {
        Thread thread;
        (thread = new Thread(app)).setPriority(priority);
        synchronized (threads) {
            threads[slot] = thread;
        }
        thread.start();
    }

    private static final int currentThreadSlot() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < 3; i++) {
            if (threads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    public void destroyApp(boolean unconditional) {
        stopAll();
    }

    public void startApp() {
        resumeApp();
    }

    public static void tick() {
        tickSplash();
    }

    /**
     * Reads fonts, sprite definitions, HUDs, the sound index and the string index. It then keeps
     * the current screen for at least 3000 ms after the handler started and fires trigger 65 under
     * the lock.
     */
    public final void loadAll() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        loadFonts();
        loadOutfits();
        initHuds();
        loadAudio();
        loadStringIndex();
        // keep the splash visible for at least three seconds
        for (int delay = 3000 - currentTimeDelta(); delay >= 100; delay = 3000 - currentTimeDelta()) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
        }
        synchronized (lock) {
            fireTrigger(65);
        }
    }

    public static void clearSplash() {
        splashImages = null;
    }

    public static final void loadSplash() {
        splashImages = new Image[1];
        splashImages[0] = loadImage("/splash.png");
        initMenus();
    }

    /**
     * Advances the splash frame only while it is negative and 3000 ms have passed, drawing it
     * centred on white when a full redraw or a pause asks for it or the frame changes; the image
     * left behind is freed.
     */
    private static final void tickSplash() {
        int time = currentTimeDelta();
        int splash = splashFrame;
        if (time - splashTime > 3000 && splash < 0) {
            splash++;
        }
        if (needsRedraw() || splash != splashFrame) {
            clearScreen();
            graphics.drawImage(splashImages[splash], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            if (splashFrame != splash) {
                splashFrame = splash;
                splashTime = time;
                if (splashFrame > 0) {
                    splashImages[splashFrame - 1] = null;
                }
            }
        }
    }

    private static final void clearScreen() {
        setClipRect(graphics, 0, 0, 128, 128);
        graphics.setColor(0xffffff);
        fillRect(graphics, 0, 0, 128, 128);
    }

    public void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    /**
     * Counts frames under the lock, which releaseKey uses to spot releases within a frame, and
     * restarts looping sound that has stopped.
     */
    public static final void incrementFrame() {
        synchronized (lock) {
            frameCount++;
            restartIfNeeded();
        }
    }

    /**
     * Returns only once the current holder of lock has left it.
     */
    public static final void syncLock() {
        synchronized (lock) {
        }
    }

    public static final void pauseGameLocked() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void resumeAction() {
        resumeGameState();
    }

    public static final void renderLocked(Graphics g, int width, int height) {
        synchronized (lock) {
            updateAndRender(g, width, height);
            if (isPaused()) {
                drawPauseOverlay(g);
            }
        }
    }

    /**
     * A 44-pixel black band at the bottom of the screen with the pause title and the resume label
     * above the left soft key.
     */
    private static final void drawPauseOverlay(Graphics g) {
        int h = maxOf(44, 42);
        g.setColor(0);
        fillRect(g, 0, 128 - h, 128, h);
        g.setColor(0xcccccc);
        drawLine(g, 1, 128 - h + 2, 126, 128 - h + 2);
        g.setFont(defaultFont());
        g.drawString(getPausedLabel(), 64, 128 - h + 6, Graphics.HCENTER | Graphics.TOP);
        g.drawString(getResumeLabel(), 2, 126, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static final boolean isPaused() {
        if (state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Only a paused game changes: the clock, ticks and deferred sound resume and a full repaint is
     * asked for. Keys are cleared either way so that a press made while paused does nothing.
     */
    public static final void resumeGameState() {
        clearKeysDown();
        clearKeysHeld();
        if (state == 2) {
            state = 1;
            startClock();
            app.startTimerTask();
            flushDeferred();
            requestRedraw(true);
            canvas.requestRepaint();
        }
    }

    /**
     * Only a running game pauses; sound is stopped but remembered for resume, and the clock and
     * ticks stop.
     */
    public static final void pauseGame() {
        if (pauseBlocked) {
            return;
        }
        if (state == 1) {
            state = 2;
            clearKeysDown();
            clearKeysHeld();
            stopAndResume();
            requestRedraw(true);
            pauseClock();
            app.stopTimerTask();
            canvas.requestRepaint();
        }
    }

    /**
     * Sound keeps playing while handler 35 is current.
     */
    public final void stopAll() {
        synchronized (lock) {
            stopClock();
            cancelTimerTask();
            if (getState() == 35) {
                return;
            }
            stopSound();
        }
    }

    /**
     * Runs once, from state 0. state becomes 2 first so that resumeGameState's pause check lets
     * the game start running. The database must load before loadSplash, whose initMenus switches
     * to handler 6 and reads the tables.
     */
    public final void resumeApp() {
        synchronized (lock) {
            if (state == 0) {
                state = 2;
                init((AppTHQjuiced2) this);
                AppTHQjuiced2.createRacers();
                AppTHQjuiced2.checkCheatProperty();
                createTimer();
                loadDatabase();
                resumeGameState();
                display.setCurrent(canvas);
                loadSplash();
            }
        }
    }

    public static final int currentTime() {
        return clock.now;
    }

    /**
     * Time since the handler started, but no more than its timeout allows.
     */
    public static final int currentTimeDelta() {
        return minOf(currentTime() - handlerStart, handlerTimeout - handlerStart);
    }

    public static final int getState() {
        return current;
    }

    /**
     * Falls back from slot 0 to slot 5, as handleSoftKey does; empty slots give null.
     */
    public static final String leftSoftkeyLabel() {
        int slot;
        if ((slot = quickSlots[0]) == -128) {
            slot = quickSlots[5];
        }
        if (slot == -128) {
            return null;
        }
        return getStringAt(slot);
    }

    public static final String rightSoftkeyLabel() {
        int slot;
        if ((slot = quickSlots[1]) == -128) {
            slot = quickSlots[3];
        }
        if (slot == -128) {
            return null;
        }
        return getStringAt(slot);
    }

    /**
     * Fires the slot's item as a trigger; an empty slot returns false so callers can try another.
     */
    public static final boolean triggerQuickSlot(int button) {
        int item;
        if ((item = quickSlots[button]) == -128) {
            return false;
        }
        fireTrigger(item);
        return true;
    }

    public static final int getSlotCount() {
        return slotCount;
    }

    public static final int getSelection() {
        return selections[current];
    }

    public static final void setSelection(int index) {
        selections[current] = index;
        requestRedraw(false);
    }

    public static final String listLabel(int index) {
        return getStringAt(listItems[index]);
    }

    public static final int listItem(int slot) {
        if (slotCount <= slot) {
            return -128;
        }
        return listItems[slot];
    }

    /**
     * Full requests accumulate until the next paint takes them.
     */
    public static final void requestRedraw(boolean full) {
        redrawPending = true;
        fullRedrawPending = fullRedrawPending || full;
    }

    /**
     * A paint is needed when one is requested, the handler is animated (table 0 column 1, low
     * byte) or the game is paused.
     */
    private static final boolean needsPaint() {
        int animated = (dbValue(0, current, 1) & 0xff) != 0 ? 1 : 0;
        if (!redrawPending && animated == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    public static boolean needsRedraw() {
        if (!fullRedraw && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final void startClock() {
        clock.start();
    }

    public static final void pauseClock() {
        clock.pause();
    }

    public static final void stopClock() {
        clock.stop();
    }

    /**
     * Runs the old handler's leave steps, then the new one's enter steps. Going back does not
     * overwrite the return link, so op -4 works through several levels. A change of handler asks
     * for a full redraw.
     */
    private static final void switchHandler(int id, boolean back) {
        int previous = current;
        if (!back) {
            previousHandler[id] = previous;
        }
        switchingHandler = true;
        resetHandlerState();
        current = id;
        initHandler();
        switchingHandler = false;
        requestRedraw(previous != id);
    }

    private static final boolean triggerIfSet(int slot) {
        if (quickSlots[slot] != -128) {
            triggerQuickSlot(slot);
            clearKeysHeld();
            return true;
        }
        return false;
    }

    /**
     * FIRE uses slot 5 when set; other game actions fire trigger -k.
     */
    public static final boolean dispatchKey(int k) {
        if (k == 8 && triggerIfSet(5)) {
            return true;
        }
        if (k == -8 && triggerIfSet(4)) {
            return true;
        }
        if (fireTrigger(-k)) {
            return true;
        }
        return false;
    }

    public static final void queueItem(int item) {
        pendingItem = item;
    }

    public static final boolean runPendingItem() {
        if (pendingItem != -1) {
            return fireTrigger(pendingItem);
        }
        return false;
    }

    /**
     * Returns true only when the trigger's op acted. The condition is byte 0, the action byte 1
     * and the op the signed bits from 16 up. An action that changes the handler skips the op,
     * since the op belonged to the old handler. A trigger with no row has command 0 and returns
     * false.
     */
    public static final boolean fireTrigger(int trigger) {
        pendingItem = -1;
        // Handlers of update type 2 move a value with the vertical keys. The current value is also
        // kept in the stat slot.
        if (valueCount > 0) {
            int previous = valueIndex;
            valueIndex = nudgeByDir(valueIndex, valueCount, true);
            if (valueIndex != previous) {
                requestRedraw(false);
                setStat(valueIndex);
            }
        }
        // A HUD that consumes this trigger as its selected key takes precedence over the handler's
        // trigger table.
        if (currentHud != null && currentHud.selectedKey() == trigger) {
            currentHud.activate();
            syncHudKey();
            return true;
        }
        int handler = current;
        int cmd;
        if (!checkCondition((cmd = triggerCommand(trigger)) & 0xff)) {
            return false;
        }
        runAction(cmd >> 8 & 0xff);
        if (handler == current) {
            return runOp(cmd >> 16);
        }
        return false;
    }

    /**
     * Action numbers come from handler rows and trigger commands; 0 and unknown numbers do
     * nothing.
     */
    private static final void runAction(int action) {
        switch (action) {
            case 1: {
                // The load runs for up to timerPeriod ms each time this action runs; completion
                // queues trigger 64.
                int mask = getLoadMask();
                AppTHQjuiced2.loadRequest = 512;
                if (loadResources(mask)) {
                    AppTHQjuiced2.loadRequest = 0;
                    queueItem(64);
                }
                return;
            }
            case 2:
                playSoundSlot(0);
                return;
            case 3:
                stopSoundAll();
                return;
            case 4: {
                int mask = getLoadMask();
                AppTHQjuiced2.loadRequest = 1;
                app.onLoadEvent(mask);
                return;
            }
            case 5:
                return;
            case 6:
                requestRedraw(true);
                clearKeysDown();
                clearKeysHeld();
                app.runState = 1;
                return;
            case 7:
                app.setupRace(true);
                return;
            case 8:
                app.runState = 2;
                return;
            case 9:
                app.runState = 2;
                return;
            case 10:
                return;
            case 11: {
                app.runState = 0;
                for (int i = 0; i < app.racerCount; i++) {
                    // The grid slot of racer 0 is randomSlot, and the others fill the remaining
                    // slots in order. Example: randomSlot 2 gives racer 1 slot 0, racer 2 slot 1,
                    // racer 3 slot 3.
                    AppTHQjuiced2.racers[i].setup(app.racerFlags[i], app.laps + 1,
                            i == 0 ? app.randomSlot : i > app.randomSlot ? i : i - 1, app.aiLevel);
                }
                Scoreboard.reset();
                Scoreboard.start(5000);
                AppTHQjuiced2.resetView();
                return;
            }
            case 12:
                return;
            case 13:
                Scoreboard.update(currentTime());
                return;
            case 14: {
                Scoreboard.update(currentTime());
                // Direction bits: 4 brakes, 1 boosts, 8 and 2 steer fully left and right, and
                // neither centres the wheel. The player is driven only in handler 10, and
                // elsewhere drive(0) runs it.
                int controls = AppTHQjuiced2.directionKeys(true);
                if (getState() == 10) {
                    if ((controls & 4) != 0) {
                        AppTHQjuiced2.player.brake();
                    } else if ((controls & 1) != 0) {
                        AppTHQjuiced2.player.boost();
                        AppTHQjuiced2.player.accelerate();
                    } else if (!AppTHQjuiced2.player.boosting) {
                        AppTHQjuiced2.player.accelerate();
                    }
                    if ((controls & 8) != 0) {
                        AppTHQjuiced2.player.steer(-255);
                    }
                    if ((controls & 2) != 0) {
                        AppTHQjuiced2.player.steer(255);
                    }
                    if ((controls & 0xa) == 0) {
                        AppTHQjuiced2.player.centerSteering();
                    }
                    if (AppTHQjuiced2.isFirePressed()) {
                        AppTHQjuiced2.player.useNitro();
                    }
                } else {
                    AppTHQjuiced2.player.drive(0);
                }
                int previousPosition = AppTHQjuiced2.player.position;
                boolean wasFinished = AppTHQjuiced2.player.finished;
                // Position counts racers ahead on distance, with ties on distance broken by
                // progress through the segment.
                AppTHQjuiced2.player.position = 0;
                for (int i = 0; i < app.racerCount; i++) {
                    Racer bot;
                    (bot = AppTHQjuiced2.racers[i]).update(256);
                    if (i != 0 && (bot == AppTHQjuiced2.player || !bot.eliminated)) {
                        bot.drive(i);
                        if (bot.distance > AppTHQjuiced2.player.distance
                                || bot.distance == AppTHQjuiced2.player.distance
                                        && bot.segmentProgress > AppTHQjuiced2.player.segmentProgress) {
                            AppTHQjuiced2.player.position++;
                        }
                    }
                    // Each racer that is still in collides with every earlier one still in, so
                    // each pair is tested once per update.
                    if (!bot.eliminated) {
                        int j = i;
                        while (--j >= 0) {
                            if (!AppTHQjuiced2.racers[j].eliminated) {
                                bot.collide(AppTHQjuiced2.racers[j]);
                            }
                        }
                    }
                }
                // Once finished, the player keeps the position it had in the update before.
                if (AppTHQjuiced2.player.finished && wasFinished) {
                    AppTHQjuiced2.player.position = previousPosition;
                }
                if (AppTHQjuiced2.player.finished) {
                    if (getState() == 10) {
                        queueItem(64);
                        break;
                    }
                } else if (!AppTHQjuiced2.player.eliminated) {
                    // Modes 1 and 3 eliminate the player past the target time, and mode 3 also
                    // beyond 5000 of extra time; trigger 62 is queued.
                    if (app.mode == 1) {
                        if (AppTHQjuiced2.player.raceTime > app.targetTime) {
                            AppTHQjuiced2.player.eliminated = true;
                            AppTHQjuiced2.player.finished = true;
                            queueItem(62);
                            break;
                        }
                    } else if (app.mode == 3) {
                        if (AppTHQjuiced2.player.raceTime > app.targetTime) {
                            AppTHQjuiced2.player.eliminated = true;
                            AppTHQjuiced2.player.finished = true;
                            queueItem(62);
                            break;
                        }
                        if (AppTHQjuiced2.player.extraTime > 5000) {
                            AppTHQjuiced2.player.eliminated = true;
                            AppTHQjuiced2.player.finished = true;
                            queueItem(62);
                        }
                    }
                }
                return;
            }
            case 15:
                if (app.raceReady) {
                    app.loadBar = 0;
                    loadStats[0] = 100;
                    loadStats[1] = 1;
                    app.raceReady = false;
                    break;
                }
                AppTHQjuiced2.loadRequest = 32;
                app.onLoadEvent(97);
                return;
            case 16:
                app.setupRace(false);
                return;
            case 17: {
                // racers still on track get a time projected from their progress
                for (int i = 0; i < app.racerCount; i++) {
                    if (!AppTHQjuiced2.racers[i].finished) {
                        // Projects the time of a racer still on track from its average per point.
                        // Example: raceTime 30000 at distance 10 of 40 gives 30000 * 4096 / 10 =
                        // 12288000; mulFixed with 30 gives 90000, so resultTime is 120010. A
                        // distance of 0 counts as 2.
                        int total = app.pointCount * app.laps;
                        int m;
                        if ((m = AppTHQjuiced2.racers[i].distance) == 0) {
                            m = 2;
                        }
                        AppTHQjuiced2.racers[i].resultTime = 10 + AppTHQjuiced2.racers[i].raceTime
                                + mulFixed((AppTHQjuiced2.racers[i].raceTime << 12) / m, total - m);
                        if (AppTHQjuiced2.racers[i].resultTime < 0) {
                            AppTHQjuiced2.racers[i].resultTime = -AppTHQjuiced2.racers[i].resultTime << 1;
                        }
                        AppTHQjuiced2.racers[i].finished = true;
                    }
                    AppTHQjuiced2.racers[i].totalTime += AppTHQjuiced2.racers[i].resultTime;
                    AppTHQjuiced2.racers[i].resultTime = AppTHQjuiced2.racers[i].totalTime;
                    // Totals are rounded down to whole tens before ranking.
                    AppTHQjuiced2.racers[i].resultTime = AppTHQjuiced2.racers[i].resultTime / 10 * 10;
                }
                AppTHQjuiced2.bestTimes[app.trackId] = minOf(AppTHQjuiced2.bestTimes[app.trackId], AppTHQjuiced2.player.lapTime());
                // Ties rank by array order: times 100, 90, 100 give positions 1, 0, 2.
                for (int i = 0; i < app.racerCount; i++) {
                    AppTHQjuiced2.racers[i].position = 0;
                    for (int ii = 0; ii < app.racerCount; ii++) {
                        if (ii != i) {
                            if (AppTHQjuiced2.racers[ii].resultTime < AppTHQjuiced2.racers[i].resultTime) {
                                AppTHQjuiced2.racers[i].position++;
                            }
                            if (ii < i && AppTHQjuiced2.racers[ii].resultTime == AppTHQjuiced2.racers[i].resultTime) {
                                AppTHQjuiced2.racers[i].position++;
                            }
                        }
                    }
                }
                if (AppTHQjuiced2.updatesTargets() && app.mode == 1) {
                    AppTHQjuiced2.bestTimes[app.trackId] = minOf(AppTHQjuiced2.bestTimes[app.trackId],
                            AppTHQjuiced2.player.resultTime);
                }
                return;
            }
            case 18:
                AppTHQjuiced2.displayToggle = !AppTHQjuiced2.displayToggle;
                return;
            case 19:
                AppTHQjuiced2.loadRequest = 2;
                app.onLoadEvent(1);
                return;
            case 20:
                setHasVolume(true);
                return;
            case 21:
                setHasVolume(false);
                return;
            case 22:
                return;
            case 23: {
                int previous;
                // Turning on restores the app's volume, or 1, and plays slot 0 unless handler 14
                // is current; turning off zeroes the volume. The app is told the old and new
                // state.
                if ((previous = getSoundState()) == 0) {
                    app.volume = app.volume == 0 ? 1 : app.volume;
                    setSoundVolume(app.volume);
                    if (getState() != 14) {
                        playSoundSlot(0);
                    } else {
                        stopSoundAll();
                    }
                } else {
                    setSoundVolume(0);
                }
                app.onVolumeChanged(getSoundState(), previous);
                requestRedraw(false);
                return;
            }
            case 24:
                AppTHQjuiced2.raceStarted = false;
                AppTHQjuiced2.raceActive = false;
                AppTHQjuiced2.screenMode = 1;
                playSoundSlot(0);
                return;
            case 25:
                AppTHQjuiced2.loadRequest |= 0x51;
                app.onLoadEvent(3);
                return;
            case 26:
                AppTHQjuiced2.loadRequest = 1;
                if (loadResources(128)) {
                    System.gc();
                    AppTHQjuiced2.loadRequest = 0;
                    queueItem(64);
                }
                return;
            case 27:
                AppTHQjuiced2.resetProgress();
                AppTHQjuiced2.saveProgress();
                return;
            case 28:
                if (AppTHQjuiced2.isLiteEdition()) {
                    break;
                }
                if (AppTHQjuiced2.raceWon()) {
                    AppTHQjuiced2.unlockProgress++;
                }
                return;
            case 29:
                clearSplash();
                return;
            case 30:
                AppTHQjuiced2.screenMode = 16;
                markDirty();
                stopSoundAll();
                return;
            case 31:
                AppTHQjuiced2.screenMode = 32;
                stopSoundAll();
                return;
            case 32:
                AppTHQjuiced2.loadRequest = 1;
                AppTHQjuiced2.loadRequest |= 4;
                app.onLoadEvent(97);
                return;
            case 33: {
                int dir;
                // Left and right change the option; the keys are cleared so that one press changes
                // it once.
                if ((dir = dirX(pressedDirection())) != 0) {
                    requestRedraw(true);
                    app.changeOption(dir);
                }
                clearKeysDown();
                break;
            }
            default:
                break;
        }
    }

    private static final void startThreadIfSet(int slot) {
        // 255 in the handler row means no thread.
        if (slot == 255) {
            return;
        }
        startThread(slot);
    }

    private static final void triggerSelected() {
        int index = selections[current];
        fireTrigger(listItems[index]);
    }

    // 0 does nothing, negative values are special moves, 41 and up are conditional jumps
    private static final boolean runOp(int op) {
        // Ops 1..40 switch to that handler and remember the one left.
        if (op == 0) {
            return false;
        }
        if (op == -3) {
            return true;
        }
        if (op == -2) {
            triggerSelected();
        } else if (op == -1) {
            exitApp();
        } else if (op == -4) {
            switchHandler(previousHandler[current], true);
        } else if (op >= 41) {
            runConditional(op);
        } else {
            switchHandler(op, false);
        }
        return true;
    }

    /**
     * Empties the slots before shutting down, so that no soft key label or trigger survives.
     */
    private static final void exitApp() {
        current = 0;
        clearSlots();
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    private static final void runConditional(int index) {
        // Table 2 gives the first row of the chain in table 3. Rows are tried in order until one's
        // condition holds, so a chain has to end with a row whose condition is true, such as
        // condition 0.
        int row = dbValue(2, index - 41, 0);
        while (true) {
            int cmd;
            if (checkCondition((cmd = dbValue(3, row, 0)) & 0xff)) {
                runAction(cmd >> 8 & 0xff);
                runOp(cmd >> 16);
                return;
            }
            row++;
        }
    }

    // bit 0x80 negates the condition
    private static final boolean checkCondition(int condition) {
        boolean result = true;
        switch (condition & 0x7f) {
            case 1:
                result = AppTHQjuiced2.raceWon();
                break;
            case 2:
                result = AppTHQjuiced2.hasOptions();
                break;
            case 3:
                result = Hud.canScrollDown();
                break;
            case 4:
                result = Hud.canScrollUp();
                break;
            case 5:
                result = app.areExtrasDisabled();
                break;
            case 6:
                result = AppTHQjuiced2.isLiteEdition();
                break;
            case 7:
                result = AppTHQjuiced2.isFirstLaunch();
                break;
            case 8:
                result = app.isOptionOn();
                break;
            case 9:
                result = AppTHQjuiced2.isSupported();
                break;
            case 10:
                result = app.isLastStage();
                break;
            case 11:
                result = AppTHQjuiced2.isCareer();
                break;
            case 12:
                result = AppTHQjuiced2.reachedTopTier();
                break;
            default:
                break;
        }
        if (condition > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }

    /**
     * Skips the paint when nothing asks for one. Otherwise it takes the redraw flags, resets the
     * frame stack, draws the current handler's screen and releases graphics. Marking the first
     * frame drawn lets updateHandler run the late action and the thread.
     */
    public static final void renderState(Graphics g) {
        frameTime = currentTime();
        if (!needsPaint()) {
            return;
        }
        redrawPending = false;
        fullRedraw = fullRedrawPending;
        fullRedrawPending = false;
        render(g);
        switch (current) {
            case 1:
                app.drawMenuScreen(AppTHQjuiced2.isFirstLaunch() ? getString(-1) : getString(3));
                break;
            case 2:
                app.drawMenuScreen(getString(4));
                break;
            case 3:
                app.drawLoadingScreen(getString(1));
                break;
            case 4:
                app.drawMessageScreen(getString(4), getString(21));
                break;
            case 5:
                app.drawLoadingScreen(getString(1));
                break;
            case 7:
                app.drawLoadingScreen(getString(getState() == 7 ? 1 : 2));
                // Fills a packed frame with dark grey and draws the app's text wrapped in a frame
                // 10 pixels further right and clipped by the outer one. Both frames are popped
                // before the border and subtitle so that those draw over the whole screen.
                pushFrame(1689060321263682L);
                fillScreen(0x3e3e3e);
                pushRect(10, 0, viewW, viewH);
                drawWrapped(graphics, 0, 0, viewW, viewH, app.text.toString(), 0, 0,
                        Graphics.HCENTER | Graphics.VCENTER | Graphics.LEFT);
                popFrame();
                popFrame();
                AppTHQjuiced2.drawBorder(11);
                AppTHQjuiced2.drawSubtitle(getString(111), false, false);
                app.drawSoftkeys();
                break;
            case 8:
                app.drawLoadingScreen(getString(getState() == 7 ? 1 : 2));
                pushFrame(1689060321263682L);
                fillScreen(0x3e3e3e);
                pushRect(10, 0, viewW, viewH);
                drawWrapped(graphics, 0, 0, viewW, viewH, app.text.toString(), 0, 0,
                        Graphics.HCENTER | Graphics.VCENTER | Graphics.LEFT);
                popFrame();
                popFrame();
                AppTHQjuiced2.drawBorder(11);
                AppTHQjuiced2.drawSubtitle(getString(111), false, false);
                app.drawSoftkeys();
                app.drawSoftkeys();
                break;
            case 9:
                app.drawRace();
                break;
            case 10:
                app.drawRace();
                break;
            case 11:
                app.drawRace();
                break;
            case 12:
                app.drawPanelInfoScreen(getString(12), AppTHQjuiced2.modeName(app.mode), false, false);
                break;
            case 13:
                AppTHQjuiced2.quitPrompt = true;
                app.drawPanelInfoScreen(getString(112), null, false, false);
                break;
            case 14:
                app.drawMenuScreen(getString(0));
                break;
            case 15:
                app.drawMessageScreen(null, getString(23));
                break;
            case 16:
                app.drawMessageScreen(null, getString(22));
                break;
            case 17:
                AppTHQjuiced2.clearScreen();
                app.drawSoftkeysOn(-1);
                break;
            case 18:
                app.drawLoadingScreen(getString(1));
                break;
            case 19:
                if (AppTHQjuiced2.tierUp()) {
                    AppTHQjuiced2.clearScreen();
                    AppTHQjuiced2.drawMessage(getString(89));
                    app.drawSoftkeys();
                }
                break;
            case 20:
                app.drawBlankScreen();
                break;
            case 21:
                app.drawLoadingScreen(getString(1));
                break;
            case 22:
                app.drawMessageScreen(null, getString(20));
                break;
            case 23:
                app.drawLoadingScreen(null);
                break;
            case 24:
                app.drawInfoScreen(getString(5), null, false, false);
                break;
            case 25: {
                app.drawTextScreen(getString(5));
                AppTHQjuiced2.drawBorder(11);
                Hud hud;
                // An auto-advancing HUD that has finished queues trigger 64, which updateAndRender
                // fires right after this paint.
                if ((hud = currentHudSlot()).autoAdvance && Hud.isFinished() && !Hud.isBusy()) {
                    queueItem(64);
                }
                app.drawSoftkeys();
                break;
            }
            case 26:
                app.drawPanelInfoScreen(getString(8), null, false, false);
                app.drawSoftkeys();
                break;
            case 27:
                app.drawPanelInfoScreen(getString(13), null, false, false);
                app.drawSoftkeys();
                break;
            case 28:
                app.drawPanelInfoScreen(getString(13), null, false, false);
                app.drawSoftkeys();
                break;
            case 29:
                app.drawMenuScreen(getString(6));
                break;
            case 30:
                app.drawInfoScreen(getString(6), AppTHQjuiced2.modeLabel(optionIndex), false, false);
                break;
            case 31:
                app.drawPanelInfoScreen(getString(6), AppTHQjuiced2.modeLabel(optionIndex), false, false);
                break;
            case 32:
                app.drawMenuScreen(getString(6));
                break;
            case 33:
                app.drawInfoScreen(getString(6), AppTHQjuiced2.modeLabel(AppTHQjuiced2.mapMode(modeIndex)), false,
                        false);
                break;
            case 34:
                app.drawPanelInfoScreen(getString(6), AppTHQjuiced2.modeLabel(AppTHQjuiced2.mapMode(modeIndex)),
                        false, false);
                break;
            case 35:
                tick();
                break;
            case 36:
                app.drawListScreen(getString(16), getString(128));
                app.drawSoftkeys();
                break;
            case 37:
                app.drawLoadingScreen(getString(1));
                break;
            case 38:
                app.drawMenuScreen(getString(17));
                break;
            case 39:
                app.drawInfoScreen(getString(18), null, false, false);
                break;
            case 40:
                app.drawPanelInfoScreen(getString(18), null, false, false);
                break;
            default:
                break;
        }
        clearGraphics();
        fullRedraw = false;
        firstFrameDrawn = true;
    }

    public static final void updateClock() {
        clock.update();
    }

    /**
     * Runs once per frame while not paused. The action in byte 0 of column 0 runs every frame, and
     * after the first paint the late action in byte 3 and the thread in byte 1 of column 1 run
     * once.
     */
    public static final void updateHandler() {
        // Trigger 59 fires once the handler's timer set by resetHandlerTimer has run out.
        if (frameTime >= handlerTimeout) {
            fireTrigger(59);
        }
        int row;
        runAction((row = dbValue(0, current, 0)) & 0xff);
        if (firstFrameDrawn) {
            if (!lateActionDone) {
                lateActionDone = true;
                runAction(row >>> 24);
            }
            if (!threadStarted) {
                threadStarted = true;
                startThreadIfSet(dbValue(0, current, 1) >> 8 & 0xff);
            }
        }
        if (currentHud != null) {
            currentHud.update();
            syncHudKey();
        }
    }

    /**
     * When the HUD's selection changes, the items in slots 0 and 5 are hidden and the selected key
     * shown. With no selection, applyStat restores the handler's own items.
     */
    private static void syncHudKey() {
        if (currentHud != null) {
            int key = currentHud.selectedKey();
            if (hudKey != key) {
                hideItem(quickSlots[0]);
                hideItem(quickSlots[5]);
                if (key != -128) {
                    hudKey = key;
                    showItem(key);
                } else {
                    hudKey = -128;
                    applyStat();
                }
                requestRedraw(true);
            }
        }
    }

    /**
     * Rebuilds the offered items only when a condition change altered which items should show;
     * nothing is rebuilt while a handler switch is in progress.
     */
    public static final void applyStat() {
        if (!switchingHandler) {
            if (!itemsChanged()) {
                return;
            }
            clearSlots();
            offerItems();
            requestRedraw(true);
        }
    }

    /**
     * Runs the enter action in byte 2 of column 0. Update type 1 builds the HUD; type 2 reads the
     * value count and clamps the stored value into range. Items and the timeout are set last,
     * because the enter action may change the conditions they test.
     */
    private static final void initHandler() {
        lateActionDone = false;
        firstFrameDrawn = false;
        threadStarted = false;
        runAction(dbValue(0, current, 0) >> 16 & 0xff);
        int updateType;
        if ((updateType = dbValue(0, current, 2) & 0xff) == 1) {
            currentHud = newHudFromSlot();
        } else if (updateType == 2) {
            valueCount = getStatMax();
            valueIndex = getStat();
            if (valueIndex >= valueCount) {
                valueIndex = valueCount - 1;
                setStat(valueIndex);
            }
        }
        offerItems();
        resetHandlerTimer();
    }

    /**
     * Runs the late action if the first paint never came, then the leave action in byte 1, and
     * clears the HUD, value list, slots and key stamps.
     */
    private static final void resetHandlerState() {
        int row = dbValue(0, current, 0);
        if (!lateActionDone) {
            runAction(row >>> 24);
            lateActionDone = true;
        }
        runAction(row >> 8 & 0xff);
        if (currentHud != null) {
            Hud.release();
        }
        currentHud = null;
        valueCount = 0;
        valueIndex = 0;
        clearSlots();
        resetKeyStamps();
    }

    private static final int findTriggerRow(int trigger) {
        // Table 4 keys pack the handler in the low bits and the trigger from bit 16 up; the search
        // is linear over all rows.
        int key = current | trigger << 16;
        int count = dbRowCount(4);
        for (int i = 0; i < count; i++) {
            if (dbValue(4, i, 0) == key) {
                return i;
            }
        }
        return -1;
    }

    private static final int triggerCommand(int trigger) {
        int i;
        if ((i = findTriggerRow(trigger)) == -1) {
            return 0;
        }
        return dbValue(4, i, 1);
    }

    // bit masks of the menu items each handler offers
    public static void initMenus() {
        clearSlots();
        itemMasks[1] = 289660291023634960L;
        itemMasks[2] = 13757089486733456L;
        itemMasks[3] = 0L;
        itemMasks[4] = 12L;
        itemMasks[5] = 0L;
        itemMasks[6] = 0L;
        itemMasks[7] = 0L;
        itemMasks[8] = 1L;
        itemMasks[9] = 32768L;
        itemMasks[10] = 32768L;
        itemMasks[11] = 0L;
        itemMasks[12] = 1L;
        itemMasks[13] = 1L;
        itemMasks[14] = 144505514703716368L;
        itemMasks[15] = 12L;
        itemMasks[16] = 12L;
        itemMasks[17] = 0L;
        itemMasks[18] = 0L;
        itemMasks[19] = 12L;
        itemMasks[20] = 0L;
        itemMasks[21] = 0L;
        itemMasks[22] = 12L;
        itemMasks[23] = 0L;
        itemMasks[24] = 144L;
        itemMasks[25] = 128L;
        itemMasks[26] = 1L;
        itemMasks[27] = 1L;
        itemMasks[28] = 1L;
        itemMasks[29] = 144L;
        itemMasks[30] = 128L;
        itemMasks[31] = 128L;
        itemMasks[32] = 144L;
        itemMasks[33] = 128L;
        itemMasks[34] = 128L;
        itemMasks[35] = 0L;
        itemMasks[36] = 16512L;
        itemMasks[37] = 0L;
        itemMasks[38] = 565148976676880L;
        itemMasks[39] = 128L;
        itemMasks[40] = 128L;
        switchHandler(6, false);
    }

    private static final void offerItems() {
        int i = 0;
        for (long mask = itemMasks[current]; mask != 0L; mask >>= 1) {
            // Item i is shown only when the condition of its own trigger row holds, since item
            // numbers double as trigger numbers.
            if (mask % 2L != 0L && checkCondition(triggerCommand(i) & 0xff)) {
                showItem(i);
            }
            i++;
        }
        int j;
        // Pulls the selection back onto the list when fewer rows remain.
        if ((j = selections[current]) > 0 && j > slotCount - 1) {
            selections[current] = slotCount - 1;
        }
        hudKey = -128;
        syncHudKey();
    }

    /**
     * Type 2 items append to the list; other types name the soft-key slot they occupy, replacing
     * any item already there.
     */
    public static final void showItem(int item) {
        int type;
        if ((type = dbValue(1, item, 0)) == 2) {
            listItems[slotCount++] = item;
            return;
        }
        quickSlots[type] = item;
    }

    public static final void hideItem(int item) {
        if (item == -128) {
            return;
        }
        int type;
        if ((type = dbValue(1, item, 0)) == 2) {
            for (int c = 0; c < slotCount; c++) {
                if (listItems[c] == item) {
                    // Shifts the rest of the list down by one to close the gap.
                    System.arraycopy(listItems, c + 1, listItems, c, listItems.length - (c + 1));
                    slotCount--;
                    return;
                }
            }
            return;
        }
        quickSlots[type] = -128;
    }

    /**
     * True as soon as one offered item's shown state differs from what its condition now asks.
     */
    private static final boolean itemsChanged() {
        int i = 0;
        for (long mask = itemMasks[current]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (checkCondition(triggerCommand(i) & 0xff)) {
                    if (!isItemShown(i)) {
                        return true;
                    }
                } else if (isItemShown(i)) {
                    return true;
                }
            }
            i++;
        }
        return false;
    }

    private static final boolean isItemShown(int item) {
        int type;
        if ((type = dbValue(1, item, 0)) == 2) {
            boolean found = false;
            for (int i = 0; i < slotCount; i++) {
                if (listItems[i] == item) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
            return false;
        }
        if (quickSlots[type] == item) {
            return true;
        }
        return false;
    }

    /**
     * A duration of 0 leaves no timeout (MAX_VALUE). If the condition for trigger 59 fails,
     * handlerTimeout keeps its old value.
     */
    private static final void resetHandlerTimer() {
        // Updated first so that the start is the current time rather than the last tick's.
        clock.update();
        handlerStart = currentTime();
        if (checkCondition(triggerCommand(59) & 0xff)) {
            int duration;
            // Column 1 keeps the timeout in ms in its upper 16 bits.
            if ((duration = dbValue(0, current, 1) >>> 16) > 0) {
                handlerTimeout = handlerStart + duration;
                return;
            }
            handlerTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void clearSlots() {
        slotCount = 0;
        for (int i = 0; i < quickSlots.length; i++) {
            quickSlots[i] = -128;
        }
    }

    /**
     * Only handlers 1, 2, 14, 24 and 38 scroll their list, wrapping at both ends; returns true
     * when the selection moved.
     */
    public static final boolean scrollList() {
        if (getSlotCount() == 0) {
            return false;
        }
        int previous;
        int selection = previous = getSelection();
        switch (current) {
            case 1:
            case 2:
            case 14:
            case 24:
            case 38:
                selection = nudgeByDir(getSelection(), getSlotCount(), true);
                break;
            default:
                break;
        }
        if (selection != previous) {
            setSelection(selection);
            return true;
        }
        return false;
    }

    private static final boolean scrollSelection() {
        return scrollList();
    }

    /**
     * Filter ids 5 to 9 pass a decoded pixel group and its palette to the app's car and wheel
     * sheet loaders; other ids do nothing.
     */
    public static final void applyFilter(int id, int length, byte[] palette, int unused, byte[] copy, int w, int h,
            byte[] pixels) {
        switch (id) {
            case 5:
                app.loadFirstCarSheet(length, palette, copy, w, h, pixels);
                return;
            case 6:
                app.loadSecondCarSheet(length, palette, copy, w, h, pixels);
                return;
            case 7:
                app.loadThirdCarSheet(length, palette, copy, w, h, pixels);
                return;
            case 8:
                app.loadFourthCarSheet(length, palette, copy, w, h, pixels);
                return;
            case 9:
                AppTHQjuiced2.loadWheelSheet(length, palette, copy, w, h, pixels);
                return;
            default:
                return;
        }
    }

    /**
     * Effects 1 to 4 are drawn by the app inside the sprite's box; 5 to 9 and other ids draw
     * nothing.
     */
    public static final void drawLayer(int id, Graphics g, int x, int y, int w, int h, int frame) {
        switch (id) {
            case 1:
                app.drawFrameBox(g, x, y, w, h, frame);
                return;
            case 2:
                app.drawFrameBoxAlt(g, x, y, w, h, frame);
                return;
            case 3:
                app.drawLevelBars(g, x, y, w, h, frame);
                return;
            case 4:
                app.drawLevelBarsAlt(g, x, y, w, h, frame);
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            default:
                return;
        }
    }

    /**
     * The hooks below are supplied by the subclass; the custom font methods and hudText call them.
     */
    public abstract int leftMargin();

    public abstract int topMargin();

    public abstract int extraFlags();

    public abstract String tierText();

    public abstract String currentModeLabel();

    public abstract String currentOptionLabel();

    public abstract String unlockText();

    public abstract String raceResultText();

    public abstract String versionText();

}
