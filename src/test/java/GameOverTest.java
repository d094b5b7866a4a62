/*
 * Drains the last energy with a touch in level 0 and checks the game-over screen. There, the left
 * soft key retries, from the start or from the checkpoint, and the right soft key returns to the
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    /**
     * 8 is exactly one touch's cost, so touching guard 21 leaves 0.
     */
    private static void loseLastEnergy() {
        GameCanvas.energy = 8;
        Actor guard = GameCanvas.findActorById(21);
        GameCanvas.player.moveTo(guard.posX, 180);
        Phone.frames(3);
    }

    @Test
    public void energyZeroShowsGameOverLeftSoftRetriesRightSoftReturnsToTheMenu() throws Exception {
        Phone.playLevel0();
        loseLastEnergy();
        assertEquals(13, GameCanvas.state);
        assertEquals(0, GameCanvas.energy);
        assertTrue(Phone.shown, Phone.shown.contains("You were beaten.|"));

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, GameCanvas.state);
        assertEquals(44, GameCanvas.energy);
        assertEquals("back at the start", 30, GameCanvas.player.posX);
        Phone.press(Phone.SOFT_RIGHT);

        // past the checkpoint a retry is counted
        GameCanvas.player.moveTo(430, 180);
        Phone.frames(2);
        loseLastEnergy();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, GameCanvas.state);
        // Only the retry after the checkpoint counts; the first one, before it, left the counter
        // at 0.
        assertEquals("retries counted", 1, GameCanvas.statCounters[1]);

        Phone.press(Phone.SOFT_RIGHT);
        loseLastEnergy();
        assertEquals(13, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
    }
}
