// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image flipped
// (8192 horizontal, 16384 vertical) and then turned counter-clockwise by 90, 180 or 270 degrees,
// through the transforms of MIDP 2's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    // MIDP transforms indexed by clockwise quarter turns, without and with a mirror first
    private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270 };
    private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // a vertical flip is a mirror turned by 180 degrees; counter-clockwise turns become
        // clockwise ones
        int turns = (4 - (manipulation & 0x1ff) / 90 % 4 + (flipV ? 2 : 0)) % 4;
        int transform = flipH != flipV ? MIRRORED_TURNS[turns] : TURNS[turns];
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
