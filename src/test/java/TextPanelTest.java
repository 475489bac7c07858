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
        GameMidlet.strings[93] = LONG;
        Phone.choose(39);
        Phone.choose(53);
        assertEquals(26, GameMidlet.getState());
        assertTrue(Hud.canScrollDown());
        assertFalse(Hud.canScrollUp());
        assertEquals(GameMidlet.getString(24 + 11), GameMidlet.getHint1());
        int pages = 1;
        while (Hud.canScrollDown()) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            pages++;
            assertTrue(Hud.canScrollUp());
        }
        assertTrue(pages > 1);
        assertEquals(26, GameMidlet.getState());
        Phone.run(20);
        assertTrue(Hud.isFinished());
        assertEquals(GameMidlet.getString(24 + 0), GameMidlet.getHint1());
        Phone.press(Phone.FIRE);
        assertEquals(2, GameMidlet.getState());
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void aPageIsTypedOutAndItsKeyFirstShowsItWhole() {
        Hud panel = new Hud(0);
        panel.configure(GameMidlet.packFrame(0, 0, 60, 20), 0, 0, 11);
        panel.setText(LONG);
        assertTrue(Hud.isBusy());
        assertEquals(11, panel.selectedKey());
        panel.activate();
        assertFalse(Hud.isBusy());
        assertFalse(Hud.canScrollUp());
        panel.activate();
        assertTrue(Hud.canScrollUp());
        assertTrue(Hud.isBusy());
        while (Hud.canScrollDown() || Hud.isBusy()) {
            panel.activate();
        }
        assertTrue(Hud.isFinished());
        assertEquals(-128, panel.selectedKey());
        Hud.release();
        assertFalse(Hud.canScrollUp());
    }

    @Test
    public void aPanelWithoutAKeyPagesOnByItselfWhenTyped() {
        Hud panel = new Hud(0);
        panel.configure(GameMidlet.packFrame(0, 0, 60, 20), 0, 0, -128);
        panel.setText(LONG);
        assertTrue(panel.autoAdvance);
        assertEquals(-128, panel.selectedKey());
        for (int i = 0; i < 1000 && !Hud.isFinished(); i++) {
            panel.update();
        }
        assertTrue(Hud.isFinished());
        Hud.release();
    }
}
