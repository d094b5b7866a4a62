/*
 * Starts level 0 and follows the opening script. The letterbox band grows, a spawned figure walks
 * from x 250 to 150 while the camera pans, and a two-line dialog shows; play then resumes with the
 * camera back at 0. Restarting the level runs the script again, and the right soft key skips it
 * without the dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's start trigger runs script 1: letterbox, camera moves, a spawned figure walking from
 * x 250 to 150, and a two-line dialog.
 */
public class CutsceneTest {

    /**
     * Returns the first actor of category 12 whose kind is 1 or 2, where kind 2 is the figure
     * while it walks; returns null when no such actor is present.
     */
    private static Actor figure() {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actors[i];
            if (a != null && a.category == 12 && (a.kind == 1 || a.kind == 2)) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void theStartTriggerRunsTheOpeningScriptToItsEndAndTheRightSoftKeySkipsIt() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.frames(70);
        Phone.press(Phone.FIRE);
        // The letterbox aims for a 27-pixel band, the same depth that actors are drawn below.
        assertEquals(27, GameCanvas.hudTarget);
        Phone.frame();
        Actor figure = figure();
        assertEquals(250, figure.posX);
        assertEquals("walking", 2, figure.kind);

        int maxCamera = 0;
        while (figure.kind == 2) {
            Phone.frame();
            maxCamera = Math.max(maxCamera, GameCanvas.cameraX);
        }
        assertEquals("reached its keyframe", 150, figure.posX);
        assertTrue("the camera moved: " + maxCamera, maxCamera > 150);

        // Once the figure has stopped, the script leaves play for the dialog state 21.
        while (GameCanvas.state == 8) {
            Phone.frame();
        }
        assertEquals(21, GameCanvas.state);
        Phone.frame();
        assertTrue(Phone.shown, Phone.shown.contains("The tower is across"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.shown, Phone.shown.contains("Remember:"));
        Phone.press(Phone.FIRE);
        assertEquals(8, GameCanvas.state);

        Phone.frames(20);
        assertEquals("the letterbox opened", 0, GameCanvas.hudTarget);
        assertEquals(null, figure());
        assertEquals(0, GameCanvas.cameraX);
        Phone.hold(Phone.RIGHT, 3);
        assertTrue("play goes on", GameCanvas.player.posX > 30);

        Phone.press(Phone.SOFT_LEFT);
        // Choosing Restart level from the pause menu and confirming it runs the start trigger
        // again.
        Phone.menuTo(12);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.frames(3);
        assertTrue(figure() != null);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("no dialog while skipping", 8, GameCanvas.state);
        assertEquals(null, figure());
        assertEquals(0, GameCanvas.hudTarget);
        Phone.hold(Phone.RIGHT, 3);
        assertFalse(GameCanvas.player.posX == 30);
    }
}
