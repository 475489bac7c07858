/*
 * Checks a race in progress, reached by startRace and 20 frames on handler 10. The tests cover
 * pausing and resuming, hiding the canvas, a key pressed and released within one frame, the
 * in-race menu's resume, restart and quit, and the cheat sequence. The car's raceTime, lap and
 * position show whether frames actually moved the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PauseTest {
    @Before
    public void inARace() {
        Phone.start();
        Phone.home();
        Phone.startRace();
        Phone.waitFor(10);
        Phone.run(20);
    }

    @Test
    public void aPausedRaceStandsSwallowsKeysAndTheLeftSoftKeyResumesIt() {
        Racer car = AppTHQjuiced2.player;
        GameMidlet.app.pauseApp();
        assertTrue(GameMidlet.isPaused());
        // Five frames while paused must leave the race time as it was.
        int time = car.raceTime;
        int x = car.pos.x;
        Phone.run(5);
        assertEquals(time, car.raceTime);
        // While paused, neither the right soft key nor Left does anything: the handler stays on 10
        // and the car keeps its place.
        Phone.press(Phone.RIGHT_SOFT);
        GameMidlet.pressKey(Phone.LEFT);
        assertFalse("a key while paused sets no action", GameMidlet.isActionDown(2));
        GameMidlet.releaseKey(Phone.LEFT);
        assertEquals(10, GameMidlet.getState());
        assertEquals(x, car.pos.x);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(GameMidlet.isPaused());
        assertEquals(10, GameMidlet.getState());
        Phone.run(5);
        assertTrue(car.raceTime > time);
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndKeepsItsMusicForTheResume() {
        Phone.home();
        assertTrue(GameMidlet.isSoundPlaying(GameMidlet.sounds[0]));
        // hideNotify goes through handleInterrupt, which stops the menu music; the left soft key
        // plays it again.
        GameMidlet.canvas.hideNotify();
        assertFalse(GameMidlet.isSoundPlaying(GameMidlet.sounds[0]));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameMidlet.isSoundPlaying(GameMidlet.sounds[0]));
    }

    @Test
    public void aKeyReleasedInTheFrameOfItsPressStillCountsForThatFrame() {
        Racer car = AppTHQjuiced2.player;
        int heading;
        // Holding the lock keeps any frame from running between the press and the release, so the
        // action must still be down until the next frame uses it.
        synchronized (GameMidlet.lock) {
            heading = car.heading;
            GameMidlet.pressKey(Phone.LEFT);
            GameMidlet.releaseKey(Phone.LEFT);
            assertTrue(GameMidlet.isActionDown(2));
        }
        Phone.run(1);
        assertFalse(GameMidlet.isActionDown(2));
        // Left lowers the heading.
        assertTrue(car.heading < heading);
    }

    @Test
    public void theInRaceMenuResumesRestartsAndQuitsTheRace() {
        Racer car = AppTHQjuiced2.player;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(14, GameMidlet.getState());
        int time = car.raceTime;
        Phone.run(5);
        // Handler 14 is the race menu; the race time stands behind it.
        assertEquals("the race stands behind its menu", time, car.raceTime);
        Phone.choose(57);
        assertEquals(39, GameMidlet.getState());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(40);
        assertEquals(10, GameMidlet.getState());
        Phone.run(5);
        assertTrue(car.raceTime > time);
        Phone.press(Phone.RIGHT_SOFT);
        // Item 41 restarts the race: after loading (handler 8), fire reaches the countdown
        // (handler 9) with time and lap reset to 0.
        Phone.choose(41);
        Phone.waitFor(8);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameMidlet.getState());
        assertEquals(0, car.raceTime);
        assertEquals(0, car.lap);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(48);
        Phone.waitFor(1);
        // Quitting through item 48 back to the main menu drops the track's edge arrays.
        assertEquals(null, GameMidlet.app.leftEdge);
    }

    @Test
    public void cheatCodesWorkOnlyBehindTheirProperty() {
        assertFalse(AppTHQjuiced2.cheatsEnabled);
        int[] finish = { '*', '1', '1', '1', '1', '#' };
        for (int key : finish) {
            Phone.press(key);
        }
        assertFalse(AppTHQjuiced2.player.finished);
        AppTHQjuiced2.cheatsEnabled = true;
        for (int key : finish) {
            Phone.press(key);
        }
        // Switched back before the asserts, because static state outlives this test in the shared
        // JVM.
        AppTHQjuiced2.cheatsEnabled = false;
        assertTrue(AppTHQjuiced2.player.finished);
        // The cheat finishes the player's race and moves the game to handler 11.
        assertEquals(11, GameMidlet.getState());
    }
}
