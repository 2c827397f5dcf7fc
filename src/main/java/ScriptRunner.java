/*
 * Runs compact game scripts stored as byte arrays, with one interpreter instance per started
 * script kept in a shared static list. loadScripts fills the static script table once from a data
 * stream, and it must run before startScript, preloadScript or the constructor index into that
 * table. Each runner decodes one opcode at a time, reads its operands, and acts on GameState, the
 * level, the player and its own element table. An opcode that waits leaves itself as the current
 * opcode and returns, so the next updateAll call repeats it. releaseWait and resumeWaitingOn set
 * the fields that let a waiting opcode continue. preloadScript walks the same bytes without
 * running them, so that the assets they refer to are requested ahead of time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Interprets the game's compact script bytecode.
 */
public final class ScriptRunner
{
    /**
     * Global message text consumed by text-display opcode 39.
     */
    private static String message = "";
    /**
     * Active interpreter instances.
     */
    private static Vector runners = new Vector(5);
    /**
     * Bytecode of every script (one byte array per script id).
     */
    private static byte[][] scripts;
    /**
     * Wait state the runner is currently blocked on.
     */
    private int waitState;

    /**
     * Pending wait state waiting to be consumed.
     */
    private int resumeState;
    /**
     * Waiting parameter: timer ticks or element index.
     */
    private int target;

    /**
     * Script-local object table used by trigger ops.
     */
    private Vector elements = new Vector(20);

    /**
     * Id passed at start and used for removal.
     */
    private int scriptId;

    /**
     * Program counter index into current script bytes.
     */
    private int pc;

    /**
     * Currently executing opcode, or 0 when idle.
     */
    private int opcode;

    /**
     * Current script byte stream.
     */
    private byte[] code;

    /**
     * Indicates if runner remains alive.
     */
    private boolean running;

    /**
     * Cached object reference for entity-wait checks.
     */
    private Entity waitEntity;
    /**
     * Loads all scripts into memory once.
     *
     * @param in data stream
     * @throws IOException if script section cannot be read
     */
    static void loadScripts(DataInputStream in) throws IOException
    {
        // count sets how many script slots are allocated. sectionLength is read on every call, so
        // the stream sits at the first group either way.
        int count = in.readShort();
        int sectionLength = in.readShort();
        // Scripts are read only on the first call, and later calls skip the section. sectionLength
        // must therefore equal the byte length of the group data that follows it.
        if (scripts == null)
        {
            // totalScripts is the next free slot across all groups, so ids run on from group to
            // group. With groups of 3 and 2 scripts, the first group fills ids 0 to 2 and the
            // second fills 3 and 4.
            int totalScripts = 0;
            // The group sizes together must not exceed count, or a store goes past the end of the
            // array.
            scripts = new byte[count][];
            int groups = in.readShort();
            for (int g = 0; g < groups; g++)
            {
                // The group size is a signed byte, so a value above 127 reads as negative and the
                // inner loop adds no scripts for that group.
                int groupSize = in.readByte();
                for (int i = 0; i < groupSize; i++)
                {
                    // Each script is a signed 16-bit length followed by that many bytes. readFully
                    // either fills the whole array or throws, so a truncated stream ends with an
                    // EOFException instead of a short script.
                    int size = in.readShort();
                    scripts[totalScripts] = new byte[size];
                    in.readFully(scripts[totalScripts], 0, size);
                    ++totalScripts;
                }
            }
        }
        else
        {
            in.skip(sectionLength);
        }
    }
    /**
     * Starts a new runner for the given script.
     *
     * @param scriptId script id
     * @param immediate whether to run the script right away
     */
    public static void startScript(int scriptId, boolean immediate)
    {
        // The constructor reads scripts[scriptId], so loadScripts must already have run and
        // scriptId must be a valid slot.
        ScriptRunner runner = new ScriptRunner(scriptId);
        // The runner joins the shared list before it runs, so releaseWait can reach it even when
        // an immediate run blocks at once.
        runners.addElement(runner);
        // The element table starts with the player at index 0. The boss follows only when it is
        // active and the mode isn't 3, then the player's popup if there is one. Script element
        // indices count from this start, so they shift by one when the boss is left out.
        runner.elements.addElement(GameState.player);
        if (GameState.boss != null && GameState.boss.active && GameState.gameMode != 3)
        {
            runner.elements.addElement(GameState.boss);
        }
        // The carried popup's index is 1 or 2, depending on whether the boss was added before it.
        Popup popup = GameState.player.getCarried();
        if (popup != null)
        {
            runner.elements.addElement(popup);
        }
        // running must be true before execute, because execute only ever clears it, when the code
        // runs out.
        runner.running = true;
        if (immediate)
        {
            // An immediate run goes on until the first opcode that waits or until the end of the
            // script. Otherwise the first step happens in the next updateAll.
            runner.execute();
        }
    }

    /**
     * Updates all active scripts.
     */
    public static void updateAll()
    {
        ScriptRunner runner;
        // size is cached and refreshed after each removal. Decrementing i makes the runner that
        // shifts into slot i get its turn in this same pass.
        int size = runners.size();
        for (int i = 0; i < size; ++i)
        {
            runner = (ScriptRunner)runners.elementAt(i);
            runner.execute();
            if (!runner.running)
            {
                // A finished runner leaves the list here, after its execute call has already run
                // the end-of-script handling.
                runners.removeElement(runner);
                size = runners.size();
                --i;
            }
        }
    }
    /**
     * Releases a pending wait, optionally checking a specific entity.
     *
     * @param waitId expected wait id
     * @param entity optional wait target
     */
    public static void releaseWait(int waitId, Entity entity)
    {
        ScriptRunner runner;
        // Only the first runner that matches is released. A second runner waiting on the same id
        // stays blocked until another call.
        int size = runners.size();
        for (int i = 0; i < size; ++i)
        {
            runner = (ScriptRunner)runners.elementAt(i);
            if (runner.waitState != waitId) continue;
            // With a null entity, any runner waiting on waitId matches. Otherwise the runner must
            // also be waiting on that exact entity.
            if (entity == null)
            {
                // The waiting opcode compares resumeState with its waitState on its next pass,
                // then clears both and moves on.
                runner.resumeState = waitId;
                return;
            }
            if (runner.waitEntity != entity) continue;
            runner.resumeState = waitId;
            return;
        }
    }
    /**
     * Copies the pending resume state into the wait state of runners whose target element is the given entity.
     *
     * @param entity target entity
     */
    public static void resumeWaitingOn(Entity entity)
    {
        ScriptRunner runner;
        int size = runners.size();
        for (int i = 0; i < size; ++i)
        {
            runner = (ScriptRunner)runners.elementAt(i);
            // target is -1 when no entity wait is set, and during a timed wait it holds a tick
            // count, so the bounds test keeps elementAt from throwing on either value.
            if (runner.target >= runner.elements.size() || runner.target < 0 || runner.elements.elementAt(runner.target) != entity) continue;
            // This copies into waitState whatever resumeState holds at that moment, which is -1
            // unless releaseWait has already run for this runner.
            runner.waitState = runner.resumeState;
        }
    }
    /**
     * Stops a running script runner.
     *
     * @param scriptId script id
     */
    public static void stopScript(int scriptId)
    {
        ScriptRunner runner;
        int size = runners.size();
        for (int i = 0; i < size; ++i)
        {
            runner = (ScriptRunner)runners.elementAt(i);
            if (runner.scriptId != scriptId) continue;
            // The element table is walked from its current size, so elements added by spawn
            // opcodes are covered along with the initial ones.
            int elementCount = runner.elements.size();
            // Starts at 1, so the player at index 0 is left alone. Enemies are respawned, and every
            // other element is hidden.
            for (int j = 1; j < elementCount; ++j)
            {
                Entity item = (Entity)runner.elements.elementAt(j);
                if (item instanceof Enemy)
                {
                    ((Enemy)item).spawn(256, 180);
                    continue;
                }
                item.visible = false;
            }
            // Global cleanup runs once for the stopped runner: the busy flag is cleared, the
            // player's children are dropped and GameState is reset.
            GameState.busy = false;
            GameState.player.clearChildren();
            GameState.reset();
            // Only the first runner with this id is stopped. It is removed here without the
            // GameState.level.onScriptEnd call made when a script runs to its end.
            runners.removeElementAt(i);
            return;
        }
    }
    /**
     * Preloads resources referenced by a script.
     *
     * @param scriptId script id
     */
    public static void preloadScript(int scriptId)
    {
        // A negative id does nothing. An id at or past the table size throws, and so does a call
        // made before loadScripts.
        if (scriptId >= 0)
        {
            byte[] code = scripts[scriptId];

            // Each case must skip exactly the operand bytes that execute reads for that opcode, or
            // the walk loses step and reads operands as opcodes. Opcodes with no operands (1 to 4,
            // 15, 34, 37, 38, 40, 100, 113) fall through the switch and skip nothing.
            int pos = 0;
            while (pos < code.length)
            {
                byte opcode = code[pos++];
                switch (opcode)
                {
                    // Both layouts are index or mask byte, a 16-bit heading, the effect type, then
                    // a depth byte. The type is therefore the fourth operand byte, and the total
                    // is 5.
                    case 17:
                    case 21:
                        pos += 3;
                        byte effectType = code[pos];
                        pos += 2;
                        Effect.preload(effectType);
                        break;

                    case 9:
                        // The effect type is the first of five operand bytes, followed by two
                        // 16-bit values.
                        byte ambientEffect = code[pos];
                        pos += 5;
                        Effect.preload(ambientEffect);
                        break;

                    // Opcode 36 carries a bit index and an on/off byte, neither of which is needed
                    // here. The image request is fixed.
                    case 36:
                        HG.requestImages(212, 1);
                        pos += 2;
                        break;

                    case 12:
                        HG.requestImages(120, 1);
                        ++pos;
                        break;

                    case 32:
                        // The portrait id is read big-endian from the two masked bytes. The
                        // remaining 4 bytes are the 24-bit text id and the side byte.
                        int portrait = ((code[pos] & 255)<<8) | (code[pos + 1] & 255);
                        HG.requestImages(portrait, 1);
                        HG.requestImages(portrait + 1, 1);
                        // HG.table has 15 entries per image set; entry 9 of the portrait's set links
                        // another.
                        int linkedSet = 198 + HG.table[portrait * 15 + 9];
                        HG.requestImages(linkedSet, 1);
                        pos += 6;
                        break;

                    case 18:
                        // The unit type is the first of six operand bytes: type, followers, mask
                        // bit, 16-bit heading, depth.
                        byte unitType = code[pos];
                        pos += 6;
                        GameState.loadEnemy(unitType);
                        break;

                    case 35:
                    case 64:
                    case 65:
                    case 73:
                        pos += 3;
                        break;

                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 49:
                    case 50:
                    case 51:
                    case 66:
                    case 75:
                    case 76:
                    case 96:
                    case 98:
                        pos += 2;
                        break;

                    case 16:
                    case 22:
                        pos += 3;
                        break;

                    case 20:
                        // The effect type leads the four bytes type, sprite index, depth and keep
                        // flag.
                        byte effectAtType = code[pos];
                        pos += 4;
                        Effect.preload(effectAtType);
                        break;

                    case 41:
                    case 42:
                    case 77:
                        pos += 6;
                        break;

                    case 33:
                    case 68:
                    case 69:
                    case 74:
                    case 80:
                    case 81:
                        pos += 4;
                        break;

                    case 67:
                    case 82:
                        pos += 5;
                        break;

                    case 19:
                        // The prop type is followed by one parent-index byte.
                        byte propType = code[pos];
                        pos += 2;
                        Prop.preload(propType);
                        break;

                    case 8:
                    case 10:
                    case 13:
                    case 14:
                    case 39:
                    case 48:
                    case 70:
                    case 71:
                    case 72:
                    case 78:
                    case 83:
                    case 97:
                    case 99:
                        ++pos;
                        break;

                    case 112:
                        // The escort type is followed by a 16-bit speed, three bytes in all.
                        byte escortType = code[pos];
                        pos += 3;
                        GameState.loadEnemy(escortType);
                }
            }
        }
    }
    /**
     * Creates a runner bound to one script id.
     *
     * @param scriptId script id
     */
    private ScriptRunner(int scriptId)
    {
        // The code array is bound once, so pc always indexes this script. The value -1 in
        // waitState, resumeState and target means that no wait is pending.
        this.scriptId = scriptId;
        this.code = scripts[scriptId];

        this.pc = 0;
        this.opcode = 0;
        this.waitState = -1;
        this.resumeState = -1;
        this.target = -1;

        // A fresh table is set here; startScript then seeds it with the player and the other
        // initial elements.
        this.elements = new Vector();
    }
    /**
     * Executes and advances the script until blocked or complete.
     */
    private void execute()
    {
        // die ends the script after the loop, wait leaves the loop with the current opcode kept,
        // and next decides whether the opcode is cleared for a new fetch. An opcode that sets next
        // false without wait is dispatched again at once in the same pass, as opcodes 41 and 42 do
        // when they switch into opcode 51.
        boolean die = false;
        boolean wait = false;

        boolean next = true;
        while (true)
        {
            // A new opcode is fetched only when none is pending. A waiting opcode is therefore
            // dispatched again on later calls without reading any bytes.
            if (this.opcode == 0)
            {
                if (this.pc >= this.code.length)
                {
                    die = true;
                    break;
                }

                // The byte 0, or any value the switch does not handle, consumes only that one byte
                // and acts as a no-op, because next then clears the opcode again.
                this.opcode = this.readByte();
            }

            switch(this.opcode)
            {
                case 1:
                    // Opcodes 1 to 4 set fixed level states 2 to 5. Opcode 10 sets any state given
                    // as an operand.
                    GameState.level.setState(2);
                    break;

                case 2:
                    GameState.level.setState(3);
                    break;

                case 3:
                    GameState.level.setState(4);
                    break;

                case 4:
                    GameState.level.setState(5);
                    break;

                case 5:
                    int viewIndex = this.readByte();
                    // Boolean operands are true only for the byte 1. Any other value, including 2
                    // or -1, reads as false.
                    boolean snap = this.readByte() == 1;

                    // -1 (stored as 0xFF) makes the view follow nothing.
                    if (viewIndex == -1)
                    {
                        GameState.setCamera(null, snap);
                        break;
                    }

                    // The index refers to this runner's element table, where 0 is the player.
                    Entity viewTarget = (Entity)this.elements.elementAt(viewIndex);
                    GameState.setCamera(viewTarget, snap);
                    break;

                case 6:
                    int scrollSpeed = this.readShort();
                    GameState.level.setScrollSpeed(scrollSpeed);
                    break;

                case 7:
                    int targetScroll = this.readShort();
                    GameState.level.setTargetScroll(targetScroll);
                    break;

                case 8:
                    // A flash time of 0 clears flag 512. Any other value sets it and, when the
                    // vibration option is on, vibrates for 1000 ms, the unit being milliseconds in
                    // the MIDP Display API.
                    int flashTime = this.readByte();
                    GameState.player.flashTimer = flashTime;
                    if (flashTime != 0)
                    {
                        GameState.player.addFlags(512);
                        if (HG.isEnabled(HG.OPTION_VIBRATION))
                        {
                            Display.getDisplay(GameState.midlet).vibrate(1000);
                        }
                        break;
                    }

                    GameState.player.clearFlags(512);
                    break;

                case 9:
                    int ambientEffect = this.readByte();
                    int ambientMin = this.readShort();
                    int ambientMax = this.readShort();
                    GameState.level.setEffect(ambientEffect, ambientMin, ambientMax);
                    break;

                case 10:
                    int levelState = this.readByte();
                    GameState.level.setState(levelState);
                    break;

                case 11:
                    int viewPropIndex = this.readByte();
                    boolean viewPropSnap = this.readByte() == 1;

                    // This index refers to GameState.level.sprites, not to this runner's element
                    // table, unlike opcode 5.
                    Entity viewProp = (Entity)GameState.level.sprites.elementAt(viewPropIndex);
                    GameState.setCamera(viewProp, viewPropSnap);
                    break;

                case 12:
                    boolean resetBackground = this.readByte() == 1;
                    GameState.level.startScrolling(resetBackground);
                    break;

                case 13:
                    boolean fullBars = this.readByte() == 1;
                    GameState.level.setBars(fullBars);
                    break;

                case 14:
                    int track = this.readByte();
                    HG.loadMusic(track);
                    HG.playMusic(track);
                    break;

                case 15:
                    HG.stopMusic();
                    break;

                case 16:
                    // The operand is a bit position, so a byte of 3 gives a mask of 8.
                    int bossMask = 1 << this.readByte();
                    int bossHeading = this.readShort();

                    GameState.boss.spawn(bossMask, bossHeading);
                    // The boss is appended again after it spawns, so it gains a new, higher
                    // element index even if startScript already added it.
                    this.elements.addElement(GameState.boss);
                    break;

                case 17:
                    int effectMask = 1 << this.readByte();
                    int effectHeading = this.readShort();

                    // Java evaluates arguments left to right, so the first readByte is the effect
                    // type and the second is the depth. This matches the order preloadScript
                    // assumes.
                    Effect effect = Effect.spawn(this.readByte(), effectMask, effectHeading, this.readByte());
                    this.elements.addElement(effect);
                    break;

                case 18:
                    int unitType = this.readByte();
                    int unitFollowers = this.readByte();

                    int unitMask = 1 << this.readByte();
                    int unitHeading = this.readShort();
                    int unitDepth = this.readByte();

                    // Each spawned unit is appended, so the order of spawn opcodes fixes the
                    // element indices that later opcodes use.
                    Shape unit = Shape.spawnShape(unitMask, unitType, unitHeading, unitFollowers, unitDepth);
                    this.elements.addElement(unit);
                    break;

                case 19:
                    int propType = this.readByte();
                    int parentIndex = this.readByte();

                    // The parent is taken from the level's sprite list and must be a Prop, or the
                    // cast throws.
                    Prop parentProp = (Prop)GameState.level.sprites.elementAt(parentIndex);
                    Prop prop = Prop.create(propType, parentProp);
                    this.elements.addElement(prop);
                    break;

                case 20:
                    int effectAtType = this.readByte();
                    int effectAtIndex = this.readByte();
                    int effectAtDepth = this.readByte();
                    boolean effectAtKept = this.readByte() == 1;

                    Prop effectAtProp = (Prop)GameState.level.sprites.elementAt(effectAtIndex);
                    // The effect starts at the prop's position. The other arguments are fixed.
                    Effect effectAt = Effect.spawn(effectAtProp.posX, effectAtProp.posY, effectAtType, null, 180, 1, 0, -1, effectAtDepth, null, true, null);
                    // Only a kept effect takes an element slot. Whether this flag is 1 therefore
                    // shifts the indices of everything spawned later.
                    if (effectAtKept)
                    {
                        this.elements.addElement(effectAt);
                    }
                    break;

                case 21:
                    int effectElIndex = this.readByte();
                    int effectElHeading = this.readShort();
                    int effectElType = this.readByte();
                    int effectElDepth = this.readByte();

                    Entity effectElParent = (Entity)this.elements.elementAt(effectElIndex);
                    // The position is copied once at spawn, so the effect does not follow the
                    // parent afterwards.
                    Entity effectEl = Effect.spawn(effectElType, 0, effectElHeading, effectElDepth);
                    effectEl.posX = effectElParent.posX;
                    effectEl.posY = effectElParent.posY;
                    this.elements.addElement(effectEl);
                    break;

                case 22:
                    // operands are read and ignored
                    this.readByte();
                    this.readShort();
                    break;

                case 32:
                    // On the first pass waitState is -1, so the operands are read and the dialogue
                    // starts. Later passes find waitState 6 and skip the reads, because pc has
                    // already moved past the operands.
                    if (this.waitState == -1)
                    {
                        int portrait = this.readShort();
                        int textId = this.readMedium();
                        int side = this.readByte();

                        this.waitState = 6;
                        GameState.startDialogue(portrait, textId, side);
                    }

                    // The opcode stays blocked until releaseWait(6, ...) sets resumeState to 6.
                    // Resetting both fields to -1 afterwards lets the next waiting opcode read its
                    // own operands.
                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    break;

                case 33:
                    int hintId = this.readMedium();
                    int hintStyle = this.readByte();
                    // Opcode 33 always passes a time of -1. Opcodes 41 and 42 carry their own
                    // time.
                    int hintTime = -1;
                    GameState.showHint(hintId, hintStyle, hintTime);
                    break;

                case 34:
                    GameState.reset();
                    break;

                case 35:
                    if (this.waitState == -1)
                    {
                        // This is the same dialogue wait as opcode 32, with no portrait (-1) and
                        // side 0, so only the 24-bit text id is read.
                        int textId = this.readMedium();
                        this.waitState = 6;
                        GameState.startDialogue(-1, textId, 0);
                    }

                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    break;

                case 36:
                    // mark is a bit position in GameState.flags. With mark 4 and on set, flags
                    // gains 16; with on clear, bit 16 is removed.
                    int mark = this.readByte();
                    boolean on = this.readByte() == 1;
                    if (on)
                    {
                        GameState.flags |= (1 << mark);
                        break;
                    }

                    GameState.flags &= ~(1 << mark);
                    break;

                case 37:
                    if (this.waitState == -1)
                    {
                        // The mode is set once when the wait starts, and the runner then blocks
                        // until a release with wait id 9.
                        GameState.setMode(1);
                        this.waitState = 9;
                    }

                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    break;

                case 38:
                    if (this.waitState == -1)
                    {
                        GameState.setMode(-1);
                        this.waitState = 9;
                    }

                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    break;

                case 39:
                    // An index outside 0 to 8 leaves message empty, and that empty text is still
                    // formatted and shown.
                    int messageIndex = this.readByte();
                    message = "";

                    switch(messageIndex)
                    {
                        case 0:
                            message = new StringBuffer().
                                append(HG.getString(65616)).append("\n").
                                append(HG.getString(24)).
                                append("/").
                                append(HG.getString(26)).
                                append("/").
                                append(HG.getString(28)).
                                append("/").
                                append(HG.getString(30)).
                                append(" ").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(16)).
                                toString();
                            break;

                        case 1:
                            message = new StringBuffer().
                                append(HG.getString(65621)).append("\n").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(26)).
                                append(" ").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(19)).
                                toString();
                            break;

                        case 2:
                            message = new StringBuffer().
                                append(HG.getString(65622)).append("\n").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(28)).
                                append(" ").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(20)).
                                toString();
                            break;

                        case 3:
                            message = new StringBuffer().
                                append(HG.getString(65618)).append("\n").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(30)).
                                append(" ").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(18)).
                                toString();
                            break;

                        case 4:
                            message = new StringBuffer().
                                append(HG.getString(65607)).append("\n").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(24)).
                                append(" ").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(164)).
                                append(" ").
                                append(HG.getString(21)).
                                toString();
                            break;

                        case 5:
                            message = new StringBuffer().
                                append(HG.getString(65615)).append("\n").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(29)).
                                append(" / ").
                                append(HG.getString(31)).
                                toString();
                            break;

                        case 6:
                            message = new StringBuffer().
                                append(HG.getString(65882)).append("\n").
                                append(HG.getString(23)).
                                append(" , ").
                                append(HG.getString(25)).
                                toString();
                            break;

                        case 7:
                            message = new StringBuffer().
                                append(HG.getString(65883)).append("\n").
                                append(HG.getString(32)).
                                append(" , ").
                                append(HG.getString(33)).
                                toString();
                            break;

                        case 8:
                            message = new StringBuffer().
                                append(HG.getString(65623)).append("\n").
                                append(HG.getString(27)).
                                append(" ").
                                append(HG.getString(163)).
                                append(" ").
                                append(HG.getString(17)).
                                toString();
                    }

                    // The same message is formatted to the screen width less 30 for pendingMessage
                    // and is also shown through HG.showText with that width.
                    GameState.pendingMessage = HG.formatLine(message, GameState.fonts[3], GameState.screenWidth - 30, null);
                    GameState.showHint(-1, 0, -1);
                    HG.showText(message, 6, GameState.screenWidth - 30, -1, 3, 164);
                    // Property 8 is set to 100 here, as opcode 99 does when it releases the
                    // player.
                    GameState.player.setProperty(8, 100);
                    break;

                case 40:
                    GameState.reset();
                    GameState.player.resetReload();
                    break;

                case 41:
                    // All three operands are read before the busyTimer test, so when the timer is
                    // nonzero the instruction is skipped and pc still lands on the next opcode.
                    int timedHintId = this.readMedium();
                    int timedHintStyle = this.readByte();
                    int timedHintTime = this.readShort();

                    if (GameState.busyTimer == 0)
                    {
                        GameState.showHint(timedHintId, timedHintStyle, timedHintTime);
                        // Moves this runner straight into the timed wait of opcode 51. waitState 8
                        // keeps opcode 51 from reading a duration, and next false keeps the
                        // opcode. target starts at timedHintTime + 60 and drops by 30 per pass.
                        // With timedHintTime 90 it blocks at 120, 90, 60, 30 and 0, and continues
                        // at -30.
                        this.opcode = 51;
                        this.waitState = 8;
                        this.target = timedHintTime + 2 * 30;
                        next = false;
                    }
                    break;

                case 42:
                    int hudHintId = this.readMedium();
                    int hudHintStyle = this.readByte();
                    int hudHintTime = this.readShort();

                    // The dialog starts only when no fade is running and GameState.phase is 1.
                    // Otherwise the operands are consumed and the instruction is skipped.
                    if (GameState.fadeTimer == 0 && GameState.phase == 1)
                    {
                        GameState.showHint(hudHintId, hudHintStyle, hudHintTime);
                        this.opcode = 51;
                        this.waitState = 8;
                        this.target = hudHintTime + 2 * 30;
                        next = false;
                    }

                    break;

                case 48:
                    if (this.waitState == -1)
                    {
                        // The script supplies the wait id. A byte of 5 blocks until releaseWait(5,
                        // ...) runs, and any entity passed matches, because waitEntity is not set
                        // here.
                        this.waitState = this.readByte();
                    }

                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    break;

                case 49:
                case 50:
                    if (this.waitState == -1)
                    {
                        // Wait ids from 100 up belong to entity waits. releaseWait must pass the
                        // same entity that is stored in waitEntity.
                        this.waitState = 100 + this.readByte();
                        this.target = this.readByte();

                        if (this.opcode == 49)
                        {
                            // Opcode 49 takes the entity from this runner's elements and opcode 50
                            // takes it from the level sprites, with the same index byte.
                            this.waitEntity = (Entity)this.elements.elementAt(this.target);
                        }
                        else
                        {
                            this.waitEntity = (Entity)GameState.level.sprites.elementAt(this.target);
                        }
                    }

                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    // Clearing target makes resumeWaitingOn skip this runner once the wait has
                    // ended.
                    this.target = -1;
                    break;

                case 51:
                    if (this.waitState == -1)
                    {
                        // On first entry the 16-bit duration is read. Entry from opcodes 41 or 42
                        // has already set waitState 8 and target, so nothing is read.
                        this.target = this.readShort();
                        this.waitState = 8;
                    }

                    // The decrement comes before the test, even on the first pass. A duration of
                    // 100 blocks at 70, 40 and 10 and continues at -20, so the script moves on
                    // during the fourth call.
                    this.target -= 30;
                    if (this.target >= 0)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;
                    this.target = -1;
                    break;

                case 64:
                    int speedIndex = this.readByte();
                    int speed = this.readShort();

                    // Opcodes 64 to 76 look the element up by index in this runner's table and
                    // cast it to Entity. An index past the table's end throws.
                    Entity speedElement = (Entity)this.elements.elementAt(speedIndex);
                    speedElement.setSpeed(speed);
                    break;

                case 65:
                    int headingIndex = this.readByte();
                    int heading = this.readShort();

                    Entity headingElement = (Entity)this.elements.elementAt(headingIndex);
                    headingElement.setDirection(heading);
                    break;

                case 66:
                    int flagIndex = this.readByte();
                    int flagMask = 1 << this.readByte();

                    Entity flagElement = (Entity)this.elements.elementAt(flagIndex);
                    flagElement.addFlags(flagMask);
                    break;

                case 67:
                    int placeIndex = this.readByte();
                    int placeX = this.readShort();
                    int placeY = this.readShort();

                    Entity placed = (Entity)this.elements.elementAt(placeIndex);
                    placed.setPosition(placeX, placeY);
                    break;

                case 68:
                    int moverIndex = this.readByte();
                    int goalIndex = this.readByte();
                    int moveSpeed = this.readShort();
                    Entity mover = (Entity)this.elements.elementAt(moverIndex);
                    Entity goal = (Entity)this.elements.elementAt(goalIndex);
                    mover.attachTo(goal, moveSpeed);
                    break;

                case 69:
                    int propMoverIndex = this.readByte();
                    int goalPropIndex = this.readByte();
                    int propMoveSpeed = this.readShort();
                    Entity propMover = (Entity)this.elements.elementAt(propMoverIndex);
                    Entity goalProp = (Entity)GameState.level.sprites.elementAt(goalPropIndex);
                    propMover.attachTo(goalProp, propMoveSpeed);
                    break;

                case 70:
                    int shownIndex = this.readByte();
                    Entity shown = (Entity)this.elements.elementAt(shownIndex);
                    shown.show();
                    break;

                case 71:
                    int hiddenIndex = this.readByte();
                    Entity hidden = (Entity)this.elements.elementAt(hiddenIndex);
                    hidden.hide();
                    break;

                case 72:
                    int activatedIndex = this.readByte();
                    Entity activated = (Entity)this.elements.elementAt(activatedIndex);
                    activated.activate();
                    break;

                case 73:
                    int nudgedIndex = this.readByte();
                    // The element must be a Prop, or the cast throws.
                    Prop nudged = (Prop)this.elements.elementAt(nudgedIndex);
                    int dx = this.readByte();
                    int dy = this.readByte();
                    // (d << 10) / 32 equals d * 32, and the signed byte allows negative steps. A
                    // dx of 3 moves posX by 96, and -1 moves it by -32.
                    nudged.posX += (dx << 10) / 32;
                    nudged.posY += (dy << 10) / 32;
                    break;

                case 74:
                    int propertyIndex = this.readByte();
                    int propertyKey = this.readByte();
                    int propertyValue = this.readShort();

                    Entity propertyElement = (Entity)this.elements.elementAt(propertyIndex);
                    propertyElement.setProperty(propertyKey, propertyValue);
                    break;

                case 75:
                    int animatedIndex = this.readByte();
                    int animationId = this.readByte();

                    Entity animated = (Entity)this.elements.elementAt(animatedIndex);
                    // The stored value is one less than the operand, so an animation byte of 0
                    // stores -1.
                    animated.setProperty(6, animationId - 1);
                    break;

                case 76:
                    int offsetIndex = this.readByte();
                    int offsetX = this.readByte();

                    Entity offsetElement = (Entity)this.elements.elementAt(offsetIndex);
                    offsetElement.setProperty(7, offsetX);
                    break;

                case 77:
                    int riderIndex = this.readByte();
                    int carrierIndex = this.readByte();
                    // The offsets are signed bytes, so each ranges from -128 to 127.
                    int riderX = this.readByte();
                    int riderY = this.readByte();
                    int riderHeading = this.readShort();

                    Entity rider = (Entity)this.elements.elementAt(riderIndex);
                    Entity carrier = (Entity)this.elements.elementAt(carrierIndex);

                    rider.linkTo(carrier, riderX, riderY, riderHeading);
                    break;

                case 78:
                    int carriedIndex = this.readByte();
                    Entity carriedElement = (Entity)this.elements.elementAt(carriedIndex);

                    // An element that isn't a Popup is ignored, and the operand is still consumed.
                    if (carriedElement instanceof Popup)
                    {
                        GameState.player.setCarried((Popup)carriedElement);
                    }
                    break;

                case 80:
                    int objMoverIndex = this.readByte();
                    int objGoalIndex = this.readByte();
                    int objMoveSpeed = this.readShort();

                    // The mover comes from the level sprites and the goal from this runner's
                    // elements, the reverse of opcode 69.
                    Entity objMover = (Entity)GameState.level.sprites.elementAt(objMoverIndex);
                    Entity objGoal = (Entity)this.elements.elementAt(objGoalIndex);

                    objMover.attachTo(objGoal, objMoveSpeed);
                    break;

                case 81:
                    int chaserIndex = this.readByte();
                    int chasedIndex = this.readByte();
                    int chaseSpeed = this.readShort();

                    // Both ends come from the level sprites and must be Props.
                    Prop chaser = (Prop)GameState.level.sprites.elementAt(chaserIndex);
                    Prop chased = (Prop)GameState.level.sprites.elementAt(chasedIndex);

                    chaser.attachTo(chased, chaseSpeed);
                    break;

                case 82:
                    int launchedIndex = this.readByte();
                    int launchSpeed = this.readShort();
                    int launchHeading = this.readShort();

                    // The launched sprite must be a Prop. Speed and heading are both signed 16-bit
                    // values.
                    Prop launched = (Prop)GameState.level.sprites.elementAt(launchedIndex);
                    launched.setVelocity(launchSpeed, launchHeading);
                    break;

                case 83:
                    int selectedIndex = this.readByte();
                    Prop selectedProp = (Prop)GameState.level.sprites.elementAt(selectedIndex);
                    selectedProp.selected = true;
                    break;

                case 96:
                    int flyInSpeed = this.readShort();

                    Camera flyingIn = GameState.player;
                    // Centres horizontally: (screenWidth << 10) / 32 >> 1 is screenWidth * 16, so
                    // a width of 240 adds 3840 to cameraX.
                    flyingIn.posX = GameState.cameraX + ((GameState.screenWidth << 10) / 32 >> 1);
                    // The player starts its own height above cameraY, then mode 2 moves it at the
                    // given speed.
                    flyingIn.posY = GameState.cameraY - flyingIn.height;
                    flyingIn.setMode(2);
                    flyingIn.setSpeed(flyInSpeed);
                    break;

                case 97:
                    int unlockedSlot = this.readByte();
                    GameState.player.setUnlock(unlockedSlot);
                    break;

                case 98:
                    int centreSpeed = this.readShort();

                    Camera centring = GameState.player;
                    // Unlike opcode 96, this leaves the position as it is and only switches to
                    // mode 3 with a new speed.
                    centring.setMode(3);
                    centring.setSpeed(centreSpeed);
                    break;

                case 99:
                    if (this.waitState == -1)
                    {
                        int flag = this.readByte();
                        GameState.player.frozen = true;
                        // The flag is a bit position, so a flag of 2 sets attribute 4. The wait id
                        // for it is 202.
                        GameState.player.setAttribute(1 << flag);

                        // Wait ids from 200 up belong to player-mask waits. The player stays frozen
                        // until the matching release.
                        this.waitState = 200 + flag;
                    }

                    if (this.resumeState != this.waitState)
                    {
                        next = false;
                        wait = true;
                        break;
                    }

                    this.waitState = -1;
                    this.resumeState = -1;

                    // Unfreezing and property 8 happen only on release, so a runner removed by
                    // stopScript while waiting leaves frozen as it was.
                    GameState.player.frozen = false;
                    GameState.player.setProperty(8, 100);
                    break;

                case 100:
                    GameState.player.clearFlags();
                    break;

                case 112:
                    int escortType = this.readByte();
                    int escortSpeed = this.readShort();

                    // A speed of 0 places the escort on its slot at once and sets no speed. A
                    // negative speed sets none either.
                    Popup escort = Popup.create(escortType, escortSpeed == 0);
                    if (escortSpeed > 0)
                    {
                        escort.setSpeed(escortSpeed);
                    }

                    GameState.player.addChild(escort);
                    // The escort is attached to the player and also takes the next element index
                    // in this runner.
                    this.elements.addElement(escort);
                    break;

                case 113:
                    GameState.player.visible = false;
            }

            // Clearing the opcode makes the next pass fetch a new byte. Waiting opcodes and the
            // switch done by opcodes 41 and 42 keep it by setting next false.
            if (next)
            {
                this.opcode = 0;
            }

            if (wait)
            {
                break;
            }
        }

        if (die)
        {
            // The level is told about the end before the element table is cleared. Clearing
            // running lets updateAll remove this runner after the call returns.
            GameState.level.onScriptEnd(this.scriptId);

            this.elements.removeAllElements();
            this.running = false;
        }
    }
    /**
     * Reads one signed byte from the stream.
     *
     * @return byte value
     */
    private int readByte()
    {
        // The byte is sign-extended, so 0xFF reads as -1 and values from 128 up are negative.
        return this.code[this.pc++];
    }

    /**
     * Reads a signed 16-bit integer from the stream.
     *
     * @return short value
     */
    private int readShort()
    {
        // This reads big-endian and sign-extends the high byte through the short cast. The bytes
        // 0x01 0x2C give 300, and 0xFF 0x9C give -100.
        return ((short)(this.code[this.pc++] << 8 & 0xFF00)) | (this.code[this.pc++]) & 0xFF;
    }

    /**
     * Reads a 24-bit integer from the stream.
     *
     * @return 24-bit value
     */
    private int readMedium()
    {
        // This reads big-endian with all three bytes masked, so the result is never negative and
        // ranges from 0 to 16777215. The bytes 0x01 0x00 0x10 give 65552.
        return (this.code[this.pc++] << 16 & 0xFF0000) | (this.code[this.pc++] << 8 & 0xFF00) | (this.code[this.pc++]) & 0xFF;
    }

    /**
     * Removes all running scripts.
     */
    public static void clearAll()
    {
        // Drops runners without level.onScriptEnd or the reset that stopScript does.
        runners.removeAllElements();
    }
}
