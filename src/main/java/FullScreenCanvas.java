/*
 * Canvas base that paints nothing and turns the inherited full-screen mode on or off through
 * setFullScreen.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends FullCn {
    public void paint(Graphics g) {
    }

    public final void setFullScreen(boolean flag) {
        setFullScreenMode(flag);
    }
}
