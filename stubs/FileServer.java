// Stand-in for the app's HTTP file server files.example:8686 (MUC avatar upload/download only).
// Run: java stubs/FileServer.java [dataDir]   (default dataDir /tmp/hulian-files; listens on loopback:8686)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {
    static Path avatars;

    public static void main(String[] args) throws IOException {
        avatars = Path.of(args.length > 0 ? args[0] : "/tmp/hulian-files", "mucavatar");
        Files.createDirectories(avatars);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8686), 0);
        server.createContext("/upload/mucavatar", FileServer::upload);
        server.createContext("/mucavatar/", FileServer::download);
        server.start();
        System.out.println("FileServer on " + server.getAddress() + ", files in " + avatars);
    }

    static void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/upload/mucavatar")
                || !type.startsWith("multipart/form-data") || !b.find()) {
            reply(ex, 400, "text/plain", "expected POST multipart/form-data".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> parts = parseMultipart(body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1));
        String room = parts.containsKey("roomname") ? new String(parts.get("roomname"), StandardCharsets.UTF_8) : null;
        byte[] avatar = parts.get("avatar");
        if (room == null || avatar == null || !validName(room)) {
            reply(ex, 400, "text/plain", "need roomname and avatar file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path tmp = Files.createTempFile(avatars, "upload", ".tmp");
        Files.write(tmp, avatar);
        Files.move(tmp, avatars.resolve(room + ".png"), StandardCopyOption.REPLACE_EXISTING);
        reply(ex, 200, "text/plain", ("/mucavatar/" + room + ".png").getBytes(StandardCharsets.UTF_8));
    }

    static void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/mucavatar/".length());
        Path file = avatars.resolve(name);
        if (!ex.getRequestMethod().equals("GET") || !validName(name) || !Files.isRegularFile(file)) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "image/png", Files.readAllBytes(file));
    }

    static boolean validName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    // Splits a multipart body at the delimiter; maps each part's form field name to its raw bytes.
    static Map<String, byte[]> parseMultipart(byte[] body, byte[] delimiter) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] crlfDelimiter = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break; // closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, crlfDelimiter, Math.max(headersEnd, start));
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            pos = next + 2;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
