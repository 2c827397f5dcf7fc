import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: escorts around the craft. */
public class EscortTest extends GameTestBase {

    private static Popup escort() {
        return (Popup) first(Popup.class);
    }

    @Test
    public void powerUpEscortTakesItsSlotFiresAndFallsAway() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        for (int i = 0; i < 3 && escort() == null; i++) {
            c.performAction(true);
        }
        Popup p = escort();
        assertNotNull(p);
        assertEquals(0, p.facing);
        assertTrue("eases into its slot", tickUntil(() -> p.mode == 2, 300));
        assertTrue(p.posX < c.posX);
        Input.current = Input.KEY_FIRE;
        assertTrue("fires while the craft fires", tickUntil(() -> effects(18) > 0, 100));
        Input.current = 0;
        p.setProperty(0, 0);
        ticks(1);
        assertEquals(6, p.mode);
        assertTrue(tickUntil(() -> !p.alive, 300));
        assertNotEquals(p, c.getCarried());
        for (int i = 0; i < 3 && escort() == null; i++) {
            c.performAction(true);
        }
        assertEquals("the freed slot is taken again", 0, escort().facing);
    }

    @Test
    public void slotsAndTheirFallAngles() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        int[] angles = {270, 90, 245, 155};
        Popup[] p = new Popup[4];
        for (int i = 0; i < 4; i++) {
            p[i] = Popup.create(20, true);
            c.addChild(p[i]);
            assertEquals(i, p[i].facing);
        }
        c.removeChild(p[1]);
        assertEquals(1, c.findSlot());
        c.addChild(p[1]);
        assertEquals(4, c.findSlot());
        c.setChildrenAlert(false);
        for (int i = 0; i < 4; i++) {
            assertEquals(6, p[i].mode);
            assertEquals(angles[i], p[i].targetFacing);
        }
    }

    @Test
    public void carriedEscortLeavesTheSlots() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        Popup p = Popup.create(22, false);
        c.addChild(p);
        c.setCarried(p);
        assertEquals(4, p.facing);
        assertEquals(0, c.findSlot());
        assertTrue(tickUntil(() -> p.mode == 9, 300));
    }
}
