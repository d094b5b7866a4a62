/*
 * Boots with a descriptor that sets the censored flag and checks that a kill is still counted but
 * leaves no actor of category 12, the category the blood effect uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CensoredTest {

    @Test
    public void withGlCensoredTrueAKillLeavesNoBlood() throws Exception {
        Phone.jad = "src/test/resources/censored.jad";
        Phone.playLevel0();
        assertTrue(GameCanvas.hasBlood && Actor.censored);
        Phone.defeat(20);
        int actors = 0;
        assertEquals(1, GameCanvas.statCounters[0]);
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].category == 12) {
                actors++;
            }
        }
        assertEquals(0, actors);
    }
}
