/*
 * Puts a long string in the shared string table, opens it through menu items 39 and 53, and pages
 * through it in state 26. Each page is typed out: while Hud.isBusy, the first Fire completes the
 * page and the second moves on. The loop counts pages while scrolling down is possible.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TextPanelTest {
    private static final String LONG = "#93 {0} #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93"
            + " #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93 #93";

    @Before
    public void atTheMainMenu() {
        Phone.start();
    }

    @Test
    public void aLongTextPagesOnWithItsKeyShowsTheArrowsAndBackLeaves() {
        // The string table is static, so entry 93 keeps this value after the test; the repeated
        // text is long enough to need more than one page.
        GameMidlet.strings[93] = LONG;
        Phone.choose(39);
        Phone.choose(53);
        assertEquals(26, GameMidlet.getState());
        assertTrue(Hud.canScrollDown());
        assertFalse(Hud.canScrollUp());
        // While pages remain, the left softkey shows string 35; once the text is finished it shows
        // string 24.
        assertEquals(GameMidlet.getString(24 + 11), GameMidlet.leftSoftkeyLabel());
        int pages = 1;
        while (Hud.canScrollDown()) {
            assertTrue(Hud.isBusy());
            Phone.press(Phone.FIRE);
            assertFalse("the first key shows the typing page whole", Hud.isBusy());
            Phone.press(Phone.FIRE);
            pages++;
            assertTrue(Hud.canScrollUp());
        }
        assertTrue(pages > 1);
        assertEquals(26, GameMidlet.getState());
        // Twenty frames after the last page, the text is expected to be finished, and Fire then
        // leads to state 2.
        Phone.run(20);
        assertTrue(Hud.isFinished());
        assertEquals(GameMidlet.getString(24 + 0), GameMidlet.leftSoftkeyLabel());
        Phone.press(Phone.FIRE);
        assertEquals(2, GameMidlet.getState());
        Phone.press(Phone.RIGHT_SOFT);
    }
}
