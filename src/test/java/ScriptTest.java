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
        assertTrue(tickUntil(() -> GameState.levelIndex == 5, 100));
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
}
