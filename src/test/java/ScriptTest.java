/*
 * Tests of the level scripts run by ScriptRunner. They cover the tutorial and dialog waits that
 * hold a level until the player acts, preloading of images named by script operands, reading
 * scripts from a stream, and the intros and spawn scripts of every level. Several tests start an
 * intro with loadLevel, without the base class's skip, and feed keys frame by frame; playIntro
 * does this with a fixed 40-frame key pattern. One test swaps ScriptRunner's private script table
 * through reflection and puts the shipped table back in a finally block, so later tests still run
 * the real scripts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Level scripts, their waits and what releases them. */
public class ScriptTest extends GameTestBase {

    @Test
    public void tutorialOfTheFirstLevelWaitsForEachAction() throws Exception {
        GameState.gameMode = 1;
        GameState.player = null;
        GameState.loadLevel(0);
        Camera c = GameState.player;
        // With no skip, the intro runs. The craft gets up to 1500 frames to reach mode 0 above
        // posY 0 and be frozen by the tutorial.
        assertTrue("title, wipe, craft flown in", tickUntil(() -> c.mode == 0 && c.posY > 0 && c.frozen, 1500));
        ticks(100);
        assertTrue("waits for a move", c.frozen);
        // A move, then fire held for 30 frames, passes the first two waits. The tutorial stays in
        // state 11 with the craft frozen until two left edges make a dash.
        Input.current = Input.KEY_LEFT;
        ticks(2);
        Input.current = Input.KEY_FIRE;
        ticks(30);
        Input.current = 0;
        assertEquals("then for the dash", 11, GameState.state);
        assertTrue(c.frozen);
        press(Input.KEY_LEFT);
        press(Input.KEY_LEFT);
        assertTrue(tickUntil(() -> GameState.state == 12, 100));
        assertFalse(c.frozen);
    }

    @Test
    public void dialogsWaitForTheFireKeyNotForAnEntity() throws Exception {
        GameState.gameMode = 1;
        GameState.loadLevel(4);
        // After 400 frames, releasing wait 6 for the player does not end level 4. Each of the two
        // dialogs needs its own fire press.
        ticks(400);
        ScriptRunner.releaseWait(6, GameState.player);
        ticks(100);
        assertEquals(4, GameState.levelIndex);
        press(Input.KEY_FIRE);
        ticks(100);
        assertEquals("the second dialog waits", 4, GameState.levelIndex);
        press(Input.KEY_FIRE);
        assertTrue(tickUntil(() -> GameState.levelIndex == 5, 400));
    }

    @Test
    public void preloadStepsOverEveryOperand() throws Exception {
        // Both image slots are emptied first, so they are non-null afterwards only if preloading
        // the 18 scripts loaded them again.
        AdMidlet.images[199] = null;
        AdMidlet.images[61] = null;
        for (int id = 0; id < 18; id++) {
            ScriptRunner.preloadScript(id);
        }
        assertNotNull(AdMidlet.images[199]);
        assertNotNull(AdMidlet.images[61]);
    }

    /**
     * Scripts of a map stream that hands over one byte a read: read whole, preloaded over the
     * operands of ops 49 and 22 (a 9 taken for an op reads past the end), and op 36 run.
     */
    @Test
    public void scriptsAreReadWholePreloadedAndRunOperandByOperand() throws Exception {
        byte[][] code = {{36, 3, 0}, {49, 1, 9}, {22, 0, 0, 9}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream holds a short count, two shorts 0 and 1, and a byte count. Each script
        // follows as a short length and then its bytes.
        out.writeShort(code.length);
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(code.length);
        for (byte[] c : code) {
            out.writeShort(c.length);
            out.write(c);
        }
        play(1, 1);
        // ScriptRunner keeps the shipped scripts private and loads only while it holds none.
        Field scripts = ScriptRunner.class.getDeclaredField("scripts");
        scripts.setAccessible(true);
        Object shipped = scripts.get(null);
        try {
            scripts.set(null, null);
            // The overridden read hands over at most one byte per call. loadScripts therefore gets
            // each script whole only if it keeps reading until the script's length is filled.
            ScriptRunner.loadScripts(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 1));
                }
            }));
            assertArrayEquals(code, (byte[][]) scripts.get(null));
            ScriptRunner.preloadScript(1);
            ScriptRunner.preloadScript(2);
            // Flags are cleared before op 36 runs, so any bit it set would show.
            GameState.flags = 0;
            ScriptRunner.startScript(0, true);
            assertEquals("op 36 off leaves a clear flag clear", 0, GameState.flags);
        } finally {
            scripts.set(null, shipped);
        }
    }

    /** Plays a campaign level's intro with moves, fire, dashes and slot changes; true when it ended. */
    static boolean playIntro(int level) throws Exception {
        GameState.gameMode = 1;
        GameState.player = null;
        GameState.loadLevel(level);
        boolean ended = tickUntil(() -> {
            // One cycle is 40 frames. Left is held on frames 0 to 19 and fire on 20 to 39. Left is
            // pressed at 30 and 33 for a dash, and fire with next at 0. For example, frame 73 is
            // 33 in the cycle: fire held, left pressed.
            int f = GameState.frameCount;
            Input.current = f % 40 < 20 ? Input.KEY_LEFT : Input.KEY_FIRE;
            Input.pressed |= f % 40 == 30 || f % 40 == 33 ? Input.KEY_LEFT : f % 40 == 0 ? Input.KEY_FIRE | Input.KEY_NEXT : 0;
            // The intro counts as ended once the state leaves 11 or another level has loaded.
            return GameState.state != 11 || GameState.levelIndex != level;
        }, 3000);
        Input.current = 0;
        return ended;
    }

    @Test
    public void everyLevelIntroRunsToItsEnd() throws Exception {
        // Levels 0 to 11 are each played through playIntro.
        for (int n = 0; n < 12; n++) {
            assertTrue("intro of level " + n, playIntro(n));
        }
    }

    @Test
    public void sectorThreeIntroShowsItsHintWhileTheHudIsHidden() throws Exception {
        GameState.gameMode = 1;
        GameState.loadLevel(2);
        // The hint has come up once busyTimer runs, while the game is still in state 11 with phase
        // 0.
        assertTrue(tickUntil(() -> GameState.busyTimer > 0, 1500));
        assertEquals(11, GameState.state);
        assertEquals(0, GameState.phase);
    }

    /** Script 16: the carried laser escort, and a prop given an animation (op 75) and a draw offset (op 76). */
    @Test
    public void sectorFourIntroCarriesTheLaserEscortAndDressesAProp() throws Exception {
        assertTrue(playIntro(5));
        Camera c = GameState.player;
        Popup laser = c.getCarried();
        assertEquals(2, Shape.getAttribute(laser.typeId, 1));
        assertTrue("the beam is drawn from behind the craft", laser.posY < c.posY && laser.mode >= 8 && laser.animation == null);
        Prop dressed = null;
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            Object o = GameState.spriteList.elementAt(i);
            // The prop dressed by op 76 is found by its offset of 12 * 32; the last match is kept.
            if (o instanceof Prop && ((Prop) o).drawOffsetX == 12 * 32) {
                dressed = (Prop) o;
            }
        }
        assertEquals(44, dressed.animation.getTargetId());
        boolean riding = false;
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            Object o = GameState.spriteList.elementAt(i);
            riding |= o instanceof Effect && ((Effect) o).link == dressed && ((Effect) o).alive;
        }
        assertTrue("op 77: the linked effect rides on the prop", riding);
    }

    @Test
    public void spawnScriptsRunInPlayToTheirEnd() throws Exception {
        int[] scripts = {5, 6, 17};
        for (int i = 0; i < scripts.length; i++) {
            play(1, 8);
            // Each spawn script starts in state 14 and must bring the game back to state 13 within
            // 300 frames.
            GameState.setState(14);
            ScriptRunner.startScript(scripts[i], false);
            assertTrue("script " + scripts[i], tickUntil(() -> GameState.state == 13, 300));
        }
    }
}
