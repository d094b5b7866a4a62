/*
 * Runs level 1's power-up prompt twice. Left alone for 30 frames, it closes with dialogChoice -1
 * and the player unmoved. After a restart from the pause menu, holding up confirms it and play
 * resumes. The player, dialog flag, HUD target and camera are checked once script 2 has run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 1's power-up prompt over x 300..330 runs script 2, which puts the player at x 360.
 */
public class PromptTest {

    @Test
    public void holdingUpConfirmsThePromptAndItsScriptRunsOtherwiseItCloses() throws Exception {
        Phone.playLevel(1);
        // x 315 lies inside the prompt's range, so the very next frame enters state 28 with choice
        // 1 selected.
        GameCanvas.player.moveTo(315, 180);
        Phone.frame();
        assertEquals(28, GameCanvas.state);
        assertEquals(1, GameCanvas.dialogChoice);
        Phone.frames(30);
        assertEquals("not confirmed, play goes on", 8, GameCanvas.state);
        assertEquals(-1, GameCanvas.dialogChoice);
        assertEquals(315, GameCanvas.player.posX);

        // a fresh try of the level
        Phone.press(Phone.SOFT_LEFT);
        Phone.menuTo(12);
        // Restart as in PauseTest, then the right soft key closes the level's opening dialog so
        // the prompt can be reached again.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.SOFT_RIGHT);
        GameCanvas.player.moveTo(315, 180);
        Phone.frame();
        assertEquals(28, GameCanvas.state);
        // Up is held over two frames because a key is only seen during the frame after the next
        // one.
        Phone.canvas.keyPressed(Phone.UP);
        Phone.frames(2);
        Phone.canvas.keyReleased(Phone.UP);
        assertEquals(8, GameCanvas.state);
        Phone.frames(25);
        assertEquals("script 2 moved the player", 360, GameCanvas.player.posX);
        assertEquals(false, GameCanvas.dialogConfirmed);
        assertEquals(0, GameCanvas.hudTarget);
        assertEquals("the shake at the map's bottom edge is over", 17, GameCanvas.cameraY);
    }
}
