/*
 * Checks that quitting from the main menu behaves as asked: Down on the question from item 48
 * returns to state 1, while Fire reaches state 0 and the frame counter stops advancing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest {
    @Test
    public void theQuitQuestionGoesBackOrClosesTheGame() {
        Phone.start();
        Phone.choose(48);
        assertEquals(13, GameMidlet.getState());
        Phone.press(Phone.DOWN);
        assertEquals(1, GameMidlet.getState());
        Phone.choose(48);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMidlet.getState());
        // If frameCount stays the same across 300 ms, no frames ran after state 0.
        int frame = GameMidlet.frameCount;
        Phone.sleep(300);
        assertEquals("the timer stopped", frame, GameMidlet.frameCount);
    }
}
