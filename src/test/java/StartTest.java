/*
 * Tests of the start of the game and its menus, driven through AdMidlet.showScreen and one-frame
 * key presses. They cover starting a campaign from the main menu, moving round the main menu to
 * change its options and game mode, and the game-over and end menus. A press of key 0 gives a
 * newly shown menu one frame before any real key is pressed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start of the game and the menus: HG loads its resources, shows the main menu, starts a campaign. */
public class StartTest extends GameTestBase {

    @Test
    public void campaignStartsFromTheMainMenuAndReachesPlay() throws Exception {
        // Fire on the first item starts a campaign at level type 0, with the player as the last
        // entry in spriteList. A skip then moves to state 12, and play follows.
        AdMidlet.showScreen(AdMidlet.MENU_MAIN);
        press(0);
        assertEquals(10, GameState.state);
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

    private static int item() {
        // menuItems holds Integer ids; the one at menuIndex is the highlighted item.
        return ((Integer) AdMidlet.menuItems.elementAt(AdMidlet.menuIndex)).intValue();
    }

    @Test
    public void mainMenuMovesRoundAndChangesTheOptions() throws Exception {
        AdMidlet.showScreen(AdMidlet.MENU_MAIN);
        press(0);
        // Up from the top wraps round to exit.
        press(Input.KEY_UP);
        assertEquals(AdMidlet.ITEM_EXIT, item());
        press(Input.KEY_UP);
        press(Input.KEY_UP);
        assertEquals(AdMidlet.ITEM_VIBRATION, item());
        boolean vibration = AdMidlet.isEnabled(AdMidlet.OPTION_VIBRATION);
        press(Input.KEY_FIRE);
        assertEquals(!vibration, AdMidlet.isEnabled(AdMidlet.OPTION_VIBRATION));
        press(Input.KEY_UP);
        int difficulty = GameState.difficulty;
        // Difficulty steps right and left modulo 3: from 0, two rights reach 2 and a left goes
        // back to 1.
        press(Input.KEY_RIGHT);
        press(Input.KEY_RIGHT);
        assertEquals((difficulty + 2) % 3, GameState.difficulty);
        press(Input.KEY_LEFT);
        assertEquals((difficulty + 1) % 3, GameState.difficulty);
        press(Input.KEY_DOWN);
        press(Input.KEY_DOWN);
        boolean sound = AdMidlet.isEnabled(AdMidlet.OPTION_SOUND);
        press(Input.KEY_FIRE);
        assertEquals(!sound, AdMidlet.isEnabled(AdMidlet.OPTION_SOUND));
        press(Input.KEY_FIRE);
        press(Input.KEY_UP);
        press(Input.KEY_UP);
        press(Input.KEY_UP);
        press(Input.KEY_FIRE);
        assertEquals("boss rush", 3, GameState.gameMode);
        // Later tests run in the same host and expect difficulty 0.
        GameState.difficulty = 0;
    }

    @Test
    public void gameOverRetriesTheLevelAndTheEndLeadsBackToTheMainMenu() throws Exception {
        play(2, 0);
        // Health 0 in endless mode leads to menu 16 with the craft kept, and fire restarts level
        // type 16.
        GameState.player.setProperty(0, 0);
        assertTrue(tickUntil(() -> GameState.state == 10, 400));
        assertEquals(16, AdMidlet.menuId);
        assertNotNull("the endless craft is kept for a retry", GameState.player);
        press(Input.KEY_FIRE);
        assertEquals(11, GameState.state);
        assertEquals(16, GameState.level.getType());
        // Screen 35 holds a single item, and fire on it returns to the main menu.
        AdMidlet.showScreen(35);
        press(0);
        assertEquals(1, AdMidlet.menuItems.size());
        press(Input.KEY_FIRE);
        assertEquals(AdMidlet.MENU_MAIN, AdMidlet.menuId);
        assertEquals(10, GameState.state);
    }
}
