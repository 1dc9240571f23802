/*
 * Runs handleConnectionFail as the server would and judges each outcome by the console text it
 * prints and by the static flags NmsUtil.isDBConnectionAlive, Scheduler.isSuspended and
 * PureServerUtils.backUpInProcess. Output is captured by swapping System.out before each test.
 * tearDown restores the console, undoes settings edits and restarts the database, so each test
 * begins connected whatever ran before.
 */
package test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import jdbc.TestHome;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The connection-loss handler, called as the server calls it, against the stand-in database. */
public class ConnectionBreakHandlerImplTest {

    /**
     * Saved so that tearDown can put the real console back after capture.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void captureOutput() {
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(console);
        TestHome.restore();
        // Needed after the test that stops the database; otherwise later tests would start
        // disconnected.
        TestHome.startDatabase();
    }

    @Test
    public void reconnectsWhenTheDatabaseIsUp() {
        new ConnectionBreakHandlerImpl().handleConnectionFail();
        assertTrue(out.toString(), out.toString().contains("Reconnected to the database"));
        assertTrue(NmsUtil.isDBConnectionAlive);
        assertFalse(Scheduler.isSuspended());
        assertFalse(PureServerUtils.backUpInProcess);
    }

    @Test
    public void givesUpWhenTheDatabaseIsDownWithoutMailOrShutdownWhenSoSet() throws Exception {
        // With mail alerts off and start-up checks on, the asserts show that the handler prints
        // its give-up message but neither mails nor calls the shutdown.
        TestHome.setProperty(FileConstants.CONF_DIR + "serverparameters.conf", "DB_DISCONNECTION_MAIL_ALERT", "false");
        TestHome.setProperty(FileConstants.CONF_DIR + "serverparameters.conf", "STARTUP_CHECKS", "true");
        TestHome.stopDatabase();
        new ConnectionBreakHandlerImpl().handleConnectionFail();
        assertTrue(out.toString(), out.toString().contains("Could not reconnect to database. Server is being Shut Down"));
        assertFalse(out.toString().contains("Mail alert"));
        assertFalse(out.toString().contains("The server is shutting down."));
        assertFalse(NmsUtil.isDBConnectionAlive);
        // The schedulers end up resumed even though reconnection failed.
        assertFalse(Scheduler.isSuspended());
    }

    @Test
    public void shutsDownWithAMailAlertWhenReconnectionIsOff() throws Exception {
        // With reconnection disabled, the handler never prints a reconnect, sends the mail alert
        // and shuts the server down, as the printed lines show.
        TestHome.setProperty(FileConstants.DBPARAMS_CONF, "DBReconnection", "false");
        new ConnectionBreakHandlerImpl().handleConnectionFail();
        assertTrue(out.toString().contains("Mail alert: OpManager: database connection lost"));
        assertTrue(out.toString().contains("The server is shutting down."));
        assertFalse(out.toString().contains("Reconnected"));
        assertFalse(NmsUtil.isDBConnectionAlive);
    }

    @Test
    public void resumeLeavesTheFlagsWhenNotSuspended() {
        // The backup flag is set first so the test can see whether checkAndResumeNMS touches it.
        // With nothing suspended, it returns true and leaves the flag set.
        PureServerUtils.backUpInProcess = true;
        assertTrue(ConnectionBreakHandlerImpl.checkAndResumeNMS());
        assertTrue(PureServerUtils.backUpInProcess);
        // Reset by hand because tearDown does not reset this static flag.
        PureServerUtils.backUpInProcess = false;
    }
}
