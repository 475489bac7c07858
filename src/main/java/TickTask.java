import java.util.TimerTask;

/**
 * The timer task of startTimerTask: each period counts a frame and asks the canvas to repaint,
 * where the frame is updated and drawn.
 */
public class TickTask extends TimerTask {
    public void run() {
        // Runs on the timer thread; the frame itself is updated and drawn later in paint.
        GameMidlet.incrementFrame();
        GameMidlet.canvas.requestRepaint();
    }
}
