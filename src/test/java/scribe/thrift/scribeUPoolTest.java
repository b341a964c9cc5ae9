/*
 * Tests scribeUPool and zscribeUPool against one in-process server on port 14630; nothing in the
 * test listens on 14631 or 14632. They check that getInstance returns the same pool for the same
 * arguments and that Log fails over from an unreachable first host to the second. They also check
 * that Log2 reaches the first host and that Log throws TApplicationException when neither host
 * answers. All tests search one shared buffer of server output.
 */
package scribe.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.thrift.TApplicationException;
import org.junit.BeforeClass;
import org.junit.Test;

public class scribeUPoolTest {

    private static final String UP = "127.0.0.1:14630";

    private static final String DOWN = "127.0.0.1:14631";

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class on a background thread, because serve blocks.
        new Thread(ScribeServer.create(14630, new PrintStream(printed))::serve).start();
    }

    @Test
    public void logFailsOverToTheSlave() throws Exception {
        scribeUPool pool = scribeUPool.getInstance("svc", DOWN, UP);
        assertSame(pool, scribeUPool.getInstance("svc", DOWN, UP));
        assertEquals(ResultCode.OK, pool.Log(Arrays.asList(new LogEntry("scribe", "one"),
                new LogEntry("scribe", "two"))));
        // The server prints each entry as "category: message" on its own line, in the order sent.
        assertTrue(printed.toString().contains("scribe: one\nscribe: two\n"));
    }

    @Test
    public void log2ReachesTheMaster() throws Exception {
        zscribeUPool.getInstance("svc", UP, DOWN).Log2(Arrays.asList(new LogEntry("zscribe", "one")));
        assertTrue(printed.toString().contains("zscribe: one"));
    }

    @Test(expected = TApplicationException.class)
    public void logWithBothHostsDownThrows() throws Exception {
        scribeUPool.getInstance("svc", DOWN, "127.0.0.1:14632").Log(Arrays.asList(new LogEntry(
                "scribe", "lost")));
    }

}
