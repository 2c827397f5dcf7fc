import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level's world objects, which scroll with the terrain, and the boss's companion that takes
 * the place of one of them. Scripts move them, attach them and mark them selected. A prop with hit
 * points can be shot; the companion passes its hits to the boss.
 */
public final class Prop extends Entity {

    /** Per type: image set, hit points, animation id (-1 none). */
    private static short[][] table;

    private int type;
    private int maxHitPoints;
    public int hitPoints;
    public boolean active;
    public boolean engaged;
    public int burstCount;
    /** Marked by script opcode 83; drawn with a frame around it. */
    public boolean selected;
    private boolean seen;

    /** Reads the prop table: a count byte, then three shorts per type. */
    static void readTable(DataInputStream in) throws IOException {
        table = AdMidlet.readShorts(in, 3);
    }

    public static void preload(int type) {
        if (type >= 0 && type < table.length) {
            AdMidlet.requestImages(table[type][0], 1);
            AnimationLoader.load(table[type][2]);
        }
    }

    /** A new prop of a type at the parent's place and depth, added to the world. */
    public static Prop create(int type, Prop parent) {
        Prop p = make(type, parent.posX, parent.posY);
        p.depth = parent.depth;
        GameState.register(p);
        return p;
    }

    /**
     * Reads one level object: a type byte, a column byte and a row short counted from the top of a
     * level of levelHeight rows. The prop stands in the middle of its tile.
     */
    static Prop read(DataInputStream in, int levelHeight) throws IOException {
        int type = in.readByte();
        int x = in.readByte();
        int y = levelHeight - 1 - in.readShort();
        Prop p = make(type, (x << 10) + 512, (y << 10) + 512);
        p.depth = 20;
        return p;
    }

    private static Prop make(int type, int x, int y) {
        preload(type);
        Prop p = new Prop();
        p.type = type;
        p.posX = x;
        p.posY = y;
        p.spriteId = table[type][0];
        p.width = (AdMidlet.table[p.spriteId * 15 + 4] << 10) / 32;
        p.height = (AdMidlet.table[p.spriteId * 15 + 5] << 10) / 32;
        p.maxHitPoints = table[type][1];
        p.hitPoints = p.maxHitPoints;
        p.defaultAnimation = AnimationLoader.load(table[type][2]);
        p.animation = p.defaultAnimation;
        p.active = true;
        p.engaged = true;
        return p;
    }

    /**
     * The first level object at or above world y, or the last one when none is; null only for a
     * level without objects.
     */
    public static Prop findAt(int y) {
        Prop found = null;
        for (int i = 0; i < GameState.level.sprites.size(); i++) {
            found = (Prop) GameState.level.sprites.elementAt(i);
            if (found.posY >= y) {
                break;
            }
        }
        return found;
    }

    private Prop() {
    }

    public void setVelocity(int speed, int direction) {
        moveLimit = speed;
        targetFacing = direction;
        orientation = direction;
    }

    public int getHealth() {
        return maxHitPoints <= 0 ? 0 : hitPoints * 100 / maxHitPoints;
    }

    /** Back to full hit points and in the world. */
    public void reset() {
        super.reset();
        hitPoints = maxHitPoints;
    }

    /**
     * Scrolls with the terrain and, like its tiles, comes round again once the level's height has
     * passed; moves, and tells the boss when the companion is done.
     */
    public void update() {
        posY -= (GameState.level.scrollDelta << 10) / 32;
        if (posY < GameState.cameraY - (GameState.level.getHeight() << 9)) {
            posY += GameState.level.getHeight() << 10;
        }
        moveOn();
        updateAnimation();
        boolean onScreen = isOnScreen();
        if (!onScreen) {
            leftScreen();
        }
        if (isCompanion() && burstCount > 0) {
            // Enemy state 6 places the companion (burstCount 100) and lasts while stateTimer is
            // above 0: an inactive companion ends it at once, an active one once it has scrolled
            // past or was destroyed.
            if (!active || hitPoints <= 0 || (seen && !onScreen)) {
                if (GameState.boss.stateTimer > 0) {
                    GameState.boss.stateTimer--;
                }
                active = false;
            }
            seen |= onScreen;
        } else {
            seen = false;
        }
    }

    /** In play a prop with hit points, or the active companion, can be hit. */
    public void updateLogic() {
        update();
        if (hitPoints > 0 && (active || !isCompanion())) {
            updateCollision(false);
        }
    }

    public void paint(Graphics g) {
        if (isCompanion() && !active) {
            return;
        }
        super.paint(g);
        if (selected) {
            g.setColor(GameState.palette[33]);
            g.drawRect(left, top, right - left, bottom - top);
        }
    }

    protected boolean onCollide(Entity other) {
        if (other instanceof Effect && !other.onCollide(this)) {
            return false;
        }
        if (isCompanion()) {
            GameState.boss.onHitBy(other);
        } else {
            hitPoints -= other.damage;
        }
        return true;
    }

    private boolean isCompanion() {
        return GameState.boss != null && GameState.boss.companion == this;
    }
}
