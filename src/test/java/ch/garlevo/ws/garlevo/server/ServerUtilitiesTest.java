/*
 * Tests ServerUtilities over HTTPS, against the rule's newsstand server and against one-answer
 * servers built here. It checks how server statuses, logout and malformed data turn into
 * ServerCommunicationException return codes. Tests that change server data copy the sample folder
 * and serve the copy.
 */
package ch.garlevo.ws.garlevo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.NewsstandRule;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.journal.Journal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class ServerUtilitiesTest extends AppTest {

    @Test
    public void mapsEachServerStatusToItsReturnCode() throws Exception {
        // Each status comes from its own throwaway server, which journalListFailure points the app
        // at through the server URL property.
        assertEquals(ServerUtilities.RC_INVALID_SERVER_REQUEST, journalListFailure(1));
        assertEquals(ServerUtilities.RC_EMAIL_OR_PASSWORD_MISSING, journalListFailure(2));
        assertEquals(ServerUtilities.RC_ACCESS_DENIED, journalListFailure(3));
        assertEquals(ServerUtilities.RC_INVALID_SERVER_REQSPONSE, journalListFailure(7));
        // The URL property still names the port of the last throwaway server, which is stopped by
        // now, and the rule's server is stopped as well, so nothing answers.
        newsstand.stop();
        assertEquals(ServerUtilities.RC_SERVER_NOT_ACCESSIBLE, journalListFailure(0));
    }

    @Test
    public void logoutEndsTheSessionOfItsCookie() throws Exception {
        // The cookie from login identifies the session, and the sample data offer three journals.
        HttpCookie session = ServerUtilities.login();
        assertEquals(3, ServerUtilities.getJournalList(session).size());

        // After logout the same cookie is refused with access denied, not with a connection error.
        ServerUtilities.logout(session);

        try {
            ServerUtilities.getJournalList(session);
            fail();
        } catch (ServerCommunicationException e) {
            assertEquals(ServerUtilities.RC_ACCESS_DENIED, e.getReturnCode());
        }
    }

    @Test
    public void skipsAMalformedJournalAndKeepsItsNeighbours() throws Exception {
        Path data = NewsstandRule.copyOfSampleData();
        // The middle line has "weekly" where the others have a number, and the test expects only
        // that line to be dropped.
        Files.writeString(data.resolve("journals.txt"), "ts|Tages-Wunsch|de|1|free\nxx|Kaputt|de|weekly|free\nlq|La Quotidienne|fr|1|free\n");
        // Serving a copy leaves the shared sample data unchanged for the other tests.
        newsstand.serve(data);

        List<String> codes = new ArrayList<>();
        for (Journal journal : ServerUtilities.getJournalList(ServerUtilities.login())) {
            codes.add(journal.getPublicationCode());
        }
        assertEquals(List.of("ts", "lq"), codes);
    }

    @Test
    public void rejectsAnIssueWithASectionWithoutName() throws Exception {
        Path data = NewsstandRule.copyOfSampleData();
        // The second section header has no name after it. Even this one section makes the whole
        // issue fail, rather than just that section being dropped.
        Files.writeString(data.resolve("issues/ts/2026-12-10.txt"),
                "[section] Inland\n[article] Eins\n<p>Eins</p>\n[section]\n[article] Zwei\n<p>Zwei</p>\n", StandardCharsets.UTF_8);
        newsstand.serve(data);

        try {
            ServerUtilities.getArticleList(new Issue("ts", "2026-12-10", null, null), Locale.GERMAN, ServerUtilities.login());
            fail();
        } catch (ServerCommunicationException e) {
            assertEquals(ServerUtilities.RC_INVALID_SERVER_REQSPONSE, e.getReturnCode());
        }
    }

    /** The return code of a journal list request that a server answers with the given status. */
    private int journalListFailure(int status) throws Exception {
        HttpsServer server = null;
        // Status 0 starts no server and leaves the URL property as it is, which gives the
        // unreachable case.
        if (status != 0) {
            server = answering("<response><status>" + status + "</status></response>");
            // This is the property the rule also sets, and the rule clears it after the test.
            System.setProperty("garlevo.serverUrl", "https://localhost:" + server.getAddress().getPort() + "/service.php");
        }
        try {
            // The session is null; the fixed answer does not depend on it.
            ServerUtilities.getJournalList(null);
            // Thrown outside the catch, so reaching this line fails the test instead of being read
            // as a return code.
            throw new AssertionError("no failure");
        } catch (ServerCommunicationException e) {
            return e.getReturnCode();
        } finally {
            // The server is stopped with no delay even when the call fails, so its port is freed.
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /** An HTTPS server on this machine that gives every request the same answer. */
    private static HttpsServer answering(String body) throws Exception {
        // Uses the same keystore file and password as the newsstand server.
        char[] password = System.getProperty("newsstand.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("newsstand.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so the defaults apply.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 takes a free port, read back through getAddress. A backlog of 0 means the system
        // default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path gets the same 200 answer with an XML body. The length sent is the byte count
        // of the UTF-8 body, not its character count.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
