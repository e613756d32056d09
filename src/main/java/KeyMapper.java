/*
 * Turns a raw key code into one of seven small action numbers, or 0 when nothing matches. The two
 * soft-key codes are tested first. After them, each direction and fire accepts either the canvas's
 * game-action mapping for the key or the matching number-pad digit (2, 4, 6, 8, 5).
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    /**
     * Callers compare mapKey's result against these fields, so their values must stay distinct and
     * non-zero for 0 to keep meaning "no action".
     */
    public static int up = 1;
    public static int down = 2;
    public static int left = 3;
    public static int right = 4;
    public static int fire = 5;
    public static int softLeft = 6;
    public static int softRight = 7;

    /**
     * The soft keys are tested before getGameAction is consulted, so codes -6 and -7 always become
     * soft keys even if the device also gives them a game action. Directions are tried in the
     * order right, left, up, down, so the first match wins.
     */
    public static int mapKey(int keyCode, FullCn canvas) {
        if (keyCode == -6) {
            return softLeft;
        }
        if (keyCode == -7) {
            return softRight;
        }
        if (canvas.getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            return right;
        }
        if (canvas.getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            return left;
        }
        if (canvas.getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            return up;
        }
        if (canvas.getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            return down;
        }
        // Codes -1 and -4 never count as fire, even when the canvas reports FIRE for them.
        if ((canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && keyCode != -1 && keyCode != -4) {
            return fire;
        }
        return 0;
    }
}
