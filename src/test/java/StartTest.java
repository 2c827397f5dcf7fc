import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1 and the start of the game: HG loads its resources, shows the main menu, starts a campaign. */
public class StartTest extends GameTestBase {

    @Test
    public void campaignStartsFromTheMainMenuAndReachesPlay() throws Exception {
        AdMidlet.showScreen(AdMidlet.MENU_MAIN);
        press(0);
        assertEquals(10, GameState.state);
        assertEquals(240, GameState.screenWidth);
        assertEquals("Campaign", AdMidlet.getString(40));
        press(Input.KEY_FIRE);
        assertEquals(1, GameState.gameMode);
        assertEquals(11, GameState.state);
        assertEquals(0, GameState.level.getType());
        assertSame(GameState.player, GameState.spriteList.elementAt(GameState.spriteList.size() - 1));
        press(Input.KEY_SKIP);
        assertEquals(12, GameState.state);
        assertTrue(tickUntil(() -> GameState.state == 13, 300));
        assertTrue(GameState.player.arrived);
    }
}
