import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's static side: the image table and images, drawing, random numbers, trigonometry and
 * vectors, strings and text, sound and music, the options, the menus and the ad events.
 */
public abstract class AdMidlet extends MIDlet {

    /** Options: sound and vibration. */
    public static final int OPTION_SOUND = 0;
    public static final int OPTION_VIBRATION = 1;

    /** Menus besides the numbered result (14), game over (16), campaign over (17) and end (35). */
    public static final int MENU_MAIN = 0;

    /** Menu items; each one's label is the UI string of the same number plus ITEM_TEXT. */
    static final int ITEM_CAMPAIGN = 0, ITEM_ENDLESS = 1, ITEM_BOSS_RUSH = 2, ITEM_DIFFICULTY = 3,
            ITEM_VIBRATION = 4, ITEM_SOUND = 5, ITEM_EXIT = 6, ITEM_NEXT = 7, ITEM_RETRY = 8, ITEM_MAIN = 9;
    private static final int ITEM_TEXT = 40;
    /** UI strings: difficulty names from 50, "on"/"off" at 53/54, menu titles from 55. */
    private static final int TEXT_DIFFICULTY = 50, TEXT_ON = 53, TEXT_OFF = 54, TEXT_TITLE = 55, TEXT_SCORE = 61;

    /** Image sets: 15 shorts each; +1 columns, +2 rows, +4/+5 frame size, +6/+7 pivot, +8 heading, +9 linked set. */
    public static short[] table;
    public static Image[][] images;

    public static int seed = (int) System.currentTimeMillis();
    private static Random random = new Random(seed);
    public static boolean noDamage;
    private static boolean[] options = {true, true};

    private static final int[] SIN = new int[360];
    public static int[] pointA = new int[2], pointB = new int[2], pointDelta = new int[2];
    public static int[] scratchA = new int[2], scratchB = new int[2];

    private static String[][] strings;
    /** Text slots laid out by showText: lines, and width, height and alignment. */
    private static Vector[] textLines = new Vector[10];
    private static int[][] textBoxes = new int[10][];

    private static Hashtable sounds = new Hashtable();
    private static Player music, ambient;
    private static int musicId = -1;

    public static int menuId;
    public static Vector menuItems = new Vector();
    public static boolean menuChanged;
    static int menuIndex;

    public static boolean sequenceDone;

    public static boolean eventPending;
    public static Vector eventQueue = new Vector();

    static {
        for (int a = 0; a < 360; a++) {
            SIN[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 255 + 0.5);
        }
    }

    /**
     * Reads the game data: the image table and the game constants, the craft's level and upgrade
     * tables, the unit, effect, animation and prop tables, the scripts, and the strings.
     */
    static void loadResources() throws Exception {
        DataInputStream in = open("/d");
        table = new short[in.readShort() * 15];
        for (int i = 0; i < table.length; i++) {
            table[i] = in.readShort();
        }
        images = new Image[table.length / 15][];
        GameState.constants = readInts(in);
        GameState.palette = readInts(in);
        Camera.loadLevels(in);
        Camera.loadUpgrades(in);
        Shape.readTable(in);
        Effect.readTable(in);
        AnimationLoader.readTable(in);
        Prop.readTable(in);
        ScriptRunner.loadScripts(in);
        in.close();
        in = open("/s");
        strings = new String[in.readShort()][];
        for (int g = 0; g < strings.length; g++) {
            strings[g] = new String[in.readShort()];
            for (int i = 0; i < strings[g].length; i++) {
                strings[g][i] = in.readUTF();
            }
        }
        in.close();
    }

    private static int[] readInts(DataInputStream in) throws Exception {
        int[] values = new int[in.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Reads a table: a count byte, then columns shorts per row. */
    static short[][] readShorts(DataInputStream in, int columns) throws java.io.IOException {
        short[][] rows = new short[in.readByte()][columns];
        for (int i = 0; i < rows.length; i++) {
            for (int c = 0; c < columns; c++) {
                rows[i][c] = in.readShort();
            }
        }
        return rows;
    }

    static DataInputStream open(String name) {
        InputStream in = AdMidlet.class.getResourceAsStream(name);
        return in == null ? null : new DataInputStream(in);
    }

    /** Loads the first n image variants of a set (file /i/set.png, then /i/set_v.png). */
    public static void requestImages(int set, int n) {
        if (set < 0 || set >= images.length) {
            return;
        }
        if (images[set] == null || images[set].length < n) {
            Image[] loaded = new Image[Math.max(1, n)];
            for (int v = 0; v < loaded.length; v++) {
                try {
                    loaded[v] = Image.createImage("/i/" + set + (v == 0 ? "" : "_" + v) + ".png");
                } catch (Exception e) {
                    // a set without a picture is simply not drawn
                }
            }
            images[set] = loaded;
        }
    }

    /**
     * Draws one cell of an image set (cell = column | row << 4) with the set's pivot at x, y,
     * taking the variant's picture where there is one.
     */
    public static void drawSprite(Graphics g, int x, int y, int set, int variant, int cell) {
        if (set < 0 || set >= images.length) {
            return;
        }
        if (images[set] == null) {
            // a set nothing requested before play is loaded when it is first drawn
            requestImages(set, 1);
        }
        Image img = variant > 0 && variant < images[set].length && images[set][variant] != null
                ? images[set][variant] : images[set][0];
        if (img == null) {
            return;
        }
        int b = set * 15;
        int w = table[b + 4], h = table[b + 5];
        int sx = (cell & 15) * w, sy = (cell >> 4) * h;
        if (sx + w > img.getWidth()) {
            sx = 0;
        }
        if (sy + h > img.getHeight()) {
            sy = 0;
        }
        g.drawRegion(img, sx, sy, Math.min(w, img.getWidth()), Math.min(h, img.getHeight()), 0,
                x - table[b + 6], y - table[b + 7], Graphics.TOP | Graphics.LEFT);
    }

    /** Uniform in [0, n); 0 for n <= 0. */
    public static int randomInt(int n) {
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    /** Uniform in [lo, hi], both inclusive; lo when hi is below it. */
    public static int randomRange(int lo, int hi) {
        return lo + randomInt(hi - lo + 1);
    }

    /** Sine of an angle in degrees, full scale 255. */
    public static int sin(int deg) {
        return SIN[(deg % 360 + 360) % 360];
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /** The heading (0 up, 90 right) of the vector dx, dy, to the degree. */
    static int angleTo(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            long dot = (long) dx * sin(a) + (long) dy * cos(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** Rotates x, y by deg so that 0, r becomes r * (sin deg, cos deg). */
    public static int[] computeOffset(int x, int y, int deg) {
        return new int[] {(x * cos(deg) + y * sin(deg)) / 255, (y * cos(deg) - x * sin(deg)) / 255};
    }

    public static void vectorSub(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static int vectorLength(int[] v) {
        return (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
    }

    /** out = v scaled to the given length. */
    public static void vectorScale(int[] v, int length, int[] out) {
        int l = Math.max(1, vectorLength(v));
        out[0] = (int) ((long) v[0] * length / l);
        out[1] = (int) ((long) v[1] * length / l);
    }

    public static long distanceSq(int[] a, int[] b) {
        long dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    public static boolean isEnabled(int option) {
        return options[option];
    }

    /** Turns an option over; turning the sound off silences every player. */
    static void toggleOption(int option) {
        options[option] = !options[option];
        if (!options[OPTION_SOUND]) {
            stop(music);
            stop(ambient);
            for (java.util.Enumeration e = sounds.elements(); e.hasMoreElements();) {
                stop((Player) e.nextElement());
            }
        } else if (option == OPTION_SOUND) {
            playMusic(musicId);
            start(ambient);
        }
    }

    private static Player createPlayer(String name, int loops) {
        try {
            Player p = Manager.createPlayer(AdMidlet.class.getResourceAsStream(name), "audio/x-wav");
            p.setLoopCount(loops);
            p.realize();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void start(Player p) {
        try {
            if (p != null && options[OPTION_SOUND]) {
                p.setMediaTime(0);
                p.start();
            }
        } catch (Throwable t) {
            // a device without sound plays nothing
        }
    }

    private static void stop(Player p) {
        try {
            if (p != null) {
                p.stop();
            }
        } catch (Throwable t) {
            // nothing to stop
        }
    }

    /** 1 when the sound's player is prepared (see startPlaying), else 0. */
    public static int isPlaying(int id) {
        Player p = (Player) sounds.get(new Integer(id));
        return p != null && p.getState() >= Player.PREFETCHED ? 1 : 0;
    }

    /** Prepares a sound's player so that playSound starts it without delay. */
    public static void startPlaying(int id) {
        if (!options[OPTION_SOUND]) {
            return;
        }
        Player p = (Player) sounds.get(new Integer(id));
        if (p == null) {
            p = createPlayer("/a/" + id + ".wav", 1);
            if (p == null) {
                return;
            }
            sounds.put(new Integer(id), p);
        }
        try {
            p.prefetch();
        } catch (Throwable t) {
            // stays realized only
        }
    }

    public static void playSound(int id) {
        startPlaying(id);
        start((Player) sounds.get(new Integer(id)));
    }

    public static void loadMusic(int id) {
        if (id != musicId || music == null) {
            stopMusic();
            musicId = id;
            music = createPlayer("/a/" + id + ".wav", -1);
        }
    }

    public static void playMusic(int id) {
        if (id == musicId) {
            start(music);
        }
    }

    public static void stopMusic() {
        stop(music);
        if (music != null) {
            music.close();
        }
        music = null;
        musicId = -1;
    }

    /** The level's looping background sound; -1 for none. */
    public static void playAmbient(int soundId) {
        stop(ambient);
        ambient = soundId < 0 ? null : createPlayer("/a/" + soundId + ".wav", -1);
        start(ambient);
    }

    /** The string of id group << 16 | index, or "" for an id the table does not hold. */
    public static String getString(int id) {
        int group = id >> 16, index = id & 0xFFFF;
        if (strings == null || group < 0 || group >= strings.length || index >= strings[group].length) {
            return "";
        }
        return strings[group][index];
    }

    /** Breaks text into lines no wider than maxWidth, at line breaks and spaces; adds them to lines. */
    public static Vector formatLine(String text, Font font, int maxWidth, Vector lines) {
        if (lines == null) {
            lines = new Vector();
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                if (font.stringWidth(next) > maxWidth && line.length() > 0) {
                    lines.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Lays text out in a slot for drawText, in a box w wide and h high (-1: as high as needed),
     * cut to maxChars characters. Alignment 1 centres it in the box, 3 centres it across the top.
     */
    public static void showText(String text, int slot, int w, int h, int align, int maxChars) {
        if (text.length() > maxChars) {
            text = text.substring(0, maxChars);
        }
        textLines[slot] = formatLine(text, slotFont(align), w, null);
        textBoxes[slot] = new int[] {w, h, align};
    }

    private static Font slotFont(int align) {
        return GameState.fonts[align == 1 ? 2 : 3];
    }

    /** Draws a slot's text at x, y in colour c1 with a shadow in c2. */
    public static void drawText(int slot, int x, int y, int c1, int c2, Graphics g) {
        Vector lines = textLines[slot];
        if (lines == null) {
            return;
        }
        int[] box = textBoxes[slot];
        Font font = slotFont(box[2]);
        int lh = font.getHeight();
        if (box[2] == 1 && box[1] > 0) {
            y += (box[1] - lines.size() * lh) >> 1;
        }
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lx = x + ((box[0] - font.stringWidth(line)) >> 1);
            g.setColor(c2);
            g.drawString(line, lx + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(c1);
            g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
            y += lh;
        }
    }

    /** Clip to the whole game area. */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /** Records an ad event. */
    public static void reportEvent(int event) {
        eventQueue.addElement(new Integer(event));
    }

    public static void setMenu(int id) {
        menuId = id;
        menuIndex = 0;
    }

    /** Shows a screen of the menu system (35: the end of the campaign) from play. */
    public static void showScreen(int id) {
        stopMusic();
        GameState.setState(10);
        setMenu(id);
        menuItems.removeAllElements();
        menuChanged = true;
    }

    /** The menu's items, rebuilt after a change. */
    private static void buildMenu() {
        menuItems.removeAllElements();
        int[] items;
        switch (menuId) {
            case 14:
                items = new int[] {ITEM_NEXT, ITEM_MAIN};
                break;
            case 16:
                items = new int[] {ITEM_RETRY, ITEM_MAIN};
                break;
            case 17:
            case 35:
                items = new int[] {ITEM_MAIN};
                break;
            default:
                items = new int[] {ITEM_CAMPAIGN, ITEM_ENDLESS, ITEM_BOSS_RUSH, ITEM_DIFFICULTY, ITEM_VIBRATION,
                    ITEM_SOUND, ITEM_EXIT};
        }
        for (int i = 0; i < items.length; i++) {
            menuItems.addElement(new Integer(items[i]));
        }
        menuIndex = Math.min(menuIndex, items.length - 1);
    }

    /** One tick of the menus: up and down move, fire (or left and right on options) chooses. */
    static void updateMenu(int pressed) {
        if (menuChanged || menuItems.isEmpty()) {
            menuChanged = false;
            buildMenu();
        }
        int count = menuItems.size();
        if ((pressed & Input.KEY_UP) != 0) {
            menuIndex = (menuIndex + count - 1) % count;
        } else if ((pressed & Input.KEY_DOWN) != 0) {
            menuIndex = (menuIndex + 1) % count;
        } else if ((pressed & (Input.KEY_FIRE | Input.KEY_LEFT | Input.KEY_RIGHT)) != 0) {
            choose(((Integer) menuItems.elementAt(menuIndex)).intValue(), (pressed & Input.KEY_LEFT) != 0 ? -1 : 1);
        }
    }

    /** Carries out a menu item; step is -1 for left on an option. */
    static void choose(int item, int step) {
        switch (item) {
            case ITEM_CAMPAIGN:
            case ITEM_ENDLESS:
            case ITEM_BOSS_RUSH:
                GameState.startGame(item + 1);
                break;
            case ITEM_DIFFICULTY:
                GameState.difficulty = (GameState.difficulty + 3 + step) % 3;
                break;
            case ITEM_VIBRATION:
                toggleOption(OPTION_VIBRATION);
                break;
            case ITEM_SOUND:
                toggleOption(OPTION_SOUND);
                break;
            case ITEM_EXIT:
                GameState.midlet.destroyApp(true);
                GameState.midlet.notifyDestroyed();
                break;
            case ITEM_NEXT:
                GameState.loadLevel(GameState.levelIndex + 1);
                break;
            case ITEM_RETRY:
                GameState.loadLevel(GameState.levelIndex);
                break;
            case ITEM_MAIN:
                setMenu(MENU_MAIN);
                menuChanged = true;
                break;
        }
    }

    /** Draws the current menu: its title, the result lines of menu 14, and the items. */
    static void paintMenu(Graphics g) {
        int w = GameState.screenWidth;
        resetClip(g);
        g.setColor(GameState.palette[0]);
        g.fillRect(0, 0, w, GameState.screenHeight);
        Font font = GameState.fonts[2];
        g.setFont(font);
        g.setColor(GameState.palette[1]);
        int y = GameState.screenHeight / 6;
        g.drawString(getString(TEXT_TITLE + (menuId == MENU_MAIN ? 0 : menuId == 14 ? 1 : menuId == 16 ? 2
                : menuId == 17 ? 3 : 4)), w >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += font.getHeight() * 2;
        g.setFont(GameState.fonts[3]);
        if (menuId == 14 && GameState.player != null) {
            Camera c = GameState.player;
            g.drawString(getString(TEXT_SCORE) + " " + c.score + "  " + getString(Camera.levelTable[c.level][1]),
                    w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += GameState.fonts[3].getHeight();
            for (int slot = 0; slot < Camera.upgradeTable.length; slot++) {
                if (c.isLevelUnlocked(slot)) {
                    g.drawString(getString(Camera.upgradeTable[slot][0]) + " " + c.getLevelPercent(slot, 0) + "%",
                            w >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    y += GameState.fonts[3].getHeight();
                }
            }
            y += font.getHeight();
        }
        g.setFont(font);
        for (int i = 0; i < menuItems.size(); i++) {
            int item = ((Integer) menuItems.elementAt(i)).intValue();
            String label = getString(ITEM_TEXT + item);
            if (item == ITEM_DIFFICULTY) {
                label += ": " + getString(TEXT_DIFFICULTY + GameState.difficulty);
            } else if (item == ITEM_VIBRATION || item == ITEM_SOUND) {
                label += ": " + getString(isEnabled(item == ITEM_SOUND ? OPTION_SOUND : OPTION_VIBRATION) ? TEXT_ON : TEXT_OFF);
            }
            g.setColor(GameState.palette[i == menuIndex ? 2 : 1]);
            g.drawString(label, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 4;
        }
    }
}
