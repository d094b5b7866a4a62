/*
 * Fights level 0's guards with the keys and checks four-blow kills, the blood effect, alerting by
 * sight and by sound, and the energy cost of touching an enemy. Each test starts a fresh level 0,
 * places the player with moveTo and reads the guard's fields after a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's guards: uid 20 at x 330, uid 21 at x 500, the elite uid 22 at x 700 in the locked
 * room. The test places the player with moveTo, as scripts do, and fights with the keys.
 */
public class EnemyTest {

    /**
     * Blood is an actor of category 12 with kind 0; returns null when no such effect is live.
     */
    private static Actor blood() {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actors[i];
            if (a != null && a.category == 12 && a.kind == 0) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void fourBlowsKillAGuardWhichIsCountedRemovedAndBleeds() throws Exception {
        Phone.playLevel0();
        Actor guard = GameCanvas.findActorById(20);
        // Places the player 20 px to the left of the guard, close enough for blows to land.
        GameCanvas.player.moveTo(guard.posX - 20, 180);
        for (int hit = 1; hit <= 3; hit++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
            // timer holds the blows still needed: 3, 2, then 1 after the third.
            assertEquals(4 - hit, guard.timer);
        }
        assertEquals("the first blow alerted it", 1, guard.phase);
        assertSame(guard, GameCanvas.findActorById(20));
        assertNull(blood());
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.statCounters[0]);
        assertNull("removed from the level", GameCanvas.findActorById(20));
        assertTrue("HAS-BLOOD 1 leaves a blood effect", blood() != null);
        Phone.frames(8);
        assertNull("the effect expires", blood());
    }

    @Test
    public void aGuardThatSeesThePlayerComesToArmsLengthSoAFaceToFaceFightCostsNoEnergy() throws Exception {
        Phone.playLevel0();
        Actor guard = GameCanvas.findActorById(20);
        // Places the player 60 px to the right; pressing left turns the player to face the guard,
        // which sees the player and approaches during the 30 frames.
        GameCanvas.player.moveTo(guard.posX + 60, 180);
        Phone.press(Phone.LEFT);
        int energy = GameCanvas.energy;
        Phone.frames(30);
        assertEquals("it saw the player in front", 1, guard.phase);
        for (int hit = 0; hit < 4; hit++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
        assertNull("defeated", GameCanvas.findActorById(20));
        // Energy was read after turning, so the approach and the four blows together cost nothing.
        assertEquals("19 guards a run: a fight may cost none", energy, GameCanvas.energy);
    }

    @Test
    public void aGuardHearsAnAttackWithinRangeAndTurnsAlerted() throws Exception {
        Phone.playLevel0();
        Actor near = GameCanvas.findActorById(21);
        Actor far = GameCanvas.findActorById(20);
        // At x 640, guard 21 at x 500 is 140 px away and guard 20 at x 330 is 310 px away, so
        // hearing reaches 140 but not 310.
        GameCanvas.player.moveTo(640, 180);
        Phone.press(Phone.LEFT);
        // statCounters[3] counts the times the player was spotted.
        int spotted = GameCanvas.statCounters[3];
        assertEquals(0, near.phase);
        Phone.press(Phone.FIRE);
        assertEquals(1, near.phase);
        assertEquals("counted as a time spotted", spotted + 1, GameCanvas.statCounters[3]);
        assertEquals("out of hearing range", 0, far.phase);
    }

    @Test
    public void touchingAnEnemyCostsEnergyOncePerSafeTime() throws Exception {
        Phone.playLevel0();
        Actor guard = GameCanvas.findActorById(21);
        int energy = GameCanvas.energy;
        GameCanvas.player.moveTo(guard.posX, 180);
        Phone.frame();
        assertEquals(energy - 8, GameCanvas.energy);
        // The first touch costs 8; the 18 frames after it bring no further loss, and moving onto
        // the guard again costs another 8 within 3 frames.
        Phone.frames(18);
        assertEquals("safe for a while", energy - 8, GameCanvas.energy);
        GameCanvas.player.moveTo(guard.posX, 180);
        Phone.frames(3);
        assertEquals(energy - 16, GameCanvas.energy);
    }
}
