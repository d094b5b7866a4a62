/*
 * Walks right through level 0's pick-ups while watching pendingScore. The first pick-up opens hint
 * state 21, and later ones pass without a hint until the tenth opens another. After that hint
 * closes, the HUD animation raises energyMax from 60 to 80 over ten frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    @Test
    public void aPointPerPickupTheFirstHintOnceAndTheEnergyCapRaisedAtTheTenth() throws Exception {
        Phone.playLevel0();
        Phone.canvas.keyPressed(Phone.RIGHT);
        // Right stays held and frames run until the state leaves gameplay, which the first
        // pick-up's hint causes.
        while (GameCanvas.state == 8) {
            Phone.frame();
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals("the first pick-up opens hint 58", 21, GameCanvas.state);
        assertEquals(1, GameCanvas.pendingScore);
        Phone.frame();
        assertTrue(Phone.shown, Phone.shown.contains("You picked up a data chip."));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, GameCanvas.state);
        // Wrapping the drawn text in bars matches a lone digit run without matching digits inside
        // longer text.
        assertTrue("the HUD digit: " + Phone.shown, ("|" + Phone.shown + "|").contains("|1|"));

        Phone.canvas.keyPressed(Phone.RIGHT);
        // Capped at 60 frames, so a missing tenth hint fails the assertions instead of looping
        // forever.
        for (int i = 0; i < 60 && GameCanvas.state == 8; i++) {
            Phone.frame();
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals("no second hint until the tenth", 10, GameCanvas.pendingScore);
        assertEquals(21, GameCanvas.state);
        Phone.frame();
        assertTrue(Phone.shown, Phone.shown.contains("Ten chips!"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("ten points show as their last digit: " + Phone.shown, ("|" + Phone.shown + "|").contains("|0|"));
        assertEquals(60, GameCanvas.energyMax);
        Phone.frames(10);
        assertEquals("the HUD animation raised the cap", 80, GameCanvas.energyMax);
        assertEquals(44 + 14, GameCanvas.energy);
    }
}
