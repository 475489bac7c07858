/*
 * Drives the game from its main menu into races and checks how the finishing order, unlock
 * progress, tier unlocks, the best-lap record and the progress reset come out. Each test starts
 * from the @Before method, which boots the phone, returns home and zeroes the game's option
 * fields, so every race runs with the same settings. Tests that write several racer fields at once
 * hold GameMidlet.lock while doing so, so any code that also locks on it sees them together. A
 * test that changes a shared static database row puts it back in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {
    /**
     * The running game instance, taken from GameMidlet.app after Phone.start, so that it is the
     * one the phone drives.
     */
    private AppTHQjuiced2 game;

    @Before
    public void atTheMainMenu() {
        // Start must come before home, and GameMidlet.app is read only after both have run.
        Phone.start();
        Phone.home();
        game = GameMidlet.app;
        // The option fields live on the game instance, which outlives a test, so they are zeroed
        // here to keep one test's choices from reaching the next.
        game.optMode = 0;
        game.optLaps = 0;
        game.optOpponents = 0;
        game.optTrack = 0;
        game.optVariant = 0;
    }

    /** Starts a race and lets the player win it at once, through the cheat behind its property. */
    private void winARace() {
        Phone.startRace();
        // The keys are sent only once state 10 is reached.
        Phone.waitFor(10);
        // cheatsEnabled is static, so it is set only around the key sequence and cleared at once
        // to keep it from reaching other tests.
        AppTHQjuiced2.cheatsEnabled = true;
        for (int key : new int[] { '*', '1', '1', '1', '1', '#' }) {
            Phone.press(key);
        }
        AppTHQjuiced2.cheatsEnabled = false;
        Phone.waitFor(27);
    }

    @Test
    public void finishedCarsRankByTimeTiesByOrderAndTheOthersByAProjection() {
        // Two opponents give four cars here, so the test indexes cars[0] to cars[3].
        game.optOpponents = 2;
        Phone.startRace();
        Phone.waitFor(10);
        Phone.drive(200);
        Racer[] cars = AppTHQjuiced2.racers;
        synchronized (GameMidlet.lock) {
            // Queueing item 64 and running it at once under the lock puts the game in state 11
            // before any racer field is touched.
            GameMidlet.queueItem(64);
            GameMidlet.runPendingItem();
            assertEquals(11, GameMidlet.getState());
            // Marking every car finished and clearing elimination and totalTime leaves resultTime
            // as the only thing the ranking can go by.
            for (Racer car : cars) {
                car.finished = true;
                car.eliminated = false;
                car.totalTime = 0;
            }
            // Car 2 has the best time at 40000 and takes position 0; cars 0 and 1 tie at 50000 and
            // take positions 1 and 2 by their index.
            cars[0].resultTime = 50000;
            cars[1].resultTime = 50000;
            cars[2].resultTime = 40000;
            // halfway at 30 s: 30 s more to go
            cars[3].finished = false;
            cars[3].raceTime = 30000;
            // Half of pointCount times laps is half the race distance, reached at raceTime 30000.
            cars[3].distance = game.pointCount * game.laps / 2;
            GameMidlet.fireTrigger(59);
        }
        assertEquals(27, GameMidlet.getState());
        assertEquals(1, cars[0].position);
        assertEquals("a tie goes to the car first in order", 2, cars[1].position);
        assertEquals(0, cars[2].position);
        assertEquals(3, cars[3].position);
        // The projected time works out to 60010, since 60010 / 10 * 10 leaves it unchanged; being
        // above 50000, it places the car last at position 3.
        assertEquals(60010 / 10 * 10, cars[3].resultTime);
        assertTrue(cars[3].finished);
        // Only the first four characters of string 168 are compared.
        assertTrue(game.text.toString().startsWith(GameMidlet.getString(168).substring(0, 4)));
        // The expected winner's row is string 169, with token 0 set to string 183, token 1 to car
        // 2's name and token 2 to 40000 formatted as a time.
        StringBuffer first = new StringBuffer(GameMidlet.getString(169));
        GameMidlet.replaceTokens(first, 0, GameMidlet.getString(183));
        GameMidlet.replaceTokens(first, 1, game.racerName(2));
        GameMidlet.replaceTokens(first, 2, AppTHQjuiced2.formatTime(40000));
        assertTrue("a row names the car at its place", game.text.toString().contains(first.toString()));
    }

    @Test
    public void aWonRaceShowsItsPlaceMovesProgressOnAndATierOpensOptions() {
        // Progress starts one short of the first tier, so a single win is expected to reach the
        // threshold exactly.
        AppTHQjuiced2.unlockProgress = AppTHQjuiced2.tierThresholds[1] - 1;
        assertEquals(1, AppTHQjuiced2.variantCount());
        winARace();
        assertEquals(0, AppTHQjuiced2.player.position);
        StringBuffer expected = new StringBuffer(GameMidlet.getString(168));
        GameMidlet.replaceTokens(expected, 0, GameMidlet.getString(179));
        assertTrue(game.text.toString().startsWith(expected.toString().substring(0, 9)));
        Phone.next();
        assertEquals(28, GameMidlet.getState());
        assertEquals(AppTHQjuiced2.tierThresholds[1], AppTHQjuiced2.unlockProgress);
        assertTrue(AppTHQjuiced2.tierUp());
        assertEquals(2, AppTHQjuiced2.variantCount());
        Phone.next();
        assertEquals(19, GameMidlet.getState());
        Phone.next();
        assertEquals(40, GameMidlet.getState());
        StringBuffer tier = new StringBuffer(GameMidlet.getString(159));
        GameMidlet.replaceTokens(tier, 0, AppTHQjuiced2.carName(1));
        tier.append(GameMidlet.getString(158));
        // Token 0 of the first string was already replaced, so this call fills token 0 of the
        // appended string 158 with string 130.
        GameMidlet.replaceTokens(tier, 0, GameMidlet.getString(129 + 1));
        assertEquals(tier.toString(), game.text.toString());
    }

    @Test
    public void aChainRowThatGoesBackLeavesTheResults() {
        AppTHQjuiced2.unlockProgress = 0;
        winARace();
        int[] chain = GameMidlet.dbRows[3];
        int row = chain[1];
        // the results' chain: its last row always holds; here it goes back (-4)
        chain[1] = -4 << 16;
        try {
            Phone.next();
            assertEquals(11, GameMidlet.getState());
        } finally {
            chain[1] = row;
        }
    }

    @Test
    public void aLostRaceMovesNoProgress() {
        AppTHQjuiced2.unlockProgress = 0;
        Phone.startRace();
        Phone.waitFor(10);
        synchronized (GameMidlet.lock) {
            // Car 1 finishes at 1000, ahead of the player's 2000, so the player ends at position 1
            // and the win that would move progress does not happen.
            AppTHQjuiced2.racers[1].finished = true;
            AppTHQjuiced2.racers[1].resultTime = 1000;
            AppTHQjuiced2.player.finished = true;
            AppTHQjuiced2.player.resultTime = 2000;
            GameMidlet.queueItem(64);
        }
        Phone.waitFor(27);
        assertEquals(1, AppTHQjuiced2.player.position);
        Phone.next();
        assertEquals(0, AppTHQjuiced2.unlockProgress);
    }

    @Test
    public void theBestLapIsKeptInTheRecordAndTheGameCompleteScreenMovesOnByItself() {
        AppTHQjuiced2.unlockProgress = AppTHQjuiced2.tierThresholds[3] - 1;
        int track = 0;
        // Setting the record to 999999 lets any lap the player drives replace it.
        AppTHQjuiced2.bestTimes[track] = 999999;
        Phone.startRace();
        Phone.waitFor(10);
        Phone.drive(3000);
        synchronized (GameMidlet.lock) {
            AppTHQjuiced2.racers[1].finished = true;
            // Giving car 1 a result of 999999 keeps it behind any time the player drives.
            AppTHQjuiced2.racers[1].resultTime = 999999;
        }
        Phone.waitFor(27);
        int best = AppTHQjuiced2.bestTimes[track];
        // lapTimes hold race times at each line crossing, so the record is expected to equal the
        // second lap's own duration.
        assertEquals(AppTHQjuiced2.player.lapTimes[1] - AppTHQjuiced2.player.lapTimes[0], best);
        // Fire is pressed at most 20 times, with two frames run between presses, so the loop ends
        // even if state 27 never changes.
        for (int i = 0; i < 20 && GameMidlet.getState() == 27; i++) {
            GameMidlet.pressKey(Phone.FIRE);
            GameMidlet.releaseKey(Phone.FIRE);
            if (GameMidlet.getState() == 27) {
                Phone.run(2);
            }
        }
        assertEquals(25, GameMidlet.getState());
        assertTrue(GameMidlet.currentHudSlot().autoAdvance);
        // With autoAdvance set, three frames reach state 28 without any key.
        Phone.run(3);
        assertEquals(28, GameMidlet.getState());
        Phone.home();
        // the next start: defaults, then the record
        AppTHQjuiced2.resetSettings();
        assertEquals(999999, AppTHQjuiced2.bestTimes[track]);
        GameMidlet.loadRecord("");
        assertEquals(best, AppTHQjuiced2.bestTimes[track]);
    }

    @Test
    public void resetSetsProgressBack() {
        AppTHQjuiced2.unlockProgress = 5;
        // Items 39 and then 52 lead to state 24, where Fire sets progress back to 0.
        Phone.choose(39);
        Phone.choose(52);
        assertEquals(24, GameMidlet.getState());
        Phone.press(Phone.FIRE);
        assertEquals(0, AppTHQjuiced2.unlockProgress);
        Phone.waitFor(2);
    }
}
