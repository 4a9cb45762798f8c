/*
 * Starts a Server for a MainActivity that was built but not set up, and checks with real TCP
 * clients that it accepts connections on its reported port and stops accepting after onDestroy.
 */
package ro.jaldevan.zyractrlfm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerTest
{
    /** Connects a client that sends a line, trying for up to 5 s until connecting is as wanted; whether it connected. */
    private static boolean connects(int port, boolean wanted) throws Exception
    {
        // Starting at the opposite of wanted makes the loop run at least once; it ends as soon as
        // the result equals wanted or after 50 tries, and returns the last result either way.
        boolean connected = !wanted;
        for (int i = 0; i < 50 && connected != wanted; i++)
        {
            // Only the first try starts at once; later ones wait 100 ms, so the 50 tries span
            // about 5 s.
            Thread.sleep(i == 0 ? 0 : 100);
            try (Socket client = new Socket("127.0.0.1", port))
            {
                new PrintStream(client.getOutputStream(), true).println("hello");
                connected = true;
            }
            catch (ConnectException refused)
            {
                // Only a refused connection counts as not connected; other IO errors propagate and
                // fail the test.
                connected = false;
            }
        }
        return connected;
    }

    @Test
    public void acceptsClientsUntilDestroyed() throws Exception
    {
        Server server = new Server(Robolectric.buildActivity(MainActivity.class).get());
        assertTrue("the server accepted no client", connects(server.getPort(), true));
        assertTrue(server.getIpAddress().startsWith("Server running at: "));

        server.onDestroy();
        assertFalse("still listening after onDestroy", connects(server.getPort(), false));
    }
}
