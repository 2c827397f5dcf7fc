/**
 * Key state of the game canvas as bits of the KEY_ constants: keys held now, and the keys pressed
 * and released since the last tick. The canvas's key handlers write it and the loop clears the
 * edges after each tick.
 */
public final class Input {

    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    public static final int KEY_FIRE = 16;
    /** 1 or 3: the queued shot. */
    public static final int KEY_SHOT = 32;
    /** 7 and 9: previous and next weapon slot. */
    public static final int KEY_PREVIOUS = 64;
    public static final int KEY_NEXT = 128;
    /** * or #: skip the intro. */
    public static final int KEY_SKIP = 256;
    /** Left soft key: the banner. */
    public static final int KEY_BANNER = 512;

    /** The value current returns to when the keys are reset. */
    public static final int initial = 0;

    public static int current = initial;
    public static int pressed;
    public static int released;

    private Input() {
    }
}
