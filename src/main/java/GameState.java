import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its 30 ms loop, and the game's shared state. States: 10 menu, 11 level intro,
 * 12 craft flies in, 13 play, 14 in-play script, 15 level won, 16 level lost.
 */
public final class GameState extends Canvas implements Runnable {

    public static int screenWidth = 240, screenHeight = 320;
    /** The view's bottom-left corner in world units. */
    public static int cameraX, cameraY;
    public static int frameCount;
    public static int state;
    /** 1 campaign, 2 endless, 3 boss rush. */
    public static int gameMode = 1;
    /** 2 while a campaign runs: losing it ends the campaign. */
    public static int playMode = 1;
    public static int difficulty;
    public static Camera player;
    public static Level level;
    public static Enemy boss;
    static int levelIndex;

    /** Game constants (effect, escort and prop types, timers, a bit mask) and colours. */
    public static int[] constants;
    public static int[] palette;
    public static Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};

    public static HG midlet;
    static GameState canvas;
    public static Vector spriteList = new Vector();

    /** Hint box: the lines of pendingMessage (id -1) or of a string, its place and time left. */
    public static Vector pendingMessage;
    private static Vector hintLines;
    private static boolean hintShown;
    private static int hintStyle;
    /** Time left of a timed hint; scripts do not start another while it runs. */
    public static int busyTimer;
    /** Blink phase of the status icons. */
    public static boolean blinkOn;
    public static boolean busy;

    /** Script-set HUD marks, drawn from image set 212. */
    public static int flags;
    /** The HUD: phase 1 shown, 0 hidden; fadeTimer runs while it slides. */
    public static int phase, fadeTimer;
    private static int modeStep;
    static int turretType;

    private static Entity cameraTarget;
    private static boolean cameraSnap;

    private static boolean dialogOpen;
    private static int dialogSet, dialogSide;
    private static Vector dialogLines;

    private static int musicTrack, musicDelay;
    private static int lastTap, lastTapFrame;

    private Thread thread;
    private boolean running, paused;

    GameState() {
        canvas = this;
        setFullScreenMode(true);
    }

    void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    void stop() {
        running = false;
    }

    void pause() {
        paused = true;
        AdMidlet.stopMusic();
    }

    void resume() {
        paused = false;
        if (state >= 13 && state <= 14 && level != null) {
            level.playModeMusic();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (GameState.class) {
                    tick();
                }
                repaint();
                serviceRepaints();
            }
            long rest = 30 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(1, rest));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One 30 ms step of the game. */
    static void tick() {
        int pressed;
        synchronized (Input.class) {
            pressed = Input.pressed;
            Input.pressed = 0;
            Input.released = 0;
        }
        if ((pressed & Input.KEY_BANNER) != 0) {
            AdManager.handleClick();
        }
        if (state == 10) {
            AdMidlet.updateMenu(pressed);
        } else if (level != null) {
            playTick(pressed);
        }
        if (busyTimer > 0) {
            busyTimer -= 30;
            if (busyTimer <= 0) {
                busyTimer = 0;
                hintShown = false;
            }
        }
        if (fadeTimer > 0) {
            fadeTimer -= 30;
            if (fadeTimer <= 0) {
                fadeTimer = 0;
                phase = modeStep > 0 ? 1 : 0;
                ScriptRunner.releaseWait(9, null);
            }
        }
        if (musicDelay > 0) {
            musicDelay -= 30;
            if (musicDelay <= 0) {
                AdMidlet.loadMusic(musicTrack);
                AdMidlet.playMusic(musicTrack);
            }
        }
        blinkOn = frameCount % 16 < 8;
        frameCount++;
    }

    /** A tick of the level: dialog or controls, scripts, the level, every entity. */
    private static void playTick(int pressed) {
        if (dialogOpen) {
            if ((pressed & Input.KEY_FIRE) != 0) {
                dialogOpen = false;
                ScriptRunner.releaseWait(6, null);
            }
        } else {
            if ((pressed & Input.KEY_SKIP) != 0 && level.canSkipIntro()) {
                level.skipIntro();
            }
            if (state <= 14) {
                control(pressed);
            }
        }
        ScriptRunner.updateAll();
        if (state == 10) {
            return;
        }
        if (state == 13) {
            level.update();
        } else {
            level.tick();
        }
        for (int i = 0; i < spriteList.size(); i++) {
            Entity e = (Entity) spriteList.elementAt(i);
            if (!e.alive) {
                continue;
            }
            if (state == 13) {
                e.updateLogic();
            } else {
                e.update();
            }
            if (e.link != null) {
                e.posX = e.link.posX + e.linkX;
                e.posY = e.link.posY + e.linkY;
            }
        }
        for (int i = spriteList.size() - 1; i >= 0; i--) {
            if (!((Entity) spriteList.elementAt(i)).alive) {
                spriteList.removeElementAt(i);
            }
        }
        if (state == 12 && player.arrived) {
            setState(13);
            level.playModeMusic();
        }
        if (AdMidlet.sequenceDone) {
            loadLevel(levelIndex + 1);
        }
    }

    /**
     * The craft's controls: directions move it (up the screen is moveDown, since world y grows
     * upward), a direction pressed twice within 300 ms starts a skill, fire bursts, 1 or 3 queues
     * the shot, 7 and 9 change the weapon slot.
     */
    private static void control(int pressed) {
        Camera c = player;
        int held = Input.current;
        if ((held & Input.KEY_UP) != 0) {
            c.moveDown();
        }
        if ((held & Input.KEY_DOWN) != 0) {
            c.moveUp();
        }
        if ((held & Input.KEY_LEFT) != 0) {
            c.moveLeft();
        }
        if ((held & Input.KEY_RIGHT) != 0) {
            c.moveRight();
        }
        int tap = pressed & (Input.KEY_UP | Input.KEY_DOWN | Input.KEY_LEFT | Input.KEY_RIGHT);
        if (tap != 0) {
            if (tap == lastTap && frameCount - lastTapFrame <= 10 && !c.isBusy()) {
                if (tap == Input.KEY_LEFT) {
                    c.updateLeftSkill();
                } else if (tap == Input.KEY_RIGHT) {
                    c.updateRightSkill();
                } else if (tap == Input.KEY_UP) {
                    c.updateCenterSkill();
                } else if (tap == Input.KEY_DOWN) {
                    c.updateBurstSkill();
                }
                tap = 0;
            }
            lastTap = tap;
            lastTapFrame = frameCount;
        }
        if ((held & Input.KEY_FIRE) != 0) {
            c.beginAttack();
        }
        if ((held & Input.KEY_SHOT) != 0) {
            c.queueAttack();
        }
        if ((pressed & Input.KEY_PREVIOUS) != 0) {
            c.selectPreviousSlot();
        }
        if ((pressed & Input.KEY_NEXT) != 0) {
            c.selectNextSlot();
        }
    }

    /** Starts a game of a mode from its first level. */
    static void startGame(int mode) {
        gameMode = mode;
        playMode = mode == 1 ? 2 : 1;
        player = null;
        loadLevel(0);
    }

    /** Loads a level of the current mode with its boss and craft, and starts its intro. */
    static void loadLevel(int index) {
        levelIndex = index;
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
        level = Level.load(AdMidlet.open(gameMode == 2 ? "/le" : gameMode == 3 ? "/lb" : "/l" + index));
        Shape.count = 0;
        flags = 0;
        phase = 0;
        fadeTimer = 0;
        busyTimer = 0;
        hintShown = false;
        dialogOpen = false;
        boss = null;
        if (gameMode == 3) {
            Enemy.loadEnemies(AdMidlet.open("/e"));
            Enemy.enemyCount = 0;
            boss = Enemy.enemies[0];
        } else if (level.getType() == 12) {
            boss = new Enemy(AdMidlet.open("/e"), level.variant);
        }
        if (boss != null) {
            boss.reset();
        }
        AdMidlet.stopMusic();
        setState(level.prepare());
        player = Camera.setUp(player);
        player.updateLayout();
        level.startStage();
    }

    public static void setState(int s) {
        state = s;
    }

    /** Ends play: won goes to the outro (after the campaign's progress), lost to the fail script. */
    public static void endLevel(boolean won) {
        if (state != 13) {
            return;
        }
        // The level's checks run before the entities: a loss asked while a destroyed craft is still
        // shown is left to the craft's own rule (Camera.updateLogic), which hides it and ends the
        // level later in the same tick.
        if (!won && player.visible && player.health <= 0) {
            return;
        }
        setState(won ? 15 : 16);
        player.setChildrenAlert(false);
        if (won) {
            if (gameMode == 1) {
                player.progressLevel();
            }
            level.onComplete();
        } else {
            level.onFail();
        }
    }

    /** The end of a cut-scene level; the loop then goes on to the next level. */
    public static void finishSequence() {
        AdMidlet.stopMusic();
        ScriptRunner.clearAll();
    }

    /** Play starts: the view follows the given entity (or none) and the HUD shows. */
    public static void resetLevel(Entity follow, boolean snap) {
        setCamera(follow, snap);
        phase = 1;
        fadeTimer = 0;
    }

    /** A lost campaign starts over with a new craft. */
    public static void resetCampaign() {
        player = null;
        levelIndex = 0;
    }

    /** Starts a music track after ms milliseconds; every caller passes 0 as the second argument. */
    public static void playMusic(int track, int unused, int ms) {
        musicTrack = track;
        musicDelay = Math.max(30, ms);
    }

    public static void setTurretType(int type) {
        turretType = type;
    }

    /** After progressLevel: a new craft level brings an upgrade. */
    public static void updateLevel() {
        if (player.leveledUp) {
            player.offerUpgrade();
        }
    }

    /** Slides the HUD in (1) or out (-1); scripts wait on event 9 until it is done. */
    public static void setMode(int step) {
        modeStep = step;
        fadeTimer = 300;
    }

    /** Ends what scripts put on screen and hold: the view's target, the hint, a dialog, a frozen craft. */
    public static void reset() {
        setCamera(null, false);
        hintShown = false;
        busyTimer = 0;
        dialogOpen = false;
        player.frozen = false;
    }

    /**
     * Shows a hint: string textId, or pendingMessage (laid out in text slot 6) for -1. Style 1
     * puts it at the top. ms above 0 hides it after that time; -1 keeps it until replaced.
     */
    public static void showHint(int textId, int style, int ms) {
        hintLines = textId >= 0 ? AdMidlet.formatLine(AdMidlet.getString(textId), fonts[3], screenWidth - 30, null) : null;
        hintStyle = style;
        hintShown = true;
        busyTimer = ms > 0 ? ms : 0;
    }

    /** Opens a dialog with a portrait (set -1: none) on the left, or the right for side 1. */
    public static void startDialogue(int set, int textId, int side) {
        dialogSet = set;
        dialogSide = side;
        dialogLines = AdMidlet.formatLine(AdMidlet.getString(textId), fonts[3],
                screenWidth - 20 - (set >= 0 ? AdMidlet.table[set * 15 + 4] : 0), null);
        dialogOpen = true;
    }

    /** The view follows an entity (eased, or at once with snap); null stops following. */
    public static void setCamera(Entity target, boolean snap) {
        cameraTarget = target;
        cameraSnap = snap;
    }

    public static void updateCamera() {
        if (cameraTarget != null) {
            int want = cameraTarget.posX - (screenWidth << 9) / 32;
            cameraX = cameraSnap ? want : cameraX + (want - cameraX) / 4;
        }
        cameraX = Math.max(0, Math.min(getMaxScrollX(), cameraX));
    }

    /** The largest view x: the level's width less one screen, in world units. */
    public static int getMaxScrollX() {
        return Math.max(0, (level.getWidth() << 10) - (screenWidth << 10) / 32);
    }

    /** The rotation row of an image set for an angle: 0 for a set of one row. */
    public static int getFrame(int angle, int set) {
        int rows = set < 0 ? 1 : AdMidlet.table[set * 15 + 2];
        if (rows <= 1) {
            return 0;
        }
        return ((angle % 360 + 360) % 360 * rows + 180) / 360 % rows;
    }

    public static void register(Entity e) {
        spriteList.addElement(e);
    }

    public static void registerCamera(Camera c) {
        player = c;
        register(c);
    }

    /** Reads the level objects: a count byte, then Prop records. */
    public static Vector readSprites(DataInputStream in, int levelHeight) throws IOException {
        Vector sprites = new Vector();
        for (int n = in.readByte(); n > 0; n--) {
            Prop p = Prop.read(in, levelHeight);
            sprites.addElement(p);
            register(p);
        }
        return sprites;
    }

    public static void loadEnemy(int type) {
        Shape.preload(type);
    }

    /** Draws the visible entities in order of depth. */
    public static void drawSprites(Graphics g) {
        for (int i = 1; i < spriteList.size(); i++) {
            Entity e = (Entity) spriteList.elementAt(i);
            int j = i;
            while (j > 0 && ((Entity) spriteList.elementAt(j - 1)).depth > e.depth) {
                j--;
            }
            if (j != i) {
                spriteList.removeElementAt(i);
                spriteList.insertElementAt(e, j);
            }
        }
        for (int i = 0; i < spriteList.size(); i++) {
            Entity e = (Entity) spriteList.elementAt(i);
            if (e.visible && e.alive) {
                AdMidlet.resetClip(g);
                e.paint(g);
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (GameState.class) {
            AdManager.refreshLayout(false);
            AdMidlet.resetClip(g);
            if (state == 10 || level == null) {
                AdMidlet.paintMenu(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                level.render(g);
                if (state >= 12 && player.flashTimer > 0 && frameCount % 2 == 0) {
                    // the craft's hurt flash
                    g.setColor(palette[3]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                drawHud(g);
                if (state >= 12) {
                    player.drawDamage(g);
                    player.drawStatusIcons(g);
                }
                level.drawBars(g);
                drawHint(g);
                drawDialog(g);
            }
            AdManager.paintBanner(g);
        }
    }

    /** The panel at the bottom: health, heat, budget, cooldown, level progress and slots. */
    private static void drawHud(Graphics g) {
        int shown = fadeTimer > 0 ? (modeStep > 0 ? 300 - fadeTimer : fadeTimer) : phase * 300;
        if (shown <= 0) {
            return;
        }
        Camera c = player;
        int type = level.getType();
        int y = screenHeight - hudHeight() * shown / 300;
        AdMidlet.resetClip(g);
        AdMidlet.drawSprite(g, 0, y, type == 6 ? 94 : type == 7 ? 110 : 108, 0, 0);
        AdMidlet.drawSprite(g, 16, y + 16, Shape.getAttribute(turretType, 0), 0, 0);
        bar(g, 40, y + 4, c.getHealthPercent(), palette[3]);
        bar(g, 130, y + 4, c.getGaugePercent(), palette[4]);
        bar(g, 40, y + 12, c.getBudgetPercent(), palette[5]);
        bar(g, 130, y + 12, c.getCooldownPercent(), palette[6]);
        bar(g, 40, y + 20, level.getProgressPercent(), palette[1]);
        if (type >= 5 && type <= 7) {
            bar(g, 130, y + 20, level.getSecondaryPercent(), palette[3]);
        }
        if (level.getTypeIndex() >= 0) {
            AdMidlet.drawSprite(g, 24, y + 18, type == 6 ? 95 : type == 7 ? 111 : 109, 0, level.getTypeIndex());
        }
        if (gameMode == 3) {
            AdMidlet.drawSprite(g, 8, y - 14, 79, 0, Enemy.enemyCount);
        }
        for (int slot = 0; slot < 6; slot++) {
            if (c.hasUnlock(slot)) {
                int dy = slot == c.getSelectedSlot() ? -2 - (c.isActive() ? 2 : 0) + c.getAngleVelocity() / 20 : 0;
                AdMidlet.drawSprite(g, 215 + (slot % 3) * 8, y + 2 + (slot / 3) * 12 + dy, 106, 0, slot);
            }
        }
        for (int bit = 0; bit < 8; bit++) {
            if ((flags & 1 << bit) != 0) {
                AdMidlet.drawSprite(g, 4 + bit * 12, y - 12, 212, 0, bit);
            }
        }
    }

    /** The height of the HUD panel, image set 108. */
    private static int hudHeight() {
        return AdMidlet.table[108 * 15 + 5];
    }

    private static void bar(Graphics g, int x, int y, int percent, int color) {
        g.setColor(palette[7]);
        g.fillRect(x, y, 82, 5);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, Math.max(0, Math.min(100, percent)) * 80 / 100, 3);
    }

    private static void drawHint(Graphics g) {
        if (!hintShown) {
            return;
        }
        Vector lines = hintLines != null ? hintLines : pendingMessage;
        if (lines == null) {
            return;
        }
        int lh = fonts[3].getHeight();
        int h = lines.size() * lh + 8;
        int y = hintStyle == 1 ? 4 : screenHeight - hudHeight() - h - 8;
        box(g, 10, y, screenWidth - 20, h);
        if (hintLines != null) {
            drawLines(g, lines, 15, y + 4, (screenWidth - 30) >> 1);
        } else {
            AdMidlet.drawText(6, 15, y + 4, palette[1], palette[0], g);
        }
    }

    private static void drawDialog(Graphics g) {
        if (!dialogOpen) {
            return;
        }
        int lh = fonts[3].getHeight();
        int pw = dialogSet >= 0 ? AdMidlet.table[dialogSet * 15 + 4] : 0;
        int h = Math.max(dialogLines.size() * lh, dialogSet >= 0 ? AdMidlet.table[dialogSet * 15 + 5] : 0) + 10;
        int y = screenHeight - hudHeight() - h - 4;
        box(g, 4, y, screenWidth - 8, h);
        int px = dialogSide == 1 ? screenWidth - 9 - pw : 9;
        if (dialogSet >= 0) {
            AdMidlet.drawSprite(g, px, y + 5, dialogSet, 0, 0);
            AdMidlet.drawSprite(g, px, y + 5, dialogSet + 1, 0, frameCount / 8 % Math.max(1, AdMidlet.table[(dialogSet + 1) * 15 + 1]));
            AdMidlet.drawSprite(g, px, y - 10, 198 + AdMidlet.table[dialogSet * 15 + 9], 0, 0);
        }
        int tx = dialogSide == 1 ? 9 : 9 + pw + (pw > 0 ? 5 : 0);
        drawLines(g, dialogLines, tx, y + 5, 0);
    }

    private static void box(Graphics g, int x, int y, int w, int h) {
        AdMidlet.resetClip(g);
        g.setColor(palette[8]);
        g.fillRect(x, y, w, h);
        g.setColor(palette[1]);
        g.drawRect(x, y, w, h);
    }

    private static void drawLines(Graphics g, Vector lines, int x, int y, int centre) {
        g.setFont(fonts[3]);
        g.setColor(palette[1]);
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            g.drawString(s, centre > 0 ? x + centre - (fonts[3].stringWidth(s) >> 1) : x, y, Graphics.TOP | Graphics.LEFT);
            y += fonts[3].getHeight();
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected void showNotify() {
        resume();
    }

    protected void hideNotify() {
        pause();
    }

    protected void keyPressed(int code) {
        int bit = keyBit(code);
        synchronized (Input.class) {
            Input.current |= bit;
            Input.pressed |= bit;
        }
    }

    protected void keyReleased(int code) {
        int bit = keyBit(code);
        synchronized (Input.class) {
            Input.current &= ~bit;
            Input.released |= bit;
        }
    }

    /** A press on the banner under the game area opens it. */
    protected void pointerPressed(int x, int y) {
        if (y >= screenHeight) {
            synchronized (Input.class) {
                Input.pressed |= Input.KEY_BANNER;
            }
        }
    }

    private int keyBit(int code) {
        switch (code) {
            case KEY_NUM2:
                return Input.KEY_UP;
            case KEY_NUM8:
                return Input.KEY_DOWN;
            case KEY_NUM4:
                return Input.KEY_LEFT;
            case KEY_NUM6:
                return Input.KEY_RIGHT;
            case KEY_NUM5:
                return Input.KEY_FIRE;
            case KEY_NUM1:
            case KEY_NUM3:
                return Input.KEY_SHOT;
            case KEY_NUM7:
                return Input.KEY_PREVIOUS;
            case KEY_NUM9:
                return Input.KEY_NEXT;
            case KEY_STAR:
            case KEY_POUND:
                return Input.KEY_SKIP;
            case -6:
                return Input.KEY_BANNER;
        }
        int action;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return Input.KEY_UP;
            case DOWN:
                return Input.KEY_DOWN;
            case LEFT:
                return Input.KEY_LEFT;
            case RIGHT:
                return Input.KEY_RIGHT;
            case FIRE:
                return Input.KEY_FIRE;
        }
        return 0;
    }
}
