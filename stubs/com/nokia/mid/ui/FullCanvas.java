// Stand-in for the Nokia UI API's FullCanvas (served by no registry): a Canvas
// that takes the whole screen, written from this game's use of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
