/*
 * JUnit tests of the player's craft. Each test loads a level through play, then drives it frame by
 * frame: Input.current holds a key down, and press sends a one-frame edge. The tests cover
 * movement and scrolling against the camera, firing, the heat gauge and cooldown, the dash and
 * skills paid from a budget, slot selection, rings, the hit flash, damage scaling and level
 * progress. All tests share the static GameState and the one emulator host, so tests that change
 * difficulty or game mode put them back before they end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The craft in play. */
public class CraftTest extends GameTestBase {

    @Test
    public void craftMovesScrollsFiresAndDashes() throws Exception {
        play(1, 0);
        Camera c = GameState.player;
        // Neither a fatal hit nor a won level may end the run before the dash.
        AdMidlet.noDamage = true;
        // A score far below zero is the part of that guard that keeps the level goal from being
        // met.
        c.score = -100;
        int x = c.posX, y = c.posY;
        Input.current = Input.KEY_RIGHT;
        ticks(120);
        assertTrue(c.posX > x);
        // After right is held for 120 frames, the view has scrolled as far as it goes.
        assertEquals(GameState.getMaxScrollX(), GameState.cameraX);
        Input.current = Input.KEY_LEFT;
        ticks(120);
        // Holding left just as long stops the craft half its width right of the camera's left
        // edge, not beyond it.
        assertEquals("stopped inside the view", GameState.cameraX + c.width / 2, c.posX);
        Input.current = Input.KEY_UP;
        ticks(10);
        // Holding up makes posY grow, so a higher craft has a larger posY.
        assertTrue(c.posY > y);
        Input.current = Input.KEY_FIRE;
        // Type 0 effects are counted before and after fire is held, and the count must grow.
        int shots = effects(0);
        ticks(10);
        assertTrue(c.isAttacking());
        assertTrue(effects(0) > shots);
        assertTrue(c.getGaugePercent() > 0);
        Input.current = Input.KEY_SHOT;
        ticks(2);
        assertTrue(c.getCooldownPercent() < 10);
        Input.current = 0;
        ticks(60);
        // The budget is read after sixty idle frames. Then two left edges in a row start the dash,
        // which costs 10 percentage points of it.
        int budget = c.getBudgetPercent();
        press(Input.KEY_LEFT);
        press(Input.KEY_LEFT);
        assertTrue(c.isBusy());
        assertEquals(budget - 10, c.getBudgetPercent());
    }

    @Test
    public void skillsArePaidFromTheBudgetLessTheCostUpgrade() throws Exception {
        play(1, 0);
        Camera c = GameState.player;
        // Entries 4 and 6 of upgradeLevels at 3, and a budget (property 8) of 30, set up the
        // worked numbers in the messages below.
        c.upgradeLevels[4] = 3;
        c.upgradeLevels[6] = 3;
        c.setProperty(8, 30);
        c.updateBurstSkill();
        assertTrue("40 less 30% is 28, within a budget of 30", c.isBusy());
        // 30 less the 28 paid leaves 2.
        assertEquals(2, c.getBudgetPercent());
        // 200 frames outlast the burst, and it must end with the craft's top still on the screen.
        ticks(200);
        assertFalse(c.isBusy());
        c.syncBounds();
        assertTrue("the fastest burst ends on the screen", c.top >= 0);
        c.setProperty(8, 20);
        c.updateCenterSkill();
        assertFalse("30 less 30% is 21, over a budget of 20", c.isBusy());
        // A skill the budget cannot pay for leaves the budget at 20.
        assertEquals(20, c.getBudgetPercent());
    }

    @Test
    public void overheatStopsFireUntilTheGaugeHasCooled() throws Exception {
        play(1, 9);
        Camera c = GameState.player;
        Input.current = Input.KEY_FIRE;
        // Fire is held until the gauge reads exactly 95. Five more frames must then stop the
        // attack even though fire is still held.
        assertTrue(tickUntil(() -> c.getGaugePercent() == 95, 2000));
        ticks(5);
        assertFalse(c.isAttacking());
        Input.current = 0;
        // With fire released, the gauge must fall back to 0 within 400 frames before fire works
        // again.
        assertTrue(tickUntil(() -> c.getGaugePercent() == 0, 400));
        Input.current = Input.KEY_FIRE;
        ticks(3);
        assertTrue(c.isAttacking());
        Input.current = 0;
    }

    @Test
    public void slotsCycleThroughTheUnlockedOnes() throws Exception {
        play(1, 0);
        Camera c = GameState.player;
        c.setUnlock(2);
        c.setUnlock(5);
        c.setUnlock(0);
        // After slots 2, 5 and 0 are unlocked, the selection stays on 2. Next walks upward through
        // the unlocked slots and wraps from 5 to 0, and previous goes back from 0 to 5.
        assertEquals(2, c.getSelectedSlot());
        press(Input.KEY_NEXT);
        assertEquals(5, c.getSelectedSlot());
        press(Input.KEY_NEXT);
        assertEquals(0, c.getSelectedSlot());
        press(Input.KEY_PREVIOUS);
        assertEquals(5, c.getSelectedSlot());
        // With every unlock cleared, next leaves the selection where it was.
        c.clearFlags();
        press(Input.KEY_NEXT);
        assertEquals(5, c.getSelectedSlot());
    }

    @Test
    public void ringsBurstTheOtherSidesShotsOnlyWhileTheyAreOn() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        for (int i = 0; i < 6; i++) {
            c.performAction(true); // rings, aura and four escorts, one each call, until none is left
        }
        // A hostile shot 4000 units above the craft survives a tick while no ring is on. The same
        // shot spawned once the ring is on is gone after one tick.
        Effect before = Effect.spawn(c.posX, c.posY + 4000, 3, null, 0, 1, 0, 0, 40, null, true, null);
        ticks(1);
        assertTrue(before.alive);
        assertTrue(tickUntil(c::isRingActive, 300));
        Effect during = Effect.spawn(c.posX, c.posY + 4000, 3, null, 0, 1, 0, 0, 40, null, true, null);
        ticks(1);
        assertFalse(during.alive);
    }

    @Test
    public void aHitFlashesTheScreenWhileTheFlashTimerRuns() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        c.onCollide(Shape.spawnShape(256, 0, 180, 0, 45));
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        int[] pixel = new int[1];
        for (int n = 0; n < 2; n++) {
            // frameCount is reset before each paint so both passes paint at the same frame count.
            // The centre pixel, with alpha masked off, must match palette entry 3 right after the
            // hit and no longer match 12 frames later.
            GameState.frameCount = 0;
            GameState.canvas.paint(screen.getGraphics());
            screen.getRGB(pixel, 0, 1, 120, 150, 1, 1);
            assertEquals(n == 0, (pixel[0] & 0xffffff) == GameState.palette[3]);
            ticks(12);
        }
    }

    /** The craft's health percentage after damage from full health. */
    static int after(int damage) {
        // Maximum health is attribute 8 of the shape in column 2 of the craft's level row. Integer
        // division floors: a max of 120 and damage 20 give 10000 / 120 = 83.
        int max = Shape.getAttribute(Camera.levelTable[GameState.player.level][2], 8);
        return (max - damage) * 100 / max;
    }

    @Test
    public void damageGrowsWithDifficultyAndShrinksWithArmour() throws Exception {
        play(1, 0);
        Camera c = GameState.player;
        // A hit of 20 lands as 20, 30 and 30 at difficulties 0 to 2. Each pass restores full
        // health first, so the results don't stack.
        int[] expected = {20, 30, 30};
        for (int d = 0; d < 3; d++) {
            GameState.difficulty = d;
            c.setProperty(0, 100);
            c.takeDamage(20);
            assertEquals(after(expected[d]), c.getHealthPercent());
        }
        GameState.difficulty = 0;
        // Armour level 2 (entry 5) at difficulty 0 cuts the same 20 to 16.
        c.upgradeLevels[5] = 2;
        c.setProperty(0, 100);
        c.takeDamage(20);
        assertEquals(after(16), c.getHealthPercent());
    }

    @Test
    public void progressRaisesTheCraftLevelOneStepInTheCampaign() throws Exception {
        play(1, 0);
        Camera c = GameState.player;
        // A score of 50 is enough for one step in the campaign: level 0 to 1, with leveledUp set.
        c.score = 50;
        c.progressLevel();
        assertEquals(1, c.level);
        assertTrue(c.leveledUp);
        // In game mode 2 the same call from level 0 reaches level 2. Mode 1 is put back for later
        // tests.
        GameState.gameMode = 2;
        c.level = 0;
        c.progress = 0;
        c.progressLevel();
        assertEquals(2, c.level);
        GameState.gameMode = 1;
    }
}
