/*
 * Writes level totals straight into the save bytes, persists them, and opens the best-scores
 * screen from the main menu, then reads the drawn text in Phone.shown. Left and right switch
 * between characters and down moves through that character's levels, while the total line always
 * shows the sum of all seven entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BestScoresTest {

    @Test
    public void showsTheSavedTotalsPerCharacterWithTheirSum() throws Exception {
        Phone.boot();
        // A character's totals are seven two-byte entries, one per level, starting at byte 46 + 14
        // × character, so 46 + 12 is the first character's level 7 and 46 + 14 + 2 is the second
        // character's level 2.
        GameCanvas.writeShort(GameCanvas.saveData, 46, (short) 120);
        GameCanvas.writeShort(GameCanvas.saveData, 46 + 2, (short) 230);
        GameCanvas.writeShort(GameCanvas.saveData, 46 + 12, (short) 400);
        GameCanvas.writeShort(GameCanvas.saveData, 46 + 14 + 2, (short) 77);
        GameCanvas.persistSave(true);
        Phone.toMenu();
        Phone.menuTo(5);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameCanvas.state);
        assertTrue(Phone.shown, Phone.shown.contains("|Shade|"));
        assertTrue(Phone.shown, Phone.shown.contains("|Level 1|120|Level 2|230|Level 3|0|"));
        // 120 + 230 + 400 = 750, and level 7 counts even though it is not on the first page.
        assertTrue("the total covers all seven levels: " + Phone.shown, Phone.shown.contains("|Total|750|"));

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("pages stop at levels 3 to 7", 2, GameCanvas.cursor);
        assertTrue(Phone.shown, Phone.shown.contains("|Level 7|400|Total|750|"));

        Phone.press(Phone.RIGHT);
        assertTrue(Phone.shown, Phone.shown.contains("|Vera|") && Phone.shown.contains("|Total|77|"));
        // From the second character, two presses to the left wrap past the first to reach the
        // third.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertTrue(Phone.shown, Phone.shown.contains("|Brick|") && Phone.shown.contains("|Total|0|"));

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
    }
}
