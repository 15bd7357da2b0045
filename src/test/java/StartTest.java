/*
 * Starts the MIDlet through Host and passes once frameCounter runs more than 3 frames past its
 * first reading within 5 seconds.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void hostStartsTheMidletAndItsLoopRuns() throws Exception {
        GameCanvas canvas = Host.start();
        assertTrue(canvas != null);
        final long first = GameCanvas.frameCounter;
        assertTrue("frames run", Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter > first + 3;
            }
        }, 5000));
    }
}
