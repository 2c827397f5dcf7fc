/*
 * Loads one level from a binary stream and then runs it: tile layers, sprites, title text, level
 * type, goal, script ids and spawn data are read in one fixed order, and the images and scripts
 * they need are requested up front. Each call to update checks the level type's win or loss rule,
 * advances scrolling and timers by 30 units, starts random scripts and spawns shapes. The render
 * method draws according to state: 1 is a black screen, 2 fades the title text, 3 fades out an
 * overlay, and 0, 4 and 5 draw the map, while 4 and 5 also move the letterbox bars. Scripts
 * synchronise with it through ScriptRunner.releaseWait codes: 0 title done, 1 overlay gone, 2 bars
 * closed, 3 bars open, 5 scroll ease landed. Call load first and then prepare once, because
 * prepare rescales the goal that update compares against.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Each row is a three-frame tile animation whose first entry is the tile value found in the
     * file. On layer 0 of type 0 that value is stored as -(row + 2), and drawTiles cycles through
     * the row's entries, holding each one for 8 frames.
     */
    private static final int[][] TILE_TABLE = {{29, 0, 1}, {30, 2, 3}, {31, 4, 5}, {32, 6, 7}, {33, 8, 9}, {34, 10, 11}, {35, 12, 13}, {36, 14, 15}, {37, 16, 17}, {38, 18, 19}, {39, 20, 21}, {40, 22, 23}, {41, 24, 25}, {42, 26, 27}, {43, 28, 29}, {44, 30, 31}, {45, 32, 33}};
    /**
     * Map size in 32-pixel tiles. World coordinates use 1024 units per tile.
     */
    private int width;
    private int height;
    private int layerCount;
    /**
     * Chooses the win or loss rule in update, the music, and the goal scaling in prepare. Game
     * modes 2 and 3 force it to 16 and 15.
     */
    private int levelType;
    /**
     * Read as a short. For the timed types prepare multiplies it by 1000, because progress grows
     * by 30 per update: a goal of 60 becomes 60000, reached after 2000 updates.
     */
    private int goal;
    private int stageCount;
    public int difficulty;
    /**
     * Script ids for the start, outro, fail, destroyed and skip events. A negative id means none,
     * and the matching fallback path runs instead.
     */
    private int startId;
    private int outroId;
    private int failId;
    private int destroyedId;
    private int skipId;
    private int spawnChance;
    private int spawnInterval;
    /**
     * Counts down by 30 per update. On reaching zero a spawn-table script may start, and the timer
     * reloads from spawnInterval.
     */
    private int spawnTimer;
    /**
     * Low halves are read back with a (short) cast and high halves with >> 16, so an id stored as
     * -1 stays negative.
     */
    private int[] spawnTable;
    // Raw spawn table: each entry = (minId-1) | (maxId-1)<<16
    public int variant;
    private String mainText;
    private String subText;
    /**
     * One flat array per layer, indexed col + (height - row - 1) * width, so file rows are stored
     * bottom-up. -1 marks an empty cell and values below -1 mark animated tiles.
     */
    private int[][] tileLayers;
    private int[] layerTypes;
    private int soundId;
    public Vector sprites;
    /**
     * currentScroll is the per-update step added to scrollY. easeScroll moves it toward
     * targetScroll.
     */
    private int currentScroll;
    private int targetScroll;
    /**
     * Fixed point with 10 fractional bits: >> 10 gives a tile row, and (v << 5) >> 10 gives
     * pixels.
     */
    private int scrollY;
    /**
     * 0 is play, 1 black, 2 title fade, 3 fade-out overlay, 4 bars closing and 5 bars opening.
     * Only setState should change it, so that the fade fields are reset.
     */
    private int state;
    /**
     * Set once the subtitle has finished fading in, after which the main title fades in below it.
     */
    private boolean textShown;
    private int fadeAlpha;
    private int fadeSpeed;
    private int wipeAlpha;
    private int wipeSpeed;
    /**
     * An ARGB strip screenWidth wide and 20 rows high, rebuilt into wipeImage on each render in
     * state 3 and dropped when the fade ends.
     */
    private int[] pixelBuffer;
    private Image wipeImage;
    /**
     * Pixel height of each letterbox bar. drawBars draws nothing while it is 0.
     */
    private int barHeight;
    private int rangeMin;
    private int rangeMax;
    /**
     * Effect spawned repeatedly while it is 0 or more, at random intervals between rangeMin and
     * rangeMax. -1 disables it.
     */
    private int effectId;
    private int effectTimer;
    /**
     * progress is a timer for the timed types and a counter for types 5 to 7. secondaryProgress is
     * the loss counter for types 5 to 7 and also drives getSecondaryPercent.
     */
    private int progress;
    private int secondaryProgress;
    /**
     * finished means the goal was met: the level ends once no Shape is left. ended marks the intro
     * as skipped, so skipIntro acts only once.
     */
    private boolean finished;
    private boolean ended;
    /**
     * Counts down between shape spawns. Reset to 5000 after each spawn attempt.
     */
    private int unitTimer;
    /**
     * One row per spawnable kind: an enemy type id and the min and max passed to HG.randomRange
     * for the spawned shape.
     */
    private int[][] enemySpawns;
    /**
     * Cycle state for type 15, counted in update only while the boss is not engaged.
     */
    private int phase = 0;
    private int phaseTimer = 0;
    /**
     * Type 16 state: levelStep counts score steps of 8 already applied, and weights[k] is the
     * range passed to HG.randomInt for kind k, capped at 11.
     */
    private int levelStep;
    private int[] weights;
    private boolean scrolling;
    /**
     * Background tiling offset in world units, moved only while scrolling is true.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    /**
     * Change, in pixels, of the scroll-plus-camera position during the last updateScroll call.
     */
    public int scrollDelta = 0;

    /**
     * A read error is caught inside readLevel, and the caller still gets the Level object holding
     * whatever was read before the error.
     */
    public static Level load(DataInputStream stream) {
        Level level = new Level();
        level.readLevel(stream);
        return level;
    }

    /**
     * Always returns 11. Call it once per loaded level, because a second call would multiply goal
     * by 1000 again. Type 16 starts with only kind 0 weighted, at 1.
     */
    public final int prepare() {
        switch (this.levelType) {
            case 2:
            case 4:
            case 8:
            case 9:
            case 10:
                this.goal *= 1000;
                break;
            case 16:
                this.levelStep = 0;
                this.weights = new int[14];
                this.weights[0] = 1;
                break;
        }
        return 11;
    }

    private Level() {
    }

    /**
     * Resets all runtime state and then parses the stream in format order. Returns false if any
     * exception occurs, including an IOException for an unknown layer encoding.
     */
    private boolean readLevel(DataInputStream stream) {
        try {
            // Scripts are cleared before anything else, so no script from the previous level can
            // touch the new one.
            ScriptRunner.clearAll();
            // The screen stays black until a script or startStage changes the state.
            this.state = 1;
            this.scrollY = 0;
            this.textShown = false;
            this.fadeAlpha = 0;
            this.fadeSpeed = 0;
            this.wipeAlpha = 0;
            this.wipeSpeed = 0;
            this.pixelBuffer = null;
            this.wipeImage = null;
            this.barHeight = 0;
            this.progress = 0;
            this.secondaryProgress = 0;
            this.finished = false;
            this.unitTimer = 0;
            this.effectId = -1;
            this.scrolling = false;
            HG.sequenceDone = false;
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.layerCount = stream.readByte();
            this.tileLayers = new int[this.layerCount][this.width * this.height];
            this.layerTypes = new int[this.layerCount];
            for (int layer = 0; layer < this.layerCount; ++layer) {
                this.layerTypes[layer] = stream.readByte();
                // Encoding 0 is one byte per cell and encoding 1 is run-length. Any other value
                // throws, which aborts the whole load.
                byte encoding = stream.readByte();
                boolean hasAnimatedTiles = false;
                switch (encoding) {
                    case 0: {
                        for (int row = 0; row < this.height; ++row) {
                            for (int col = 0; col < this.width; ++col) {
                                int tile = stream.readByte();
                                // Only layer 0 of type 0 gets animated-tile substitution. An index
                                // t becomes -(t + 2), so a file tile of 31 (row 2) is stored as
                                // -4, which keeps it apart from the empty value -1.
                                if (layer == 0 && this.layerTypes[layer] == 0) {
                                    for (int t = 0; t < TILE_TABLE.length; ++t) {
                                        if (TILE_TABLE[t][0] != tile) continue;
                                        tile = -(t + 2);
                                        hasAnimatedTiles = true;
                                    }
                                }
                                // Flips rows: with height 10, file row 0 lands in stored row 9.
                                this.tileLayers[layer][col + (this.height - row - 1) * this.width] = tile;
                            }
                        }
                        break;
                    }
                    case 1: {
                        int x = 0;
                        int y = 0;
                        while (y < this.height) {
                            // A positive byte n is followed by n literal tile bytes. A zero byte
                            // reads nothing and moves on to the next byte.
                            int run = stream.readByte();
                            if (run < 0) {
                                // negative run: that many empty cells, wrapping across rows
                                int count = run;
                                // Pre-increment makes the loop run -run times: for run = -3, count
                                // goes -2, -1, 0, so three cells are cleared.
                                while (++count <= 0) {
                                    this.tileLayers[layer][x + (this.height - y - 1) * this.width] = -1;
                                    if (++x >= this.width) {
                                        x = 0;
                                        ++y;
                                    }
                                }
                                continue;
                            }
                            for (int i = run - 1; i >= 0; --i) {
                                int tile = stream.readByte();
                                if (layer == 0 && this.layerTypes[layer] == 0) {
                                    for (int t = 0; t < TILE_TABLE.length; ++t) {
                                        if (TILE_TABLE[t][0] != tile) continue;
                                        tile = -(t + 2);
                                        hasAnimatedTiles = true;
                                    }
                                }
                                this.tileLayers[layer][x + (this.height - y - 1) * this.width] = tile;
                                if (++x < this.width) continue;
                                x = 0;
                                ++y;
                            }
                        }
                        break;
                    }
                    default: {
                        throw new IOException();
                    }
                }
                if (!hasAnimatedTiles) continue;
                // Image set 5 holds the later animation frames that drawTiles draws.
                HG.requestImages(5, 1);
            }
            GameState.spriteList.removeAllElements();
            this.sprites = GameState.readSprites(stream, this.height);
            short mainGroup = stream.readByte();
            // The string id packs the group in the high 16 bits and a 16-bit index in the low
            // bits: group 2 with index 7 gives 0x00020007. The main title is always present, and a
            // negative subtitle group means no subtitle.
            this.mainText = HG.getString(mainGroup << 16 & 0xFFFF0000 | stream.readShort() & 0xFFFF);
            short subGroup = stream.readByte();
            if (subGroup >= 0) {
                this.subText = HG.getString(subGroup << 16 & 0xFFFF0000 | stream.readShort() & 0xFFFF);
            } else {
                this.subText = null;
            }
            this.levelType = stream.readByte();
            this.goal = stream.readShort();
            this.stageCount = stream.readByte();
            this.difficulty = stream.readByte();
            this.startId = stream.readShort();
            this.outroId = stream.readShort();
            this.failId = stream.readShort();
            this.destroyedId = stream.readShort();
            this.skipId = stream.readShort();
            this.spawnChance = stream.readByte();
            this.spawnInterval = stream.readShort();
            // The first random-script check waits a full interval.
            this.spawnTimer = this.spawnInterval;
            this.currentScroll = stream.readShort();
            // Starting with target equal to current means no ease, and so no code-5 release, until
            // a script sets a target.
            this.targetScroll = this.currentScroll;
            this.variant = stream.readByte();
            this.soundId = stream.readByte();
            byte count = stream.readByte();
            this.enemySpawns = new int[count][3];
            for (int b = 0; b < count; ++b) {
                this.enemySpawns[b][0] = stream.readByte();
                this.enemySpawns[b][1] = stream.readByte();
                this.enemySpawns[b][2] = stream.readByte();
                GameState.loadEnemy(this.enemySpawns[b][0]);
            }
            byte range = stream.readByte();
            this.spawnTable = new int[range];
            for (int r = 0; r < range; ++r) {
                // Ids in the file are one higher than script ids, so a stored range of 5 to 7
                // becomes scripts 4 to 6.
                int minId = stream.readShort() - 1;
                int maxId = stream.readShort() - 1;
                this.spawnTable[r] = (short) minId & 0xFFFF | (short) maxId << 16 & 0xFFFF0000;
            }
            // Game modes 2 and 3 override the type and outro script read from the file, so this
            // must come after those reads. In both modes destroyedId becomes the outro script.
            if (GameState.gameMode == 2) {
                // Enemy types 0 through 14 are loaded, covering every kind that type 16 spawning
                // can pick.
                for (int e = 0; e <= 14; ++e) {
                    GameState.loadEnemy(e);
                }
                this.levelType = 16;
                this.outroId = this.destroyedId;
            }
            if (GameState.gameMode == 3) {
                GameState.loadEnemy(15);
                HG.requestImages(79, 1);
                this.levelType = 15;
                this.outroId = this.destroyedId;
            }
            // Must run after the mode overrides, because the image sets it requests depend on
            // levelType and the scripts it preloads include the replaced outroId.
            this.loadResources();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Win and loss checks run only while GameState.state is 13 and the level is not yet finished.
     * Scrolling, random scripts and shape spawning run on every call.
     */
    public final void update() {
        if (!this.finished && GameState.state == 13) {
            switch (this.levelType) {
                case 0: {
                    if (GameState.player.score < this.goal) break;
                    this.finished = true;
                    break;
                }
                // Survival types: the level is won when the timer reaches the goal and lost when
                // player health reaches 0 first.
                case 2: 
                case 4: {
                    this.progress += 30;
                    if (this.progress >= this.goal) {
                        this.finished = true;
                        break;
                    }
                    if (GameState.player.getHealthPercent() > 0) break;
                    GameState.endLevel(false);
                    break;
                }
                // progress and secondaryProgress are raised from outside through advanceProgress
                // and advanceSecondary. Reaching the goal with the first wins, and with the second
                // loses.
                case 5: 
                case 6: 
                case 7: {
                    if (this.progress >= this.goal) {
                        this.finished = true;
                        break;
                    }
                    if (this.secondaryProgress < this.goal) break;
                    GameState.endLevel(false);
                    break;
                }
                case 8: 
                case 9: 
                case 10: {
                    this.progress += 30;
                    if (this.progress < this.goal) break;
                    this.finished = true;
                    break;
                }
                // The boss level ends in success as soon as the boss is no longer engaged.
                case 12: {
                    if (GameState.boss.engaged) break;
                    GameState.endLevel(true);
                    break;
                }
                case 11: 
                case 13: {
                    this.finished = true;
                    break;
                }
                // A repeating boss cycle. Phase 0 wakes the boss and sets 5000. Phase 1 counts
                // that down by 30 while the boss is disengaged (about 167 updates), then
                // deactivates it and offers an upgrade. Phase 2 moves on to the next enemy slot
                // and spawns it at (256, 180).
                case 15: {
                    if (GameState.boss.engaged) break;
                    if (this.phase == 0) {
                        this.phase = 1;
                        this.phaseTimer = 5000;
                        GameState.boss.wake();
                        break;
                    }
                    if (this.phase == 1) {
                        this.phaseTimer -= 30;
                        if (this.phaseTimer > 0) break;
                        this.phase = 2;
                        this.phaseTimer = 1000;
                        GameState.boss.deactivate();
                        GameState.player.offerUpgrade();
                        break;
                    }
                    this.phase = 0;
                    // Round-robin over Enemy.enemies, wrapping to slot 0 past the end.
                    if (++Enemy.enemyCount >= Enemy.enemies.length) {
                        Enemy.enemyCount = 0;
                    }
                    Enemy.enemies[Enemy.enemyCount].reset();
                    GameState.boss = Enemy.enemies[Enemy.enemyCount];
                    GameState.boss.spawn(256, 180);
                }
            }
        }
        this.updateScroll();
        this.easeScroll();
        // occasionally start a random script from the spawn table
        this.spawnTimer -= 30;
        // The timer resets whether or not a script starts. Because spawnChance is compared against
        // HG.randomInt(100), it works as a percentage.
        if (this.spawnTimer <= 0 && this.spawnTable != null) {
            if (HG.randomInt(100) < this.spawnChance) {
                int pick = HG.randomInt(this.spawnTable.length);
                // Picks a script id uniformly from the chosen entry's inclusive min/max range,
                // unpacked the same way loadResources does.
                ScriptRunner.startScript(HG.randomRange((short) this.spawnTable[pick], (short) (this.spawnTable[pick] >> 16)), false);
            }
            this.spawnTimer = this.spawnInterval;
        }
        // A finished level waits until every Shape is gone before reporting success.
        if (this.finished) {
            if (Shape.count == 0) {
                GameState.endLevel(true);
                return;
            }
        } else {
            switch (this.levelType) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    this.unitTimer -= 30;
                    // A new shape appears when none are left or the 5000 timer runs out. With no
                    // spawn rows the timer still resets.
                    if (Shape.count > 0 && this.unitTimer > 0) break;
                    if (this.enemySpawns.length > 0) {
                        int pick = HG.randomInt(this.enemySpawns.length);
                        Shape.spawnShape(271, this.enemySpawns[pick][0], Integer.MIN_VALUE, HG.randomRange(this.enemySpawns[pick][1], this.enemySpawns[pick][2]), 45);
                    }
                    this.unitTimer = 5000;
                    break;
                }
                case 11:
                case 13:
                    return;
                case 16: {
                    // One step per 8 points of score, and one more spawnable kind per 30 points,
                    // up to 14. At score 64, step is 8 and kinds is 2. levelStep rises at most
                    // once per update, so each step raises the weights of the first kinds entries
                    // by 1, up to 11.
                    int step = GameState.player.score / 8;
                    int kinds = GameState.player.score / 30;
                    if (kinds > 14) {
                        kinds = 14;
                    }
                    if (step > this.levelStep) {
                        this.levelStep++;
                        for (int k = 0; k < kinds; ++k) {
                            if (this.weights[k] < 11) {
                                this.weights[k]++;
                            }
                        }
                    }
                    this.unitTimer -= 30;
                    if (Shape.count <= 0 || this.unitTimer <= 0) {
                        this.unitTimer = 5000;
                        int pick = HG.randomInt(kinds);
                        Shape.spawnShape(271, pick, Integer.MIN_VALUE, HG.randomInt(this.weights[pick]), 45);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Advances only the scroll and the ease, without win checks, random scripts or spawns.
     */
    public final void tick() {
        this.updateScroll();
        this.easeScroll();
    }

    /**
     * Runs the camera update first, so the scroll delta is measured against the current camera.
     */
    private void updateScroll() {
        GameState.updateCamera();
        // Converts world units to pixels: (v << 5) >> 10 equals v * 32 / 1024, so 3072 becomes 96.
        int prevY = (this.scrollY + GameState.cameraY << 5) >> 10;
        this.scrollY += Entity.clampStep(this.getScrollStep());
        int newY = (this.scrollY + GameState.cameraY << 5) >> 10;
        this.scrollDelta = newY - prevY;
        // The letterbox bars advance even while the player is frozen, because the frozen check
        // comes after them.
        switch (this.state) {
            case 4: {
                ++this.barHeight;
                // State 4 closes the bars by growing barHeight up to the height of image set 190,
                // and state 5 reopens them down to 0. Each state releases its own wait code.
                if (this.barHeight >= HG.table[190 * 15 + 5]) {
                    this.setState(0);
                    ScriptRunner.releaseWait(2, null);
                }
                break;
            }
            case 5: {
                --this.barHeight;
                if (this.barHeight <= 0) {
                    this.setState(0);
                    ScriptRunner.releaseWait(3, null);
                }
                break;
            }
        }
        if (GameState.player.frozen) {
            return;
        }
        // Every 30-unit tick shortens the effect timer. On expiry the effect spawns and a new
        // interval is drawn from the stored range.
        if (this.effectId >= 0) {
            this.effectTimer -= 30;
            if (this.effectTimer <= 0) {
                Effect.spawn(this.effectId, 8192, 180, 51);
                this.effectTimer = HG.randomRange(this.rangeMin, this.rangeMax);
            }
        }
        if (this.scrolling) {
            // Subtracting the scroll step cancels the scroll, so the background moves only by its
            // own drift at angle 200 with step clampStep(25).
            this.bgOffsetY -= Entity.clampStep(this.getScrollStep());
            // Offsets 4 and 5 of image set 120's 15-entry record are used as its pixel width and
            // height. Multiplying by 1024 and dividing by 32 gives world units, so 64 pixels
            // becomes 2048.
            int bgWidth = (HG.table[120 * 15 + 4] << 10) / 32;
            int bgHeight = (HG.table[120 * 15 + 5] << 10) / 32;
            int spd = Entity.clampStep(25);
            this.bgOffsetX += spd * HG.cos(200) / 255;
            this.bgOffsetY += spd * HG.sin(200) / 255;
            if (this.bgOffsetX < -bgWidth) {
                this.bgOffsetX += bgWidth;
            }
            // Keeps bgOffsetY within (cameraY - bgHeight, cameraY], so drawBackground always
            // starts just below the visible area. X wraps only when it moves left.
            while (this.bgOffsetY > GameState.cameraY) {
                this.bgOffsetY -= bgHeight;
            }
            if (this.bgOffsetY < GameState.cameraY - bgHeight) {
                this.bgOffsetY += bgHeight;
            }
        }
    }

    /**
     * Moves currentScroll by 5% of the gap, at least 1, so it never overshoots. From 0 toward 100
     * it goes 5, 9, 13 and so on, then steps by 1 once the gap is under 20.
     */
    private void easeScroll() {
        if (this.targetScroll == this.currentScroll) {
            return;
        }
        int delta = Math.max(1, Math.abs(this.targetScroll - this.currentScroll) * 5 / 100);
        if (this.targetScroll < this.currentScroll) {
            this.currentScroll -= delta;
        } else {
            this.currentScroll += delta;
        }
        // Scripts waiting on code 5 resume only when an ease lands. setScrollSpeed snaps without
        // releasing them.
        if (this.targetScroll == this.currentScroll) {
            ScriptRunner.releaseWait(5, null);
        }
    }

    /**
     * The fade and overlay animations advance here, once per render call, not in update.
     */
    public final void render(Graphics g) {
        switch (this.state) {
            case 1: {
                g.setColor(0);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                break;
            }
            case 0:
            case 4:
            case 5: {
                this.drawTiles(g);
                GameState.drawSprites(g);
                // The background is drawn after the tiles and sprites, so it appears on top of
                // them.
                if (!this.scrolling) break;
                this.drawBackground(g);
                break;
            }
            case 3: {
                int r;
                this.drawTiles(g);
                GameState.drawSprites(g);
                if (this.scrolling) {
                    this.drawBackground(g);
                }
                // The colour uses the alpha from before the step, so each render shows the
                // previous value. Starting at 255 with speed -5, the overlay ends on the 51st
                // call.
                int argb = this.wipeAlpha << 24;
                this.wipeAlpha += this.wipeSpeed;
                // The overlay buffers are released when the fade ends, and setState(3) allocates a
                // new buffer for the next fade.
                if (this.wipeAlpha <= 0 && this.wipeSpeed < 0) {
                    this.wipeImage = null;
                    this.pixelBuffer = null;
                    ScriptRunner.releaseWait(1, null);
                    this.setState(0);
                    break;
                }
                // One black 20-row strip at the current alpha is tiled down the whole screen.
                for (r = 0; r < 20; ++r) {
                    for (int c = 0; c < GameState.screenWidth; ++c) {
                        this.pixelBuffer[c + r * GameState.screenWidth] = argb;
                    }
                }
                this.wipeImage = Image.createRGBImage(this.pixelBuffer, GameState.screenWidth, 20, true);
                HG.resetClip(g);
                r = 0;
                while (r * 20 < GameState.screenHeight) {
                    g.drawImage(this.wipeImage, 0, r * 20, Graphics.LEFT | Graphics.TOP);
                    ++r;
                }
                break;
            }
            case 2: {
                // Grey level from fadeAlpha, used as the text colour, so the text fades from black
                // to white against the black fill.
                int textCol = this.fadeAlpha << 16 | this.fadeAlpha << 8 | this.fadeAlpha;
                this.fadeAlpha += this.fadeSpeed;
                if (this.fadeAlpha >= 255) {
                    // With a subtitle, the first full fade-in only switches to the main title:
                    // alpha restarts at 0 and the colour is 0 for that frame. The next full
                    // fade-in turns fading back down by 5. When alpha drops to 0 or below, wait
                    // code 0 is released and the screen goes black.
                    if (!this.textShown && this.subText != null) {
                        this.textShown = true;
                        this.fadeAlpha = 0;
                        textCol = 0;
                    } else {
                        this.fadeAlpha = 255;
                        this.fadeSpeed = -5;
                    }
                } else if (this.fadeAlpha <= 0) {
                    ScriptRunner.releaseWait(0, null);
                    this.setState(1);
                }
                HG.resetClip(g);
                g.setColor(0);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (this.subText != null) {
                    int subCol = textCol;
                    // While the main title fades in, the subtitle stays fully white. During the
                    // fade-out both texts share textCol.
                    if (this.textShown && this.fadeSpeed > 0) {
                        subCol = 0xFFFFFF;
                    }
                    // The subtitle is laid out with id 9 in the top half and the main title with
                    // id 8 from mid-screen. Without a subtitle the main title uses id 8 over the
                    // full screen height.
                    HG.showText(this.subText, 9, GameState.screenWidth, GameState.screenHeight >> 1, 1, 44);
                    HG.drawText(9, 0, 0, subCol, subCol, g);
                    if (this.textShown) {
                        HG.showText(this.mainText, 8, GameState.screenWidth, GameState.screenHeight >> 1, 1, 44);
                        HG.drawText(8, 0, GameState.screenHeight >> 1, textCol, textCol, g);
                        break;
                    }
                    break;
                }
                HG.showText(this.mainText, 8, GameState.screenWidth, GameState.screenHeight, 1, 44);
                HG.drawText(8, 0, 0, textCol, textCol, g);
            }
        }
    }

    public final void drawBars(Graphics g) {
        if (this.barHeight > 0) {
            g.setColor(0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            // Two black bars of barHeight pixels, one at the top and one at the bottom.
            g.fillRect(0, 0, GameState.screenWidth, this.barHeight);
            g.fillRect(0, GameState.screenHeight - this.barHeight, GameState.screenWidth, this.barHeight);
        }
    }

    /**
     * Draws every layer whose image set is loaded, over the visible rows and columns. Rows wrap
     * modulo the map height, and columns are clamped to the map.
     */
    private void drawTiles(Graphics g) {
        int camY = this.scrollY + GameState.cameraY;
        int camX = GameState.cameraX >> 10;
        // endRow is exclusive: the first visible row plus one screen of 32-pixel
        // rows plus two.
        int endRow = (camY >> 10) + GameState.screenHeight / 32 + 2;
        int endCol = camX + GameState.screenWidth / 32 + 2;
        if (camX < 0) {
            camX = 0;
        }
        if (endCol > this.width) {
            endCol = this.width;
        }
        int startRow = camY >> 10;
        if (startRow < 0) {
            startRow = 0;
        }
        int[][] layers = this.tileLayers;
        int wrapW = this.width;
        int mapH = this.height;
        // Frames per row of image set 5, used to locate the later animation frames.
        short animatedPerRow = HG.table[1 + 5 * 15];
        for (int l = 0; l < this.layerCount; ++l) {
            int layerType = this.layerTypes[l];
            if (HG.images[layerType][0] == null) continue;
            short framesPerRow = HG.table[1 + layerType * 15];
            for (int row = startRow; row < endRow; ++row) {
                // Higher rows are drawn higher on screen. With camY 2048, row 2 is at screenHeight
                // and row 3 is 32 pixels above it.
                int rowOffset = (camY - (row << 10) << 5) >> 10;
                int screenY = GameState.screenHeight + rowOffset;
                for (int col = camX; col < endCol; ++col) {
                    int screenX = (col << 10) - GameState.cameraX << 5 >> 10;
                    int index = col + row % mapH * wrapW;
                    int tile = layers[l][index];
                    // animated tiles are stored as -(TILE_TABLE index + 2)
                    if (l == 0 && layerType == 0 && tile < -1) {
                        int animIndex = -(tile + 2);
                        int holdFrames = 8;
                        // frameCount % 24 / 8 gives slot 0, 1 or 2, each held for 8 frames. A
                        // frameCount of 45 gives 21 / 8 = 2.
                        int timeSlot = GameState.frameCount % (TILE_TABLE[animIndex].length * holdFrames) / holdFrames;
                        tile = TILE_TABLE[animIndex][timeSlot];
                        // Slot 0 is the file's own tile, so it falls through and is drawn from the
                        // layer's own image set like any other tile.
                        if (timeSlot > 0) {
                            // Packs the column into the low 4 bits and the row above them. With 8
                            // frames per row, tile 19 is column 3, row 2, giving 35.
                            int tileId = tile % animatedPerRow | tile / animatedPerRow << 4;
                            HG.drawSprite(g, screenX, screenY, 5, 0, tileId);
                            continue;
                        }
                    }
                    if (tile < 0) continue;
                    int tileId = tile % framesPerRow | tile / framesPerRow << 4;
                    HG.drawSprite(g, screenX, screenY, layerType, 0, tileId);
                }
            }
        }
    }

    /**
     * Tiles image set 120 across the screen and upward from the wrapped offset until a row ends
     * above the top. x is reset for each row.
     */
    private void drawBackground(Graphics g) {
        int x = (this.bgOffsetX - GameState.cameraX << 5) >> 10;
        int y = GameState.screenHeight - (this.bgOffsetY - GameState.cameraY << 5 >> 10);
        short bgW = HG.table[120 * 15 + 4];
        short bgH = HG.table[120 * 15 + 5];
        // Without this guard a zero or negative height would keep y from decreasing.
        if (bgH <= 0) {
            return;
        }
        while (y + bgH > 0) {
            int sx = x;
            while (sx < GameState.screenWidth) {
                HG.drawSprite(g, sx, y, 120, 0, 0);
                sx += bgW;
            }
            y -= bgH;
            x = (this.bgOffsetX - GameState.cameraX << 5) >> 10;
        }
    }

    /**
     * True only in game state 11 and for types other than 11 and 13.
     */
    public final boolean canSkipIntro() {
        return GameState.state == 11 && this.levelType != 11 && this.levelType != 13;
    }

    /**
     * Types 11 and 13 always count as ended.
     */
    public final boolean isEnded() {
        return this.ended || this.levelType == 11 || this.levelType == 13;
    }

    /**
     * Preloads every script this level can start, including each id in every inclusive spawn
     * range: a range of 4 to 6 loads 4, 5 and 6. Extra image sets depend on whether the type is 6,
     * 7 or any other.
     */
    private void loadResources() {
        int t = 0;
        while (t < this.layerCount) {
            HG.requestImages(this.layerTypes[t], 1);
            ++t;
        }
        ScriptRunner.preloadScript(this.startId);
        ScriptRunner.preloadScript(this.outroId);
        ScriptRunner.preloadScript(this.failId);
        ScriptRunner.preloadScript(this.destroyedId);
        ScriptRunner.preloadScript(this.skipId);
        int i = 0;
        while (i < this.spawnTable.length) {
            short minId = (short)this.spawnTable[i];
            short maxId = (short)(this.spawnTable[i] >> 16);
            int id = minId;
            while (id <= maxId) {
                ScriptRunner.preloadScript(id);
                ++id;
            }
            ++i;
        }
        if (this.levelType == 6) {
            HG.requestImages(94, 1);
            HG.requestImages(95, 1);
            HG.requestImages(107, 1);
            HG.requestImages(106, 1);
        } else if (this.levelType == 7) {
            HG.requestImages(110, 1);
            HG.requestImages(111, 1);
            HG.requestImages(112, 1);
        } else {
            HG.requestImages(108, 1);
            HG.requestImages(109, 1);
            HG.requestImages(104, 1);
            HG.requestImages(105, 1);
            HG.requestImages(106, 1);
        }
    }

    /**
     * With no start script, the player is placed at once, the state switches to play, and goNext
     * moves on immediately.
     */
    public final void startStage() {
        if (this.startId >= 0) {
            ScriptRunner.startScript(this.startId, false);
        } else {
            // (screenWidth << 10) / 32 / 2 is half the screen width in world units: 240 pixels
            // gives 3840.
            GameState.player.posX = GameState.cameraX + (GameState.screenWidth << 10) / 32 / 2;
            GameState.player.posY = -GameState.player.height + GameState.cameraY;
            GameState.player.setMode(2);
            this.setState(0);
            this.goNext();
        }
    }

    /**
     * A missing outro script goes straight to the result menu. Otherwise onScriptEnd does that
     * when the script finishes.
     */
    public final void onComplete() {
        if (this.outroId >= 0) {
            ScriptRunner.startScript(this.outroId, false);
        } else {
            Level.exitToResult();
        }
    }

    public final void onFail() {
        int target = this.failId;
        // With the hull gone, destroyedId replaces failId when it is present.
        if (GameState.player.getHealthPercent() <= 0 && this.destroyedId >= 0) {
            target = this.destroyedId;
        }
        if (target >= 0) {
            ScriptRunner.startScript(target, false);
        } else {
            Level.exitToGameOver();
        }
    }

    /**
     * Acts only once per level. Types 11 and 13 are marked ended first, so skipping them does
     * nothing more. Otherwise the start script stops, bars and input are cleared, the screen goes
     * black, an active boss is respawned, and then either the skip script runs or goNext is
     * called.
     */
    public final void skipIntro() {
        if (this.levelType == 11 || this.levelType == 13) {
            this.ended = true;
        }
        if (!this.ended) {
            this.ended = true;
            ScriptRunner.stopScript(this.startId);
            this.barHeight = 0;
            Input.current = Input.initial;
            Input.pressed = 0;
            this.setState(1);
            Input.released = 0;
            if (GameState.boss != null && GameState.boss.active) {
                GameState.boss.stateTimer = 0;
                GameState.boss.spawn(256, 180);
            }
            if (this.skipId >= 0) {
                ScriptRunner.startScript(this.skipId, true);
            } else {
                this.goNext();
            }
        }
    }

    /**
     * Routes the end of a script by id. The start and skip scripts continue, the outro leads to
     * the result menu, and fail or destroyed leads to game over. Any other script returns state 14
     * to 13. The first matching branch wins if ids coincide.
     */
    public final void onScriptEnd(int scriptId) {
        if (scriptId == this.startId || scriptId == this.skipId) {
            this.goNext();
        } else if (scriptId == this.outroId) {
            Level.exitToResult();
        } else if (scriptId == this.failId || scriptId == this.destroyedId) {
            Level.exitToGameOver();
        } else if (GameState.state == 14) {
            GameState.setState(13);
        }
    }

    /**
     * Acts only in game state 11. Type 15 also respawns the boss after the reset, and the default
     * path resets the level and sets player mode 2.
     */
    private void goNext() {
        if (GameState.state != 11) {
            return;
        }
        if (this.levelType == 11) {
            GameState.finishSequence();
            HG.sequenceDone = true;
        } else if (this.levelType == 13) {
            HG.showScreen(35);
        } else if (this.levelType == 15) {
            GameState.setState(12);
            GameState.resetLevel(null, false);
            GameState.boss.spawn(256, 180);
            GameState.player.setMode(2);
        } else {
            GameState.setState(12);
            GameState.resetLevel(null, false);
            GameState.player.setMode(2);
        }
    }

    /**
     * Acts only from game state 15, so a repeated call after the switch to state 10 does nothing.
     */
    private static void exitToResult() {
        if (GameState.state != 15) {
            return;
        }
        GameState.setState(10);
        HG.setMenu(14);
        HG.menuItems.removeAllElements();
        HG.menuChanged = true;
    }

    /**
     * Acts only from game state 16. Play mode 2 shows menu 17 and resets the campaign, and other
     * modes show menu 16.
     */
    private static void exitToGameOver() {
        if (GameState.state != 16) {
            return;
        }
        GameState.setState(10);
        if (GameState.playMode == 2) {
            HG.setMenu(17);
            GameState.resetCampaign();
        } else {
            HG.setMenu(16);
        }
        HG.menuItems.removeAllElements();
        HG.menuChanged = true;
    }

    /**
     * Snaps both values, so easeScroll has nothing to do and does not release wait code 5.
     */
    public final void setScrollSpeed(int speed) {
        this.targetScroll = speed;
        this.currentScroll = speed;
    }

    public final void setTargetScroll(int speed) {
        this.targetScroll = speed;
    }

    /**
     * The scroll stops while the player is frozen and in states 1 and 2, where the map is not
     * drawn.
     */
    private int getScrollStep() {
        if (GameState.player.frozen) {
            return 0;
        }
        switch (this.state) {
            case 3:
            case 4:
            case 5:
            case 0: {
                return this.currentScroll;
            }
        }
        return 0;
    }

    public final int getTargetScroll() {
        return this.targetScroll;
    }

    /**
     * Types 11, 13, 15 and 16 leave the music unchanged. The ambient sound id read from the file
     * is always applied.
     */
    public final void playModeMusic() {
        int track = -1;
        switch (this.levelType) {
            case 0: {
                track = 42;
                break;
            }
            case 2: {
                track = 41;
                break;
            }
            case 4: {
                track = 44;
                break;
            }
            case 5: 
            case 6: {
                track = 45;
                break;
            }
            case 7: {
                track = 46;
                break;
            }
            case 8: 
            case 10: {
                track = 47;
                break;
            }
            case 9: {
                track = 43;
                break;
            }
            case 12: {
                track = 40;
            }
        }
        if (track >= 0) {
            GameState.playMusic(track, 0, 2500);
        }
        HG.playAmbient(this.soundId);
    }

    /**
     * State 2 restarts the text fade from black. State 3 restarts the overlay from opaque, and
     * reuses the buffer if one is still allocated. Other states only set the field.
     */
    public final void setState(int s) {
        this.state = s;
        switch (s) {
            case 2: {
                this.fadeAlpha = 0;
                this.fadeSpeed = 5;
                break;
            }
            case 3: {
                this.wipeAlpha = 255;
                this.wipeSpeed = -5;
                if (this.pixelBuffer != null) break;
                this.pixelBuffer = new int[GameState.screenWidth * 20];
            }
        }
    }

    public final void finish() {
        this.finished = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final int getType() {
        return this.levelType;
    }

    /**
     * Groups level types into indices 0 to 7, and returns -1 for 11, 13 and any unlisted type.
     */
    public final int getTypeIndex() {
        switch (this.levelType) {
            case 0: 
            case 16: {
                return 0;
            }
            case 2: 
            case 4: {
                return 1;
            }
            case 12: 
            case 15: {
                return 2;
            }
            case 5: {
                return 3;
            }
            case 6: {
                return 5;
            }
            case 7: {
                return 4;
            }
            case 8: 
            case 10: {
                return 6;
            }
            case 9: {
                return 7;
            }
            case 11: 
            case 13: {
                return -1;
            }
        }
        return -1;
    }

    /**
     * For types 2 to 10 this is progress over the scaled goal: 30000 of 60000 gives 50. Boss types
     * report the damage dealt as 100 minus the boss's health percent.
     */
    public final int getProgressPercent() {
        if (this.finished) {
            return 100;
        }
        switch (this.levelType) {
            case 0: {
                return GameState.player.score * 100 / this.goal;
            }
            case 2: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: {
                return this.progress * 100 / this.goal;
            }
            case 12: 
            case 15: {
                return 100 - GameState.boss.getHealthPercent();
            }
        }
        return 0;
    }

    /**
     * Counts stages as stageCount - 1 steps: with 5 stages and secondaryProgress 2, it returns 50.
     * With one stage or fewer it returns 100.
     */
    public final int getSecondaryPercent() {
        switch (this.levelType) {
            case 5: 
            case 6: 
            case 7: {
                if (this.stageCount > 1) {
                    return this.secondaryProgress * 100 / (this.stageCount - 1);
                }
                return 100;
            }
        }
        return 0;
    }

    public final void setEffect(int effectId, int min, int max) {
        // A non-positive max turns the effect off and leaves the previous range untouched.
        if (max <= 0) {
            this.effectId = -1;
            return;
        }
        this.rangeMin = min;
        this.rangeMax = max;
        this.effectId = effectId;
        this.effectTimer = HG.randomRange(min, max);
    }

    /**
     * Counts only during active play (state 13) and for types 5 to 7. The other types ignore it.
     */
    public final void advanceProgress() {
        if (GameState.state != 13) {
            return;
        }
        switch (this.levelType) {
            case 5: 
            case 6: {
                ++this.progress;
                break;
            }
            case 7: {
                ++this.progress;
            }
        }
    }

    public final void advanceSecondary() {
        if (GameState.state != 13) {
            return;
        }
        switch (this.levelType) {
            case 5: 
            case 6: 
            case 7: {
                ++this.secondaryProgress;
            }
        }
    }

    /**
     * Converts world coordinates to a layer-0 cell, adding scrollY and wrapping rows modulo
     * height. A negative worldY gives a negative index and returns false.
     */
    public final boolean isBlockedAt(int worldX, int worldY) {
        int tileX = worldX >> 10;
        int tileY = (worldY + this.scrollY >> 10) % this.height;
        int index = tileX + tileY * this.width;
        if (index < 0 || index >= this.tileLayers[0].length) {
            return false;
        }
        int tile = this.tileLayers[0][index];
        return tile == 29;
    }

    /**
     * Passing false keeps the current offset, so the pattern carries on from where it stopped.
     */
    public final void startScrolling(boolean reset) {
        this.scrolling = true;
        if (reset) {
            this.bgOffsetY = 0;
            this.bgOffsetX = 0;
        }
    }

    /**
     * Full height equals the limit state 4 grows toward, so the bars appear closed without the
     * animation and no wait code is released.
     */
    public final void setBars(boolean full) {
        if (full) {
            this.barHeight = HG.table[190 * 15 + 5];
        } else {
            this.barHeight = 0;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
