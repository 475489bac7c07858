import javax.microedition.lcdui.Graphics;

/**
 * The text panel of a screen (the game calls it its text panel): lays its text out in pages that
 * fit its frame, types each page out, and pages on with its key, or by itself when it has none.
 */
public class Hud {
    // chars typed per frame, and frames a typed page stands before a panel without a key pages on
    private static final int TYPE_SPEED = 4;
    private static final int PAGE_WAIT = 40;
    // the panel whose text is on screen; the statics answer for it
    private static Hud active;

    public boolean fullScreen;
    public boolean autoAdvance;
    private long frame;
    private int headingFont;
    private int bodyFont;
    private int key;
    private String text = "";
    private int page;
    private int pageStart;
    private int pageEnd;
    private int shown;
    private int wait;
    private final short[] lengths = new short[20];
    private int lineCount;

    public Hud(int page) {
        this.page = page;
    }

    /**
     * frame is where the panel draws, the fonts are those of headings and body text, and key the
     * menu item that pages on (-128 for none: such a panel stands alone and pages on by itself).
     */
    public void configure(long frame, int headingFont, int bodyFont, int key) {
        this.frame = frame;
        this.headingFont = headingFont;
        this.bodyFont = bodyFont;
        this.key = key;
        // A key of -128 means no key: the panel fills the screen and pages on by itself.
        fullScreen = key == -128;
        autoAdvance = key == -128;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        active = this;
        showPage(0, 0);
    }

    private void showPage(int number, int start) {
        page = number;
        pageStart = start;
        shown = 0;
        wait = 0;
        int w = GameMidlet.frameWidth(frame);
        int h = GameMidlet.frameHeight(frame);
        int pos = start;
        int height = 0;
        int font = -1;
        lineCount = 0;
        // A page holds at most 20 lines, the size of lengths.
        while (lineCount < lengths.length && pos < text.length()) {
            font = GameMidlet.lineFont(font, text, pos, headingFont, bodyFont);
            // A break of 0 chars ends the page, since pos would never move on.
            int length = GameMidlet.lineBreak(font, w, text, pos);
            height += GameMidlet.lineHeight(font);
            // a page holds at least one line, and no line that would pass its bottom
            if (length == 0 || lineCount > 0 && height > h) {
                break;
            }
            lengths[lineCount++] = (short) length;
            pos += length;
        }
        // pageEnd is where the next page starts; text is left while it is below the text's length.
        pageEnd = pos;
    }

    public void update() {
        if (shown < pageEnd - pageStart) {
            // shown may pass the page length by up to three; paint clamps it. A page of 10 chars
            // types in 3 frames: 4, 8, 12.
            shown += TYPE_SPEED;
            GameMidlet.requestRedraw(true);
        } else if (autoAdvance && pageEnd < text.length() && ++wait > PAGE_WAIT) {
            activate();
        }
    }

    /** The item that pages on while text is left to show, else -128. */
    public int selectedKey() {
        if (busy() || pageEnd < text.length()) {
            return key;
        }
        return -128;
    }

    /** Shows the whole page when it is still typing, else the next page. */
    public void activate() {
        if (busy()) {
            // The first press finishes the typing; only the next one turns the page.
            shown = pageEnd - pageStart;
        } else if (pageEnd < text.length()) {
            showPage(page + 1, pageEnd);
        }
        GameMidlet.requestRedraw(true);
    }

    private boolean busy() {
        return shown < pageEnd - pageStart;
    }

    public void paint(Graphics g) {
        GameMidlet.pushFrame(frame);
        int y = 0;
        int pos = pageStart;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            int limit = GameMidlet.minOf(GameMidlet.maxOf(shown - (pos - pageStart), 0), lengths[line]);
            GameMidlet.drawLines(g, 0, y, text, pos, lengths, limit, line, 1, headingFont, bodyFont,
                    Graphics.TOP | Graphics.LEFT, GameMidlet.hasSoftHyphen(text));
            // The font is followed the same way as in showPage, so line heights match the layout.
            font = GameMidlet.lineFont(font, text, pos, headingFont, bodyFont);
            y += GameMidlet.lineHeight(font);
            pos += lengths[line];
        }
        GameMidlet.popFrame();
    }

    public static boolean isFinished() {
        // With no active panel, text counts as finished.
        return active == null || active.pageEnd >= active.text.length();
    }

    public static boolean isBusy() {
        return active != null && active.busy();
    }

    public static void release() {
        active = null;
    }

    public static boolean canScrollUp() {
        return active != null && active.page > 0;
    }

    public static boolean canScrollDown() {
        return active != null && active.pageEnd < active.text.length();
    }
}
