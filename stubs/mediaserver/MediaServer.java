/*
 * Stand-in media server for runs and tests: the feeds, remote files and live streams the app plays
 * come from servers that can't be had here. It listens on 127.0.0.1 and answers from a folder of
 * audio files:
 *   /<file>      the file's bytes, typed by its extension;
 *   /feed.xml    an RSS 2.0 feed with one item (and enclosure) per audio file;
 *   /stream      a live stream: the stream file sent in a loop, paced at its bitrate;
 *   /7.html      SHOUTcast-style status of that stream: current listeners, status, peak, max,
 *                unique listeners, bitrate, song title (computed from the server's own state);
 *   /index.html  a plain HTML page listing the files.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaServer {
    public static final int MAX_LISTENERS = 32;

    private final File folder;
    private final int bitrate;
    private HttpServer server;
    private ExecutorService executor;
    private final Set<String> uniqueClients = new HashSet<>();
    private int listeners;
    private int peakListeners;

    /**
     * @param folder  the audio files it serves
     * @param bitrate kbit/s at which the live stream is paced and reported
     */
    public MediaServer(File folder, int bitrate) {
        this.folder = folder;
        this.bitrate = bitrate;
    }

    /**
     * Starts listening on the given port (0 = any free port) and returns the port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /**
     * The audio files served, sorted by name; the first one is the live stream's.
     */
    public List<File> audioFiles() {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && contentType(file.getName()).startsWith("audio/")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    public synchronized int getListeners() {
        return listeners;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "method not allowed");
        } else if ("/7.html".equals(path)) {
            send(exchange, 200, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + status() + "</body></html>");
        } else if ("/stream".equals(path)) {
            stream(exchange);
        } else if ("/feed.xml".equals(path)) {
            send(exchange, 200, "application/rss+xml", feed());
        } else if ("/".equals(path) || "/index.html".equals(path)) {
            StringBuilder page = new StringBuilder("<html><head><title>Media</title></head><body><ul>");
            for (File file : audioFiles()) {
                page.append("<li><a href=\"/").append(file.getName()).append("\">").append(file.getName()).append("</a></li>");
            }
            send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
        } else {
            File file = new File(folder, path.substring(1));
            if (path.indexOf('/', 1) >= 0 || !file.isFile()) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                copy(in, out);
            }
        }
    }

    private synchronized String status() {
        List<File> files = audioFiles();
        String song = files.isEmpty() ? "" : title(files.get(0));
        return listeners + "," + (files.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueClients.size() + "," + bitrate + "," + song;
    }

    private String feed() {
        String base = url("");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n");
        xml.append("<title>").append(escape(folder.getName())).append("</title>\n");
        xml.append("<link>").append(base).append("index.html</link>\n");
        xml.append("<description>Audio files of ").append(escape(folder.getName())).append("</description>\n");
        xml.append("<itunes:author>MediaServer</itunes:author>\n");
        xml.append("<image><url>").append(base).append("artwork.png</url></image>\n");
        for (File file : audioFiles()) {
            xml.append("<item><title>").append(escape(title(file))).append("</title>");
            xml.append("<description>").append(file.length()).append(" bytes</description>");
            xml.append("<itunes:author>MediaServer</itunes:author>");
            xml.append("<enclosure url=\"").append(base).append(escape(file.getName())).append("\" length=\"")
                    .append(file.length()).append("\" type=\"").append(contentType(file.getName())).append("\"/>");
            xml.append("</item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * Sends the first audio file over and over, at the bitrate, until the client goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        List<File> files = audioFiles();
        synchronized (this) {
            if (files.isEmpty() || listeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "stream unavailable");
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            File file = files.get(0);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("icy-name", title(file));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            byte[] buffer = new byte[chunk];
            while (true) {
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
