/*
 * Drives the boss level through game ticks. startFortress loads level 3 and waits for state 13,
 * wear takes the same share from every Turret, and watch ticks while noting which hostile effect
 * types appear. The tests wear the boss down stage by stage and check states, attacks, the
 * companion, linked parts, the health percentage and when a part's animation restarts.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The boss with its parts, attack entries, specials and companion. */
public class BossTest extends GameTestBase {

    static Vector parts() {
        Vector v = new Vector();
        for (int i = 0; i < GameState.spriteList.size(); i++) {
            if (GameState.spriteList.elementAt(i) instanceof Turret) {
                v.addElement(GameState.spriteList.elementAt(i));
            }
        }
        return v;
    }

    /** Takes the same share of every part's hit points. */
    static void wear(int percent) {
        Vector v = parts();
        for (int i = 0; i < v.size(); i++) {
            Turret t = (Turret) v.elementAt(i);
            // Clamped at 0: with maxHp 200 and 35%, 70 is taken, so 100 becomes 30 and 50 becomes
            // 0.
            t.hp = Math.max(0, t.hp - t.maxHp * percent / 100);
        }
    }

    /** Whether watch saw a radial shot of the second burst, which starts at 5°. */
    static boolean offsetBurst;

    /** Ticks n times keeping the craft whole; returns the effect types the boss's side fired. */
    static boolean[] watch(int n) {
        boolean[] seen = new boolean[32];
        for (int i = 0; i < n; i++) {
            GameState.player.setProperty(0, 100);
            frame();
            for (int j = 0; j < GameState.spriteList.size(); j++) {
                Object o = GameState.spriteList.elementAt(j);
                if (o instanceof Effect && ((Effect) o).hostile) {
                    seen[((Effect) o).effectType] = true;
                    // orientation % 25 == 5 matches radials at 5, 30, 55 and so on; the static
                    // flag is reset only by the test that reads it.
                    offsetBurst |= ((Effect) o).effectType == 9 && ((Effect) o).orientation % 25 == 5;
                }
            }
        }
        return seen;
    }

    /** The campaign's boss level, from its intro (which brings the boss) into play. */
    static void startFortress() throws Exception {
        GameState.gameMode = 1;
        GameState.player = null;
        GameState.loadLevel(3);
        // The intro runs until state 13, which the tests treat as play, for at most 1500 ticks.
        assertTrue(tickUntil(() -> GameState.state == 13, 1500));
    }

    @Test
    public void bossFightFromIntroToDefeat() throws Exception {
        startFortress();
        AdMidlet.noDamage = true; // the fight waits on the boss, so no hit may end it first
        Enemy boss = GameState.boss;
        assertTrue(boss.engaged);
        assertEquals(6, parts().size());
        // Six parts at the start, and effect type 3 is seen within 300 ticks.
        assertTrue(watch(300)[3]);
        wear(35);
        // Taking 35% moves the boss to its next entry: state 14 while that entry's script runs,
        // then 13 again.
        assertTrue("entry 1 starts its script", tickUntil(() -> GameState.state == 14, 400));
        assertTrue(tickUntil(() -> GameState.state == 13, 200));
        assertTrue("entry 1: fans only", watch(1500)[8]);
        wear(35);
        assertTrue(tickUntil(() -> GameState.state == 14, 400));
        assertNotNull(boss.companion);
        assertTrue(tickUntil(() -> GameState.state == 13, 200));
        assertTrue("entry 2 enters and launches drones", tickUntil(() -> Shape.count > 0, 400));
        wear(100);
        // With every part at 0 the companion turns active; at 0 hit points its update counts
        // boss.stateTimer down, which ends that state, and the fight reaches 15 with the boss
        // disengaged.
        assertTrue("with the parts down the companion comes", tickUntil(() -> boss.companion.active, 600));
        boss.companion.hitPoints = 0;
        assertTrue(tickUntil(() -> GameState.state == 15, 100));
        assertFalse(boss.engaged);
    }

    @Test
    public void specialsFollowTheirEntryWeights() throws Exception {
        startFortress();
        wear(35);
        assertTrue(tickUntil(() -> GameState.state == 14, 400) && tickUntil(() -> GameState.state == 13, 200));
        boolean[] seen = watch(1500);
        assertTrue(seen[8]);
        // Entry 1 fires fans (type 8) only, so bombs (7) and radials (9) must not appear.
        assertFalse(seen[7] || seen[9]);
        wear(35);
        assertTrue(tickUntil(() -> GameState.state == 14, 400) && tickUntil(() -> GameState.state == 13, 200));
        offsetBurst = false;
        seen = watch(3000);
        // After the second wear, both bombs and radials must appear within 3000 ticks; the message
        // reports what was seen.
        assertTrue("bomb " + seen[7] + " radial " + seen[9] + " fan " + seen[8] + " state " + GameState.state + " hp " + GameState.boss.getHealthPercent(), seen[7] && seen[9]);
        assertTrue("special 9 fires its second radial burst", offsetBurst);
    }

    /** Whether a part takes a standing shot of the craft's side on the middle of its box. */
    static boolean takesHit(Turret t) {
        Enemy boss = GameState.boss;
        int hp = t.hp;
        for (int i = 0; i < 20 && t.hp == hp; i++) {
            // Pins the boss on each try so the part stays in view; 3840 is 120 px at 32 units per
            // pixel, half of a 240-pixel width.
            boss.posX = GameState.cameraX + 3840;
            boss.posY = GameState.cameraY + 6000;
            t.updateLogic();
            // Converts the middle of the part's screen box to world units: x is (left+right)/2 px
            // times 32, and since world y grows upward y is screenHeight minus (top+bottom)/2,
            // times 32.
            Effect.spawn(GameState.cameraX + ((t.left + t.right) << 9) / 32,
                    GameState.cameraY + ((GameState.screenHeight << 1) - t.top - t.bottom << 9) / 32, 0, null, 0, 1, 0, 0,
                    60, null, false, null);
            frame();
        }
        // True once any of the up to 20 tries lowered the part's hit points.
        return t.hp < hp;
    }

    @Test
    public void linkedPartsAndTheHealthSum() throws Exception {
        play(1, 3);
        // Game mode 3 is set for this test and put back to 1 at its end.
        GameState.gameMode = 3;
        Vector v = parts();
        Turret left = (Turret) v.elementAt(0), right = (Turret) v.elementAt(1), core = (Turret) v.elementAt(2);
        assertTrue(takesHit(left));
        left.hp = 0;
        // With the left part down but the right one alive, the core takes no hit.
        assertFalse("linked to a living part", takesHit(core));
        right.hp = 0;
        assertTrue(takesHit(core));
        core.hp = 1;
        assertEquals("a living boss shows at least 1%", 1, GameState.boss.getHealthPercent());
        core.hp = 0;
        assertEquals(0, GameState.boss.getHealthPercent());
        GameState.gameMode = 1;
    }

    @Test
    public void aPartsAnimationStartsOverAtEachVolley() throws Exception {
        startFortress();
        Turret part = null;
        for (int i = 0; i < parts().size(); i++) {
            // Keeps the last part of type 2.
            if (((Turret) parts().elementAt(i)).type == 2) {
                part = (Turret) parts().elementAt(i);
            }
        }
        int starts = 0;
        boolean playing = false;
        for (int i = 0; i < 300; i++) {
            watch(1);
            boolean now = part.animation != null && !part.animation.isFinished();
            // Counts ticks where the animation plays but did not on the tick before; three starts
            // in 300 ticks show it restarts at each volley.
            starts += now && !playing ? 1 : 0;
            playing = now;
        }
        assertTrue("played at " + starts + " volleys", starts >= 3);
    }
}
