/*
 * Starts the console against a port nothing listens on. It checks that init shows the panel, that
 * the refused connection reaches the log and that destroy ends the timer thread.
 */
package app.remoteconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsoleStartTest {
    @Test
    public void initBuildsThePanelAndLogsTheFailedConnection() throws Exception {
        ConsoleHarness h = new ConsoleHarness();
        h.put("PORT=" + ConsoleHarness.freePort());
        // The timer is taken before start so that the same instance can be joined after close.
        TimerThread timer = TimerThread.getInstance();
        try {
            h.start();
            assertNotNull(h.applet.panel.screenCanvas);
            assertTrue(h.applet.panel.isShowing());
            ConsoleHarness.waitFor("the failure in the log", () -> h.log().contains("unable to connect! Connection refused"));
        } finally {
            h.close();
        }
        // destroy ends the timer thread
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
