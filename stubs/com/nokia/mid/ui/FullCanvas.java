// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a full-screen
// Canvas built on MIDP 2.0, with only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not refused here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
