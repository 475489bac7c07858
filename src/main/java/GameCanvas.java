import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: frames are updated and drawn through renderLocked, keys go to pressKey and
 * releaseKey, and hiding the canvas (a call, another screen) pauses the game.
 */
public class GameCanvas extends FullCanvas {
    protected void paint(Graphics g) {
        // All frame work runs in paint: renderLocked both updates and draws.
        GameMidlet.renderLocked(g, getWidth(), getHeight());
    }

    protected void keyPressed(int key) {
        GameMidlet.pressKey(key);
    }

    protected void keyReleased(int key) {
        GameMidlet.releaseKey(key);
    }

    protected void hideNotify() {
        // Hiding the canvas counts as an interrupt; the game pauses and its music stops until
        // resumed.
        GameMidlet.app.handleInterrupt(1, 0);
    }

    public void requestRepaint() {
        repaint();
    }
}
