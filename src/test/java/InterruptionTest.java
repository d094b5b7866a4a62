/*
 * Hides and shows the canvas during level 1 and checks that play goes to the pause state 14 with
 * only the remaining time kept. It also checks that a hide during the retry's opening dialog
 * leaves the restarted minute whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {

    @Test
    public void hidingDuringPlayOrADialogKeepsTheRemainingTimeAndSendsGameplayToThePause() throws Exception {
        Phone.playLevel(1);
        assertTrue("level 1 counts down", GameCanvas.timerEnabled);
        long remaining = GameCanvas.deadline - System.currentTimeMillis();

        Phone.canvas.hideNotify();
        Phone.sleep(1500);
        Phone.canvas.showNotify();
        Phone.frame();
        assertEquals(14, GameCanvas.state);
        // While paused, deadline holds the time left, not a clock time.
        assertTrue("only the remaining time is kept", Math.abs(GameCanvas.deadline - remaining) < 300);

        Phone.press(Phone.FIRE);
        assertEquals(8, GameCanvas.state);
        long after = GameCanvas.deadline - System.currentTimeMillis();
        assertTrue("the hidden time did not count: " + remaining + " -> " + after, Math.abs(after - remaining) < 800);

        // time runs out; hidden during the retry's opening dialog, the new minute is kept
        GameCanvas.deadline = System.currentTimeMillis();
        Phone.frame();
        Phone.press(Phone.FIRE);
        assertEquals(21, GameCanvas.state);
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frame();
        assertEquals(8, GameCanvas.state);
        // More than 55 of the new 60 seconds remain.
        assertTrue(GameCanvas.deadline - System.currentTimeMillis() > 55000);
    }
}
