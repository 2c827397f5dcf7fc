import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy units, and the owner of the per-type attribute tables that the craft and the escorts read
 * too. A unit enters through its spawn mask, flies along its heading, fires from its hardpoints,
 * smokes below half health and either dies (score, level progress, maybe a power-up) or escapes
 * off the screen (secondary progress).
 */
public final class Shape extends Entity {

    /**
     * Attributes per type: 0-19 at their own index, 100-107 at 20-27. Read here: 0 image set,
     * 2 score value, 4 death effect, 5 speed, 6/7 fire interval ms, 8 hit points, 9 power-up on death
     * (0 none, 1 first kind, 2 second kind), 17 contact damage, 18 image variant, 19 emblem set
     * (-1 none), 100 default animation, 101 shot effect, 106 smoke effect.
     */
    private static short[][] attributes;
    /** Hardpoints per type: rows of six shorts, dx px, dy px, fire pattern bits, -, -, row count. */
    private static short[][][] hardpoints;

    /** Live units; levels end only while it is 0. */
    public static int count;

    private int typeId;
    private int hp;
    private int fireTimer;
    /** Time before a unit of a wave appears, in ms. */
    private int delay;

    /**
     * Reads the table: a count byte, then per type 28 attribute shorts, a row count byte and six
     * shorts per hardpoint row.
     */
    static void readTable(DataInputStream in) throws IOException {
        int types = in.readByte();
        attributes = new short[types][28];
        hardpoints = new short[types][][];
        for (int t = 0; t < types; t++) {
            for (int a = 0; a < 28; a++) {
                attributes[t][a] = in.readShort();
            }
            hardpoints[t] = new short[in.readByte()][6];
            for (int r = 0; r < hardpoints[t].length; r++) {
                for (int c = 0; c < 6; c++) {
                    hardpoints[t][r][c] = in.readShort();
                }
            }
        }
    }

    public static int getAttribute(int type, int attribute) {
        if (type < 0 || type >= attributes.length) {
            return 0;
        }
        return attributes[type][attribute >= 100 ? attribute - 80 : attribute];
    }

    public static int getAttribute(int type, int row, int column) {
        if (type < 0 || type >= hardpoints.length || row >= hardpoints[type].length) {
            return 0;
        }
        return hardpoints[type][row][column];
    }

    /** Requests the images, animations and effects of a type. */
    public static void preload(int type) {
        if (type < 0 || type >= attributes.length) {
            return;
        }
        AdMidlet.requestImages(getAttribute(type, 0), 1);
        if (getAttribute(type, 19) >= 0) {
            AdMidlet.requestImages(getAttribute(type, 19), 1);
        }
        for (int a = 100; a <= 107; a++) {
            if (a == 101 || a == 106) {
                Effect.preload(getAttribute(type, a));
            } else if (getAttribute(type, a) >= 0) {
                AnimationLoader.load(getAttribute(type, a));
                AnimationLoader.load(getAttribute(type, a) + 1);
                AnimationLoader.load(getAttribute(type, a) + 2);
            }
        }
        Effect.preload(getAttribute(type, 4));
    }

    /**
     * Spawns a unit of a type at an entry point of the mask, heading at angle (Integer.MIN_VALUE
     * aims it at the middle of the view), with n more units following it at the same entry point.
     * Returns the first unit.
     */
    public static Shape spawnShape(int mask, int type, int angle, int n, int depth) {
        Shape first = null;
        for (int i = 0; i <= n; i++) {
            Shape s = new Shape();
            s.typeId = type;
            s.spriteId = getAttribute(type, 0);
            s.width = (AdMidlet.table[s.spriteId * 15 + 4] << 10) / 32;
            s.height = (AdMidlet.table[s.spriteId * 15 + 5] << 10) / 32;
            s.hp = getAttribute(type, 8);
            s.damage = getAttribute(type, 17);
            s.moveLimit = getAttribute(type, 5);
            s.depth = depth;
            s.fireTimer = AdMidlet.randomRange(getAttribute(type, 6), getAttribute(type, 7));
            s.defaultAnimation = AnimationLoader.load(getAttribute(type, 100), getAttribute(type, 18));
            s.animation = s.defaultAnimation;
            if (first == null) {
                s.enterFrom(mask);
                if (angle == Integer.MIN_VALUE) {
                    angle = AdMidlet.angleTo(GameState.cameraX + (GameState.screenWidth << 9) / 32 - s.posX,
                            GameState.cameraY + (GameState.screenHeight << 9) / 32 - s.posY);
                }
                first = s;
            } else {
                s.posX = first.posX;
                s.posY = first.posY;
                s.delay = i * 400;
                s.visible = false;
            }
            s.targetFacing = angle;
            s.orientation = angle;
            count++;
            GameState.register(s);
        }
        return first;
    }

    private Shape() {
    }

    /** Moves, and escapes once off the screen. */
    public void update() {
        if (delay > 0) {
            delay -= 30;
            visible = delay <= 0;
            return;
        }
        stepMotion();
        moveOn();
        updateAnimation();
        if (!isOnScreen() && alive) {
            leftScreen();
            remove();
            GameState.level.advanceSecondary();
        }
    }

    /** In play the unit also fires, smokes and takes hits. */
    public void updateLogic() {
        update();
        if (delay > 0 || !alive) {
            return;
        }
        fireTimer -= 30;
        if (fireTimer <= 0 && getAttribute(typeId, 6) > 0) {
            int shots = getAttribute(typeId, 0, 5);
            for (int r = 0; r < shots; r++) {
                Effect.spawn(posX + (getAttribute(typeId, r, 0) << 10) / 32, posY - (getAttribute(typeId, r, 1) << 10) / 32,
                        getAttribute(typeId, 101), this, orientation, 1, 0, -1, depth - 1, this, true, null);
            }
            fireTimer = AdMidlet.randomRange(getAttribute(typeId, 6), getAttribute(typeId, 7));
        }
        if (hp * 2 < getAttribute(typeId, 8) && GameState.frameCount % 4 == 0) {
            Effect.spawn(posX, posY, getAttribute(typeId, 106), null, AdMidlet.randomRange(160, 200), 1, 0, 90, depth - 1,
                    this, false, null);
        }
        updateCollision(false);
    }

    public void paint(Graphics g) {
        updateDrawPos();
        int emblem = getAttribute(typeId, 19);
        if (emblem >= 0) {
            AdMidlet.drawSprite(g, screenX + (depth >> 1), screenY + (depth >> 1), emblem, 0,
                    GameState.getFrame(orientation, emblem) << 4);
        }
        if (animation != null) {
            animation.draw(g, screenX, screenY);
        } else {
            AdMidlet.drawSprite(g, screenX, screenY, spriteId, getAttribute(typeId, 18),
                    GameState.getFrame(orientation, spriteId) << 4);
        }
    }

    /** Takes the other's damage; a shot is told of the hit first and only counts if it lands. */
    protected boolean onCollide(Entity other) {
        if (other instanceof Effect && !other.onCollide(this)) {
            return false;
        }
        hp -= other.damage;
        if (hp <= 0 && alive) {
            remove();
            Effect.spawn(posX, posY, getAttribute(typeId, 4), null, 0, 1, 0, 0, depth + 1, null, false, null);
            GameState.player.score += getAttribute(typeId, 2);
            if (getAttribute(typeId, 9) > 0) {
                GameState.player.performAction(getAttribute(typeId, 9) == 2);
            }
            GameState.level.advanceProgress();
        }
        return true;
    }

    /** Script property 0 sets the hit points to a percentage of the maximum. */
    public void setProperty(int key, int value) {
        if (key == 0) {
            hp = getAttribute(typeId, 8) * value / 100;
        } else {
            super.setProperty(key, value);
        }
    }

    private void remove() {
        alive = false;
        count--;
    }
}
