/*
 * Checks that the game starts on a main menu listing items 9, 39, 42, 44, 48, 50 and 58 in that
 * order, and that Down and Up move the selection by one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheMainMenuAndItsListMoves() {
        Phone.start();
        int[] items = { 9, 39, 42, 44, 48, 50, 58 };
        assertEquals(items.length, GameMidlet.getSlotCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], GameMidlet.listItem(i));
        }
        int selected = GameMidlet.getStat();
        Phone.press(Phone.DOWN);
        // The selection wraps, so Down from the last of the seven items goes back to the first.
        assertEquals((selected + 1) % items.length, GameMidlet.getStat());
        Phone.press(Phone.UP);
        assertEquals(selected, GameMidlet.getStat());
    }
}
