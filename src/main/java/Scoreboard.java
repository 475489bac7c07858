/**
 * The countdown before the start of a race: counts the seconds down to the start, then shows the
 * start for one more second. drawCountdown draws it through Effects.drawAll.
 */
public class Scoreboard {
    // the second shown (0 the start), -1 when the countdown is over; size grows within a second
    public static int value = -1;
    public static int size;
    private static int endTime;
    private static int duration;

    public static void reset() {
        value = -1;
        size = 0;
        duration = 0;
    }

    public static void start(int ms) {
        duration = ms;
        endTime = GameMidlet.currentTime() + ms;
    }

    public static void update(int now) {
        if (duration == 0) {
            return;
        }
        int remaining = endTime - now;
        // The start shows for one second after zero, then the countdown ends.
        if (remaining <= -1000) {
            value = -1;
            duration = 0;
            return;
        }
        // Rounds up: 2500 left shows 3; 0 shows during the second after the start.
        value = remaining > 0 ? (remaining + 999) / 1000 : 0;
        // Grows 0 to 124 through each second: 2900 left gives 12, 2500 gives 62, 2100 gives 112.
        size = 1000 - (remaining + 1000) % 1000 >> 3;
    }
}
