/*
 * Tests of enemy units (Shape) and shots (Effect). Units enter, move and fire; shots hit only the
 * other side; delayed shots wait before they move or hit; homing shots turn; and Shape.count
 * follows units as they are killed or escape. The helpers count hostile damaging shots and the
 * shapes in spriteList. shotAt spawns a still shot of one side on an entity, so a single tick
 * decides the hit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemy units and shots. */
public class UnitsTest extends GameTestBase {

    private static int hostileShots() {
        int n = 0;
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            Object o = GameState.spriteList.elementAt(i);
            // Only hostile effects with damage above 0 count as shots.
            n += o instanceof Effect && ((Effect) o).hostile && ((Effect) o).damage > 0 ? 1 : 0;
        }
        return n;
    }

    private static int shapesInWorld() {
        int n = 0;
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            n += GameState.spriteList.elementAt(i) instanceof Shape ? 1 : 0;
        }
        return n;
    }

    /** A shot of the given side at the entity's place, standing still. */
    private static Effect shotAt(Entity e, boolean hostile) {
        // Type 3 is used for hostile shots and type 0 for the craft's.
        return Effect.spawn(e.posX, e.posY, hostile ? 3 : 0, null, 0, 1, 0, 0, 40, null, hostile, null);
    }

    @Test
    public void levelUnitsComeFireAndAreShotDown() throws Exception {
        play(1, 0);
        // The test waits for the first unit, then for its first hostile shot; by then the unit
        // must have moved.
        assertTrue(tickUntil(() -> Shape.count > 0 && first(Shape.class) != null, 400));
        Shape unit = (Shape) first(Shape.class);
        int y = unit.posY;
        assertTrue(tickUntil(() -> hostileShots() > 0, 1500));
        assertTrue(unit.posY != y);
        assertTrue(tickUntil(() -> first(Shape.class) != null && ((Shape) first(Shape.class)).visible, 400));
        Shape target = (Shape) first(Shape.class);
        int score = GameState.player.score;
        // moveLimit 0 and health 10 keep the target in place and let one friendly shot destroy it.
        // The count must then match the shapes still in spriteList, and the kill adds to the
        // score.
        target.moveLimit = 0;
        target.setProperty(0, 10);
        shotAt(target, false);
        ticks(1);
        assertFalse(target.alive);
        assertEquals(shapesInWorld(), Shape.count);
        assertTrue(GameState.player.score > score);
    }

    @Test
    public void shotsHitOnlyTheOtherSide() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        Shape unit = Shape.spawnShape(256, 1, 180, 0, 45);
        unit.moveLimit = 0;
        // A hostile shot on a unit and a friendly shot on the craft pass through without effect.
        Effect own = shotAt(unit, true), friendly = shotAt(c, false);
        ticks(1);
        assertTrue(own.alive && friendly.alive && unit.alive);
        assertEquals(100, c.getHealthPercent());
        Effect hostile = shotAt(c, true);
        Effect mine = shotAt(unit, false);
        unit.setProperty(0, 100);
        ticks(1);
        assertFalse(hostile.alive || mine.alive);
        // The hostile shot costs the craft exactly attribute 0 of effect type 3. The unit, at
        // health 100, survives its hit.
        assertEquals(CraftTest.after(Effect.getAttribute(3, 0)), c.getHealthPercent());
        assertTrue(unit.alive);
    }

    @Test
    public void delaySpeedAndHomingRules() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        // Both shots carry the same delay. For nine ticks neither moves nor hits; by the eleventh,
        // the distant one has moved 160 and the one on the craft has hit.
        Effect late = Effect.spawn(c.posX, c.posY, 3, null, 0, 1, 300, -1, 40, null, true, null);
        Effect slow = Effect.spawn(c.posX + 3000, c.posY, 3, null, 0, 1, 300, -1, 40, null, true, null);
        ticks(9);
        assertEquals("delayed: no move, no hit", c.posY, slow.posY);
        assertEquals(100, c.getHealthPercent());
        ticks(2);
        assertEquals("table speed", c.posY + 160, slow.posY);
        assertFalse(late.alive);
        assertEquals(CraftTest.after(Effect.getAttribute(3, 0)), c.getHealthPercent());
        // The effect named orbiter keeps its posY for five ticks. Once marked dead, it is out of
        // spriteList after the next tick.
        Effect orbiter = Effect.spawn(c.posX, c.posY + 3000, 16, null, 0, 1, 0, -2, 40, null, false, null);
        ticks(5);
        assertEquals(c.posY + 3000, orbiter.posY);
        orbiter.alive = false;
        ticks(1);
        assertFalse(GameState.spriteList.contains(orbiter));
        Effect bomb = Effect.spawn(c.posX + 3000, c.posY + 3000, 7, null, 0, 1, 0, -1, 40, null, true, c);
        ticks(40);
        int want = AdMidlet.angleTo(c.posX - bomb.posX, c.posY - bomb.posY);
        // (want - orientation + 540) % 360 - 180 is the signed turn still needed. For example,
        // want 10 and orientation 350 give 200 % 360 - 180 = 20.
        assertTrue("turned from 0 toward the craft below left", Math.abs((want - bomb.orientation + 540) % 360 - 180) < 60);
    }

    @Test
    public void countFollowsKillsAndEscapesOnce() throws Exception {
        play(1, 8);
        int count = Shape.count;
        // This spawn adds three to the count. Killing one unit and colliding with it again takes
        // off only one.
        Shape unit = Shape.spawnShape(256, 0, 180, 2, 45);
        assertEquals(count + 3, Shape.count);
        unit.setProperty(0, 0);
        unit.onCollide(GameState.player);
        unit.onCollide(GameState.player);
        assertEquals(count + 2, Shape.count);
        Shape leaving = Shape.spawnShape(512, 0, 180, 0, 45);
        // A unit spawned to leave dies by itself. The count returns to where it began once the
        // other units spawned here have gone too.
        assertTrue(tickUntil(() -> !leaving.alive, 300));
        assertTrue(tickUntil(() -> Shape.count == count, 600));
    }
}
