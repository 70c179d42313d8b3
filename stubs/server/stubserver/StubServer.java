// Stand-in for the app's backend (member, bidding, advertisement, store and game commands, the
// profile upload, image hosts and the game and offer-wall pages). Test scope only: tests and the
// run command start it; notes/server-protocol.md describes the protocol it speaks.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Listens on 127.0.0.1:80 and 127.0.0.1:4012 (the game host) with one handler. The JVM-wide
 * handler slot is a platform MBean, so a copy of this class loaded by another class loader (a
 * second Robolectric sandbox) takes over the running server with its own store instead of failing
 * on the taken port.
 */
public class StubServer implements HttpHandler {

    /** The JVM-wide slot holding the handler that answers; only JDK types cross class loaders. */
    public interface SlotMBean {
        void answerWith(Object handler);
    }

    public static class Slot implements SlotMBean {
        final AtomicReference<HttpHandler> mHandler = new AtomicReference<>();

        @Override
        public void answerWith(Object handler) {
            mHandler.set((HttpHandler) handler);
        }
    }

    private static final String HANDLER_SLOT = "stubserver:type=HandlerSlot";
    private static final int[] PORTS = {80, 4012};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static StubServer sInstance;

    private final Store mStore;
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();

    private static volatile boolean sOffline;
    private static volatile boolean sPortal;

    private StubServer(Store store) {
        mStore = store;
    }

    /** Starts the server once per JVM and makes this copy's store the one that answers. */
    public static synchronized void ensureStarted() {
        if (sInstance == null) {
            sInstance = new StubServer(Store.load(seedFile()));
        }
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(HANDLER_SLOT);
            if (!mbs.isRegistered(name)) {
                Slot slot = new Slot();
                try {
                    mbs.registerMBean(slot, name);
                    bind(slot.mHandler);
                } catch (InstanceAlreadyExistsException e) {
                    // another copy registered it meanwhile
                }
            }
            mbs.invoke(name, "answerWith", new Object[] {sInstance}, new String[] {Object.class.getName()});
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reloads the store from the seed file, so each test starts from the same data. */
    public static synchronized void reset() {
        ensureStarted();
        sInstance.mStore.reload(seedFile());
    }

    /** While offline, every request is answered 503, as when the backend cannot be reached. */
    public static void setOffline(boolean offline) {
        sOffline = offline;
    }

    /** While set, every request is answered 200 with an HTML page, as a Wi-Fi sign-in portal answers. */
    public static void setPortal(boolean portal) {
        sPortal = portal;
    }

    public static synchronized Store store() {
        ensureStarted();
        return sInstance.mStore;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stub server on 127.0.0.1:80 and :4012, seed " + seedFile());
        Thread.currentThread().join();
    }

    static Path seedFile() {
        return Paths.get(System.getProperty("user.dir"), "stubs", "server", "seed.json");
    }

    static Path obrorioDir() {
        return Paths.get(System.getProperty("user.dir"), "stubs", "server", "obrorio");
    }

    /** The loopback address the hosts file gives the backend's host name (127.0.0.1 in stubs/hosts). */
    static InetAddress address() {
        try {
            return InetAddress.getByName("www.ad-server.example");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /** Binds from a daemon thread, so the server's own threads are daemons and never hold the JVM. */
    private static void bind(AtomicReference<HttpHandler> slot) {
        HttpHandler dispatch = exchange -> slot.get().handle(exchange);
        IOException[] failure = new IOException[1];
        Thread starter = new Thread(() -> {
            for (int port : PORTS) {
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress(address(), port), 50);
                    server.createContext("/", dispatch);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stubserver-" + port);
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                } catch (BindException e) {
                    System.out.println("stubserver: port " + port + " not bound (" + e.getMessage()
                            + "); a server already there keeps answering");
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("stubserver: cannot listen", failure[0]);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (sOffline) {
            send(ex, 503, "text/plain", "offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (sPortal) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body>Sign in to Wi-Fi</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.US);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> params;
                if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
                    params = new HashMap<>();
                    Map<String, byte[]> files = new HashMap<>();
                    Multipart.parse(body, type, params, files);
                    JsonObject reply = mStore.upload(params, files);
                    sendJson(ex, reply);
                    return;
                }
                params = parseForm(ex.getRequestURI().getRawQuery());
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                if (params.containsKey("if_id")) {
                    sendJson(ex, mStore.handle(params));
                    return;
                }
            }
            if (lower.startsWith("/obrorio/")) {
                sendFile(ex, path.substring("/obrorio/".length()));
            } else if (mStore.uploadedImage(path) != null) {
                send(ex, 200, "image/png", mStore.uploadedImage(path));
            } else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                send(ex, 200, "image/png", mImages.computeIfAbsent(path, StubServer::placeholderPng));
            } else {
                String html = "<html><head><title>goAdfun</title></head><body><h1>goAdfun</h1><p>"
                        + ex.getRequestURI().toString().replace("<", "&lt;") + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendJson(HttpExchange ex, JsonObject response) throws IOException {
        JsonObject root = new JsonObject();
        root.add("response", response);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        Path dir = obrorioDir().toAbsolutePath().normalize();
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "ttf": return "font/ttf";
            case "woff": return "font/woff";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Form decode, then decode every value once more: the app URL-encodes each value before its
     * form entity encodes it again (server-protocol.md 1.2).
     */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(decode(pair.substring(eq + 1)));
            params.put(key, value);
        }
        return params;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** A 64x64 solid PNG, its colour taken from the path, so different images look different. */
    static byte[] placeholderPng(String path) {
        int h = path.hashCode();
        byte r = (byte) (64 + (h & 0x7f)), g = (byte) (64 + ((h >> 8) & 0x7f)), b = (byte) (64 + ((h >> 16) & 0x7f));
        return solidPng(64, 64, r, g, b);
    }

    static byte[] solidPng(int width, int height, byte r, byte g, byte b) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
