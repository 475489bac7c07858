import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, on the system class loader so that a test
 * reads the game's static state; the host keeps the record store in memory, empty at each start.
 * Keys are pressed as a player would; frames run on the phone's own timer, or in the test's thread
 * (run), where an exception in a frame fails the test.
 */
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    private static boolean started;
    private static Graphics screen;

    /** Starts the game, once per test JVM, and waits for the main menu. */
    public static synchronized void start() {
        if (!started) {
            // Set before the host starts; synchronized keeps a second caller from starting another
            // host.
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // The system class loader puts the game's classes beside the test's, so both
                    // read the same statics.
                    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "AppTHQjuiced2" });
                }
            });
            // A daemon host does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
            waitFor(1);
        }
    }

    /** Waits, on the phone's timer, for a handler (the main menu with its list set). */
    public static void waitFor(int handler) {
        // After 20 s the test fails, naming the handler reached.
        long end = System.currentTimeMillis() + 20000;
        // The main menu counts only once its list is filled.
        while (GameMidlet.getState() != handler || GameMidlet.getSlotCount() == 0 && handler == 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("handler " + handler + " not reached; at " + GameMidlet.getState());
            }
            sleep(20);
        }
        run(2);
    }

    /** Updates and draws n frames in this thread, each drawn whole. */
    public static void run(int n) {
        if (screen == null) {
            // Every frame run here draws to this 128 by 128 image.
            screen = Image.createImage(128, 128).getGraphics();
        }
        for (int i = 0; i < n; i++) {
            // The lock keeps frames from the phone's own timer from running in between.
            synchronized (GameMidlet.lock) {
                // Forces a full redraw so each frame is drawn whole.
                GameMidlet.requestRedraw(true);
                GameMidlet.renderLocked(screen, 128, 128);
            }
        }
    }

    /**
     * One frame with the key down and one after its release, so the game sees both.
     */
    public static void press(int key) {
        GameMidlet.pressKey(key);
        run(1);
        GameMidlet.releaseKey(key);
        run(1);
    }

    /** Finds the way back to the main menu from any screen, by the keys. */
    public static void home() {
        // Gives up after 30 s; waitFor then fails naming the handler reached.
        long end = System.currentTimeMillis() + 30000;
        while (GameMidlet.getState() != 1 && System.currentTimeMillis() < end) {
            int handler = GameMidlet.getState();
            if (handler == 14) {
                // Handlers 14 and 38 are left by choosing an item, not by a soft key.
                choose(48);
            } else if (handler == 38) {
                choose(49);
            } else if (handler == 13 || GameMidlet.rightSoftkeyLabel() != null) {
                press(RIGHT_SOFT);
            } else if (GameMidlet.leftSoftkeyLabel() != null) {
                press(FIRE);
            } else {
                // No soft key: the screen is left to change by itself.
                sleep(20);
            }
        }
        waitFor(1);
    }

    /** Presses fire (paging on through a text) until the screen changes. */
    public static void next() {
        int handler = GameMidlet.getState();
        // At most 20 presses, so a screen that never changes cannot hold the test.
        for (int i = 0; i < 20 && GameMidlet.getState() == handler; i++) {
            press(FIRE);
        }
    }

    /** Moves the list to item and selects it. */
    public static void choose(int item) {
        // One pass over the list at most, then the test fails if the item is not found.
        for (int i = 0; i < GameMidlet.getSlotCount() && GameMidlet.listItem(GameMidlet.getStat()) != item; i++) {
            press(DOWN);
        }
        if (GameMidlet.listItem(GameMidlet.getStat()) != item) {
            throw new AssertionError("no item " + item + " in handler " + GameMidlet.getState());
        }
        press(FIRE);
    }

    /** Goes from the main menu through the race options, race type and loading to the countdown. */
    public static void startRace() {
        choose(9);
        waitFor(36);
        press(FIRE);
        press(FIRE);
        waitFor(8);
        press(FIRE);
    }

    /** Steers the player's car along the track with Left and Right while the race runs. */
    public static void drive(int maxFrames) {
        int held = 0;
        // Only during the countdown (9) and the race (10).
        for (int i = 0; i < maxFrames && GameMidlet.getState() >= 9 && GameMidlet.getState() <= 10; i++) {
            Racer car = AppTHQjuiced2.player;
            // Aims along the track three points ahead.
            int want = GameMidlet.app.leftAngle((car.segment + 3) % GameMidlet.app.pointCount);
            // Same wrap as the car's own turn: -180 to 179 degrees.
            int error = (want - Racer.toDegrees(car.heading) + 540) % 360 - 180;
            // Within 2 degrees no key is held, so the keys do not flip every frame.
            int key = error > 2 ? RIGHT : error < -2 ? LEFT : 0;
            // Keys change only when the wanted key changes, so a held key stays down across
            // frames.
            if (key != held) {
                if (held != 0) {
                    GameMidlet.releaseKey(held);
                }
                if (key != 0) {
                    GameMidlet.pressKey(key);
                }
                held = key;
            }
            run(1);
            if (GameMidlet.getState() == 9) {
                // During the countdown the loop sleeps so time passes between frames.
                sleep(10);
            }
        }
        if (held != 0) {
            // Release the held key so later steps do not start with it down.
            GameMidlet.releaseKey(held);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception and fails the test.
            throw new RuntimeException(e);
        }
    }
}
