/*
 * Stand-in for the phone maker's full-screen canvas, which this host does not have: a plain
 * MIDP 2.0 Canvas that is full screen from its constructor, so no status band hides the bottom
 * rows. MIDP 2.0's own setFullScreenMode serves the later calls.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    public FullCn() {
        setFullScreenMode(true);
    }
}
