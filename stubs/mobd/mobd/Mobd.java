/*
 * A small working replacement of mobd for running and testing the Mob app; it is not the real
 * server. Its agent runner is a plain stand-in for the AI agents mobd runs, and its desktops are
 * plain stand-ins for the office computer's screen.
 *
 * This file starts the server (one Undertow port on 127.0.0.1 for plain routes and server-sent
 * events), checks the bearer token, pairs devices, and answers health, config, settings and
 * maintenance. Conversations, tasks, collaboration, desktops and image uploads are in Agents;
 * the shared folder and its resumable uploads are in SharedFolder; the event streams are in Hub;
 * the live view of the desktops (stream signalling, its WebSocket and video) is in Stream.
 *
 * Start it from the command line:
 *   java -cp <classes>:<jars> mobd.Mobd [--port 8765] [--dir PATH] [--collaboration] [--turn-ms 3000]
 * (or -Dmobd.port, -Dmobd.dir, -Dmobd.collaboration=true, -Dmobd.turnMillis), or in process with
 * Mobd.start(port, dir, collaboration) / Mobd.start(options).
 */
package mobd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.HttpContinueReadHandler;
import io.undertow.server.handlers.sse.ServerSentEventHandler;
import io.undertow.util.HttpString;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Mobd implements AutoCloseable {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Kept so the logging levels set in start() are not garbage collected. */
    private static final List<Logger> QUIET = new ArrayList<>();

    /** How the stub runs. Every field has a default; tests may change any before start. */
    public static final class Options {
        /** 0 picks a free port. */
        public int port = 8765;
        /** State and the shared folder; null makes a temporary folder that stop() removes. */
        public Path dir;
        /** Advertise and run agentCollaboration. */
        public boolean collaboration;
        /** How long a stand-in agent turn runs, in milliseconds. */
        public long turnMillis = 3000;
        /** How long each maintenance step takes, in milliseconds. */
        public long stepMillis = 1000;
        /** Turns that run at once; the rest wait in the queue. */
        public int slots = 2;
        /** Largest file the shared folder accepts. */
        public long maxUploadSize = 1L << 30;
        /** A desktop with no turn for this long falls asleep. */
        public long desktopSleepMillis = 120_000;
        /** How long a pairing link stays open after it was made. */
        public long pairingWindowMillis = 10 * 60_000;
        /** The version the stub reports as running; the latest release is always newer. */
        public String version = "1.4.2";
        public String latestVersion = "1.5.0";
    }

    final Options opts;
    final Path dir;
    /** The folder is a temporary one made by start(), removed again by stop(). */
    private final boolean tempDir;
    final Hub hub = new Hub();
    final ScheduledExecutorService timer;
    final Agents agents;
    final SharedFolder files;
    final Stream stream;
    private Undertow server;
    private int port;
    private volatile boolean stopped;

    // Pairing: guarded by `pairing`.
    private final Object pairing = new Object();
    private String serverId;
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, Long> invites = new LinkedHashMap<>();
    private long pairingOpenUntil;

    // Config, settings and releases: guarded by `cfg`, which never calls into Agents while held.
    private final Object cfg = new Object();
    private long configRev = 1;
    private List<String> runnersValue = new ArrayList<>(Agents.CATALOG.keySet());
    private List<String> runnersEffective = new ArrayList<>(runnersValue);
    private final Map<String, Map<String, Object>> agentValues = new LinkedHashMap<>();
    private boolean pendingRestart;
    private Map<String, Object> lastRejected;
    private long settingsRev = 1;
    private String defaultAgent = "codex";
    private final Map<String, Model.AgentSettings> agentSettings = new LinkedHashMap<>();
    private String currentVersion;

    // Maintenance operations: guarded by `ops`.
    private final Object ops = new Object();
    private final Map<String, Model.MaintenanceOp> operations = new LinkedHashMap<>();

    private static final class Client {
        String id, name, token, createdAt;
    }

    /** What state.json holds. */
    private static final class Saved {
        String serverId;
        List<Client> clients;
        long configRev, settingsRev;
        List<String> runnersValue, runnersEffective;
        Map<String, Map<String, Object>> agentValues;
        boolean pendingRestart;
        String defaultAgent, currentVersion;
        Map<String, Model.AgentSettings> agentSettings;
    }

    private Mobd(Options o) throws IOException {
        this.opts = o;
        this.tempDir = o.dir == null;
        this.dir = o.dir != null ? o.dir.toAbsolutePath() : Files.createTempDirectory("mobd-stub");
        Files.createDirectories(dir);
        this.currentVersion = o.version;
        AtomicInteger n = new AtomicInteger();
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "mobd-timer-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        this.timer = Executors.newSingleThreadScheduledExecutor(tf);
        for (String r : Agents.CATALOG.keySet()) {
            Model.AgentSettings s = new Model.AgentSettings();
            s.models = new ArrayList<>(Agents.CATALOG.get(r).models());
            s.defaultModel = s.models.get(0);
            s.defaultEffort = "medium";
            agentSettings.put(r, s);
        }
        loadState();
        this.agents = new Agents(this);
        this.files = new SharedFolder(this);
        this.stream = new Stream(this);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts a stub on 127.0.0.1:[port] (0 = a free port) keeping its state in [dir]. */
    public static Mobd start(int port, Path dir, boolean collaboration) throws IOException {
        Options o = new Options();
        o.port = port;
        o.dir = dir;
        o.collaboration = collaboration;
        return start(o);
    }

    public static Mobd start(Options o) throws IOException {
        quietLogging();
        Mobd m = new Mobd(o);
        try {
            m.listen();
        } catch (RuntimeException e) {
            m.stop();
            throw new IOException("mobd stub could not listen on port " + o.port + ": " + e.getMessage(), e);
        }
        return m;
    }

    private void listen() {
        HttpHandler root = new HttpContinueReadHandler(this::handle);
        server = Undertow.builder()
            .addHttpListener(opts.port, "127.0.0.1")
            .setIoThreads(2)
            .setWorkerThreads(32)
            .setHandler(root)
            .build();
        server.start();
        port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    private Agents agents() { return agents; }

    public int port() { return port; }

    public String baseUrl() { return "http://127.0.0.1:" + port; }

    public Path dir() { return dir; }

    /** The live views of the conversations' desktops and what their stand-in screens hold. */
    public Stream stream() { return stream; }

    /** The shared folder that files/ and file-uploads/ work in. */
    public Path filesDir() { return files.root(); }

    public String serverId() { synchronized (pairing) { return serverId; } }

    public boolean collaboration() { return opts.collaboration; }

    /** Changes how long stand-in turns started from now on run. */
    public void setTurnMillis(long ms) { opts.turnMillis = Math.max(0, ms); }

    /** Makes a fresh invite and opens pairing for the pairing window; returns the link to paste. */
    public String newPairingLink() {
        String invite = token(18);
        synchronized (pairing) {
            long now = System.currentTimeMillis();
            invites.put(invite, now + opts.pairingWindowMillis);
            pairingOpenUntil = now + opts.pairingWindowMillis;
            return baseUrl() + "/pair#v=1&invite=" + invite + "&serverId=" + serverId;
        }
    }

    /** Closes pairing now, as if `mobd link` had ended: POST /pair then answers pairing_closed. */
    public void closePairing() {
        synchronized (pairing) {
            invites.clear();
            pairingOpenUntil = 0;
        }
    }

    /** Stops the server, ends every stream, turn and timer, and frees the port. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        hub.closeAll();
        if (stream != null) stream.stop();
        if (agents != null) agents.stop();
        if (server != null) server.stop();
        timer.shutdownNow();
        try { timer.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (agents != null) agents.save();
        if (tempDir) deleteTree(dir);
    }

    private static void deleteTree(Path p) {
        try (var walk = Files.walk(p)) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        } catch (IOException | RuntimeException ignored) { }
    }

    @Override
    public void close() { stop(); }

    public static void main(String[] args) throws Exception {
        Options o = new Options();
        o.port = Integer.getInteger("mobd.port", o.port);
        String d = System.getProperty("mobd.dir");
        if (d != null) o.dir = Path.of(d);
        o.collaboration = Boolean.getBoolean("mobd.collaboration");
        o.turnMillis = Long.getLong("mobd.turnMillis", o.turnMillis);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> o.port = Integer.parseInt(args[++i]);
                case "--dir" -> o.dir = Path.of(args[++i]);
                case "--collaboration", "--collab" -> o.collaboration = true;
                case "--turn-ms" -> o.turnMillis = Long.parseLong(args[++i]);
                case "--help", "-h" -> {
                    System.out.println("usage: mobd.Mobd [--port N (0 = free)] [--dir PATH] [--collaboration] [--turn-ms N]");
                    return;
                }
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        Mobd m = start(o);
        Runtime.getRuntime().addShutdownHook(new Thread(m::stop, "mobd-shutdown"));
        System.out.println("mobd stub (a stand-in, not the real mobd) on " + m.baseUrl());
        System.out.println("state and files: " + m.dir());
        System.out.println("agentCollaboration: " + (o.collaboration ? "on" : "off"));
        System.out.println("pair with: " + m.newPairingLink());
        System.out.println("(a link stays open for 10 minutes; press Enter for another one)");
        System.out.flush();
        Thread links = new Thread(() -> {
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                while (in.readLine() != null) {
                    System.out.println("pair with: " + m.newPairingLink());
                    System.out.flush();
                }
            } catch (IOException ignored) { }
        }, "mobd-links");
        links.setDaemon(true);
        links.start();
        Thread.currentThread().join();
    }

    private static void quietLogging() {
        synchronized (QUIET) {
            if (!QUIET.isEmpty()) return;
            for (String name : List.of("org.xnio", "org.jboss", "io.undertow")) {
                Logger l = Logger.getLogger(name);
                l.setLevel(Level.WARNING);
                QUIET.add(l);
            }
        }
    }

    // ---------------------------------------------------------------- persistence

    private void loadState() throws IOException {
        Path p = dir.resolve("state.json");
        Saved s = null;
        if (Files.exists(p)) {
            try {
                s = GSON.fromJson(Files.readString(p), Saved.class);
            } catch (RuntimeException e) {
                System.err.println("mobd stub: ignoring unreadable " + p + ": " + e.getMessage());
            }
        }
        if (s == null) {
            serverId = HexFormat.of().formatHex(bytes(8));
            saveState();
            return;
        }
        serverId = s.serverId != null ? s.serverId : HexFormat.of().formatHex(bytes(8));
        if (s.clients != null) for (Client c : s.clients) clients.put(c.token, c);
        configRev = Math.max(1, s.configRev);
        settingsRev = Math.max(1, s.settingsRev);
        if (s.runnersValue != null) runnersValue = s.runnersValue;
        if (s.runnersEffective != null) runnersEffective = s.runnersEffective;
        if (s.agentValues != null) agentValues.putAll(s.agentValues);
        pendingRestart = s.pendingRestart;
        if (s.defaultAgent != null) defaultAgent = s.defaultAgent;
        if (s.currentVersion != null) currentVersion = s.currentVersion;
        if (s.agentSettings != null) agentSettings.putAll(s.agentSettings);
    }

    /** Writes state.json; false when it could not be stored. */
    private boolean saveState() {
        Saved s = new Saved();
        synchronized (pairing) {
            s.serverId = serverId;
            s.clients = new ArrayList<>(clients.values());
        }
        synchronized (cfg) {
            s.configRev = configRev;
            s.settingsRev = settingsRev;
            s.runnersValue = runnersValue;
            s.runnersEffective = runnersEffective;
            s.agentValues = agentValues;
            s.pendingRestart = pendingRestart;
            s.defaultAgent = defaultAgent;
            s.currentVersion = currentVersion;
            s.agentSettings = agentSettings;
            return writeAtomically(dir.resolve("state.json"), GSON.toJson(s));
        }
    }

    static boolean writeAtomically(Path p, String text) {
        try {
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, text);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            System.err.println("mobd stub: could not write " + p + ": " + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private final ServerSentEventHandler machineEvents =
        new ServerSentEventHandler((c, last) -> hub.subscribeMachine(c, last));
    private final ServerSentEventHandler taskEvents = new ServerSentEventHandler((c, last) -> {
        List<String> seg = segments(c.getRequestURI());
        Deque<String> after = c.getQueryParameters().get("after");
        agents().followTask(c, seg.get(1), after == null ? null : after.peekFirst(), last);
    });

    private void handle(HttpServerExchange ex) throws Exception {
        if (ex.isInIoThread()) {
            List<String> seg = segments(ex.getRequestURI());
            boolean sse = ex.getRequestMethod().equalToString("GET")
                && ((seg.size() == 1 && seg.get(0).equals("events"))
                    || (seg.size() == 3 && seg.get(0).equals("tasks") && seg.get(2).equals("events")));
            if (sse) {
                if (stopped) { sendJson(ex, 503, error("mobd is stopping", "stopping")); return; }
                if (client(ex) == null) { sendJson(ex, 401, error("unauthorized", "unauthorized")); return; }
                if (seg.get(0).equals("tasks")) {
                    if (!agents.hasTask(seg.get(1))) { sendJson(ex, 404, error("no such task", "not_found")); return; }
                    Deque<String> after = ex.getQueryParameters().get("after");
                    if (after != null && !after.isEmpty() && !after.peekFirst().matches("\\d{1,18}")) {
                        sendJson(ex, 400, error("after must be an event id", "bad_request"));
                        return;
                    }
                    taskEvents.handleRequest(ex);
                } else {
                    machineEvents.handleRequest(ex);
                }
                return;
            }
            if (Stream.isSocket(seg, ex)) {
                if (stopped) { sendJson(ex, 503, error("mobd is stopping", "stopping")); return; }
                if (client(ex) == null) { sendJson(ex, 401, error("unauthorized", "unauthorized")); return; }
                stream.upgrade(ex);
                return;
            }
            ex.dispatch(this::handle);
            return;
        }
        ex.startBlocking();
        Req r = new Req(ex);
        try {
            if (stopped) throw new HttpError(503, "mobd is stopping", "stopping");
            if (!(r.seg.size() == 1 && r.seg.get(0).equals("pair") && r.method.equals("POST"))) {
                r.client = client(ex);
                if (r.client == null) throw new HttpError(401, "unauthorized", "unauthorized");
            }
            route(r);
        } catch (HttpError e) {
            Map<String, Object> body = error(e.getMessage(), e.code);
            if (e.extra != null) body.putAll(e.extra);
            if (e.headers != null) e.headers.forEach((k, v) -> ex.getResponseHeaders().put(new HttpString(k), v));
            if (!ex.isResponseStarted()) sendJson(ex, e.status, body);
        } catch (Exception e) {
            e.printStackTrace();
            if (!ex.isResponseStarted()) sendJson(ex, 500, error("mobd stub failed: " + e, "internal"));
        }
    }

    private void route(Req r) throws Exception {
        String head = r.seg.get(0);
        switch (head) {
            case "pair" -> pairRoute(r);
            case "health" -> { r.only("GET", 1); sendJson(r.ex, 200, health()); }
            case "config" -> configRoute(r);
            case "settings" -> settingsRoute(r);
            case "maintenance" -> maintenanceRoute(r);
            case "queue", "sessions", "tasks", "collab", "desktops", "uploads", "artifacts" -> agents.route(r);
            case "files", "file-uploads" -> files.route(r);
            case "stream" -> stream.route(r);
            default -> throw new HttpError(404, "no such route: /" + String.join("/", r.seg), "not_found");
        }
    }

    /** The paired client that the request's bearer token names, or null. */
    private Client client(HttpServerExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String token = auth.substring(7).trim();
        synchronized (pairing) {
            return clients.get(token);
        }
    }

    /** Splits a raw request URI into percent-decoded path segments, dropping the query. */
    static List<String> segments(String uri) {
        int q = uri.indexOf('?');
        if (q >= 0) uri = uri.substring(0, q);
        int scheme = uri.indexOf("://");
        if (scheme >= 0) {
            int slash = uri.indexOf('/', scheme + 3);
            uri = slash < 0 ? "/" : uri.substring(slash);
        }
        if (uri.startsWith("/")) uri = uri.substring(1);
        List<String> out = new ArrayList<>();
        for (String s : uri.split("/", -1)) out.add(percentDecode(s));
        return out;
    }

    /** Decodes %XX escapes as UTF-8 ('+' stays '+', as in a path); a bad escape is kept as is. */
    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.writeBytes(b);
                i++;
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, Object> error(String message, String code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        if (code != null) m.put("code", code);
        return m;
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        return m;
    }

    static void sendJson(HttpServerExchange ex, int status, Object body) {
        sendJsonText(ex, status, GSON.toJson(body));
    }

    static void sendJsonText(HttpServerExchange ex, int status, String json) {
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(new HttpString("Content-Type"), "application/json; charset=utf-8");
        ex.getResponseHeaders().put(new HttpString("Cache-Control"), "no-store");
        ex.getResponseSender().send(json, StandardCharsets.UTF_8);
    }

    static String now() { return TIME.format(Instant.now()); }

    static String time(long millis) { return TIME.format(Instant.ofEpochMilli(millis)); }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A random hex id of [n] bytes. */
    static String hex(int n) { return HexFormat.of().formatHex(bytes(n)); }

    /** A random URL-safe token of [n] bytes. */
    static String token(int n) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(n));
    }

    /** An HTTP answer other than success, thrown from a route. Its body is {error, code, ...extra}. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        Map<String, Object> extra;
        Map<String, String> headers;

        HttpError(int status, String message, String code) {
            super(message, null, false, false);
            this.status = status;
            this.code = code;
        }

        HttpError with(String key, Object value) {
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(key, value);
            return this;
        }

        HttpError header(String name, String value) {
            if (headers == null) headers = new LinkedHashMap<>();
            headers.put(name, value);
            return this;
        }
    }

    static HttpError bad(String message) { return new HttpError(400, message, "bad_request"); }

    static HttpError notFound(String message) { return new HttpError(404, message, "not_found"); }

    static HttpError conflict(String message, String code) { return new HttpError(409, message, code); }

    /** One request on a worker thread, in blocking mode. */
    static final class Req {
        final HttpServerExchange ex;
        final String method;
        final List<String> seg;
        Object client;

        Req(HttpServerExchange ex) {
            this.ex = ex;
            String m = ex.getRequestMethod().toString();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            // tus-java-client sends PATCH as POST with this header where the JDK lacks PATCH.
            if (m.equals("POST") && override != null) m = override.trim().toUpperCase();
            this.method = m;
            this.seg = segments(ex.getRequestURI());
        }

        boolean is(String method, String... path) {
            if (!this.method.equals(method) || seg.size() != path.length) return false;
            for (int i = 0; i < path.length; i++) if (!path[i].equals("*") && !path[i].equals(seg.get(i))) return false;
            return true;
        }

        /** Fails with 405 unless the method is [method] and the path has [size] segments. */
        void only(String method, int size) {
            if (seg.size() != size) throw notFound("no such route: /" + String.join("/", seg));
            if (!this.method.equals(method)) throw methodNotAllowed();
        }

        HttpError methodNotAllowed() {
            return new HttpError(405, method + " is not allowed on /" + String.join("/", seg), "method_not_allowed");
        }

        String query(String name) {
            Deque<String> d = ex.getQueryParameters().get(name);
            return d == null || d.isEmpty() ? null : d.peekFirst();
        }

        Long queryLong(String name) {
            String v = query(name);
            if (v == null || v.isEmpty()) return null;
            try { return Long.parseLong(v); } catch (NumberFormatException e) { throw bad(name + " must be a number"); }
        }

        int queryInt(String name, int dflt, int min, int max) {
            Long v = queryLong(name);
            if (v == null) return dflt;
            return (int) Math.max(min, Math.min(max, v));
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        byte[] bytes(int max) throws IOException {
            InputStream in = ex.getInputStream();
            byte[] b = in.readNBytes(max + 1);
            if (b.length > max) throw new HttpError(413, "request body too large", "too_large");
            return b;
        }

        /** The body as a JSON object; 400 when it is missing or not an object. */
        JsonObject json() throws IOException {
            String text = new String(bytes(4 << 20), StandardCharsets.UTF_8);
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e == null || !e.isJsonObject()) throw bad("the body must be a JSON object");
                return e.getAsJsonObject();
            } catch (RuntimeException e) {
                if (e instanceof HttpError h) throw h;
                throw bad("the body is not valid JSON");
            }
        }
    }

    // JSON field helpers, strict about types so a wrong body is a 400 rather than a crash.

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw bad(k + " must be a string");
        return e.getAsString();
    }

    static Boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw bad(k + " must be true or false");
        return e.getAsBoolean();
    }

    static List<String> strings(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonArray()) throw bad(k + " must be a list of strings");
        List<String> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isString()) throw bad(k + " must be a list of strings");
            out.add(x.getAsString());
        }
        return out;
    }

    // ---------------------------------------------------------------- pairing

    private void pairRoute(Req r) throws IOException {
        if (r.seg.size() != 1) throw notFound("no such route");
        if (r.method.equals("DELETE")) {
            Client c = (Client) r.client;
            synchronized (pairing) { clients.remove(c.token); }
            saveState();
            Map<String, Object> body = ok();
            body.put("removed", true);
            body.put("clientId", c.id);
            sendJson(r.ex, 200, body);
            return;
        }
        if (!r.method.equals("POST")) throw r.methodNotAllowed();
        JsonObject o;
        String invite, name;
        try {
            o = r.json();
            invite = str(o, "invite");
            name = str(o, "name");
        } catch (HttpError e) {
            throw new HttpError(400, "bad pairing request: " + e.getMessage(), "bad_request");
        }
        if (invite == null || invite.isBlank() || name == null) throw new HttpError(400, "invite and name are required", "bad_request");
        Client c;
        synchronized (pairing) {
            long now = System.currentTimeMillis();
            if (now > pairingOpenUntil) {
                throw new HttpError(404, "pairing is closed; run mobd link on the office computer", "pairing_closed");
            }
            Long until = invites.get(invite);
            if (until == null || now > until) {
                throw new HttpError(401, "this invite is invalid, expired or already used", "invalid_invite");
            }
            String problem = nameProblem(name);
            if (problem != null) throw new HttpError(400, problem, "bad_name");
            invites.remove(invite);
            c = new Client();
            c.id = "c-" + hex(6);
            c.name = name.trim();
            c.token = token(32);
            c.createdAt = now();
            clients.put(c.token, c);
        }
        if (!saveState()) {
            synchronized (pairing) { clients.remove(c.token); }
            throw new HttpError(503, "could not store the pairing", "store_failed");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("serverId", serverId());
        body.put("clientId", c.id);
        body.put("token", c.token);
        sendJson(r.ex, 201, body);
    }

    /** Why a device name can't be used, as data/Pairing.kt's deviceNameError words it; null when fine. */
    private static String nameProblem(String name) {
        String v = name.trim();
        if (v.isEmpty()) return "empty";
        if (v.getBytes(StandardCharsets.UTF_8).length > 128) return "too long";
        for (int i = 0; i < v.length(); i++) if (Character.isISOControl(v.charAt(i))) return "contains control characters";
        return null;
    }

    /** Paired devices, for tests. */
    public int pairedClients() { synchronized (pairing) { return clients.size(); } }

    // ---------------------------------------------------------------- health

    private Map<String, Object> health() {
        List<String> features = new ArrayList<>(List.of("sessionDesktops", "sessionHistory", "fileTransfers", "fileFolders", "maintenance",
            "stream", "streamResize", "streamAudio", "streamIce"));
        if (opts.collaboration) features.add("agentCollaboration");
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("ok", true);
        h.put("features", features);
        h.put("runners", runners());
        h.put("version", currentVersion());
        h.put("serverId", serverId());
        return h;
    }

    /** The runners health lists: the enabled ones (as of the last restart), with their settings. */
    List<Model.Runner> runners() {
        synchronized (cfg) {
            List<Model.Runner> out = new ArrayList<>();
            for (String name : runnersEffective) {
                Agents.RunnerDef def = Agents.CATALOG.get(name);
                if (def == null) continue;
                Model.AgentSettings s = agentSettings.get(name);
                Model.Runner r = new Model.Runner();
                r.name = name;
                r.label = def.label();
                r.models = s != null && !s.models.isEmpty() ? new ArrayList<>(s.models) : def.models();
                r.efforts = def.efforts();
                r.images = true;
                r.resume = true;
                r.cost = false;
                r.steer = true;
                r.available = true;
                r.detail = "Stand-in agent of the mobd stub";
                r.isDefault = name.equals(defaultAgent);
                r.defaultModel = s != null ? s.defaultModel : def.models().get(0);
                r.defaultEffort = s != null ? s.defaultEffort : "medium";
                r.permissions = s != null ? s.permissions : "bypass";
                out.add(r);
            }
            return out;
        }
    }

    boolean runnerEnabled(String name) { synchronized (cfg) { return runnersEffective.contains(name); } }

    String defaultAgent() {
        synchronized (cfg) {
            return runnersEffective.contains(defaultAgent) || runnersEffective.isEmpty() ? defaultAgent : runnersEffective.get(0);
        }
    }

    String defaultModel(String runner) {
        synchronized (cfg) {
            Model.AgentSettings s = agentSettings.get(runner);
            return s == null || s.defaultModel.isEmpty() ? null : s.defaultModel;
        }
    }

    String defaultEffort(String runner) {
        synchronized (cfg) {
            Model.AgentSettings s = agentSettings.get(runner);
            return s == null || s.defaultEffort.isEmpty() ? null : s.defaultEffort;
        }
    }

    String currentVersion() { synchronized (cfg) { return currentVersion; } }

    // ---------------------------------------------------------------- config

    private void configRoute(Req r) throws IOException {
        if (r.seg.size() != 1) throw notFound("no such route");
        if (r.method.equals("GET")) { sendJson(r.ex, 200, configView()); return; }
        if (!r.method.equals("PUT")) throw r.methodNotAllowed();
        JsonObject o = r.json();
        String rev = str(o, "rev");
        JsonElement ch = o.get("changes");
        if (rev == null) throw bad("rev is required");
        if (ch == null || !ch.isJsonObject()) throw bad("changes must be an object");
        Map<String, Object> changes = GSON.fromJson(ch, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        synchronized (cfg) {
            if (!rev.equals("c" + configRev)) {
                throw conflict("the configuration changed since it was read (now at c" + configRev + ")", "stale_rev");
            }
            // Checked as a whole first, so a refused change leaves nothing half applied.
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                String why = configProblem(e.getKey(), e.getValue());
                if (why != null) {
                    lastRejected = new LinkedHashMap<>();
                    lastRejected.put("at", now());
                    lastRejected.put("reason", e.getKey() + ": " + why);
                    throw bad(e.getKey() + ": " + why);
                }
            }
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                String k = e.getKey();
                Object v = e.getValue();
                if (k.equals("runners")) {
                    List<String> next = new ArrayList<>();
                    for (Object x : (List<?>) v) if (!next.contains((String) x)) next.add((String) x);
                    if (!next.equals(runnersValue)) pendingRestart = true;
                    runnersValue = next;
                } else {
                    String[] p = k.split("\\.", 3);
                    Map<String, Object> vals = agentValues.computeIfAbsent(p[1], x -> new LinkedHashMap<>());
                    if (v == null) vals.remove(p[2]); else vals.put(p[2], v);
                    if (Boolean.TRUE.equals(Agents.option(p[1], p[2]).restart)) pendingRestart = true;
                }
            }
            lastRejected = null;
            configRev++;
        }
        saveState();
        hub.publish("settings", Map.of("config", "c" + configRevNow()));
        sendJson(r.ex, 200, configView());
    }

    private long configRevNow() { synchronized (cfg) { return configRev; } }

    /** Why a config change can't be applied; null when it can. Called with cfg held. */
    private static String configProblem(String key, Object v) {
        if (key.equals("runners")) {
            if (!(v instanceof List<?> l) || l.isEmpty()) return "must be a non-empty list of runner names";
            for (Object x : l) if (!(x instanceof String s) || !Agents.CATALOG.containsKey(s)) return "unknown runner " + x;
            return null;
        }
        String[] p = key.split("\\.", 3);
        if (p.length != 3 || !p[0].equals("agents") || !Agents.CATALOG.containsKey(p[1])) return "not an editable setting";
        Model.AgentOption opt = Agents.option(p[1], p[2]);
        if (opt == null) return "not an editable setting";
        if (v == null) return null;
        switch (opt.type) {
            case "number" -> { if (!(v instanceof Number n) || n.doubleValue() < 0) return "must be a number of at least 0"; }
            case "bool" -> { if (!(v instanceof Boolean)) return "must be true or false"; }
            case "choice" -> {
                if (opt.choices.stream().noneMatch(c -> c.value.equals(v))) return "must be one of " + opt.choices.stream().map(c -> c.value).toList();
            }
            default -> { if (!(v instanceof String)) return "must be text"; }
        }
        return null;
    }

    private Map<String, Object> configView() {
        synchronized (cfg) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("rev", "c" + configRev);
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("runners", new ArrayList<>(runnersValue));
            Map<String, Object> agents = new LinkedHashMap<>();
            for (String name : Agents.CATALOG.keySet()) agents.put(name, new LinkedHashMap<>(agentValues.getOrDefault(name, Map.of())));
            values.put("agents", agents);
            v.put("values", values);
            v.put("effective", Map.of("runners", new ArrayList<>(runnersEffective)));
            List<String> editable = new ArrayList<>(List.of("runners"));
            for (String name : Agents.CATALOG.keySet()) for (Model.AgentOption o : Agents.options(name)) editable.add("agents." + name + "." + o.key);
            v.put("editable", editable);
            v.put("overridden", List.of());
            v.put("pendingRestart", pendingRestart);
            v.put("canRestart", true);
            if (lastRejected != null) v.put("lastRejected", new LinkedHashMap<>(lastRejected));
            return v;
        }
    }

    // ---------------------------------------------------------------- settings

    private void settingsRoute(Req r) throws IOException {
        if (r.seg.size() != 1) throw notFound("no such route");
        if (r.method.equals("GET")) { sendJson(r.ex, 200, settingsInfo()); return; }
        if (!r.method.equals("PUT")) throw r.methodNotAllowed();
        JsonObject o = r.json();
        Model.MachineSettings in;
        try {
            in = GSON.fromJson(o, Model.MachineSettings.class);
        } catch (RuntimeException e) {
            throw bad("settings: " + e.getMessage());
        }
        if (in.rev == null) throw bad("rev is required");
        synchronized (cfg) {
            if (in.rev != settingsRev) throw conflict("the settings changed since they were read (now at " + settingsRev + ")", "stale_rev");
            if (in.defaultAgent == null || !Agents.CATALOG.containsKey(in.defaultAgent)) throw bad("defaultAgent must be one of " + Agents.CATALOG.keySet());
            Map<String, Model.AgentSettings> next = new LinkedHashMap<>(agentSettings);
            if (in.agents != null) {
                for (Map.Entry<String, Model.AgentSettings> e : in.agents.entrySet()) {
                    Agents.RunnerDef def = Agents.CATALOG.get(e.getKey());
                    Model.AgentSettings s = e.getValue();
                    if (def == null) throw bad("unknown agent " + e.getKey());
                    if (s == null) continue;
                    if (s.models == null) s.models = new ArrayList<>();
                    if (s.defaultModel == null) s.defaultModel = "";
                    if (s.defaultEffort == null) s.defaultEffort = "";
                    if (s.permissions == null || s.permissions.isBlank()) s.permissions = "bypass";
                    for (String mdl : s.models) if (!def.models().contains(mdl)) throw bad(e.getKey() + ": unknown model " + mdl);
                    List<String> offered = s.models.isEmpty() ? def.models() : s.models;
                    if (!s.defaultModel.isEmpty() && !offered.contains(s.defaultModel)) throw bad(e.getKey() + ": the default model must be one of " + offered);
                    if (!s.defaultEffort.isEmpty() && !def.efforts().contains(s.defaultEffort)) throw bad(e.getKey() + ": the default effort must be one of " + def.efforts());
                    next.put(e.getKey(), s);
                }
            }
            agentSettings.clear();
            agentSettings.putAll(next);
            defaultAgent = in.defaultAgent;
            settingsRev++;
        }
        saveState();
        hub.publish("settings", Map.of("settings", settingsRevNow()));
        sendJson(r.ex, 200, settingsInfo());
    }

    private long settingsRevNow() { synchronized (cfg) { return settingsRev; } }

    private Map<String, Object> settingsInfo() {
        synchronized (cfg) {
            Model.MachineSettings ms = new Model.MachineSettings();
            ms.rev = settingsRev;
            ms.defaultAgent = defaultAgent;
            ms.agents = new LinkedHashMap<>(agentSettings);
            Map<String, Object> agents = new LinkedHashMap<>();
            List<Object> installed = new ArrayList<>();
            for (Agents.RunnerDef def : Agents.CATALOG.values()) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("label", def.label());
                a.put("efforts", def.efforts());
                a.put("agentDefaultModel", def.models().get(0));
                a.put("agentDefaultEffort", "medium");
                a.put("agentModels", def.models());
                a.put("approvals", true);
                agents.put(def.name(), a);
                Map<String, Object> i = new LinkedHashMap<>();
                boolean on = runnersEffective.contains(def.name());
                i.put("name", def.name());
                i.put("label", def.label());
                i.put("state", on ? "ready" : "disabled");
                i.put("enabled", on);
                i.put("detail", "Stand-in agent of the mobd stub; it runs no AI.");
                i.put("protocol", "stand-in");
                i.put("options", Agents.options(def.name()));
                installed.add(i);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("settings", ms);
            out.put("agents", agents);
            out.put("installed", installed);
            return out;
        }
    }

    // ---------------------------------------------------------------- maintenance

    private void maintenanceRoute(Req r) throws IOException {
        if (r.is("GET", "maintenance", "latest")) { sendJson(r.ex, 200, releaseCheck()); return; }
        if (r.is("GET", "maintenance", "*")) {
            String json;
            synchronized (ops) {
                Model.MaintenanceOp op = operations.get(r.seg.get(1));
                if (op == null) throw notFound("no such operation");
                json = GSON.toJson(op);
            }
            sendJsonText(r.ex, 200, json);
            return;
        }
        if (!(r.seg.size() == 1)) throw notFound("no such route");
        if (!r.method.equals("POST")) throw r.methodNotAllowed();
        JsonObject o = r.json();
        String action = str(o, "action");
        String version = str(o, "version");
        if (!"restart".equals(action) && !"upgrade".equals(action)) throw bad("action must be restart or upgrade");
        String target = null;
        if (action.equals("upgrade")) {
            target = version != null ? version : opts.latestVersion;
            if (!target.equals(opts.latestVersion)) throw bad("unknown version " + target + "; the latest is " + opts.latestVersion);
            if (compareVersions(opts.latestVersion, currentVersion()) <= 0) throw conflict("mobd is already at " + currentVersion(), "up_to_date");
        }
        if (agents.busyCount() > 0) throw conflict("Tasks are running; try again when they finish.", "tasks_running");
        Model.MaintenanceOp op = new Model.MaintenanceOp();
        synchronized (ops) {
            for (Model.MaintenanceOp x : operations.values()) {
                if ("running".equals(x.state)) throw conflict("another operation is running", "busy");
            }
            op.id = "op-" + hex(6);
            op.action = action;
            op.state = "running";
            op.step = "preparing";
            op.version = target;
            operations.put(op.id, op);
        }
        List<String> steps = action.equals("upgrade")
            ? List.of("preparing", "checking", "swapping", "restarting")
            : List.of("preparing", "restarting");
        step(op, steps, 0);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("operationId", op.id);
        sendJson(r.ex, 202, body);
    }

    /** Moves [op] to steps[i] now and on to the next step after stepMillis; past the last step it is done. */
    private void step(Model.MaintenanceOp op, List<String> steps, int i) {
        if (stopped) return;
        if (i >= steps.size()) {
            synchronized (cfg) {
                if (op.action.equals("upgrade")) currentVersion = op.version;
                runnersEffective = new ArrayList<>(runnersValue);
                pendingRestart = false;
            }
            synchronized (ops) {
                op.state = "done";
                op.step = null;
            }
            saveState();
            hub.publish("settings", Map.of("maintenance", op.id));
            return;
        }
        synchronized (ops) { op.step = steps.get(i); }
        // A restart drops the event streams, as the real restart would; clients reconnect and resume.
        if (steps.get(i).equals("restarting")) hub.dropMachineStreams();
        try {
            timer.schedule(() -> step(op, steps, i + 1), opts.stepMillis, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) { }
    }

    private Map<String, Object> releaseCheck() {
        String cur = currentVersion();
        boolean newer = compareVersions(opts.latestVersion, cur) > 0;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("current", cur);
        m.put("latest", opts.latestVersion);
        m.put("newer", newer);
        m.put("notes", "Stand-in release " + opts.latestVersion + " of the mobd stub: updating only changes the version it reports.");
        m.put("canUpgrade", newer);
        if (!newer) m.put("reason", "Already up to date");
        return m;
    }

    static int compareVersions(String a, String b) {
        int[] x = Arrays.stream(a.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        int[] y = Arrays.stream(b.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
