/*
 * Opens the promotion screen from the menu and checks that bit 16 of save byte 10 is set on entry
 * and survives a reload from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void theEntryOpensThePromotionScreenBackReturnsAndTheMarkerFlagIsSaved() throws Exception {
        Phone.toMenu();
        assertTrue(Phone.shown, Phone.shown.contains("|More games|"));
        assertEquals(0, GameCanvas.saveData[10] & 16);
        Phone.menuTo(45);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameCanvas.state);
        assertTrue(Phone.shown, Phone.shown.contains("Loading..."));
        assertEquals(16, GameCanvas.saveData[10] & 16);

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
        // Zeroing the copy in memory and then calling persistSave(false) reads the save back, so
        // the bit must come from storage.
        java.util.Arrays.fill(GameCanvas.saveData, (byte) 0);
        GameCanvas.persistSave(false);
        assertEquals("written to the record store", 16, GameCanvas.saveData[10] & 16);
    }
}
