/*
 * Checks that the launcher reports a failed JNLP download in its error dialog, with the URL,
 * message and stack trace under Details.
 */
package octopus.ws;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** A failed step opens the error dialog, and its Details show the message and the stack trace. */
class LauncherErrorWindowTest {

    @Test
    void aJnlpUrlThatDoesNotAnswerShowsTheErrorWindowWithDetails() throws Exception {
        // A free port is found and its socket closed again, so nothing listens there and the
        // download fails with a refused connection.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/app.jnlp";
        // main runs on its own thread so this thread can search for and click the dialog it opens.
        Thread main = new Thread(() -> OctopusWS.main_guarded(new String[] {"<args><cmd>start</cmd><jnlpUrl>" + url + "</jnlpUrl></args>"}));
        main.start();

        LauncherFixture.click(LauncherFixture.dialogWith("Unable to launch the application"), "Details");
        String details = LauncherFixture.allText(LauncherFixture.dialogWith("java.net.ConnectException"));

        assertTrue(details.contains("ERROR: Could not download from URL " + url), details);
        assertTrue(details.contains("at octopus.ws.OctopusWS.downloadUrl"), details);
        LauncherFixture.disposeWindows();
        // join waits at most 10 s and does not fail the test if main is still running.
        main.join(10000);
    }
}
