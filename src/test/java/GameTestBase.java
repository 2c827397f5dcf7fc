import org.junit.After;
import org.junit.BeforeClass;

/**
 * Starts the game once per test run in MicroEmulator's headless host, then stops its loop so that
 * tests drive the game tick by tick through GameState.tick.
 */
public abstract class GameTestBase {

    @BeforeClass
    public static void startHost() throws Exception {
        if (GameState.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "HG"});
            for (int i = 0; i < 100 && GameState.canvas == null; i++) {
                Thread.sleep(50);
            }
            GameState.canvas.stop();
            Thread.sleep(100);
        }
    }

    /** A test that kept the craft from harm leaves the next one a craft that takes damage. */
    @After
    public void takeDamageAgain() {
        AdMidlet.noDamage = false;
    }

    private static javax.microedition.lcdui.Image screen;

    /** One frame of the loop: a tick and a paint (the level's fades and wipes run in paint). */
    static void frame() {
        GameState.tick();
        if (screen == null) {
            screen = javax.microedition.lcdui.Image.createImage(240, 320);
        }
        GameState.canvas.paint(screen.getGraphics());
    }

    /** Runs the loop for n frames. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses a key for one frame (the edge) and releases it. */
    static void press(int key) {
        Input.pressed |= key;
        frame();
    }

    /** The first entity of a kind in the world, or null. */
    static Object first(Class kind) {
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            if (kind.isInstance(GameState.spriteList.elementAt(i))) {
                return GameState.spriteList.elementAt(i);
            }
        }
        return null;
    }

    /** How many effects of a type are in the world. */
    static int effects(int type) {
        int n = 0;
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            Object o = GameState.spriteList.elementAt(i);
            n += o instanceof Effect && ((Effect) o).effectType == type ? 1 : 0;
        }
        return n;
    }

    /** Loads a level of a game mode, skips its intro and plays until the craft has arrived. */
    static void play(int mode, int index) throws Exception {
        GameState.gameMode = mode;
        GameState.playMode = mode == 1 ? 2 : 1;
        GameState.player = null;
        GameState.loadLevel(index);
        press(Input.KEY_SKIP);
        if (!tickUntil(() -> GameState.state == 13, 600)) {
            throw new AssertionError("no play in level " + index + ", state " + GameState.state);
        }
    }

    /** Ticks until the condition holds or max ticks pass; returns whether it held. */
    static boolean tickUntil(java.util.concurrent.Callable<Boolean> condition, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (condition.call()) {
                return true;
            }
            frame();
        }
        return condition.call();
    }
}
