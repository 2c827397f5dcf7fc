import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Shots, smoke, sparks, bombs and orbiters. An effect waits out its delay, moves along its heading
 * (homing on a target when it has one), animates through its image set and dies on leaving the
 * screen, at the end of its lifetime or on a hit. Only effects that deal damage collide, and only
 * with the other side.
 */
public final class Effect extends Entity {

    /**
     * Per type: 0 damage, 1 speed, 2 image set, 3 interval ms, 4 homing turn in degrees per tick,
     * 5 frame time ms, 6 effect spawned on a hit (-1 none), 7 lifetime ms (0 until off screen).
     */
    private static short[][] table;

    public int effectType;
    /** True for the enemy side, false for the player's shots. */
    boolean hostile;
    private int speed;
    private int delay;
    private int life;
    private int frame;

    /** Reads the effect table: a count byte, then eight shorts per type. */
    static void readTable(DataInputStream in) throws IOException {
        table = AdMidlet.readShorts(in, 8);
    }

    public static int getAttribute(int type, int column) {
        return type < 0 || type >= table.length ? 0 : table[type][column];
    }

    /** Requests the images of a type and of the effect its hits spawn; other ids are ignored. */
    public static void preload(int type) {
        if (type < 0 || type >= table.length) {
            return;
        }
        AdMidlet.requestImages(table[type][2], 1);
        if (table[type][6] != type) {
            preload(table[type][6]);
        }
    }

    /**
     * Spawns an effect. Speed -1 takes the table speed, -2 makes an orbiter that its spawner moves
     * and that lives while alive stays set. damageFactor multiplies the table damage, delay is in
     * ms. The owner and the source are the shooter and the spawner; the side alone decides
     * collisions.
     */
    public static Effect spawn(int x, int y, int type, Entity owner, int angle, int damageFactor, int delay, int speed,
            int depth, Entity source, boolean hostile, Entity target) {
        Effect e = new Effect();
        e.effectType = type;
        e.posX = x;
        e.posY = y;
        e.orientation = (angle % 360 + 360) % 360;
        e.targetFacing = e.orientation;
        e.delay = delay;
        e.speed = speed == -1 ? getAttribute(type, 1) : speed;
        e.depth = depth;
        e.hostile = hostile;
        e.target = target;
        e.damage = getAttribute(type, 0) * damageFactor;
        e.life = getAttribute(type, 7);
        e.spriteId = getAttribute(type, 2);
        e.width = (AdMidlet.table[e.spriteId * 15 + 4] << 10) / 32;
        e.height = (AdMidlet.table[e.spriteId * 15 + 5] << 10) / 32;
        e.frameTimer = getAttribute(type, 5);
        GameState.register(e);
        return e;
    }

    /** Spawns an effect of the enemy side at an entry point of the mask (0 leaves it at 0, 0). */
    public static Effect spawn(int type, int mask, int angle, int depth) {
        Effect e = spawn(0, 0, type, null, angle, 1, 0, -1, depth, null, true, null);
        if (mask != 0) {
            e.enterFrom(mask);
        }
        return e;
    }

    private Effect() {
    }

    /** Whether the effect takes part in collisions: it deals damage and has appeared. */
    boolean collides() {
        return damage > 0 && delay <= 0;
    }

    public void update() {
        if (delay > 0) {
            delay -= 30;
            return;
        }
        if (speed == -2) {
            return;
        }
        // while the craft's rings are on, they burst the other side's shots
        if (hostile && GameState.player.isRingActive() && onCollide(GameState.player)) {
            return;
        }
        if (target != null && target.alive) {
            int want = AdMidlet.angleTo(target.posX - posX, target.posY - posY);
            targetFacing = want;
            int turn = getAttribute(effectType, 4);
            int diff = ((want - orientation) % 360 + 540) % 360 - 180;
            orientation = (orientation + Math.max(-turn, Math.min(turn, diff)) + 360) % 360;
        }
        posX += speed * AdMidlet.sin(orientation) / 255;
        posY += speed * AdMidlet.cos(orientation) / 255;
        frameTimer -= 30;
        if (frameTimer <= 0) {
            frameTimer = Math.max(30, getAttribute(effectType, 5));
            if (++frame >= Math.max(1, AdMidlet.table[spriteId * 15 + 1])) {
                frame = 0;
            }
        }
        if (life > 0) {
            life -= 30;
            if (life <= 0) {
                alive = false;
            }
        }
        if (!isOnScreen()) {
            leftScreen();
            alive = false;
        }
    }

    public void paint(Graphics g) {
        if (delay > 0) {
            return;
        }
        updateDrawPos();
        AdMidlet.drawSprite(g, screenX, screenY, spriteId, 0, frame | GameState.getFrame(orientation, spriteId) << 4);
    }

    /** A hit ends the effect, leaving its hit effect behind. */
    protected boolean onCollide(Entity victim) {
        if (!collides() || !alive) {
            return false;
        }
        alive = false;
        int hit = getAttribute(effectType, 6);
        if (hit >= 0 && hit < table.length) {
            spawn(posX, posY, hit, null, orientation, 1, 0, 0, depth + 1, null, hostile, null);
        }
        return true;
    }
}
