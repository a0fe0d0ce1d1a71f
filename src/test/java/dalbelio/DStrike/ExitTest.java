/*
 * Checks that choosing menu item 5 and pressing fire destroys the MIDlet, so MicroEmulator drops
 * its context.
 */
package dalbelio.DStrike;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.start();
        MenuTest.choose(5);
        assertNotNull(MIDletBridge.getMIDletContext(DStrike.getInstance()));
        Phone.onTicks(() -> Phone.canvas.keyPressed(Phone.FIRE));
        // Gives the destroy time to finish.
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(DStrike.getInstance()));
    }
}
