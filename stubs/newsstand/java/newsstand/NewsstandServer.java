/*
 * Stand-in for the newsstand web service (stubs/, see README). The real service can't be had here,
 * so this small HTTPS server answers the commands the app sends (ServerUtilities) from its own data
 * folder: users and sessions, journals, issues and their articles.
 *
 * Request: service.php?c=CMD;key=value;...  Answer: gzip-compressed
 * <response><status>N</status>...</response>, where 0 is success, 1 an unknown command, 2 a missing
 * user or password and 3 access denied. An unknown journal or issue answers HTTP 404.
 *
 * Data folder:
 *   journals.txt          code|name|language|type|free or subscribers
 *   users.txt             name|password|codes of the subscribed journals, comma-separated
 *   issues/CODE/DATE.txt  one issue (DATE as yyyy-MM-dd): first "description=" and
 *                         "last_update=" (yyyy-MM-dd HH:mmX) lines, then "[section] NAME",
 *                         "[article] TITLE", optional "author=", "half_title_1=", "half_title_2=",
 *                         "abstract=" lines, and the article's HTML content lines.
 *   Lines starting with # are comments.
 */
package newsstand;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * HTTP over TLS is spoken by hand: the JDK's HttpServer would send "Set-cookie", while the app looks
 * the header up as "Set-Cookie".
 */
public class NewsstandServer {

    private static final String SESSION_COOKIE = "garlevo_ws";
    private static final String GUEST = "guest";

    private final Path data;
    private final ServerSocket server;
    /** Live sessions: session id to user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Serves the data folder on a free port of this machine, with the keystore's certificate. */
    public NewsstandServer(Path data, Path keystore, String password) throws Exception {
        this.data = data;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // a broken or refused connection ends only that request
                }
            }
        }, "newsstand");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A server on the folder, keystore and password named by the system properties newsstand.*. */
    public static NewsstandServer fromSystemProperties() throws Exception {
        return new NewsstandServer(Paths.get(System.getProperty("newsstand.data", "stubs/newsstand/data")),
                Paths.get(System.getProperty("newsstand.keystore", "target/newsstand.p12")),
                System.getProperty("newsstand.keystore.password", "newsstand"));
    }

    public String getUrl() {
        return "https://localhost:" + server.getLocalPort() + "/service.php";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Reads one request (request line and headers) and writes its answer. */
    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] requestLine = String.valueOf(reader.readLine()).split(" ");
        String cookieHeader = null;
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
            if (line.toLowerCase().startsWith("cookie:")) {
                cookieHeader = line.substring(7).trim();
            }
        }
        Exchange exchange = new Exchange();
        URI uri = URI.create(requestLine.length > 1 ? requestLine[1] : "/");
        if (uri.getPath().equals("/service.php")) {
            handle(exchange, uri.getRawQuery(), cookieHeader);
        } else {
            exchange.status = 404;
        }
        OutputStream out = socket.getOutputStream();
        out.write(exchange.head().getBytes(StandardCharsets.ISO_8859_1));
        out.write(exchange.body);
        out.flush();
    }

    /** The answer to one request. */
    private static class Exchange {
        int status = 200;
        String setCookie;
        byte[] body = new byte[0];

        String head() {
            return "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                    + (status == 200 ? "Content-Type: application/gzip\r\n" : "")
                    + (setCookie != null ? "Set-Cookie: " + setCookie + "\r\n" : "")
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        }
    }

    private void handle(Exchange exchange, String query, String cookieHeader) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : (query == null ? "" : query).split(";")) {
            String[] keyAndValue = pair.split("=", 2);
            if (keyAndValue.length == 2) {
                parameters.put(keyAndValue[0], URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
            }
        }
        String sessionId = sessionId(cookieHeader);
        String user = sessionId == null ? null : sessions.get(sessionId);
        String command = String.valueOf(parameters.get("c"));
        switch (command) {
            case "au":
                login(exchange, parameters.get("u"), parameters.get("p"));
                break;
            case "lo":
                if (sessionId != null) {
                    sessions.remove(sessionId);
                }
                answer(exchange, 0, "");
                break;
            case "lp":
            case "li":
            case "gi":
                if (user == null) {
                    answer(exchange, 3, "");
                } else if (command.equals("lp")) {
                    answer(exchange, 0, journalList());
                } else {
                    serveJournal(exchange, command, user, parameters);
                }
                break;
            default:
                answer(exchange, 1, "");
        }
    }

    private static String sessionId(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] nameAndValue = cookie.trim().split("=", 2);
                if (nameAndValue.length == 2 && nameAndValue[0].equals(SESSION_COOKIE)) {
                    return nameAndValue[1];
                }
            }
        }
        return null;
    }

    private void login(Exchange exchange, String userName, String hashedPassword) throws IOException {
        if (userName == null || (!userName.equals(GUEST) && hashedPassword == null)) {
            answer(exchange, 2, "");
            return;
        }
        if (!userName.equals(GUEST)) {
            String[] user = record("users.txt", userName);
            if (user == null || !sha1(user[1]).equals(hashedPassword)) {
                answer(exchange, 3, "");
                return;
            }
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, userName);
        exchange.setCookie = SESSION_COOKIE + "=" + sessionId + "; Path=/";
        answer(exchange, 0, "");
    }

    private String journalList() throws IOException {
        StringBuilder xml = new StringBuilder("<epapers>");
        for (String[] journal : records("journals.txt")) {
            xml.append(String.format("<epaper code=\"%1$s\" name=\"%2$s\" lang=\"%3$s\" type=\"%4$s\"/>",
                    attribute(journal[0]), attribute(journal[1]), attribute(journal[2]), attribute(journal[3])));
        }
        return xml.append("</epapers>").toString();
    }

    private void serveJournal(Exchange exchange, String command, String user, Map<String, String> parameters)
            throws IOException {
        String code = String.valueOf(parameters.get("pc"));
        String[] journal = record("journals.txt", code);
        Path folder = data.resolve("issues").resolve(code);
        if (journal == null || !Files.isDirectory(folder)) {
            exchange.status = 404;
            return;
        }
        if (command.equals("li")) {
            StringBuilder xml = new StringBuilder("<issues>");
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.sorted().collect(Collectors.toList())) {
                    Issue issue = new Issue(Files.readAllLines(file, StandardCharsets.UTF_8));
                    xml.append("<date");
                    if (issue.description != null) {
                        xml.append(" description=\"").append(attribute(issue.description)).append('"');
                    }
                    if (issue.lastUpdate != null) {
                        xml.append(" last_update=\"").append(attribute(issue.lastUpdate)).append('"');
                    }
                    xml.append('>').append(file.getFileName().toString().replace(".txt", "")).append("</date>");
                }
            }
            answer(exchange, 0, xml.append("</issues>").toString());
            return;
        }
        Path file = folder.resolve(parameters.get("d") + ".txt");
        if (!Files.isRegularFile(file)) {
            exchange.status = 404;
            return;
        }
        if (journal[4].equals("subscribers") && !subscribes(user, code)) {
            answer(exchange, 3, "");
            return;
        }
        answer(exchange, 0, new Issue(Files.readAllLines(file, StandardCharsets.UTF_8)).toXml());
    }

    private boolean subscribes(String userName, String code) throws IOException {
        String[] user = userName.equals(GUEST) ? null : record("users.txt", userName);
        return user != null && user.length > 2 && List.of(user[2].split(",")).contains(code);
    }

    /** The records of a data file, one a line, fields separated by "|". */
    private List<String[]> records(String fileName) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(fileName), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                records.add(line.split("\\|", -1));
            }
        }
        return records;
    }

    private String[] record(String fileName, String key) throws IOException {
        return records(fileName).stream().filter(fields -> fields[0].equals(key)).findFirst().orElse(null);
    }

    private static void answer(Exchange exchange, int status, String content) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status + "</status>"
                + content + "</response>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        exchange.body = bytes.toByteArray();
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String attribute(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    /** One issue file: its header, then its sections with their articles. */
    private static class Issue {
        private static final List<String> ARTICLE_FIELDS = List.of("author", "half_title_1", "half_title_2", "abstract");

        String description;
        String lastUpdate;
        final StringBuilder sections = new StringBuilder();

        Issue(List<String> lines) {
            Map<String, String> article = null;
            StringBuilder content = new StringBuilder();
            boolean inSection = false;
            for (String line : lines) {
                String key = line.contains("=") ? line.substring(0, line.indexOf('=')) : "";
                String value = line.substring(line.indexOf('=') + 1);
                if (line.startsWith("#")) {
                    continue;
                } else if (line.startsWith("[section]") || line.startsWith("[article]")) {
                    closeArticle(article, content);
                    article = null;
                    if (line.startsWith("[section]")) {
                        sections.append(inSection ? "</section>" : "").append("<section name=\"")
                                .append(attribute(line.substring(9).trim())).append("\">");
                        inSection = true;
                    } else {
                        article = new HashMap<>();
                        article.put("title", line.substring(9).trim());
                    }
                } else if (!inSection && key.equals("description")) {
                    description = value;
                } else if (!inSection && key.equals("last_update")) {
                    lastUpdate = value;
                } else if (article != null && ARTICLE_FIELDS.contains(key)) {
                    article.put(key, value);
                } else if (article != null) {
                    content.append(line).append('\n');
                }
            }
            closeArticle(article, content);
            sections.append(inSection ? "</section>" : "");
        }

        private void closeArticle(Map<String, String> article, StringBuilder content) {
            if (article != null) {
                sections.append("<article><title>").append(cdata(article.get("title"))).append("</title>");
                for (String field : ARTICLE_FIELDS) {
                    if (article.containsKey(field)) {
                        sections.append('<').append(field).append('>').append(cdata(article.get(field)))
                                .append("</").append(field).append('>');
                    }
                }
                sections.append("<content>").append(cdata(content.toString().trim())).append("</content></article>");
            }
            content.setLength(0);
        }

        String toXml() {
            return "<epaper>" + sections + "</epaper>";
        }
    }
}
