/*
 * Starts the score server from stubs/ScoreServer.java as a separate JVM on port 8642, waits until
 * it accepts connections, and posts a score for SRV that only the server holds. It then opens the
 * table and uploads twice: first to a port nothing listens on, which shows an error and keeps the
 * table, then to the server, whose merged reply is shown and saved. stopServer destroys the
 * process after the test.
 */
package com.jalrorel.game.sexxonix;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** ONLINE on the table asks, uploads to URL_HS (the stand-in at 8642), shows and saves the merged reply. */
public class OnlineScoresTest extends TableTest {
    private void upload() {
        device.key("LSK");
        // The first LSK only asks; the second answers yes and starts the request, and netRequested
        // clears when it has finished.
        assertTrue(game.onlineScoresActive && game.netRequested && !game.netConfirmed); // the question
        device.key("LSK");
        waitFor(() -> !game.netRequested);
    }

    private Process server;

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void failedUploadShowsTheErrorAndAGoodOneTheMergedTableSaved() throws Exception {
        // The stand-in, as the README starts it.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "8642").inheritIO().start();
        // Tries up to 101 times, 200 ms apart (about 20 seconds), and rethrows the last failure if
        // the server never accepts.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 8642)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(200);
            }
        }
        saved("ANN", "700002", "BOB", "700001");
        startToMenu(true);
        // Read once the game has started, when submitUrl holds its loaded value.
        String url = HighScores.submitUrl;
        assertTrue(url.startsWith("http://127.0.0.1:8642/"));
        // Another phone's score, held only by the server.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            // The body is a count, then each name as modified UTF-8 and its score as an int; here
            // it is one entry.
            out.writeInt(1);
            out.writeUTF("SRV");
            out.writeInt(700003);
        }
        // Reading the whole reply completes the request before the game uploads.
        c.getInputStream().readAllBytes();
        choose(2);
        waitFor(this::tableShown);

        // Port 0 gets a free port, and the socket closes at the end of the block, so the URL
        // points at a port with nothing listening and the upload fails.
        try (ServerSocket s = new ServerSocket(0)) {
            HighScores.submitUrl = "http://127.0.0.1:" + s.getLocalPort() + "/servlet/submit_scores_binary";
        }
        upload();
        assertFalse(GameState.scoresSubmitted);
        waitFor(() -> ink(95, 150, 145, 165) && !ink(40, 150, 95, 165)); // ERROR, not as wide as DOWNLOADING...
        assertEquals("ANN", game.highScores.names[0]);
        device.key("RSK");
        assertFalse(game.onlineScoresActive);
        waitFor(this::tableShown);

        HighScores.submitUrl = url;
        upload();
        waitFor(() -> !game.onlineScoresActive);
        assertTrue(GameState.scoresSubmitted);
        waitFor(this::tableShown);
        List<String> names = Arrays.asList(game.highScores.names).subList(0, 8);
        int ann = names.indexOf("ANN");
        // SRV's 700003 ranks just above ANN's 700002, with BOB's 700001 just below, so the
        // server's entries were merged in by score.
        assertEquals("SRV", names.get(ann - 1));
        assertEquals("BOB", names.get(ann + 1));
        assertFalse(names.contains("."));
        // A fresh HighScores reads back what the successful upload saved, which must match the
        // table shown.
        HighScores kept = new HighScores(game);
        kept.load();
        assertEquals(names, Arrays.asList(kept.names).subList(0, 8));
        assertEquals(Arrays.asList(game.highScores.scores).subList(0, 8), Arrays.asList(kept.scores).subList(0, 8));
    }
}
