import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: level scripts, their waits and what releases them. */
public class ScriptTest extends GameTestBase {

    @Test
    public void tutorialOfTheFirstLevelWaitsForEachAction() throws Exception {
        GameState.gameMode = 1;
        GameState.player = null;
        GameState.loadLevel(0);
        Camera c = GameState.player;
        assertTrue("title, wipe, craft flown in", tickUntil(() -> c.mode == 0 && c.posY > 0 && c.soundEnabled, 1500));
        ticks(100);
        assertTrue("waits for a move", c.soundEnabled);
        Input.current = Input.KEY_LEFT;
        ticks(2);
        Input.current = Input.KEY_FIRE;
        ticks(30);
        Input.current = 0;
        assertEquals("then for the dash", 11, GameState.state);
        assertTrue(c.soundEnabled);
        press(Input.KEY_LEFT);
        press(Input.KEY_LEFT);
        assertTrue(tickUntil(() -> GameState.state == 12, 100));
        assertFalse(c.soundEnabled);
    }

    @Test
    public void dialogsWaitForTheFireKeyNotForAnEntity() throws Exception {
        GameState.gameMode = 1;
        GameState.loadLevel(4);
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
        AdMidlet.images[199] = null;
        AdMidlet.images[61] = null;
        for (int id = 0; id < 18; id++) {
            ScriptRunner.preloadScript(id);
        }
        assertNotNull(AdMidlet.images[199]);
        assertNotNull(AdMidlet.images[61]);
    }

    @Test
    public void everyLevelIntroRunsToItsEnd() throws Exception {
        GameState.gameMode = 1;
        for (int n = 0; n < 12; n++) {
            GameState.player = null;
            GameState.loadLevel(n);
            final int level = n;
            assertTrue("intro of level " + n, tickUntil(() -> {
                int f = GameState.frameCount;
                Input.current = f % 40 < 20 ? Input.KEY_LEFT : Input.KEY_FIRE;
                Input.pressed |= f % 40 == 30 || f % 40 == 33 ? Input.KEY_LEFT : f % 40 == 0 ? Input.KEY_FIRE | Input.KEY_NEXT : 0;
                return GameState.state != 11 || GameState.levelIndex != level;
            }, 3000));
        }
        Input.current = 0;
    }

    @Test
    public void spawnScriptsRunInPlayToTheirEnd() throws Exception {
        int[] scripts = {5, 6, 17};
        for (int i = 0; i < scripts.length; i++) {
            play(1, 8);
            GameState.setState(14);
            ScriptRunner.startScript(scripts[i], false);
            assertTrue("script " + scripts[i], tickUntil(() -> GameState.state == 13, 300));
        }
    }
}
