/*
 * Drives races and option screens through the phone helper and checks the game's rules one at a
 * time: option limits and tiers, the loading, countdown and finish of a race, steering and nitro,
 * wall collisions, lap counting, positions, the time attack and the elimination mode. Most tests
 * start a race, wait for state 10 and then hold GameMidlet.lock while they place a car by hand and
 * call its update or the game's lap handler directly. Positions and headings use fixed-point
 * values built with shifts, such as speed 100 << 10. A few tests call static helpers directly with
 * small inputs whose results can be worked out by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    private AppTHQjuiced2 game;

    @Before
    public void atTheMainMenu() {
        Phone.start();
        game = GameMidlet.app;
        Phone.home();
        AppTHQjuiced2.unlockProgress = 0;
        game.optMode = 0;
        game.optLaps = 0;
        game.optOpponents = 0;
        game.optTrack = 0;
        game.optVariant = 0;
        game.optCar = 0;
    }

    /**
     * Presses Down until the wanted row is selected, so it relies on Down reaching every row.
     */
    private void row(int row) {
        while (GameMidlet.selectedRow != row) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void optionsChangeWithTheKeysWithinTheirLimitsAndTier() {
        Phone.choose(9);
        Phone.waitFor(36);
        assertEquals(7, GameMidlet.getStatMax());
        // Mode wraps after three values: from 0, Right gives 1, and two more Rights give 2 and
        // then 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.optMode);
        row(3);
        Phone.press(Phone.RIGHT);
        assertEquals("laps are fixed in a time attack", 1, game.optLaps);
        row(0);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.optMode);
        row(2);
        Phone.press(Phone.LEFT);
        // Left from track 0 wraps to 3, the last of four tracks.
        assertEquals(3, game.optTrack);
        row(6);
        Phone.press(Phone.RIGHT);
        assertEquals("one car before the first tier", 0, game.optCar);
        row(1);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.optVariant);
        // Once progress reaches the first tier threshold, both the variant and the car option gain
        // a second value. The car then goes 0, 1 and back to 0.
        AppTHQjuiced2.unlockProgress = AppTHQjuiced2.tierThresholds[1];
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.optVariant);
        row(6);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.optCar);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.optCar);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameMidlet.getState());
    }

    @Test
    public void aRaceLoadsCountsDownAndIsDrivenByKeysToItsFinish() {
        // One opponent gives a racerCount of 3 in this mode.
        game.optOpponents = 1;
        Phone.startRace();
        assertEquals(9, GameMidlet.getState());
        assertTrue(game.pointCount > 0);
        assertNotNull(game.leftEdge);
        assertEquals(3, game.racerCount);
        Racer car = AppTHQjuiced2.player;
        int start = car.segment;
        Phone.run(3);
        assertTrue(Scoreboard.value > 0);
        // Three frames are run before state 10: the scoreboard has a value, yet the player's
        // segment has not changed.
        assertEquals("the cars wait for the start", start, car.segment);
        Phone.waitFor(10);
        Phone.drive(3000);
        assertEquals(11, GameMidlet.getState());
        assertTrue(car.finished);
        assertEquals(2, car.lap);
        assertTrue(car.lapTimes[1] > car.lapTimes[0]);
        // The two lap times are race times at each crossing, so the result equals the second one.
        assertEquals(car.lapTimes[1], car.resultTime);
        for (int i = 1; i < game.racerCount; i++) {
            // Distance is counted in track points, so more than pointCount / 2 means more than
            // half a lap.
            assertTrue("opponent " + i + " drove", AppTHQjuiced2.racers[i].distance > game.pointCount / 2);
        }
        Phone.waitFor(27);
    }

    @Test
    public void theCarSteersBrakesBoostsAndUsesNitro() {
        Phone.startRace();
        Phone.waitFor(10);
        Racer car = AppTHQjuiced2.player;
        Phone.run(30);
        assertTrue(car.speed > 0);
        int heading = car.heading;
        GameMidlet.pressKey(Phone.LEFT);
        Phone.run(3);
        GameMidlet.releaseKey(Phone.LEFT);
        assertTrue("Left turns the car left", car.heading < heading);
        int speed = car.speed;
        GameMidlet.pressKey(Phone.DOWN);
        Phone.run(3);
        GameMidlet.releaseKey(Phone.DOWN);
        assertTrue(car.speed < speed);
        int gauge = car.gaugeValue;
        GameMidlet.pressKey(Phone.UP);
        Phone.run(3);
        GameMidlet.releaseKey(Phone.UP);
        assertTrue("Up burns the gauge", car.gaugeValue < gauge);
        Phone.press(Phone.FIRE);
        assertTrue(car.boosting);
        // After 100 frames of nitro, boosting is expected to have ended.
        Phone.run(100);
        assertFalse("nitro lasts while the gauge does", car.boosting);
    }

    @Test
    public void aCarThatHitsTheWallIsPushedBackIntoTheTrack() {
        Phone.startRace();
        Phone.waitFor(10);
        Racer car = AppTHQjuiced2.player;
        synchronized (GameMidlet.lock) {
            int[] left = game.leftEdge[car.segment];
            int[] right = game.rightEdge[car.segment];
            int[] next = game.leftEdge[(car.segment + 1) % game.pointCount];
            // halfway along the segment, just inside the left wall, driving straight at it
            int wallX = left[0] + (next[0] - left[0]) / 2;
            int wallY = left[1] + (next[1] - left[1]) / 2;
            car.pos.x = wallX + (right[0] - left[0]) / 32;
            car.pos.y = wallY + (right[1] - left[1]) / 32;
            car.heading = car.direction = AppTHQjuiced2.headingOf(GameMidlet.pack(right[0] - left[0] >> 4,
                    right[1] - left[1] >> 4)) << 8;
            // a standing frame there, then one at speed
            car.speed = 0;
            car.update(256);
            car.speed = 100 << 10;
            car.wheelFlag = false;
            car.update(256);
            assertTrue(car.wheelFlag);
            assertTrue("the wall costs speed", car.speed < 90 << 10);
            assertFalse(game.hitsEdge(car.pos.x, car.pos.y, car.segment));
            assertTrue("the sparks fly at the front wheel by the wall",
                    gap(car.wheels[car.wheelIndex], wallX, wallY) < gap(car.wheels[1 - car.wheelIndex], wallX, wallY));
        }
    }

    /**
     * Returns the squared distance between a wheel and a point. The wheel's long packs x in its
     * high part and y in its low part; each difference is shifted down 8 bits before squaring,
     * because - binds tighter than >>.
     */
    private static long gap(long wheel, int x, int y) {
        long dx = GameMidlet.hiPart(wheel) - x >> 8;
        long dy = GameMidlet.loPart(wheel) - y >> 8;
        return dx * dx + dy * dy;
    }

    @Test
    public void aPointOnATrianglesEdgeTakesTheHeightOfThatEdge() {
        // above the middle vertex, on its edge to the top one: both stand at -64
        assertEquals(-64 << 16, AppTHQjuiced2.interpolateHeight(7, 0, 64, 9, 4, -64, 9, 10, -64, 9, 9));
    }

    @Test
    public void aCarFrameKeepsItsOpaqueRowsBelowAGap() {
        // A width of 1 and a height of 3 give one byte per row: rows 0 and 2 are nonzero and row 1
        // is zero. The height stays 3 because the nonzero row below the gap is kept.
        AppTHQjuiced2.crop(new byte[] { 1, 0, 1 }, 1, 3);
        assertEquals(3, AppTHQjuiced2.cropHeight);
    }

    @Test
    public void crossingTheLineCountsLapsForwardsAndBackwards() {
        Phone.startRace();
        Phone.waitFor(10);
        Racer car = AppTHQjuiced2.player;
        int last = game.pointCount - 1;
        synchronized (GameMidlet.lock) {
            int lap = car.lap;
            // The car is put on the last segment but placed midway across segment 0's start,
            // heading along its left edge at 200 << 10. One update moves it to segment 0, adds a
            // lap and records raceTime for the lap it just finished.
            car.segment = last;
            car.pos.x = (game.leftEdge[0][0] + game.rightEdge[0][0]) / 2;
            car.pos.y = (game.leftEdge[0][1] + game.rightEdge[0][1]) / 2;
            car.speed = 200 << 10;
            car.heading = car.direction = game.leftAngle(0) << 8;
            car.update(256);
            assertEquals(0, car.segment);
            assertEquals(lap + 1, car.lap);
            assertEquals(car.raceTime, car.lapTimes[lap]);
            car.speed = 0;
            // Standing back on the last segment undoes the crossing: segment and lap both return.
            car.pos.x = (game.leftEdge[last][0] + game.rightEdge[last][0]) / 2;
            car.pos.y = (game.leftEdge[last][1] + game.rightEdge[last][1]) / 2;
            car.update(256);
            assertEquals(last, car.segment);
            assertEquals(lap, car.lap);
        }
    }

    @Test
    public void aCarAheadOnTheTrackPushesThePlayersPositionDown() {
        Phone.startRace();
        Phone.waitFor(10);
        Racer car = AppTHQjuiced2.player;
        Racer other = AppTHQjuiced2.racers[1];
        // With the other car at the player's exact spot, one lap behind leaves the player at
        // position 0, and one lap ahead pushes it to 1.
        for (int lap = -1; lap <= 1; lap += 2) {
            synchronized (GameMidlet.lock) {
                other.lap = car.lap + lap;
                other.segment = car.segment;
                other.pos.x = car.pos.x;
                other.pos.y = car.pos.y;
            }
            Phone.run(1);
            assertEquals(lap > 0 ? 1 : 0, car.position);
        }
    }

    @Test
    public void aTimeAttackOverItsTargetIsLost() {
        game.optMode = 1;
        Phone.startRace();
        assertEquals(1, game.racerCount);
        // The target is set after startRace, and the 100 driven frames are expected to exceed
        // 1500.
        game.targetTime = 1500;
        Phone.waitFor(10);
        Phone.drive(100);
        assertEquals(11, GameMidlet.getState());
        assertTrue(AppTHQjuiced2.player.eliminated);
        assertTrue(AppTHQjuiced2.player.resultTime > 1500);
        Phone.waitFor(27);
        assertEquals(GameMidlet.getString(178), GameMidlet.app.text.toString());
    }

    @Test
    public void inAnEliminationTheLastCarAtALapIsOut() {
        game.optMode = 2;
        game.optOpponents = 1;
        Phone.startRace();
        assertEquals(3, game.racerCount);
        Phone.waitFor(10);
        Racer[] cars = AppTHQjuiced2.racers;
        synchronized (GameMidlet.lock) {
            // At laps 2, 2 and 1, car 2's lap count is the lowest when car 1 completes a lap, so
            // it is eliminated. Moving car 1 to lap 3 then leaves the player last.
            cars[0].lap = 2;
            cars[1].lap = 2;
            cars[2].lap = 1;
            game.onLapCompleted(cars[1]);
        }
        assertTrue(cars[2].eliminated);
        assertFalse(cars[0].eliminated);
        assertEquals(1, game.eliminatedCount);
        synchronized (GameMidlet.lock) {
            cars[1].lap = 3;
            game.onLapCompleted(cars[1]);
        }
        assertTrue(cars[0].eliminated);
        Phone.run(2);
        assertEquals("the player out ends the race", 11, GameMidlet.getState());
    }
}
