/*
 * Drives the real game through Phone from the main menu (handler 1). Each step chooses a list item
 * by its number, or presses a key, and then checks which handler the game is on. The screens are
 * walked in order, and the tests also cover the soft key labels, a value list that wraps, and the
 * sound setting kept in the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void atTheMainMenu() {
        // Phone.start starts the game once per JVM, so home must bring each test back to the main
        // menu from wherever the last test left it.
        Phone.start();
        Phone.home();
    }

    private static void expect(int handler) {
        // One more frame so that the handler the key chose is in place before it is read.
        Phone.run(1);
        assertEquals(handler, GameMidlet.getState());
    }

    @Test
    public void everyMenuScreenIsReachedAndLeft() {
        Phone.choose(44);
        expect(4);
        Phone.press(Phone.RIGHT_SOFT);
        expect(1);
        Phone.choose(42);
        expect(22);
        Phone.press(Phone.FIRE);
        expect(1);
        Phone.choose(39);
        expect(2);
        // Each pair is an item and the text screen it opens; the right soft key leads back to
        // handler 2.
        for (int[] text : new int[][] { { 45, 15 }, { 46, 16 } }) {
            Phone.choose(text[0]);
            expect(text[1]);
            Phone.press(Phone.RIGHT_SOFT);
            expect(2);
        }
        Phone.choose(53);
        expect(26);
        Phone.press(Phone.FIRE);
        expect(2);
        Phone.choose(52);
        expect(24);
        Phone.press(Phone.RIGHT_SOFT);
        expect(2);
        Phone.press(Phone.RIGHT_SOFT);
        expect(1);
        // Each row is an item, its handler, the handler after fire, and the handler after the
        // right soft key. A second right soft key returns to the main menu.
        for (int[] list : new int[][] { { 50, 29, 30, 31 }, { 58, 32, 33, 34 } }) {
            Phone.choose(list[0]);
            expect(list[1]);
            Phone.press(Phone.FIRE);
            expect(list[2]);
            Phone.press(Phone.RIGHT_SOFT);
            expect(list[3]);
            Phone.press(Phone.RIGHT_SOFT);
            expect(1);
        }
    }

    @Test
    public void softKeysShowTheLabelsOfTheirItems() {
        assertEquals(GameMidlet.getString(24 + 4), GameMidlet.leftSoftkeyLabel());
        assertEquals(null, GameMidlet.rightSoftkeyLabel());
        Phone.choose(39);
        assertEquals(GameMidlet.getString(24 + 7), GameMidlet.rightSoftkeyLabel());
    }

    @Test
    public void aValueListMovesWithTheKeysAndKeepsItsValue() {
        Phone.choose(50);
        expect(29);
        int first = GameMidlet.optionIndex;
        Phone.press(Phone.UP);
        // Up from the first value wraps back through four: from 0 it lands on 3.
        assertEquals((first + 3) % 4, GameMidlet.optionIndex);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        expect(1);
        Phone.choose(50);
        // Reopening the list selects the value chosen before.
        assertEquals((first + 3) % 4, GameMidlet.getStat());
    }

    @Test
    public void soundGoesOffAndTheRecordKeepsItForTheNextStart() {
        Phone.waitFor(1);
        assertTrue(GameMidlet.isSoundOn());
        assertTrue(GameMidlet.isSoundPlaying(GameMidlet.sounds[0]));
        Phone.choose(39);
        Phone.choose(47);
        expect(2);
        assertFalse(GameMidlet.isSoundOn());
        assertFalse(GameMidlet.isSoundPlaying(GameMidlet.sounds[0]));
        // The sound setting shows in the low bit of the asserted values: 0x10000000 with sound off
        // and 0x10000001 with it on.
        assertEquals(0x10000000, GameMidlet.statValue(GameMidlet.getStat()));
        // the next start reads the record over the defaults
        GameMidlet.setSoundVolume(1);
        GameMidlet.loadRecord("");
        assertFalse(GameMidlet.isSoundOn());
        Phone.choose(47);
        assertTrue(GameMidlet.isSoundOn());
        assertEquals(0x10000001, GameMidlet.statValue(GameMidlet.getStat()));
    }
}
