/*
 * Stand-in for the phone maker's UI extension, which no package registry serves: a small working
 * replacement with only the members the game calls. The mirroring is done by MIDP 2.0's
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // MIDP 2.0 transforms (javax.microedition.lcdui.game.Sprite): indexed by the two flip bits.
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int flips = ((manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0)
                        | ((manipulation & FLIP_VERTICAL) != 0 ? 2 : 0);
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flips], x, y, anchor);
            }
        };
    }
}
