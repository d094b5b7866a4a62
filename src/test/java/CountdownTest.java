/*
 * Starts level 1, whose timer counts down from 60 seconds, and reads the seconds drawn on the HUD.
 * It checks that pausing stops the count, and that a forced time-out leads through the time-up
 * screen and the opening dialog to a retry with a fresh minute.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 1 starts a 60-second countdown.
 */
public class CountdownTest {

    /**
     * Draws a frame, then parses the number that follows the five characters of "Time:", up to the
     * next '|' or the end of the drawn text.
     */
    private static int shownSeconds() {
        Phone.frame();
        int at = Phone.shown.indexOf("Time:");
        assertTrue(Phone.shown, at >= 0);
        int end = Phone.shown.indexOf('|', at);
        return Integer.parseInt(Phone.shown.substring(at + 5, end < 0 ? Phone.shown.length() : end));
    }

    @Test
    public void theHudCountsDownPausingKeepsTheTimeAndRunningOutOffersARetry() throws Exception {
        Phone.playLevel(1);
        int first = shownSeconds();
        assertTrue(first > 50 && first <= 60);
        Phone.sleep(2100);
        assertTrue(shownSeconds() <= first - 2);

        Phone.press(Phone.SOFT_LEFT);
        // While paused, deadline holds the milliseconds left rather than a clock time, so after
        // resuming, deadline minus now should match it.
        long remaining = GameCanvas.deadline;
        Phone.sleep(1500);
        Phone.press(Phone.FIRE);
        long after = GameCanvas.deadline - System.currentTimeMillis();
        assertTrue("paused time does not count: " + remaining + " -> " + after, Math.abs(after - remaining) < 500);

        // time runs out
        GameCanvas.deadline = System.currentTimeMillis();
        Phone.frame();
        // State 12 comes on the first frame past the deadline; the time-up text is drawn on the
        // next one.
        assertEquals(12, GameCanvas.state);
        Phone.frame();
        assertTrue(Phone.shown, Phone.shown.contains("Time is up"));
        Phone.press(Phone.FIRE);
        assertEquals("the level's opening dialog again", 21, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, GameCanvas.state);
        assertTrue(GameCanvas.timerEnabled);
        assertTrue("the timer restarted", GameCanvas.deadline - System.currentTimeMillis() > 58000);
        assertEquals(30, GameCanvas.player.posX);
    }
}
