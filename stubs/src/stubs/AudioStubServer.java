/*
 * Serves a folder's files, one MP3 file looped as an endless paced stream, and a comma-separated
 * status page from one loopback HTTP server; the stream and status handlers share the listener
 * counts under the instance's lock.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the outside servers the app talks to, which can't be had here:
 * a web host of audio files and M3U playlists (FileDownloader, RemoteTrackInfoTask, AudioService,
 * PlaylistBuilder.addTracks) and a SHOUTcast-style stream server (AudioService plays its endless
 * stream, MetadataLoader reads its /7.html status line).
 *
 * One small HTTP server on localhost (JDK only):
 * - any other path: the file of that name in the served folder (default stubs/www), with
 *   audio/mpeg for .mp3, audio/x-mpegurl for .m3u, text/html for .html; 404 when there is none;
 * - /stream: the stream source file (default stream.mp3 in the folder) looped endlessly as
 *   audio/mpeg, paced at the bitrate; every open connection is a listener until the client goes;
 * - /7.html: {@code <html><body>cur,status,peak,max,unique,bitrate,title</body></html>}, computed
 *   from the open /stream connections (peak = most at once, unique = distinct client addresses),
 *   status 1 when the stream source file is there, else 0. As a SHOUTcast server, it gives the page
 *   only to browsers (User-Agent containing "Mozilla"); any other client gets a 404 with a short
 *   text/plain body.
 * Settings (system properties, read by start): stubs.maxListeners (32), stubs.bitrate (128 kbit/s),
 * stubs.stream (stream.mp3), stubs.title (the stream file's name).
 *
 * Run from the project root: java stubs/src/stubs/AudioStubServer.java [port] [folder]
 * (defaults 8765 and stubs/www). Tests: AudioStubServer.start(0, null), url("/audio/chime.mp3"), stop().
 */
public final class AudioStubServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_FOLDER = "stubs/www";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final File streamFile;
    /**
     * Only reported in the status line: a listener beyond it is still served, whereas a SHOUTcast
     * server turns away listeners past its maximum.
     */
    private final int maxListeners;
    private final int bitrate;
    private final String title;
    private volatile boolean running = true;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueAddresses = new HashSet<>();

    private AudioStubServer(int port, File folder) throws IOException {
        this.folder = folder;
        this.streamFile = new File(folder, System.getProperty("stubs.stream", "stream.mp3"));
        this.maxListeners = Integer.getInteger("stubs.maxListeners", 32);
        this.bitrate = Integer.getInteger("stubs.bitrate", 128);
        this.title = System.getProperty("stubs.title", streamFile.getName());
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AudioStubServer");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.equals("/stream")) {
                        serveStream(exchange);
                    } else if (path.equals("/7.html")) {
                        serveStatus(exchange);
                    } else {
                        serveFile(exchange, path);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts a server on the port (0 = a free one) serving the folder (null = stubs/www). */
    public static AudioStubServer start(int port, File folder) throws IOException {
        return new AudioStubServer(port, folder != null ? folder : new File(DEFAULT_FOLDER));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            sendText(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        // Any Range header is ignored and the whole file always comes with 200, where common web
        // servers answer a byte range with 206.
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.contains("Mozilla")) {
            sendText(exchange, 404, "text/plain", "Status page is for browsers only");
            return;
        }
        String line;
        synchronized (this) {
            line = currentListeners + "," + (streamFile.isFile() ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + uniqueAddresses.size() + "," + bitrate + "," + title;
        }
        sendText(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        if (!streamFile.isFile()) {
            sendText(exchange, 404, "text/plain", "No stream source");
            return;
        }
        byte[] source = Files.readAllBytes(streamFile.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Any Icy-MetaData request header is ignored and no song titles are sent inside the audio,
        // unlike a SHOUTcast server, which interleaves metadata for clients that ask.
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10); // a tenth of a second of audio
            int offset = 0;
            while (running) {
                int n = Math.min(chunk, source.length - offset);
                out.write(source, offset, n);
                out.flush();
                offset = (offset + n) % source.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
        AudioStubServer server = start(port, folder);
        System.out.println("AudioStubServer: serving " + folder.getAbsolutePath() + " at " + server.url("/")
                + " (stream " + server.url("/stream") + ", status " + server.url("/7.html") + ")");
    }
}
