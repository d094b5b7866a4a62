/*
 * Plays the last level as the second character and finishes it, then steps through the shared
 * ending text, that character's own ending, the thanks screen and the promotion screen back to the
 * menu. It checks that the save unlocks a third character and that level 6 uses player style 3,
 * even after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    @Test
    public void finishingTheLastLevelShowsTheEndingTheOfferAndUnlocksTheNextCharacter() throws Exception {
        Phone.boot();
        // Byte 8 holds the highest unlocked character index: 1 makes the run use the second
        // character, and the ending raises it to 2.
        GameCanvas.saveData[8] = 1;
        Phone.playLevel(6);
        assertEquals(1, GameCanvas.characterIndex);
        assertEquals("level 6 plays in style 3 whatever the character", 3, Actor.playerStyle);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menuTo(12);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals("and after Restart level", 3, Actor.playerStyle);
        GameCanvas.player.moveTo(850, 180);
        Phone.frame();
        Phone.pressUntil(Phone.FIRE, 15, 4);
        assertEquals(15, GameCanvas.state);
        Phone.press(Phone.SOFT_LEFT);

        assertEquals(24, GameCanvas.state);
        assertEquals(0x16, GameCanvas.saveData[14]);
        assertEquals(2, GameCanvas.saveData[8]);
        assertTrue(((String) Phone.field("creditsText")).startsWith("The machine falls silent."));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the second character's own ending", ((String) Phone.field("creditsText")).startsWith("Vera walks away"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(27, GameCanvas.state);
        assertTrue(Phone.shown, Phone.shown.contains("Thank you for playing!"));
        Phone.press(Phone.FIRE);
        assertEquals(7, GameCanvas.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);

        Phone.menuTo(1);
        Phone.press(Phone.FIRE);
        assertEquals("progress is saved, so the warning comes first", 30, GameCanvas.state);
        Phone.press(Phone.SOFT_LEFT);
        // Up from the first entry wraps to the last one, index 2 of three characters.
        Phone.press(Phone.UP);
        assertEquals("three characters now", 2, GameCanvas.cursor);
        Phone.frame();
        assertTrue(Phone.shown, Phone.shown.contains("Shade|Vera|Brick|"));
    }
}
