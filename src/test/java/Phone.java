/**
 * Runs the real MIDlet in MicroEmulator's headless host, on the system class loader so that a test
 * reads the game's static state, and presses its keys as a player would.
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

    /** Starts the game once per test JVM and waits for the main menu. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "AppTHQjuiced2" });
                }
            });
            host.setDaemon(true);
            host.start();
        }
        waitFor(1);
    }

    public static void waitFor(int handler) {
        long end = System.currentTimeMillis() + 20000;
        while (GameMidlet.getState() != handler || GameMidlet.getSlotCount() == 0 && handler == 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("handler " + handler + " not reached; at " + GameMidlet.getState());
            }
            sleep(20);
        }
        frames(2);
    }

    /** Waits until the game has run n more frames. */
    public static void frames(int n) {
        int end = GameMidlet.frameCount + n;
        while (GameMidlet.frameCount < end) {
            sleep(10);
        }
    }

    public static void press(int key) {
        GameMidlet.pressKey(key);
        frames(2);
        GameMidlet.releaseKey(key);
        frames(2);
    }

    /** Moves the main menu's list to item and selects it. */
    public static void choose(int item) {
        for (int i = 0; i < GameMidlet.getSlotCount() && GameMidlet.listItem(GameMidlet.getStat()) != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
