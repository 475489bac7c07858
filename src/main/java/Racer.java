/**
 * A car in the race: its place and heading on the track, its speed, laps and times. The player's
 * car is driven by the keys through steer, accelerate, brake, boost and useNitro; the others, and
 * the player's outside the race handler, by drive. Positions are in the track's units (those of
 * leftEdge and rightEdge), angles in 1/256 degree, speeds in 1/1024 km/h.
 */
public class Racer {
    public static class Point {
        public int x;
        public int y;
    }

    private static final int GAUGE = 100;
    private static final int STEER_RATE = 3;

    private final AppTHQjuiced2 app;
    public final Point pos = new Point();
    // packed wheel positions: front left, front right, rear left, rear right
    public final long[] wheels = new long[4];
    public int heading;
    public int direction;
    public int speed;
    public int segment;
    public int segmentProgress;
    public int distance;
    public int lap;
    public int lapsStarted;
    public int[] lapTimes = new int[1];
    public int raceTime;
    public int extraTime;
    public int timer;
    public int resultTime;
    public int totalTime;
    public int position;
    public boolean finished;
    public boolean eliminated;
    public boolean boosting;
    public int colour;
    public int smokeLevel;
    public int status;
    public int wheelType;
    public int wheelIndex;
    public boolean wheelFlag;
    public int gaugeValue;
    public int gaugeMax;
    private long flags;
    private int level;
    private int steering;
    private int height;

    public Racer(AppTHQjuiced2 app) {
        this.app = app;
    }

    public static int toDegrees(int angle) {
        // Drops the 1/256 part and wraps into 0 to 359; the second modulo lifts negatives: -256
        // gives -1, then 359.
        return ((angle >> 8) % 360 + 360) % 360;
    }

    /** Places the car on grid slot slot behind the start line, for a race of laps - 1 laps. */
    public void setup(long flags, int laps, int slot, int level) {
        this.flags = flags;
        this.level = level;
        lapTimes = new int[laps];
        lap = 0;
        lapsStarted = 0;
        raceTime = 0;
        extraTime = 0;
        timer = 0;
        resultTime = 0;
        totalTime = 0;
        position = slot;
        finished = false;
        eliminated = false;
        boosting = false;
        speed = 0;
        steering = 0;
        smokeLevel = 0;
        gaugeValue = GAUGE;
        gaugeMax = GAUGE;
        int count = app.pointCount;
        // Two cars per row, rows going back from the line: slots 0 and 1 on point count - 2, slots
        // 2 and 3 on count - 3.
        segment = count - 2 - (slot >> 1);
        // the odd slots start on the right half, the even ones on the left
        int share = (slot & 1) == 0 ? 1 : 3;
        pos.x = lane(segment, share, 0);
        pos.y = lane(segment, share, 1);
        heading = app.leftAngle(segment) << 8;
        direction = heading;
        // Starting height here keeps the first update's hill term at zero.
        height = app.heightAt(pos.x >> 12, pos.y >> 12, segment, 0);
        placeWheels();
        distance = -1;
    }

    private int topSpeed() {
        // + binds tighter than <<, so the whole sum is scaled: 150 + 0 + 40 gives 190 km/h,
        // 194560.
        return 150 + AppTHQjuiced2.topSpeedOf(flags) + (boosting ? 40 : 0) << 10;
    }

    public void accelerate() {
        int top = topSpeed();
        if (speed < top) {
            // With accelOf 0 each call adds 60 << 5 = 1920, under 2 km/h, never past the top.
            speed = GameMidlet.minOf(top, speed + (AppTHQjuiced2.accelOf(flags) + 60 << 5));
        }
    }

    public void brake() {
        // 12 km/h off per call, never below 0.
        speed = GameMidlet.maxOf(0, speed - (12 << 10));
    }

    /** Drives harder while the gauge lasts. */
    public void boost() {
        if (gaugeValue > 0) {
            gaugeValue--;
            // Half the step of accelerate and not held to the top here; update caps it at top + 20
            // km/h.
            speed += AppTHQjuiced2.accelOf(flags) + 60 << 4;
        }
    }

    /** Burns the gauge at once for a burst of speed. */
    public void useNitro() {
        // Nitro needs more than a quarter of the gauge (over 25); update then burns 2 a frame
        // until it is empty.
        if (!boosting && gaugeValue > GAUGE / 4) {
            boosting = true;
        }
    }

    public void steer(int amount) {
        // Each call adds an eighth of amount; steering stays within -255 to 255.
        steering = GameMidlet.clampOf(steering + (amount >> STEER_RATE), -255, 255);
    }

    public void centerSteering() {
        // Integer division reaches 0: 3 becomes 2, then 1, then 0.
        steering = steering * 3 / 4;
    }

    /** The opponents' driving: steers for the middle of the track ahead and holds a speed. */
    public void drive(int index) {
        int count = app.pointCount;
        // Aims two points ahead, wrapping past the last point to 0.
        int ahead = (segment + 2) % count;
        // Index 0 drives the middle; other odd indexes three quarters across, even ones a quarter.
        int quarters = index == 0 ? 2 : 1 + (index & 1) * 2;
        int targetX = lane(ahead, quarters, 0);
        int targetY = lane(ahead, quarters, 1);
        int want = AppTHQjuiced2.headingOf(GameMidlet.pack(pos.x - targetX >> 4, pos.y - targetY >> 4));
        // 32 per degree of error, so 8 degrees off already gives nearly full lock.
        steering = GameMidlet.clampOf(turnTo(want) << 5, -255, 255);
        // the level (-4 to 2) sets how near the top speed an opponent drives
        int pace = topSpeed() * (24 + level) >> 5;
        if (speed < pace) {
            accelerate();
        } else {
            speed -= 1 << 10;
        }
    }

    public void update(int step) {
        // step is in 1/256 of a timer period: a step of 256 adds one whole period.
        raceTime += GameMidlet.timerPeriod * step >> 8;
        if (!finished) {
            // resultTime stops at the finish while raceTime runs on.
            resultTime = raceTime;
        }
        if (boosting) {
            speed += AppTHQjuiced2.accelOf(flags) + 60 << 5;
            gaugeValue -= 2;
            if (gaugeValue <= 0) {
                gaugeValue = 0;
                boosting = false;
            }
        } else if (gaugeValue < GAUGE && (raceTime & 0x1ff) < (GameMidlet.timerPeriod * step >> 8)) {
            gaugeValue++;
        }
        // Boost and nitro may take the car up to 20 km/h past its top.
        speed = GameMidlet.minOf(speed, topSpeed() + (20 << 10));
        // turning is quicker at low speed; grip and handling pull the travel towards the heading
        int turn = steering * (AppTHQjuiced2.handlingOf(flags) + 100) >> 5;
        heading += turn * step >> 8;
        int slip = heading - direction;
        // Each frame travel closes (grip + 60)/256 of the gap to the heading; what is left is the
        // slip.
        direction += slip * (AppTHQjuiced2.gripOf(flags) + 60) >> 8;
        // Smoke needs a slip of more than 1800 (about 7 degrees) above 60 km/h.
        smokeLevel = GameMidlet.absOf(slip) > 1800 && speed > 60 << 10 ? 1 : 0;
        // Drag takes 1/128 of the speed each frame.
        speed -= speed >> 7;
        int angle = toDegrees(direction);
        int move = (speed >> 4) * step >> 8;
        int oldX = pos.x;
        int oldY = pos.y;
        pos.x -= AppTHQjuiced2.sinScaled(angle, (long) move);
        pos.y -= AppTHQjuiced2.sinScaled(angle + 90, (long) move);
        if (app.hitsEdge(pos.x, pos.y, segment)) {
            hitEdge(oldX, oldY);
        }
        int last = segment;
        segment = app.updateSegment(pos.x, pos.y, segment);
        int count = app.pointCount;
        // updateSegment may step past either end of the points; wrap it back.
        if (segment >= count) {
            segment = 0;
        } else if (segment < 0) {
            segment = count - 1;
        }
        // Forward over the line counts a lap; backward takes it back, so driving to and fro over
        // the line wins nothing.
        if (last == count - 1 && segment == 0) {
            crossLine();
        } else if (last == 0 && segment == count - 1) {
            lap--;
        }
        // hills: climbing costs speed, going down gives it
        int now = app.heightAt(pos.x >> 12, pos.y >> 12, segment, 0);
        // Climbing (now above height) costs speed, a 64th of the rise; speed never goes below 0.
        speed = GameMidlet.maxOf(0, speed + (height - now >> 6));
        height = now;
        placeWheels();
        segmentProgress = progress();
        // Orders the cars: lap 2 on a 40-point track at segment 5 gives 45; before the first
        // crossing it is negative.
        distance = (lap - 1) * count + segment;
    }

    private void hitEdge(int oldX, int oldY) {
        // back off the wall towards the middle of the track, turned along the wall
        pos.x = oldX + (middle(segment, 0) - oldX >> 3);
        pos.y = oldY + (middle(segment, 1) - oldY >> 3);
        // The wall takes a quarter of the speed.
        speed = speed * 3 >> 2;
        heading += turnTo(AppTHQjuiced2.edgeAngle) << 8;
        direction = heading;
        steering = 0;
        // the track's left edge line lies on the driver's right: sparks at the front wheel by the wall
        wheelIndex = AppTHQjuiced2.onLeftEdge ? 1 : 0;
        wheelFlag = true;
        if (this == AppTHQjuiced2.player) {
            AppTHQjuiced2.spawnPlayerEffect();
        }
    }

    private void crossLine() {
        // lapTimes[0] holds the time of the first crossing from the grid; each later entry the end
        // of a lap.
        if (lap < lapTimes.length) {
            lapTimes[lap] = raceTime;
        }
        lap++;
        lapsStarted = lap;
        // The first crossing only starts lap 1. Finishing at lap == lapTimes.length makes a race
        // of laps - 1 laps.
        if (lap >= 2 && !finished) {
            finished = lap >= lapTimes.length;
            app.onLapCompleted(this);
        }
    }

    // the turn, -180 to 179 degrees, from the car's heading to a direction
    private int turnTo(int degrees) {
        // For inputs 0 to 359 the sum stays positive: degrees 10 and heading 350 give a turn of
        // 20.
        return (degrees - toDegrees(heading) + 540) % 360 - 180;
    }

    // a point of the track's edge line at point, quarters of the way from the left edge to the right
    private int lane(int point, int quarters, int axis) {
        int left = app.leftEdge[point][axis];
        // Dividing first keeps the value within int; each quarter is rounded toward zero.
        return left + (app.rightEdge[point][axis] - left) / 4 * quarters;
    }

    private int middle(int point, int axis) {
        int left = app.leftEdge[point][axis];
        return left + (app.rightEdge[point][axis] - left >> 1);
    }

    // how far through its segment the car is, 0 to 255
    private int progress() {
        int next = (segment + 1) % app.pointCount;
        // Scaled down by 256 so the squared length below stays within int.
        int ax = middle(segment, 0) >> 8;
        int ay = middle(segment, 1) >> 8;
        int bx = middle(next, 0) >> 8;
        int by = middle(next, 1) >> 8;
        int dx = bx - ax;
        int dy = by - ay;
        int length = dx * dx + dy * dy;
        if (length == 0) {
            return 0;
        }
        // The projection on the segment times its length; over length squared it gives 0 to 256,
        // 128 halfway.
        long along = (long) ((pos.x >> 8) - ax) * dx + (long) ((pos.y >> 8) - ay) * dy;
        // Clamped for a car behind the segment's start or past its end.
        return GameMidlet.clampOf((int) (along * 256 / length), 0, 255);
    }

    private void placeWheels() {
        int angle = toDegrees(heading);
        // Front wheels lie 3000 ahead along the heading, rear ones 3000 behind; the side offset is
        // width * 100 each way.
        int fx = -AppTHQjuiced2.sinScaled(angle, 3000L);
        int fy = -AppTHQjuiced2.sinScaled(angle + 90, 3000L);
        int width = AppTHQjuiced2.carWidth((int) (flags & 3L)) * 100;
        int sx = AppTHQjuiced2.sinScaled(angle + 90, (long) width);
        int sy = -AppTHQjuiced2.sinScaled(angle, (long) width);
        wheels[0] = GameMidlet.pack(pos.x + fx + sx, pos.y + fy + sy);
        wheels[1] = GameMidlet.pack(pos.x + fx - sx, pos.y + fy - sy);
        wheels[2] = GameMidlet.pack(pos.x - fx + sx, pos.y - fy + sy);
        wheels[3] = GameMidlet.pack(pos.x - fx - sx, pos.y - fy - sy);
    }

    /** Pushes two cars apart when they touch; the one behind loses speed to the one ahead. */
    public void collide(Racer other) {
        // Scaled down by 16 so the squares below stay within int.
        int dx = pos.x - other.pos.x >> 4;
        int dy = pos.y - other.pos.y >> 4;
        // Touch distance is twice this car's width * 100, in the same scale; the other car's width
        // is not used.
        int reach = AppTHQjuiced2.carWidth((int) (flags & 3L)) * 200 >> 4;
        // The box test skips the square root for cars clearly apart.
        if (GameMidlet.absOf(dx) >= reach || GameMidlet.absOf(dy) >= reach) {
            return;
        }
        int gap = GameMidlet.isqrt(dx * dx + dy * dy);
        if (gap >= reach) {
            return;
        }
        // The overlap is in 1/16 units, so << 3 is half of it in full units: each car moves half,
        // together the whole.
        int push = reach - gap << 3;
        if (gap == 0) {
            // Cars on the same spot are pushed apart along x, and no division by zero follows.
            dx = 1;
            gap = 1;
        }
        int px = dx * push / gap;
        int py = dy * push / gap;
        pos.x += px;
        pos.y += py;
        other.pos.x -= px;
        other.pos.y -= py;
        int weight = AppTHQjuiced2.carWeight((int) (flags & 3L));
        int otherWeight = AppTHQjuiced2.carWeight((int) (other.flags & 3L));
        // Weighted mean in long against overflow: 100 km/h at weight 2 and 40 at weight 1 give 80
        // for both.
        int mean = (int) (((long) speed * weight + (long) other.speed * otherWeight) / (weight + otherWeight));
        speed = other.speed = mean;
    }

    /** The best lap time, 999999 before a lap is done. */
    public int lapTime() {
        int best = 999999;
        // Lap i's time is the difference of crossings; i starts at 1 as entry 0 is the start.
        for (int i = 1; i < lap && i < lapTimes.length; i++) {
            best = GameMidlet.minOf(best, lapTimes[i] - lapTimes[i - 1]);
        }
        return best;
    }

    public int getHeading() {
        return heading;
    }
}
