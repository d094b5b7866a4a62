/*
 * Crosses level 0's checkpoint at x 430 with known energy and kills, then loses all energy and
 * retries. The retry must restore the place, energy, score and counters saved at the checkpoint.
 * Enemies killed before the checkpoint stay dead, and the ones killed after it come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest {

    @Test
    public void retryingAfterTheCheckpointRestoresItsPlaceValuesAndDeadEnemies() throws Exception {
        Phone.playLevel0();
        Phone.walk(Phone.RIGHT, 60);
        Phone.defeat(20);
        GameCanvas.energy = 40;
        GameCanvas.player.moveTo(430, 180);
        Phone.frame();
        assertEquals("Checkpoint", GameCanvas.message);
        // A nonzero byte 15 shows that the checkpoint reached the save data.
        assertTrue(GameCanvas.saveData[15] != 0);

        Phone.defeat(21);
        assertEquals(2, GameCanvas.statCounters[0]);
        GameCanvas.energy = 8;
        // Touches the elite guard while holding 8 energy, one touch's cost, so the game-over state
        // 13 follows; the loop gives up after 25 frames.
        GameCanvas.player.moveTo(GameCanvas.findActorById(22).posX, 180);
        for (int i = 0; i < 25 && GameCanvas.state == 8; i++) {
            Phone.frame();
        }
        assertEquals(13, GameCanvas.state);
        Phone.press(Phone.SOFT_LEFT);

        assertEquals(8, GameCanvas.state);
        assertEquals(430, GameCanvas.player.posX);
        assertEquals(40, GameCanvas.energy);
        assertEquals(80, GameCanvas.energyMax);
        assertEquals("points kept", 10, GameCanvas.pendingScore);
        assertEquals("kills as saved", 1, GameCanvas.statCounters[0]);
        assertEquals(1, GameCanvas.statCounters[1]);
        assertEquals("killed before the checkpoint stays dead", null, GameCanvas.findActorById(20));
        assertTrue("killed after it is back", GameCanvas.findActorById(21) != null);
        Phone.frame();
        assertEquals("the checkpoint does not fire again", null, GameCanvas.message);
    }
}
