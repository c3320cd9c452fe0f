// Stand-in for the app maker's web host (developer.example/savemysnaps/...), served on 127.0.0.1. start()
// points the JVM's HTTP proxy at it, so the app's fixed URLs reach it unchanged. It serves:
//   POST backup.php, backup_addon.php   recorded (posts(path)), answered "OK"
//   POST code.php, check_addon.php      licence checks: recorded, always refused with "false"
//   GET  fonts.php                      [{"name":..,"url":..}] built from the .ttf files in fonts/
//   GET  fonts/<name>.ttf               the font file (DejaVu fonts, free licence, copied from the system)
//   GET  news.php                       news.json: [{"title":..,"content":..}]
// Its files are read from the folder named by property webhost.root (default stubs/standin/webhost).
package standin.webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WebHost {

    public static final String BASE = "http://developer.example/savemysnaps/";

    private static HttpServer server;
    private static final Map<String, List<String>> posts = new HashMap<String, List<String>>();

    private WebHost() {
    }

    /** Starts the host once, on a free port of 127.0.0.1, and makes it the JVM's HTTP proxy; returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/savemysnaps/", WebHost::handle);
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** The bodies posted to a path such as "backup.php", oldest first. */
    public static synchronized List<String> posts(String path) {
        List<String> list = posts.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public static synchronized void clearPosts() {
        posts.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/savemysnaps/".length());
        File root = new File(System.getProperty("webhost.root", "stubs/standin/webhost"));
        byte[] body = readAll(ex.getRequestBody());
        if ("POST".equals(ex.getRequestMethod())) {
            synchronized (WebHost.class) {
                if (!posts.containsKey(path)) {
                    posts.put(path, new ArrayList<String>());
                }
                posts.get(path).add(new String(body, StandardCharsets.UTF_8));
            }
        }
        byte[] answer = null;
        try {
            if (path.equals("backup.php") || path.equals("backup_addon.php")) {
                answer = text("OK");
            } else if (path.equals("code.php") || path.equals("check_addon.php")) {
                answer = text("false");
            } else if (path.equals("news.php")) {
                answer = Files.readAllBytes(new File(root, "news.json").toPath());
            } else if (path.equals("fonts.php")) {
                JSONArray list = new JSONArray();
                String[] names = new File(root, "fonts").list();
                Arrays.sort(names);
                for (String name : names) {
                    if (name.endsWith(".ttf")) {
                        list.put(new JSONObject().put("name", name.substring(0, name.length() - 4)).put("url", BASE + "fonts/" + name));
                    }
                }
                answer = text(list.toString());
            } else if (path.matches("fonts/[A-Za-z0-9_-]+\\.ttf") && new File(root, path).isFile()) {
                answer = Files.readAllBytes(new File(root, path).toPath());
            }
        } catch (Exception e) {
            answer = null;
        }
        ex.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            OutputStream out = ex.getResponseBody();
            out.write(answer);
        }
        ex.close();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
