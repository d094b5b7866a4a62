/*
 * With furthest level 2 saved, Select level lists three rows, and up wraps the cursor from the top
 * to the last row. Choosing level 2 shows its text 4,0 while loading, then an opening dialog, then
 * gameplay with more than three actors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectLevelTest {

    @Test
    public void listsOnlyTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
        Phone.boot();
        GameCanvas.saveData[14] = 2;
        GameCanvas.persistSave(true);
        Phone.toMenu();
        Phone.menuTo(3);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shown, Phone.shown.contains("Level 1|Level 2|Level 3|"));
        assertFalse(Phone.shown.contains("Level 4"));
        // Up from row 0 wraps to row 2, the last of the three.
        Phone.press(Phone.UP);
        assertEquals("the cursor wraps over the three rows", 2, GameCanvas.cursor);

        Phone.press(Phone.FIRE);
        assertEquals(9, GameCanvas.state);
        assertEquals(2, GameCanvas.level);
        Phone.frames(70);
        assertTrue(Phone.shown, Phone.shown.contains(GameCanvas.getText(4, 0)));
        Phone.press(Phone.FIRE);
        assertEquals("the level opens with its dialog", 21, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, GameCanvas.state);
        assertTrue(GameCanvas.player != null && GameCanvas.actorCount > 3);
    }
}
