package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the webmail form page that EmailSenderService posts its reports to
 * (EmailSenderService.WEBMAIL_FORM_PAGE: plain http, so port 80 of its host, which the test JVM's
 * hosts file points at 127.0.0.1). It parses the multipart/form-data post (text fields mittente,
 * destinatario, oggetto, descrizione and the file parts filedaspedireN), keeps every post it got,
 * and answers "MAIL INVIATA" only when sender, recipient and subject are present and not empty.
 */
public final class WebMailServer {

    public static final String PATH = "/tools/sendwebmailto.asp";
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)");

    /** One part of a post: a text field (fileName null) or a file. */
    public static final class Part {
        public final String name, fileName;
        public final byte[] data;
        final Charset charset;

        Part(String name, String fileName, byte[] data, Charset charset) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
            this.charset = charset;
        }

        public String text() {
            return new String(data, charset);
        }
    }

    /** One post the form received, with its parts in the order they came. */
    public static final class Post {
        public final List<Part> parts = new ArrayList<>();

        /** The text of the named field, or null when the post has none. */
        public String field(String name) {
            for (Part p : parts) if (p.fileName == null && p.name.equals(name)) return p.text();
            return null;
        }

        public List<Part> files() {
            List<Part> files = new ArrayList<>();
            for (Part p : parts) if (p.fileName != null) files.add(p);
            return files;
        }
    }

    private static final List<Post> received = new ArrayList<>();
    private static HttpServer server;
    private static boolean echo;
    /** While set, the form reads each post and drops the connection with no answer, as a network error would. */
    public static volatile boolean hangUp;

    /** Starts the form on the port the app's URL names (80), once per JVM; later calls keep it. */
    public static int start() throws IOException {
        return start(80);
    }

    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext(PATH, WebMailServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** The posts received since the last reset, oldest first. */
    public static List<Post> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static void reset() {
        synchronized (received) {
            received.clear();
        }
        hangUp = false;
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (hangUp) {
            ex.close();
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Post post = "POST".equals(ex.getRequestMethod()) && type != null
                && type.startsWith("multipart/form-data") ? parse(body, boundary(type)) : null;
        boolean ok = post != null && filled(post, "mittente") && filled(post, "destinatario")
                && filled(post, "oggetto");
        if (post != null) {
            synchronized (received) {
                received.add(post);
            }
            if (echo) System.out.println("post: oggetto=" + post.field("oggetto") + ", mittente="
                    + post.field("mittente") + ", files=" + post.files().size() + (ok ? "" : " (refused)"));
        }
        byte[] answer = (ok ? "MAIL INVIATA" : "MAIL NON INVIATA").getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(ok ? 200 : 400, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private static boolean filled(Post post, String name) {
        String v = post.field(name);
        return v != null && !v.trim().isEmpty();
    }

    private static String boundary(String type) {
        int i = type.indexOf("boundary=");
        if (i < 0) return null;
        String b = type.substring(i + 9).split(";")[0].trim();
        return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
    }

    /** Splits a multipart/form-data body at its boundary lines; null when it is not well formed. */
    static Post parse(byte[] body, String boundary) {
        if (boundary == null) return null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Post post = new Post();
        int pos = indexOf(body, delim, 0);
        if (pos < 0) return null;
        pos += delim.length;
        while (!(pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) return null;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) return null;
            Matcher name = NAME.matcher(headers), file = FILENAME.matcher(headers), cs = CHARSET.matcher(headers);
            if (!name.find()) return null;
            post.parts.add(new Part(name.group(1), file.find() ? file.group(1) : null,
                    Arrays.copyOfRange(body, headersEnd + 4, end),
                    cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.ISO_8859_1));
            pos = end + next.length;
        }
        return post;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** By hand: the form on 127.0.0.1 at the given port (default 80), printing each post. */
    public static void main(String[] args) throws IOException {
        echo = true;
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("webmail form on http://127.0.0.1:" + port + PATH);
    }
}
