/*
 * Static drawing helpers over MIDP Graphics: colored fills and text, images, single cells cut from
 * an image, image regions turned or flipped through Nokia's DirectGraphics, and numbers drawn as
 * digit cells. Positions use MIDP anchor values, and anchorOffset turns an anchor and a box size
 * into the shift from the anchor point to the box's top-left corner. drawClip and drawRegion
 * narrow the clip to the wanted rectangle, draw the whole image shifted so the wanted pixels fall
 * inside it, then put back the caller's clip. drawNumber calls drawClip once per digit.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter
{
    // Offset of the top-left corner from the anchor point for a box of the given size
    private static int[] anchorOffset(int anchor, int width, int height)
    {
        int[] offset = new int[2];
        // Anchors are sums of MIDP Graphics flags: 3 is HCENTER|VCENTER, 6 VCENTER|LEFT, 10
        // VCENTER|RIGHT, 17 HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 36 LEFT|BOTTOM and 40
        // RIGHT|BOTTOM; any other value, 20 (TOP|LEFT) included, leaves {0, 0}.
        switch (anchor) {
            case 3:
                // Halving by shift rounds down for odd sizes, so a centered 35 by 21 box gives
                // {17, 10}.
                offset[0] = width >> 1;
                offset[1] = height >> 1;
                break;
            case 6:
                offset[1] = height >> 1;
                break;
            case 10:
                offset[0] = width;
                offset[1] = height >> 1;
                break;
            case 17:
                offset[0] = width >> 1;
                break;
            case 24:
                offset[0] = width;
                break;
            case 33:
                offset[0] = width >> 1;
                offset[1] = height;
                break;
            case 36:
                offset[1] = height;
                break;
            case 40:
                offset[0] = width;
                offset[1] = height;
        }

        return offset;
    }

    /**
     * Outlines a fixed 33 by 5 rectangle in color 0 at (x, y); drawRect covers one pixel past its
     * size, so the outline spans 34 by 6 pixels.
     */
    public static void drawBarOutline(Graphics g, int x, int y, int width, int height, int val)
    {
        g.setColor(0);
        g.drawRect(x, y, 33, 5);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int val)
    {
        g.setColor(val);
        g.fillRect(x, y, width, height);
    }

    public static void drawString(Graphics g, String str, int x, int y, int val, int anchor)
    {
        g.setColor(val);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws str centered on x 120 with its top at y (anchor 17), first in val2 and then in val1 on
     * top, so val1 is the color left visible.
     */
    public static void drawStringBox(Graphics g, String str, int x, int y, int width, int height, int val1, int val2, int anchor)
    {
        g.setColor(val2);
        g.drawString(str, 120, y, 17);
        g.setColor(val1);
        g.drawString(str, 120, y, 17);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        // Graphics.drawImage throws on a null image, so a null img draws nothing.
        if (img != null)
            g.drawImage(img, x, y, anchor);
    }

    /**
     * Shows the width by height cell of img that starts at (offsetX, offsetY), with that cell's
     * top-left corner placed at (x, y).
     */
    public static void drawClip(Graphics g, Image img, int x, int y, int offsetX, int offsetY, int width, int height, int flags)
    {
        if (img != null && width > 0 && height > 0)
        {
            // setClip replaces the clip rather than intersecting it, so the caller's clip is saved
            // here and restored after drawing.
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();
            int[] offsets = anchorOffset(20, width, height);
            g.setClip(x - offsets[0], y - offsets[1], width, height);
            // Shifting the image by -offsetX, -offsetY puts its pixel (offsetX, offsetY) at (x,
            // y); offsetX 70 with width 10 shows image columns 70 to 79.
            g.drawImage(img, x - offsetX + offsets[0], y - offsetY + offsets[1], 20);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * Draws the srcWidth by srcHeight part of img at (srcX, srcY) under transform code 0 to 7,
     * anchored at (x, y) by flags. The whole image is turned by DirectGraphics and clipped to
     * where the region lands, so the source rectangle is first converted into the turned image's
     * coordinates.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, byte transform, int flags)
    {
        if (img != null && srcWidth > 0 && srcHeight > 0)
        {
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipWidth = g.getClipWidth();
            int savedClipHeight = g.getClipHeight();
            int realSrcX = srcX;
            int realSrcY = srcY;
            int realSrcWidth = srcWidth;
            int realSrcHeight = srcHeight;
            // Codes 1, 3, 5 and 7 turn the image a quarter turn, so below they swap the region and
            // image widths with their heights.
            int borderWidth = img.getWidth();
            int borderHeight = img.getHeight();
            int originalWidth = borderWidth;

            // Map the source region into the transformed image's coordinate space
            switch (transform)
            {
                case 1:
                    realSrcWidth = srcHeight;
                    realSrcHeight = srcWidth;
                    realSrcX = borderHeight - srcHeight - srcY;
                    realSrcY = srcX;
                    borderWidth = borderHeight;
                    borderHeight = originalWidth;
                    break;
                // Example: a 100 by 50 image with source (30, 10, 20, 20) maps to x 100 - 20 - 30
                // = 50 and y 50 - 20 - 10 = 20.
                case 2:
                    realSrcX = borderWidth - srcWidth - srcX;
                    realSrcY = borderHeight - srcHeight - srcY;
                    break;
                case 3:
                    realSrcWidth = srcHeight;
                    realSrcHeight = srcWidth;
                    realSrcX = srcY;
                    realSrcY = borderWidth - srcWidth - srcX;
                    borderWidth = borderHeight;
                    borderHeight = originalWidth;
                    break;
                case 4:
                    realSrcX = borderWidth - srcWidth - srcX;
                    realSrcY = srcY;
                    break;
                case 5:
                    realSrcWidth = srcHeight;
                    realSrcHeight = srcWidth;
                    realSrcX = borderHeight - srcHeight - srcY;
                    realSrcY = borderWidth - srcWidth - srcX;
                    borderWidth = borderHeight;
                    borderHeight = originalWidth;
                    break;
                case 6:
                    realSrcY = borderHeight - srcY - srcHeight;
                    realSrcX = srcX;
                    break;
                case 7:
                    realSrcX = srcY;
                    realSrcY = srcX;
                    realSrcWidth = srcHeight;
                    realSrcHeight = srcWidth;
                    borderWidth = borderHeight;
                    borderHeight = originalWidth;
                    break;
                default:
                    break;
            }

            int offsetX = 0;
            int offsetY = 0;

            // DirectGraphics anchors the whole turned image, not the region, so these offsets lead
            // from the image's anchor point back to its top-left corner, using the turned size.
            switch (flags)
            {
                case 3:
                    offsetX = borderWidth >> 1;
                    offsetY = borderHeight >> 1;
                    break;
                case 6:
                    offsetY = borderHeight >> 1;
                    break;
                case 10:
                    offsetX = borderWidth;
                    offsetY = borderHeight >> 1;
                    break;
                case 17:
                    offsetX = borderWidth >> 1;
                    break;
                case 24:
                    offsetX = borderWidth;
                    break;
                case 33:
                    offsetX = borderWidth >> 1;
                    offsetY = borderHeight;
                    break;
                case 36:
                    offsetY = borderHeight;
                    break;
                case 40:
                    offsetX = borderWidth;
                    offsetY = borderHeight;
            }

            int[] drawOffsets = anchorOffset(flags, realSrcWidth, realSrcHeight);
            DirectGraphics dogfx = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
            g.setClip(x - drawOffsets[0], y - drawOffsets[1], realSrcWidth, realSrcHeight);
            // Example with code 0, flags 20, a 100 by 50 image, source (30, 10, 20, 20) at (50,
            // 60): all offsets are 0, the clip is (50, 60, 20, 20) and the image goes to (20, 50),
            // putting source pixel (30, 10) at (50, 60).
            int finalX = x - realSrcX - drawOffsets[0] + offsetX;
            int finalY = y - realSrcY - drawOffsets[1] + offsetY;
            int rotation = 0;

            // Nokia DirectGraphics rotation / flip manipulation values
            switch (transform)
            {
                // Codes 1 to 3 give plain rotations and 4 to 7 give 8192 plus 0, 90, 180 or 270;
                // any other code leaves 0 and the image is drawn unturned.
                case 1:
                    rotation = 270;
                    break;
                case 2:
                    rotation = 180;
                    break;
                case 3:
                    rotation = 90;
                    break;
                case 4:
                    rotation = 8192;
                    break;
                case 5:
                    rotation = 8282;
                    break;
                case 6:
                    rotation = 8372;
                    break;
                case 7:
                    rotation = 8462;
            }

            dogfx.drawImage(img, finalX, finalY, flags, rotation);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * Draws the digits of Math.abs(num), dropping the sign; digit k is the image cell starting at
     * image x k * digitWidth.
     */
    public static void drawNumber(Graphics g, Image img, int num, int x, int y, int digitWidth, int digitHeight, int spacing, boolean withSign, int flags)
    {
        String numStr = Integer.toString(Math.abs(num));
        int totalWidth = numStr.length();
        switch (flags)
        {
            case 3:
                // totalWidth counts digits, and * binds tighter than >>: for 305 with digitWidth 8
                // and flags 3, the 24-pixel number moves x left 12 and y up half a digit height.
                x -= totalWidth * digitWidth >> 1;
                y -= digitHeight >> 1;
                break;
            case 6:
                y -= digitHeight >> 1;
                break;
            case 10:
                x -= totalWidth * digitWidth;
                y -= digitHeight >> 1;
                break;
            case 17:
                x -= totalWidth * digitWidth >> 1;
                break;
            case 24:
                x -= totalWidth * digitWidth;
                break;
            case 33:
                y -= digitHeight;
                x -= totalWidth * digitWidth >> 1;
                break;
            case 36:
                y -= digitHeight;
                break;
            case 40:
                y -= digitHeight;
                x -= totalWidth * digitWidth;
                break;
            default:
                break;
        }

        // Each digit is a cell in a horizontal strip image
        for (int i = 0; i < numStr.length(); ++i)
        {
            // Subtracting 48, the code of '0', turns '7' into 7, so drawClip shows the cell at
            // image x 7 * digitWidth.
            int digit = numStr.charAt(i) - 48;
            drawClip(g, img, x, y, digit * digitWidth, 0, digitWidth, digitHeight, 20);
            x += digitWidth;
        }
    }

    // Transform lookup table indexed by two transform codes
    public static final byte[][] rotationMap = new byte[][] {{0, 1, 2, 3, 4, 5, 6, 7}, {1, 2, 3, 0, 7, 4, 5, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 0, 1, 2, 5, 6, 7, 4}, {4, 5, 6, 7, 0, 1, 2, 3}, {5, 6, 7, 4, 3, 0, 1, 2}, {6, 7, 4, 5, 2, 3, 0, 1}, {7, 4, 5, 6, 1, 2, 3, 0}};

}
