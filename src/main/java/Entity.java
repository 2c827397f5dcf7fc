import javax.microedition.lcdui.Graphics;

/**
 * Base of every game object: the craft, the boss and its parts, escorts, units, props and effects.
 * Positions are world units of 1/32 pixel with y growing upward; the view converts them with
 * screenX = (posX - cameraX) << 5 >> 10 and screenY = screenHeight - ((posY - cameraY) << 5 >> 10).
 * Headings are degrees, 0 pointing up (+y) and 90 pointing right (+x).
 */
public abstract class Entity {

    /** Largest step an object takes in one tick: one tile, so nothing passes through another. */
    private static final int MAX_STEP = 1023;

    /** Degrees the facing turns toward targetFacing per tick. */
    private static final int TURN_STEP = 15;

    public int posX, posY;
    /** Full size in world units. */
    public int width, height;
    /** Draw order: lower values are drawn first. */
    public int depth;
    /** Pixel position of the centre, set by updateDrawPos. */
    public int screenX, screenY;
    /** Pixel collision box, set by syncBounds. */
    public int left, top, right, bottom;
    /** Offset added only when drawing, in world units, and the velocity that moves it. */
    public int drawOffsetX, drawOffsetY;
    public int velocityX, velocityY;
    public int orientation;
    public int targetFacing;
    /** Speed in world units per tick. */
    public int moveLimit;
    /** 0 moves along targetFacing, 1 moves toward target; subclasses use higher values. */
    public int mode;
    public Entity target;
    public int flags;
    public boolean visible = true;
    /** Cleared when the object leaves the world; the game loop then drops it. */
    public boolean alive = true;
    public int spriteId;
    public AnimationLoader animation;
    public AnimationLoader defaultAnimation;
    public int frameTimer;
    /** Damage dealt on contact. */
    public int damage;
    /** Static objects never collide with each other. */
    public boolean isStatic;
    public boolean isDynamic;
    public boolean flipped;
    public boolean dirty;

    /** Entity this one rides on (script opcode 77), with its offset in world units. */
    Entity link;
    int linkX, linkY;

    public void update() {
    }

    public void updateLogic() {
        update();
    }

    /** Draws the animation or, without one, the sprite, centred on the screen position plus drawOffsetX. */
    public void paint(Graphics g) {
        updateDrawPos();
        int x = screenX + (drawOffsetX << 5 >> 10);
        if (animation != null) {
            animation.draw(g, x, screenY);
        } else {
            AdMidlet.drawSprite(g, x, screenY, spriteId, 0, GameState.getFrame(orientation, spriteId) << 4);
        }
    }

    /** Damaging contact; returns true when the contact counts. */
    protected boolean onCollide(Entity other) {
        return false;
    }

    /** Contact outside play, which does no damage. */
    protected boolean onTouched(Entity other) {
        return false;
    }

    /**
     * Script property: 1 speed, 2 visible (1 shows), 6 an animation of the table (script op 75;
     * -1 none), 7 the draw offset to the right in pixels (op 76).
     */
    public void setProperty(int key, int value) {
        switch (key) {
            case 1:
                moveLimit = value;
                break;
            case 2:
                visible = value == 1;
                break;
            case 6:
                animation = AnimationLoader.load(value);
                break;
            case 7:
                drawOffsetX = (value << 10) / 32;
                break;
        }
    }

    public void setSpeed(int speed) {
        moveLimit = speed;
    }

    /**
     * The per-tick physics step: the facing turns toward targetFacing and the draw offset moves by
     * its velocity, which loses a quarter each tick.
     */
    public void stepMotion() {
        int turn = ((targetFacing - orientation) % 360 + 540) % 360 - 180;
        if (turn > TURN_STEP) {
            turn = TURN_STEP;
        } else if (turn < -TURN_STEP) {
            turn = -TURN_STEP;
        }
        orientation = (orientation + turn + 360) % 360;
        drawOffsetX += velocityX;
        drawOffsetY += velocityY;
        velocityX -= velocityX >> 2;
        velocityY -= velocityY >> 2;
    }

    /**
     * Mode 0 moves speed units along targetFacing; mode 1 moves toward target and returns true on
     * arrival. Other modes belong to the subclasses and move nothing here.
     */
    public boolean moveTowardTarget(int speed) {
        if (mode == 0) {
            if (speed != 0) {
                posX += speed * AdMidlet.sin(targetFacing) / 255;
                posY += speed * AdMidlet.cos(targetFacing) / 255;
            }
            return false;
        }
        if (mode != 1 || target == null) {
            return false;
        }
        AdMidlet.scratchA[0] = posX;
        AdMidlet.scratchA[1] = posY;
        AdMidlet.scratchB[0] = target.posX;
        AdMidlet.scratchB[1] = target.posY;
        AdMidlet.vectorSub(AdMidlet.scratchB, AdMidlet.scratchA, AdMidlet.scratchA);
        if (AdMidlet.vectorLength(AdMidlet.scratchA) <= speed || speed <= 0) {
            posX = target.posX;
            posY = target.posY;
            return true;
        }
        AdMidlet.vectorScale(AdMidlet.scratchA, speed, AdMidlet.scratchB);
        posX += AdMidlet.scratchB[0];
        posY += AdMidlet.scratchB[1];
        return false;
    }

    /** Moves by moveLimit; on reaching the target it stops and tells scripts waiting on event 104. */
    void moveOn() {
        if (moveTowardTarget(moveLimit)) {
            mode = 0;
            target = null;
            moveLimit = 0;
            ScriptRunner.releaseWait(104, this);
        }
    }

    /** For an object off the screen: flag 0x100 asks to tell scripts waiting on event 100, once. */
    void leftScreen() {
        if ((flags & 0x100) != 0) {
            flags &= ~0x100;
            ScriptRunner.releaseWait(100, this);
        }
    }

    /** Whether the collision box, computed afresh, meets the game area. */
    public boolean isOnScreen() {
        syncBounds();
        return right > 0 && left < GameState.screenWidth && bottom > 0 && top < GameState.screenHeight;
    }

    /**
     * Finds the objects of the other side whose boxes meet this one and calls onTouched (touch) or
     * onCollide for each. Decorative effects (no damage) and pairs of static objects are skipped.
     */
    public void updateCollision(boolean touch) {
        syncBounds();
        boolean friendly = isFriendly(this);
        for (int i = GameState.spriteList.size() - 1; i >= 0; i--) {
            if (i >= GameState.spriteList.size()) {
                continue;
            }
            Entity other = (Entity) GameState.spriteList.elementAt(i);
            if (other == this || !other.alive || !alive || isFriendly(other) == friendly
                    || (isStatic && other.isStatic) || (other instanceof Effect && !((Effect) other).collides())) {
                continue;
            }
            other.syncBounds();
            if (other.right > left && other.left < right && other.bottom > top && other.top < bottom) {
                if (touch) {
                    onTouched(other);
                } else {
                    onCollide(other);
                }
            }
        }
    }

    /** The player's side: the craft, its escorts and the shots they fire. */
    private static boolean isFriendly(Entity e) {
        return e instanceof Camera || e instanceof Popup || (e instanceof Effect && !((Effect) e).hostile);
    }

    public void updateDrawPos() {
        screenX = (posX - GameState.cameraX) << 5 >> 10;
        screenY = GameState.screenHeight - ((posY - GameState.cameraY) << 5 >> 10);
    }

    /** A pixel box of the object's size centred on its screen position. */
    protected void syncBounds() {
        updateDrawPos();
        int w = width << 5 >> 10;
        int h = height << 5 >> 10;
        left = screenX - (w >> 1);
        right = left + w;
        top = screenY - (h >> 1);
        bottom = top + h;
    }

    /**
     * Falls back to the default animation, or to none, once a one-shot animation has played, so
     * that the one-shot starts over when it is handed out again.
     */
    public void updateAnimation() {
        if (animation != null) {
            animation.update();
            if (animation.isFinished()) {
                animation = defaultAnimation;
            }
        }
    }

    public void addFlags(int mask) {
        flags |= mask;
    }

    public void clearFlags(int mask) {
        flags &= ~mask;
    }

    public void deactivate() {
        alive = false;
    }

    /** Drops the scripted state: flags, speed, mode and target. */
    public void reset() {
        flags = 0;
        moveLimit = 0;
        mode = 0;
        target = null;
        link = null;
        alive = true;
    }

    /** The native heading of an image set, held in entry 8 of its record. */
    public static int defaultOrientation(int spriteId) {
        return spriteId < 0 ? 0 : AdMidlet.table[spriteId * 15 + 8];
    }

    /** Limits a per-tick step to MAX_STEP either way. */
    public static int clampStep(int value) {
        return Math.max(-MAX_STEP, Math.min(MAX_STEP, value));
    }

    /**
     * Places the object at an entry point picked at random among the bits of the mask: 1 left edge,
     * 2 right edge, 4 left edge upper half, 8 right edge upper half, 256 and 8192 top edge, 512
     * bottom edge, 4096 the boss. The centre lies on the edge, so the object is on screen at once.
     */
    public void enterFrom(int mask) {
        int count = 0;
        for (int bit = 0; bit < 32; bit++) {
            if ((mask & 1 << bit) != 0) {
                count++;
            }
        }
        int pick = AdMidlet.randomInt(count);
        int bit = 0;
        for (; bit < 32; bit++) {
            if ((mask & 1 << bit) != 0 && pick-- == 0) {
                break;
            }
        }
        int viewW = (GameState.screenWidth << 10) / 32;
        int viewH = (GameState.screenHeight << 10) / 32;
        int x = GameState.cameraX + AdMidlet.randomRange(width >> 1, Math.max(width >> 1, viewW - (width >> 1)));
        int y = GameState.cameraY + AdMidlet.randomRange(viewH >> 1, viewH - (height >> 1));
        switch (1 << bit) {
            case 1:
            case 4:
                x = GameState.cameraX;
                break;
            case 2:
            case 8:
                x = GameState.cameraX + viewW;
                break;
            case 512:
                y = GameState.cameraY;
                break;
            case 4096:
                if (GameState.boss != null) {
                    x = GameState.boss.posX;
                    y = GameState.boss.posY;
                }
                break;
            default:
                y = GameState.cameraY + viewH;
                break;
        }
        if (bit == 0 || bit == 1) {
            y = GameState.cameraY + AdMidlet.randomRange(viewH >> 2, viewH - (height >> 1));
        }
        posX = x;
        posY = y;
    }

    /** Tells scripts waiting on event 100 + n for this object. */
    public void signal(int n) {
        ScriptRunner.releaseWait(100 + n, this);
    }

    public void setDirection(int direction) {
        targetFacing = direction;
    }

    /** Script position in screen pixels of the current view, y counted down from the top. */
    public void setPosition(int x, int y) {
        posX = GameState.cameraX + (x << 10) / 32;
        posY = GameState.cameraY + ((GameState.screenHeight - y) << 10) / 32;
    }

    /** Moves toward the entity at the given speed; arrival releases event 104. */
    public void attachTo(Entity entity, int speed) {
        target = entity;
        mode = 1;
        if (speed > 0) {
            moveLimit = speed;
        }
    }

    /**
     * Rides on another entity at an offset in pixels (x right, y down) and takes the heading given;
     * the game loop moves it after every tick.
     */
    public void linkTo(Entity entity, int offsetX, int offsetY, int heading) {
        link = entity;
        linkX = (offsetX << 10) / 32;
        linkY = -(offsetY << 10) / 32;
        orientation = heading;
        targetFacing = heading;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    /** Brings the object back into the world. */
    public void activate() {
        alive = true;
        visible = true;
        if (!GameState.spriteList.contains(this)) {
            GameState.register(this);
        }
    }
}
