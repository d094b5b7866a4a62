/*
 * Drives a new game end to end through the Phone harness. A save at furthest level 3 is persisted
 * first, so the main menu offers Continue. The test then checks the erase warning, the
 * two-character choice, the story text, level 0's loading screen and the first gameplay position,
 * reading GameCanvas statics and the text the last frame drew. Each step relies on the state the
 * one before left, so the order of presses matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameWarnsOverSavedProgressThenOffersTwoCharactersAndTheStoryLoadsLevel0() throws Exception {
        Phone.boot();
        // Index 14 holds the furthest level reached; a non-zero value stored before the menu is
        // built is what turns entry 1 into text id 2.
        GameCanvas.saveData[14] = 3;
        GameCanvas.persistSave(true);
        Phone.toMenu();
        assertEquals("saved progress offers Continue", 2, Phone.menu()[1]);

        // Fire on the first entry opens state 30, the erase warning; the left soft key accepts it,
        // clears the saved level and switches to menu 4, the character list.
        Phone.press(Phone.FIRE);
        assertEquals(30, GameCanvas.state);
        assertTrue(Phone.shown, Phone.shown.contains("A new game will erase|"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, GameCanvas.saveData[14]);
        assertEquals(4, ((Integer) Phone.field("menuMode")).intValue());
        assertTrue(Phone.shown, Phone.shown.contains("Shade|Vera|Brick|"));

        // Two downs from row 0 land back on row 0, so the list wraps over two rows; up from row 0
        // then wraps to row 1.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("two characters to choose from", 0, GameCanvas.cursor);
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.cursor);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.characterIndex);
        assertEquals(20, GameCanvas.state);
        Phone.frames(40);
        assertTrue(((String) Phone.field("creditsText")).startsWith("The city sleeps"));

        Phone.press(Phone.SOFT_LEFT);
        assertEquals(9, GameCanvas.state);
        assertEquals(0, GameCanvas.level);
        // Frames run until the counter reaches 58, so the level title is drawn while loading is
        // still under way and fire must not leave state 9 yet.
        while (GameCanvas.frameCounter < 58) {
            Phone.frame();
        }
        assertTrue(Phone.shown, Phone.shown.contains("The Harbour"));
        Phone.press(Phone.FIRE);
        assertEquals("not ready before the 66 steps", 9, GameCanvas.state);
        // At most 16 more frames are painted, stopping as soon as the blinking Press 5 is drawn,
        // since it is hidden on some frames.
        for (int i = 0; i < 16 && !Phone.shown.contains("Press 5"); i++) {
            Phone.frame();
        }
        assertTrue("Press 5 blinks once loaded: " + Phone.shown, Phone.shown.contains("Press 5") && GameCanvas.frameCounter > 66);
        Phone.press(Phone.FIRE);
        assertEquals(8, GameCanvas.state);
        assertEquals(30, GameCanvas.player.posX);
        assertEquals(180, GameCanvas.player.posY);
    }
}
