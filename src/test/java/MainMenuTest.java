/*
 * Drives the eight-entry main menu with the keys and reads the drawn entries, the cursor and the
 * first visible entry. Five entries show at once, and the window moves only when the cursor leaves
 * it, while up and down wrap at both ends. The sound entry toggles musicOn, and typing 1, 0, 0, 5
 * toggles Actor.flipFlag, which opens all seven levels in Select level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu's own rules: paging, the sound entry and the unlock combination. Each test starts
 * and ends on the main menu.
 */
public class MainMenuTest {

    /**
     * Index of the first menu entry shown.
     */
    private static int scroll() {
        return ((Integer) Phone.field("scrollOffset")).intValue();
    }

    @Test
    public void movingTheCursorPagesTheEightEntriesFiveAtATime() throws Exception {
        Phone.toMenu();
        assertEquals(8, Phone.menu().length);
        assertTrue(Phone.shown, Phone.shown.contains("New game|Select level|More games|Sound: On|Best scores|"));
        assertFalse(Phone.shown.contains("Help"));

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(0, scroll());
        // The fifth press of down puts the cursor on entry 5, past the window 0..4, so the window
        // moves to 1..5.
        Phone.press(Phone.DOWN);
        assertEquals(5, GameCanvas.cursor);
        assertEquals(1, scroll());
        assertTrue(Phone.shown, Phone.shown.contains("Select level|More games|Sound: On|Best scores|Help|"));

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("wraps to the first entry and page", 0, GameCanvas.cursor);
        assertEquals(0, scroll());
        // From entry 0, up wraps to entry 7 and moves the window to 3..7, as 8 − 5 = 3.
        Phone.press(Phone.UP);
        assertEquals("wraps up to the last entry and page", 7, GameCanvas.cursor);
        assertEquals(3, scroll());
        assertTrue(Phone.shown, Phone.shown.contains("Sound: On|Best scores|Help|About|Exit|"));
        // Down wraps back to entry 0, so the test ends where it began.
        Phone.press(Phone.DOWN);
    }

    @Test
    public void soundTogglesTheMusicOffAndOn() throws Exception {
        Phone.toMenu();
        Phone.menuTo(23);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.field("musicOn"));
        assertTrue(Phone.shown, Phone.shown.contains("Sound: Off"));
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.field("musicOn"));
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void keys1005UnlockAllSevenLevelsInSelectLevel() throws Exception {
        Phone.toMenu();
        Phone.menuTo(3);
        Phone.press(Phone.FIRE);
        assertTrue("a new save offers level 1 alone: " + Phone.shown, Phone.shown.contains("Level 1|") && !Phone.shown.contains("Level 2"));
        Phone.press(Phone.SOFT_RIGHT);

        // Typed on the menu, the digits toggle the flag, and the final 5 is not taken as a
        // selection.
        Phone.press('1', '0', '0', '5');
        assertTrue(Actor.flipFlag);
        assertEquals("the last key of the combination selects nothing", 2, GameCanvas.state);
        Phone.menuTo(3);
        Phone.press(Phone.FIRE);
        assertEquals(7, ((Integer) Phone.field("availableUnits")).intValue());
        assertTrue(Phone.shown, Phone.shown.contains("Level 1|Level 2|Level 3|Level 4|Level 5|Level 6|"));
        // Up from level 1 wraps to the seventh entry, past the six shown.
        Phone.press(Phone.UP);
        assertEquals(6, GameCanvas.cursor);
        assertTrue(Phone.shown, Phone.shown.contains("Level 7|"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press('1', '0', '0', '5');
        assertFalse(Actor.flipFlag);
    }
}
