/*
 * Tests of a level's goals and what follows its end: kills and timers that win, lost energy and
 * escapes that lose, blocked firing, scripted sequences, the boss rush and the endless mode. Most
 * tests load a level with play, then run frames while killUnits or survive clear the screen and
 * keep the craft whole. They stop when GameState.state reaches the value under test; the tests use
 * 15 for a win and 16 for a loss. After either, the state turns to 10, and AdMidlet.menuId tells
 * which menu came up.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The level, its goals, and the menus that follow a won or lost level. */
public class LevelTest extends GameTestBase {

    /** Shoots down every unit on the screen through the units' own hit handling. */
    static void killUnits() {
        // The walk runs from the end, so indices still to visit stay valid if a hit takes an entry
        // out of the list.
        for (int i = GameState.spriteList.size() - 1; i >= 0; i--) {
            Object o = GameState.spriteList.elementAt(i);
            if (o instanceof Shape && ((Shape) o).alive) {
                ((Shape) o).setProperty(0, 0);
                ((Shape) o).onCollide(GameState.player);
            }
        }
    }

    @Test
    public void wonLevelLeadsThroughTheResultMenuToTheNext() throws Exception {
        play(1, 0);
        // Units are shot down every frame, for up to 3000 frames, until the level is won.
        assertTrue(tickUntil(() -> {
            killUnits();
            return GameState.state == 15;
        }, 3000));
        assertTrue(GameState.player.score >= 10);
        assertTrue(tickUntil(() -> GameState.state == 10, 400));
        assertEquals(14, AdMidlet.menuId);
        // The empty press lets the result menu run one frame before fire accepts it, which loads
        // level index 1 (type 2).
        press(0);
        press(Input.KEY_FIRE);
        assertEquals(1, GameState.levelIndex);
        assertEquals(2, GameState.level.getType());
    }

    /** Keeps the craft whole while a timed level runs. */
    private static boolean survive(int state) {
        // Full health every frame rules out a loss through energy, so only the goal can end the
        // level.
        GameState.player.setProperty(0, 100);
        killUnits();
        return GameState.state == state;
    }

    @Test
    public void timedGoalsAreWonByLastingAndTypesTwoAndFourLostWithoutEnergy() throws Exception {
        // Levels 5 and 8 are won just by lasting, within 2000 frames each.
        int[] levels = {5, 8};
        for (int i = 0; i < levels.length; i++) {
            play(1, levels[i]);
            assertTrue("level " + levels[i], tickUntil(() -> survive(15), 2000));
        }
        play(1, 5);
        // Health set to 1 is enough to lose level 5 on the next tick.
        GameState.player.setProperty(0, 1);
        ticks(1);
        assertEquals("0% is out of energy", 16, GameState.state);
        play(1, 1);
        Camera c = GameState.player;
        c.setProperty(0, 5);
        // A hostile shot spawned on the craft, with health at 5, destroys it within two ticks. The
        // lost campaign then clears the player.
        Effect.spawn(c.posX, c.posY, 3, null, 0, 100, 0, 0, 40, null, true, null);
        ticks(2);
        assertEquals(16, GameState.state);
        assertFalse("a craft destroyed by a hit is hidden", c.visible);
        assertTrue(tickUntil(() -> GameState.state == 10, 400));
        assertEquals("a lost campaign is over", 17, AdMidlet.menuId);
        assertNull(GameState.player);
    }

    @Test
    public void raceGoalsCountKillsAgainstEscapesAndTheEscapeBarFillsAtTheLoss() throws Exception {
        play(1, 2);
        // Eight kills win level 2. Seven escapes leave the bar under 100, and the eighth fills it
        // and loses the level.
        for (int k = 0; k < 8; k++) {
            GameState.level.advanceProgress();
        }
        assertTrue(tickUntil(() -> survive(15), 400));
        play(1, 2);
        for (int k = 0; k < 7; k++) {
            GameState.level.advanceSecondary();
        }
        assertTrue(GameState.level.getSecondaryPercent() < 100);
        GameState.level.advanceSecondary();
        assertEquals(100, GameState.level.getSecondaryPercent());
        assertTrue(tickUntil(() -> survive(16), 10));
    }

    @Test
    public void firingIsBlockedInTypesEightAndTen() throws Exception {
        // With fire held for three frames, only level 9 of the three leaves player shots (type 0).
        int[] levels = {8, 9, 10};
        boolean[] fires = {false, true, false};
        for (int i = 0; i < levels.length; i++) {
            play(1, levels[i]);
            Input.current = Input.KEY_FIRE;
            ticks(3);
            Input.current = 0;
            assertEquals("level " + levels[i], fires[i], effects(0) > 0);
        }
    }

    @Test
    public void sequenceEndsLeadToTheNextLevelOrTheEndScreen() throws Exception {
        GameState.gameMode = 1;
        GameState.loadLevel(4);
        // Level 4's intro cannot be skipped, so fire is pressed every frame to get through it to
        // level 5. Level 11's sequence ends on menu 35 instead of another level.
        assertFalse(GameState.level.canSkipIntro());
        assertTrue(tickUntil(() -> {
            Input.pressed |= Input.KEY_FIRE;
            return GameState.levelIndex == 5;
        }, 3000));
        GameState.loadLevel(11);
        assertTrue(tickUntil(() -> {
            Input.pressed |= Input.KEY_FIRE;
            return GameState.state == 10;
        }, 3000));
        assertEquals(35, AdMidlet.menuId);
    }

    @Test
    public void bossRushMovesOnToTheNextBossWithAnUpgrade() throws Exception {
        // In the boss rush every Turret's hp is set to 0. The test then waits, still in state 13,
        // for the boss to change to Enemy.enemies[1].
        play(3, 0);
        Enemy first = GameState.boss;
        int upgrades = 0;
        for (int k = 0; k < 7; k++) {
            upgrades += GameState.player.upgradeLevels[k];
        }
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            if (GameState.spriteList.elementAt(i) instanceof Turret) {
                ((Turret) GameState.spriteList.elementAt(i)).hp = 0;
            }
        }
        assertTrue(tickUntil(() -> survive(13) && GameState.boss != first, 400));
        assertSame(Enemy.enemies[1], GameState.boss);
        assertTrue(GameState.boss.engaged);
        // The sum of the seven upgrade entries must rise by exactly one.
        int after = 0;
        for (int k = 0; k < 7; k++) {
            after += GameState.player.upgradeLevels[k];
        }
        assertEquals(upgrades + 1, after);
    }

    @Test
    public void endlessSpawnsMoreKindsAsTheScoreGrows() throws Exception {
        play(2, 0);
        // Endless mode loads level type 16.
        assertEquals(16, GameState.level.getType());
        boolean[] seen = new boolean[15];
        // With a score of 100, 600 frames must show both a shape with spriteId 13 (seen[0]) and a
        // shape with any other id (seen[1]).
        GameState.player.score = 100;
        for (int i = 0; i < 600; i++) {
            survive(13);
            frame();
            for (int j = 0; j < GameState.spriteList.size(); j++) {
                Object o = GameState.spriteList.elementAt(j);
                if (o instanceof Shape) {
                    seen[((Shape) o).spriteId == 13 ? 0 : 1] = true;
                }
            }
        }
        assertTrue(seen[0] && seen[1]);
    }
}
