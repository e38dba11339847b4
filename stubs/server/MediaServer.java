/*
 * STAND-IN: a small HTTP server on 127.0.0.1 that stands in for the podcast host the app's
 * playlists point at. It is not part of the app. It serves the audio files of the folder it is
 * given under /media/, an RSS feed built from those files at /feed.xml, and a page that lists
 * them at /. It also stands in for a Shoutcast server: /live is one live stream that plays the
 * files one after another without end, at the bitrate of its settings, to every listener at
 * once; /7.html is its status page, with the listeners really connected.
 *
 * Run: java stubs/server/MediaServer.java [folder] [port]
 * The folder defaults to stubs/media; the port to $MEDIA_SERVER_PORT, else 8089. The stream's
 * bitrate (kbit/s) and maximum listeners come from $MEDIA_SERVER_BITRATE (128) and
 * $MEDIA_SERVER_MAX_LISTENERS (32).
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MediaServer {
    private final File folder;
    private final int port;
    private final int bitrate = setting("MEDIA_SERVER_BITRATE", 128);
    private final int maxListeners = setting("MEDIA_SERVER_MAX_LISTENERS", 32);

    /** One queue of stream chunks per connected listener, with the listener's address. */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile int peakListeners;
    private volatile String songTitle = "";

    private static final class Listener {
        final String address;
        final BlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(64);

        Listener(String address) {
            this.address = address;
        }
    }

    private static int setting(String name, int fallback) {
        String value = System.getenv(name);
        return value != null ? Integer.parseInt(value) : fallback;
    }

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
        server.createContext("/7.html", this::serveStatus);
        server.createContext("/", this::serveIndex);
        server.start();
        Thread broadcaster = new Thread(this::broadcast, "live stream");
        broadcaster.setDaemon(true);
        broadcaster.start();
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

    /** Plays the files in turn, one chunk a quarter second at the set bitrate, to every listener. */
    private void broadcast() {
        int chunk = bitrate * 1000 / 8 / 4;
        try {
            while (true) {
                File[] files = audioFiles();
                if (files.length == 0) {
                    songTitle = "";
                    Thread.sleep(1000);
                }
                for (File file : files) {
                    songTitle = file.getName().substring(0, file.getName().lastIndexOf('.')).replace('-', ' ');
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    for (int offset = 0; offset < bytes.length; offset += chunk) {
                        byte[] part = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + chunk));
                        for (Listener listener : listeners) {
                            listener.chunks.offer(part);
                        }
                        Thread.sleep(250);
                    }
                }
            }
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Sends the live stream to one listener until the listener hangs up. */
    private void serveLive(HttpExchange exchange) throws IOException {
        Listener listener = new Listener(exchange.getRemoteAddress().getAddress().getHostAddress());
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // The stream carries audio only: a client's Icy-MetaData request header is ignored and no
        // icy-metaint header is sent. A Shoutcast server interleaves title metadata into the
        // stream for clients that ask, so here the title is found only on /7.html.
        exchange.sendResponseHeaders(200, 0);
        listeners.add(listener);
        synchronized (this) {
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                byte[] part = listener.chunks.poll(5, TimeUnit.SECONDS);
                if (part != null) {
                    out.write(part);
                    out.flush();
                }
            }
        }
        catch (IOException | InterruptedException hungUp) {
            // The listener has gone.
        }
        finally {
            listeners.remove(listener);
        }
    }

    /**
     * The Shoutcast status page: current listeners, stream status, peak listeners, maximum
     * listeners, unique listeners, bitrate and song title, comma-separated.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        Set<String> addresses = new HashSet<>();
        for (Listener listener : listeners) {
            addresses.add(listener.address);
        }
        // The second field is 1 whenever the folder holds audio files; a Shoutcast server reports
        // there whether a source is feeding the stream.
        String line = listeners.size() + "," + (audioFiles().length > 0 ? 1 : 0) + "," + peakListeners + ","
            + maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle;
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + xml(line) + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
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
