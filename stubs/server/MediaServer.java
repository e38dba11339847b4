/*
 * STAND-IN: a small HTTP server on 127.0.0.1 that stands in for the podcast host the app's
 * playlists point at. It is not part of the app. It serves the audio files of the folder it is
 * given under /media/, an RSS feed built from those files at /feed.xml, a page that lists them
 * at /, and a live stream at /live that plays them one after another, without end.
 *
 * Run: java stubs/server/MediaServer.java [folder] [port]
 * The folder defaults to stubs/media; the port to $MEDIA_SERVER_PORT, else 8089.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

public class MediaServer {
    private final File folder;
    private final int port;

    MediaServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        String portSetting = args.length > 1 ? args[1] : System.getenv("MEDIA_SERVER_PORT");
        int port = portSetting != null ? Integer.parseInt(portSetting) : 8089;
        new MediaServer(folder, port).start();
        System.out.println("MediaServer: serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/live", this::serveLive);
        server.createContext("/", this::serveIndex);
        server.start();
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles(file -> file.isFile() && contentType(file.getName()) != null);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        return null;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile() || contentType(name) == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveIndex(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>").append(xml(folder.getName())).append("</h1><ul>");
        for (File file : audioFiles()) {
            html.append("<li><a href=\"/media/").append(xml(file.getName())).append("\">")
                .append(xml(file.getName())).append("</a></li>");
        }
        html.append("</ul></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the files in turn at about 16 kB/s until the listener hangs up. */
    private void serveLive(HttpExchange exchange) throws IOException {
        File[] files = audioFiles();
        exchange.getResponseHeaders().set("Content-Type", files.length > 0 ? contentType(files[0].getName()) : "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (files.length > 0) {
                for (File file : files) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    for (int offset = 0; offset < bytes.length; offset += 4096) {
                        out.write(bytes, offset, Math.min(4096, bytes.length - offset));
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        }
        catch (IOException | InterruptedException hungUp) {
            // The listener has gone.
        }
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
            .append("<channel>\n<title>").append(xml(folder.getName())).append("</title>\n")
            .append("<link>http://127.0.0.1:").append(port).append("/</link>\n");
        for (File file : audioFiles()) {
            String name = file.getName();
            String title = name.substring(0, name.lastIndexOf('.')).replace('-', ' ');
            rss.append("<item>\n<title>").append(xml(title)).append("</title>\n")
                .append("<description>").append(xml(name)).append(", ").append(file.length()).append(" bytes</description>\n")
                .append("<itunes:author>").append(xml(folder.getName())).append("</itunes:author>\n")
                .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
                .append("<enclosure url=\"http://127.0.0.1:").append(port).append("/media/").append(xml(name))
                .append("\" length=\"").append(file.length()).append("\" type=\"").append(contentType(name)).append("\"/>\n")
                .append("</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
