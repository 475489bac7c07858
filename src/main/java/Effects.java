/**
 * What the race view shows over the track for a while: sparks and smoke (drawn by drawEffect), the
 * countdown, lap times and gaps, the finish time and the eliminated racers.
 */
public class Effects {
    /**
     * Kind codes for add; lifetime gives SMOKE 400 ms and SPARKS 700 ms.
     */
    private static final int SPARKS = 0;
    private static final int SMOKE = 1;
    /**
     * Eight shared slots. When all are taken, add overwrites the oldest effect, so a ninth spawn
     * replaces one that is still showing.
     */
    private static final Effects[] effects = new Effects[8];
    // the message shown: its kind, what it shows and when it ends
    private static final int LAP = 1;
    private static final int FINISH = 2;
    private static final int ELIMINATED = 3;
    /**
     * Kind 0 matches no case in drawAll, so it draws nothing. drawAll sets it back to 0 once
     * messageEnd has passed.
     */
    private static int message;
    private static int messageValue;
    private static boolean messageFlag;
    /**
     * show clears the gap, so showGap must come after showLapTime for the gap to stay on screen.
     */
    private static int messageGap;
    private static int messageEnd;

    public int seed;
    public int count;
    public int x;
    public int y;
    public int spread;
    private int kind;
    private int start;

    public int age() {
        return GameMidlet.currentTime() - start;
    }

    public int lifetime() {
        return kind == SMOKE ? 400 : 700;
    }

    /**
     * Takes the first empty slot, else the one with the greatest age. With ages 100, 650 and 300
     * in slots 0 to 2 and slot 3 empty, slot 1 is marked and then slot 3 wins at the break.
     */
    private static void add(int kind, int x, int y, int count, int spread) {
        int slot = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                slot = i;
                break;
            }
            if (effects[i].age() > effects[slot].age()) {
                slot = i;
            }
        }
        Effects effect = new Effects();
        effect.kind = kind;
        effect.x = x;
        effect.y = y;
        effect.count = count;
        effect.spread = spread;
        effect.seed = GameMidlet.randomBelow(1 << 16);
        // age and drawAll's expiry both count from this time.
        effect.start = GameMidlet.currentTime();
        effects[slot] = effect;
    }

    public static void spawn(int x, int y, int count) {
        add(SPARKS, x, y, count, 0);
    }

    public static void spawnSmoke(int x, int y, int count, int spread) {
        add(SMOKE, x, y, count, spread);
    }

    /**
     * A new message replaces the current one and shows for 2000 ms from now.
     */
    private static void show(int kind, int value, boolean flag) {
        message = kind;
        messageValue = value;
        messageFlag = flag;
        messageGap = 0;
        messageEnd = GameMidlet.currentTime() + 2000;
    }

    public static void showLapTime(int time, boolean best) {
        // the last lap ends the race: its time stands as the finish time
        if (AppTHQjuiced2.player.lap > GameMidlet.app.laps) {
            show(FINISH, AppTHQjuiced2.player.raceTime, best);
        } else {
            show(LAP, time, best);
        }
    }

    public static void showGap(int gap) {
        messageGap = gap;
    }

    public static void showEliminated(int index) {
        show(ELIMINATED, index, false);
    }

    public static void drawAll() {
        int now = GameMidlet.currentTime();
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                // An effect is dropped in the same pass in which its age reaches its lifetime,
                // before it would be drawn again.
                if (effects[i].age() >= effects[i].lifetime()) {
                    effects[i] = null;
                } else {
                    AppTHQjuiced2.drawEffect(effects[i]);
                }
            }
        }
        // A value of -1 marks the countdown as over; 0 and above are drawn.
        if (Scoreboard.value >= 0) {
            AppTHQjuiced2.drawCountdown(Scoreboard.value, Scoreboard.size);
        }
        if (now >= messageEnd) {
            message = 0;
        }
        switch (message) {
            case LAP:
                // The lap message draws only the gap set by showGap.
                AppTHQjuiced2.drawLapTime(messageGap);
                break;
            case FINISH:
                AppTHQjuiced2.drawFinishTime(messageValue, messageFlag);
                break;
            case ELIMINATED:
                AppTHQjuiced2.drawEliminated(messageValue);
                break;
            default:
                break;
        }
    }
}
