/*
 * Tests of the escorts, the Popup entities the craft holds in numbered slots. They check how
 * escorts are summoned, ease into place, fire with the craft, fall away when destroyed or alerted,
 * and free their slot for the next one. Every test loads level 8 through play. Escorts are either
 * summoned with performAction or created with Popup.create and attached with addChild.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Escorts around the craft. */
public class EscortTest extends GameTestBase {

    private static Popup escort() {
        // The first Popup in spriteList, or null when none is in the world.
        return (Popup) first(Popup.class);
    }

    @Test
    public void powerUpEscortTakesItsSlotFiresAndFallsAway() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        // Up to three actions are tried, stopping as soon as an escort appears.
        for (int i = 0; i < 3 && escort() == null; i++) {
            c.performAction(true);
        }
        Popup p = escort();
        assertNotNull(p);
        assertEquals(0, p.slot);
        assertTrue("eases into its slot", tickUntil(() -> p.mode == 2, 300));
        // The escort in slot 0 sits left of the craft.
        assertTrue(p.posX < c.posX);
        Input.current = Input.KEY_FIRE;
        assertTrue("fires while the craft fires", tickUntil(() -> effects(18) > 0, 100));
        Input.current = 0;
        // Zeroing property 0 puts the escort into mode 6 on the next tick. It then dies and is no
        // longer the carried one.
        p.setProperty(0, 0);
        ticks(1);
        assertEquals(6, p.mode);
        assertTrue(tickUntil(() -> !p.alive, 300));
        assertNotEquals(p, c.getCarried());
        for (int i = 0; i < 3 && escort() == null; i++) {
            c.performAction(true);
        }
        assertEquals("the freed slot is taken again", 0, escort().slot);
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
            assertEquals(i, p[i].slot);
        }
        // Removing the escort in slot 1 frees that slot. Once it is back, all four slots are taken
        // and findSlot answers 4.
        c.removeChild(p[1]);
        assertEquals(1, c.findSlot());
        c.addChild(p[1]);
        assertEquals(4, c.findSlot());
        // Clearing the alert sends every escort into mode 6, facing its slot's fall angle: 270,
        // 90, 245 and 155 for slots 0 to 3.
        c.setChildrenAlert(false);
        for (int i = 0; i < 4; i++) {
            assertEquals(6, p[i].mode);
            assertEquals(angles[i], p[i].targetFacing);
        }
    }

    /** The shaking kind (escort 21) is drawn once a frame, at its shake while it shakes. */
    @Test
    public void shakingEscortIsDrawnOnce() throws Exception {
        play(1, 8);
        Popup p = Popup.create(21, true);
        GameState.player.addChild(p);
        Image screen = Image.createImage(240, 320);
        int[] rgb = new int[240 * 320];
        // On a black screen every non-black pixel counts. Over 70 frames the fewest and the most
        // pixels counted must match, so no frame draws the escort at two places.
        int least = Integer.MAX_VALUE, most = 0;
        for (int i = 0; i < 70; i++) {
            frame();
            Graphics g = screen.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            p.paint(g);
            screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            int drawn = 0;
            for (int c : rgb) {
                drawn += (c & 0xffffff) != 0 ? 1 : 0;
            }
            least = Math.min(least, drawn);
            most = Math.max(most, drawn);
        }
        assertTrue(least > 0);
        assertEquals("pixels drawn in each frame", least, most);
    }

    @Test
    public void carriedEscortLeavesTheSlots() throws Exception {
        play(1, 8);
        Camera c = GameState.player;
        Popup p = Popup.create(22, false);
        c.addChild(p);
        // Being carried moves the escort to slot 4, which frees slot 0 again, and the escort goes
        // on to mode 9.
        c.setCarried(p);
        assertEquals(4, p.slot);
        assertEquals(0, c.findSlot());
        assertTrue(tickUntil(() -> p.mode == 9, 300));
    }
}
