/**
 * A moving game object. init sets its flags and first frame from its type, and update, called once
 * per tick, handles lifetime, movement and animation and returns false once the object is dead.
 * Types 14 and up are fixed icons from the sprite sheet, shown as frame type - 14 and sized
 * iconSize. Lower types take their size and upward speed from GameTables.
 */
public final class Sprite {
    public boolean alive;
    public int x;
    public int y;
    public int speed;
    public int type;
    public int frame;
    public byte direction;
    public int timer;
    public byte phase;
    public boolean solid;

    public Sprite(int x, int y, int type, int speed, int direction, int timer) {
        init(x, y, type, speed, direction, timer);
    }

    /**
     * Resets every field, so an existing object can be reused. Types 0, 4, 6 and 14 and up are not
     * solid. Type 30 starts on frame 11.
     */
    public final void init(int px, int py, int gid, int spd, int dir, int tmr) {
        alive = true;
        type = gid;
        if (type == 0 || type == 4 || type == 6 || type >= 14) {
            solid = false;
        } else {
            solid = true;
        }
        x = px;
        y = py;
        speed = spd;
        frame = 0;
        if (type == 30) {
            frame = 11;
        } else if (type >= 14) {
            frame = type - 14;
        } else {
            frame = 0;
        }
        direction = (byte) dir;
        timer = tmr;
        phase = 0;
    }

    /**
     * A positive timer counts down once per call and kills the object on reaching 0; for example,
     * a timer of 3 ends on the third call. A timer of 0 or below sets no time limit here.
     */
    public final boolean update() {
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                alive = false;
            }
        }
        if (!alive) {
            return false;
        }
        // While phase is 0, types below 14 move up by their table speed on each call.
        if (phase == 0 && type < 14) {
            y -= GameTables.spriteSpeeds[type];
        }
        if (type == 0) {
            if (timer > 25) {
                frame = 0;
            } else {
                frame = 1;
            }
        } else if (type == 4) {
            if (phase == 0) {
                frame = 0;
            } else if (timer > 10) {
                frame = 1;
            } else {
                frame = 2;
            }
        } else if (type == 6) {
            frame = 0;
        } else if (type == 7) {
            frame = (frame + 1) % 2;
            // Adds horizontal jitter of up to half the sprite's width either way.
            x += Midlet.randomRange(-(getWidth() / 2), getWidth() / 2);
        } else if (type == 8) {
            frame = (frame + 1) % 4;
        } else if (type == 10) {
            // Shows frames 1 to 3, moving right 2 pixels each time, then dies on the fourth call.
            frame++;
            if (frame >= 4) {
                frame = 0;
                alive = false;
            } else {
                x += 2;
            }
        } else if (type == 11) {
            // Phase 0 waits: a negative timer is set to 50 and then drops by two each call (one
            // here, one at the top). Once it falls below 10 it becomes -1, so the top countdown
            // cannot end the object, and phase 1 begins.
            if (phase == 0) {
                frame = 0;
                if (timer < 0) {
                    timer = 50;
                } else {
                    timer--;
                    if (timer < 10) {
                        timer = -1;
                        phase = 1;
                    }
                }
            } else {
                // Phase 1 moves 2 pixels per call, right for direction 0 and left otherwise,
                // cycling three frames.
                if (direction == 0) {
                    x += 2;
                } else {
                    x -= 2;
                }
                frame = (frame + 1) % 3;
            }
        } else if (type == 30) {
            frame = 11;
        } else if (type >= 14) {
            frame = type - 14;
        } else if (type == 12) {
            frame = 0;
            x--;
        } else if (type != 0) {
            frame = (frame + 1) % 2;
        }
        return true;
    }

    /**
     * Types below 14 index the height table by type.
     */
    public final int getHeight() {
        if (type >= 14) {
            return Midlet.iconSize;
        }
        return GameTables.spriteHeights[type];
    }

    public final int getWidth() {
        if (type >= 14) {
            return Midlet.iconSize;
        }
        return GameTables.spriteWidths[type];
    }
}
