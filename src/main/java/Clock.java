import java.util.Random;

/**
 * The game clock: now counts the milliseconds of game time, which run while the clock is started
 * and stand while it is paused or stopped. It also gives the system time and the random numbers.
 */
public class Clock {
    /**
     * One shared generator serves every nextRandom caller.
     */
    private static final Random random = new Random();
    public int now;
    private long last;
    private boolean running;

    // no parent clock: a clock made with null runs on the system time
    public Clock(Clock parent) {
    }

    public static long millis() {
        return System.currentTimeMillis();
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    public void start() {
        if (!running) {
            running = true;
            // last restarts here, so the span spent stopped or paused never reaches now.
            last = millis();
        }
    }

    public void pause() {
        // Update first so the time run up to the pause is counted before the clock stands.
        update();
        running = false;
    }

    public void stop() {
        pause();
    }

    public void update() {
        if (running) {
            long time = millis();
            // Only the span since the last update is added; moving last keeps each span from
            // counting twice.
            now += (int) (time - last);
            last = time;
        }
    }
}
