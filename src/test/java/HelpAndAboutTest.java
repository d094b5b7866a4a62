/*
 * Opens the help and about screens from the main menu. It checks that the help pages wrap between
 * 1 and 7, and that the about text carries the version and scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndAboutTest {

    @Test
    public void helpPagesTurnBothWaysAndWrapAtSeven() throws Exception {
        Phone.toMenu();
        Phone.menuTo(6);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameCanvas.state);
        assertTrue(Phone.shown, Phone.shown.contains("|MOVING|") && Phone.shown.contains("|1 / 7|"));
        // Left from page 1 wraps to page 7; two presses to the right then pass page 1 to reach
        // page 2.
        Phone.press(Phone.LEFT);
        assertTrue(Phone.shown, Phone.shown.contains("|TIME|") && Phone.shown.contains("|7 / 7|"));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertTrue(Phone.shown, Phone.shown.contains("|FIGHTING|") && Phone.shown.contains("|2 / 7|"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void aboutScrollsItsTextWithTheMidletVersion() throws Exception {
        Phone.toMenu();
        Phone.menuTo(7);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameCanvas.state);
        String text = (String) Phone.field("creditsText");
        // The text holds the MIDlet's version in place of the $VVV token.
        assertTrue(text, text.contains("Version 1.0.0") && !text.contains("$VVV"));
        int before = ((Integer) Phone.field("creditsScrollY")).intValue();
        Phone.frames(10);
        // creditsScrollY falls by one per frame, so 10 frames lower it by 10.
        assertEquals(before - 10, ((Integer) Phone.field("creditsScrollY")).intValue());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
    }
}
