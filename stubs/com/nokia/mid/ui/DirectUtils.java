// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: it draws through
// MIDP 2.0 Graphics.drawRegion, with only the members the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case ROTATE_180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case ROTATE_270:
                    // 270 degrees counter-clockwise is 90 degrees clockwise.
                    transform = Sprite.TRANS_ROT90;
                    break;
                // Combined flip and rotation values land here and draw unturned, unlike the Nokia
                // API, which applies both.
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
