import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation: a list of frames of an image set, each shown for some milliseconds at an
 * offset. Playback follows the game's frame counter, so an instance shared by several holders
 * advances once per frame; a finished one-shot that is used again after a pause starts over.
 */
public final class AnimationLoader {

    /** Per animation id: image set, loop flag (1 loops), then per frame cell, ms, dx, dy. */
    private static int[][] table;

    private int id;
    private int variant;
    private int startFrame;
    private int lastFrame;

    /**
     * Reads the animation table: a count byte, then per animation a short image set, a loop byte,
     * a frame count byte and per frame a cell byte, a short duration and two offset bytes.
     */
    static void readTable(DataInputStream in) throws IOException {
        table = new int[in.readByte()][];
        for (int i = 0; i < table.length; i++) {
            int set = in.readShort();
            int loop = in.readByte();
            int frames = in.readByte();
            int[] row = new int[2 + frames * 4];
            row[0] = set;
            row[1] = loop;
            for (int f = 0; f < frames; f++) {
                row[2 + f * 4] = in.readByte();
                row[3 + f * 4] = in.readShort();
                row[4 + f * 4] = in.readByte();
                row[5 + f * 4] = in.readByte();
            }
            table[i] = row;
        }
    }

    public static AnimationLoader load(int id) {
        return load(id, 0);
    }

    /**
     * Starts animation id drawn with an image variant and requests its images; returns null for
     * an id the table does not hold (-1 means none).
     */
    public static AnimationLoader load(int id, int variant) {
        if (id < 0 || table == null || id >= table.length) {
            return null;
        }
        AnimationLoader a = new AnimationLoader();
        a.id = id;
        a.variant = variant;
        a.startFrame = GameState.frameCount;
        a.lastFrame = GameState.frameCount;
        AdMidlet.requestImages(table[id][0], 1);
        return a;
    }

    private AnimationLoader() {
    }

    /** Total length in ms. */
    public int getLength() {
        int[] row = table[id];
        int length = 0;
        for (int i = 3; i < row.length; i += 4) {
            length += row[i];
        }
        return length;
    }

    /** The image set the animation draws. */
    public int getTargetId() {
        return table[id][0];
    }

    public boolean isFinished() {
        return table[id][1] == 0 && elapsed() >= getLength();
    }

    /** Marks the instance as used this frame; a finished one-shot idle since before restarts. */
    public void update() {
        if (lastFrame < GameState.frameCount - 1 && isFinished()) {
            startFrame = GameState.frameCount;
        }
        lastFrame = GameState.frameCount;
    }

    public void draw(Graphics g, int x, int y) {
        update();
        int[] row = table[id];
        int length = getLength();
        int time = elapsed();
        if (length > 0) {
            time = table[id][1] != 0 ? time % length : Math.min(time, length - 1);
        }
        int i = 2;
        while (i + 4 < row.length && time >= row[i + 1]) {
            time -= row[i + 1];
            i += 4;
        }
        AdMidlet.drawSprite(g, x + row[i + 2], y + row[i + 3], row[0], variant, row[i]);
    }

    private int elapsed() {
        return (GameState.frameCount - startFrame) * 30;
    }
}
