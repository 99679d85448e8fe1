/*
 * Stand-in for the phone maker's UI extension, which no package registry serves: a small working
 * replacement with only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    int FLIP_VERTICAL = 16384;

    /**
     * Draws the whole image, mirrored left to right by FLIP_HORIZONTAL and top to bottom by
     * FLIP_VERTICAL, anchored at x, y.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
