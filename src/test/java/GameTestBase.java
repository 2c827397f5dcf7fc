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

    /** Runs the loop for n ticks. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameState.tick();
        }
    }

    /** Presses a key for one tick (the edge) and releases it. */
    static void press(int key) {
        Input.pressed |= key;
        GameState.tick();
    }

    /** Ticks until the condition holds or max ticks pass; returns whether it held. */
    static boolean tickUntil(java.util.concurrent.Callable<Boolean> condition, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (condition.call()) {
                return true;
            }
            GameState.tick();
        }
        return condition.call();
    }
}
