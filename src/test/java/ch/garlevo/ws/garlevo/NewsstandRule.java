package ch.garlevo.ws.garlevo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import newsstand.NewsstandServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the newsstand stand-in server (stubs/) on a free local port for each test and points the
 * app's server setting at it.
 */
public class NewsstandRule extends ExternalResource {

    private NewsstandServer server;

    @Override
    protected void before() throws Throwable {
        server = NewsstandServer.fromSystemProperties();
        // The app reads its server URL from this property, so it is set fresh for each test.
        System.setProperty("garlevo.serverUrl", server.getUrl());
    }

    @Override
    protected void after() {
        stop();
        // The property is cleared so that a later test without this rule does not reach a stopped
        // server.
        System.clearProperty("garlevo.serverUrl");
    }

    /** Serves another data folder from now on, under the same setting. */
    public void serve(Path data) throws Exception {
        // The old server stops first. The new one may get another port, so the setting is written
        // again.
        stop();
        server = new NewsstandServer(data, Path.of(System.getProperty("newsstand.keystore")),
                System.getProperty("newsstand.keystore.password"));
        System.setProperty("garlevo.serverUrl", server.getUrl());
    }

    /**
     * Keeps the server, which answers one connection at a time, busy with a connection that sends
     * nothing: the app's requests wait until the returned socket is closed.
     */
    public Socket hold() throws IOException {
        // The port is taken from the URL, so this follows a server started by serve().
        return new Socket(InetAddress.getLoopbackAddress(), URI.create(server.getUrl()).getPort());
    }

    /** A copy of the sample data that a test may change. */
    public static Path copyOfSampleData() throws IOException {
        Path source = Path.of(System.getProperty("newsstand.data"));
        Path copy = Files.createTempDirectory("newsstand");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each folder before its contents. Copying a folder creates an empty
            // one, and REPLACE_EXISTING lets the root fall on the temp folder itself.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    /**
     * This may run twice, e.g. after() following a test's own stop().
     */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
