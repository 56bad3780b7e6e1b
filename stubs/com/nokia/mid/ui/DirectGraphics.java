// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: image drawing with
// a flip or rotation, with only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    /** Rotations turn the image counter-clockwise. */
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image turned as manipulation says (0 leaves it as it is), anchored at (x, y)
     * on the turned image. Anchor 0 means TOP | LEFT.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
