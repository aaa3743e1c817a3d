/*
 * Sends a name and number while nothing listens on the chosen port, so RankData reports "~". It
 * then starts stubs/RankServer.java on that port, seeds it with one entry over plain HTTP, and
 * uploads again from the high scores to check the reply's text and how the canvas splits it into
 * position and marquee.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

/** The rank upload: name and number, the reply of the ranking stand-in, or the network error. */
public class RankUploadTest
{
    /**
     * Binding port 0 lets the OS pick a free port, which is released on close so the server can
     * bind it later.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void uploadShowsTheNetworkErrorThenTheServersList() throws Exception
    {
        int port = freePort();
        // Set before the MIDlet starts; RankData reads rank.url again on each upload.
        System.setProperty("rank.url", "http://localhost:" + port + "/rank");
        GameDriver game = new GameDriver();
        game.toTitle();
        game.openTitleEntry(2, 10);
        game.press(GameDriver.LEFT_SOFT);
        InputScreenTest.answer(game, InputScreenTest.box(game, 30), "ab", true);
        InputScreenTest.answer(game, InputScreenTest.box(game, 31), "13812345678", true);
        game.waitForScreen(33, 5000);
        RankData rank = (RankData) game.get("rankData");
        GameDriver.waitFor("the network error", 10000, () -> "~".equals(rank.response));

        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java",
                "" + port).redirectOutput(new File("target/rank-server.log")).redirectErrorStream(true).start();
        try
        {
            // The server process needs time to start, so this polls with plain connects until one
            // succeeds.
            GameDriver.waitFor("the stand-in to listen", 30000, () ->
            {
                try (Socket socket = new Socket("localhost", port))
                {
                    return true;
                }
                catch (Exception e)
                {
                    return false;
                }
            });
            HttpURLConnection seed = (HttpURLConnection) new URL("http://localhost:" + port + "/rank").openConnection();
            seed.setDoOutput(true);
            try (OutputStream out = seed.getOutputStream())
            {
                out.write("cat|500|13512345678".getBytes("UTF-8"));
            }
            assertEquals(200, seed.getResponseCode());

            game.press(GameDriver.RIGHT_SOFT);
            game.waitForScreen(10, 5000);
            game.unfolded();
            game.press(GameDriver.LEFT_SOFT);
            game.waitForScreen(33, 5000);
            GameDriver.waitFor("the position", 10000, () -> "2".equals(game.get("rankPosition")));
            // Entries are joined by # and fields by %, ending in the marquee text and then the
            // position that rankPosition takes.
            assertEquals("cat|500#ab|0%players: 2%2", rank.response);
            assertEquals("players: 2", game.get("marqueeText"));
        }
        finally
        {
            server.destroy();
        }
    }
}
