// Stand-in for the Nokia UI API's DirectGraphics (served by no registry):
// draws a whole image turned counter-clockwise by 0/90/180/270 degrees and,
// with FLIP_HORIZONTAL added, mirrored, at the anchor, through MIDP's
// Graphics.drawRegion (placed by its top-left corner, as Nokia places it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    // MIDP transforms for a counter-clockwise turn of 0, 90, 180, 270 degrees
    private static final int[] TURNED = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    // the same turns applied before a horizontal flip
    private static final int[] FLIPPED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int turn = (manipulation & ~FLIP_HORIZONTAL) / 90 % 4;
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? FLIPPED[turn] : TURNED[turn];
        int w = turn % 2 == 0 ? img.getWidth() : img.getHeight();
        int h = turn % 2 == 0 ? img.getHeight() : img.getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
