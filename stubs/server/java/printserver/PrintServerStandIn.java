// Stand-in for the print server (for tests and local runs), not the real thing.
// It serves the app's HTTPS API and its websocket events on one port of 127.0.0.1, from a
// JSON data file, and it also stands in for the sign-in service (/passport/...).
//
//   mvn -q test-compile exec:java -Dexec.classpathScope=test \
//       -Dexec.mainClass=printserver.PrintServerStandIn -Dexec.args="stubs/server/sample.json 8443"
//
// Tests run it in-process: new PrintServerStandIn(json).start(0), then port(), the mutators
// below (each pushes the websocket event a real server would), and stop().
//
// The data (see stubs/server/sample.json; every key may be left out):
//   users {name: password}            groups {group: [{"id": name}]} (default: all users are Administrators)
//   version "1.2.0.40"                info {...}, devices [...], features {...}: answered as they are
//   properties {key: {...}}           queues [...], presets [...], consumables {"colorants", "trays"}
//   papercatalog {id: {...}}          localize {"text|context": "translation"} (others echo their text part)
//   jobs [{"id", "title", "status", ...}]: a "printing" job's progress comes from "total pages printed",
//                                      a "ripping" one's from "pages ripped", out of "num pages";
//                                      "current page copies printed" is worked out from the pages printed
//   deviceStatus {"id", "message"}    accounts [{"email", "password", "userId"}] for /passport/signin
//   refuseUploads false               stepMs 40 (between job events)   progressEveryMs 1000 (0: only on connect)
package printserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketCreator;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public class PrintServerStandIn {

    /** One HTTP request (or websocket upgrade) the stand-in received; toString() is "METHOD /path". */
    public record Received(String method, String path, String query, String body) {
        @Override public String toString() { return method + " " + path; }
    }

    /** One file upload: the decoded file name, its bytes, the form fields, and the new job's id (null if refused). */
    public record Upload(String fileName, byte[] content, Map<String, String> params, String jobId) {}

    private static final String KEYSTORE_PASSWORD = "stand-in";
    private static Path keystore;

    final Map<String, Object> data;
    final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> user
    private final List<Received> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> analytics = Collections.synchronizedList(new ArrayList<>());
    private final Set<Session> sockets = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> generation = new HashMap<>(); // job id -> sequence number
    private final SecureRandom random = new SecureRandom();
    private volatile Upload lastUpload;
    private Server jetty;
    private volatile ExecutorService events;
    private volatile ScheduledExecutorService steps;
    private int port;

    /** A stand-in holding the given JSON data (the format of stubs/server/sample.json). */
    public PrintServerStandIn(String json) {
        data = Json.parseObject(json);
        for (String k : new String[] {"users", "info", "features", "properties", "papercatalog", "localize"})
            data.putIfAbsent(k, new LinkedHashMap<>());
        for (String k : new String[] {"devices", "queues", "presets", "jobs", "accounts"})
            data.putIfAbsent(k, new ArrayList<>());
        data.putIfAbsent("consumables", new LinkedHashMap<>(Map.of("colorants", new ArrayList<>(), "trays", new ArrayList<>())));
        data.putIfAbsent("version", "1.2.0.40"); // what /live/version answers; 1.2.0.35 and up use the v2 websocket
        if (!data.containsKey("groups")) { // without groups, every user is an administrator
            List<Object> all = new ArrayList<>();
            map(data.get("users")).keySet().forEach(u -> all.add(Map.of("id", u)));
            data.put("groups", new LinkedHashMap<>(Map.of("Administrators", all, "Operators", new ArrayList<>())));
        }
        data.putIfAbsent("deviceStatus", new LinkedHashMap<>(Map.of("id", 76L, "message", "Idle")));
        jobs().forEach(PrintServerStandIn::putCurrentCopy);
    }

    /** A stand-in holding the JSON data in the given file. */
    public static PrintServerStandIn fromFile(String path) throws IOException {
        return new PrintServerStandIn(Files.readString(Path.of(path)));
    }

    /** Command line: a data file and a port. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: PrintServerStandIn <data.json> <port>");
            System.exit(2);
        }
        PrintServerStandIn s = fromFile(args[0]).start(Integer.parseInt(args[1]));
        System.out.println("Print server stand-in (not a real print server) on https://" + s.address()
                + " and wss://" + s.address() + "/live/api/v1|v2/events, data " + args[0]);
        s.jetty.join();
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts serving HTTPS and WSS on 127.0.0.1:port (0 = a free port). Call again after stop() to restart. */
    public synchronized PrintServerStandIn start(int port) throws Exception {
        if (jetty != null) throw new IllegalStateException("already started");
        System.setProperty("java.awt.headless", "true");
        QueuedThreadPool pool = new QueuedThreadPool(64, 4);
        pool.setName("print-server-stand-in");
        pool.setDaemon(true);
        Server server = new Server(pool);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setSslContext(sslContext()); // the default provider's: the JDK's, or Conscrypt under Robolectric
        ssl.setIncludeProtocols("TLSv1.2");
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        http.addCustomizer(new SecureRequestCustomizer(false)); // no SNI host check: clients use an IP
        ServerConnector connector = new ServerConnector(server,
                new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.setReuseAddress(true);
        server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, c -> {
            c.setIdleTimeout(Duration.ofDays(1));
            c.addMapping("/live/api/v1/events", socketCreator(false));
            c.addMapping("/live/api/v2/events", socketCreator(true));
        });
        ws.setHandler(new Routes(this));
        server.setHandler(ws);
        server.setStopTimeout(0);
        events = Executors.newSingleThreadExecutor(daemon("print-server-stand-in-events"));
        steps = Executors.newSingleThreadScheduledExecutor(daemon("print-server-stand-in-jobs"));
        long every = num(data.getOrDefault("progressEveryMs", 1000L));
        if (every > 0) steps.scheduleWithFixedDelay(this::pushAllProgress, every, every, TimeUnit.MILLISECONDS);
        server.start();
        this.port = connector.getLocalPort();
        jetty = server;
        return this;
    }

    /** The port it serves on (the last one, after stop()). */
    public int port() { return port; }

    /** "127.0.0.1:<port>", what a user types as the server address. */
    public String address() { return "127.0.0.1:" + port; }

    /** Stops serving; open websockets and connections drop. State is kept for a restart with start(port()). */
    public synchronized void stop() {
        if (jetty == null) return;
        try { jetty.stop(); } catch (Exception e) { throw new IllegalStateException(e); }
        jetty = null;
        steps.shutdownNow();
        events.shutdownNow();
        sockets.clear();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore())) { ks.load(in, KEYSTORE_PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A self-signed certificate, made once per JVM with the JDK's keytool into a temporary PKCS12 file. */
    private static synchronized Path keystore() throws Exception {
        if (keystore != null) return keystore;
        Path dir = Files.createTempDirectory("print-server-stand-in");
        Path file = dir.resolve("keystore.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=print server stand-in",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        file.toFile().deleteOnExit();
        dir.toFile().deleteOnExit();
        return keystore = file;
    }

    // ---------------------------------------------------------------- websocket

    private WebSocketCreator socketCreator(boolean cookieRequired) {
        return (request, response, callback) -> {
            record(new Received("GET", request.getHttpURI().getPath(), request.getHttpURI().getQuery(), ""));
            if (cookieRequired && user(request.getHeaders().get("cookie")) == null) {
                Response.writeError(request, response, callback, 401);
                return null;
            }
            return new EventSocket(this);
        };
    }

    /** One websocket (public: Jetty calls it through public method handles). */
    public static final class EventSocket implements Session.Listener.AutoDemanding {
        private final PrintServerStandIn server;
        private Session session;

        EventSocket(PrintServerStandIn server) { this.server = server; }

        /** On connect: the device status, then the progress of every job that is ripping or printing. */
        @Override public void onWebSocketOpen(Session s) {
            session = s;
            List<Object> first = new ArrayList<>();
            synchronized (server) {
                first.add(Map.of("device", server.data.get("deviceStatus")));
                for (Map<String, Object> job : server.jobs()) first.addAll(server.progressEvents(job));
            }
            try {
                server.events.execute(() -> {
                    first.forEach(event -> server.send(s, Json.write(event)));
                    server.sockets.add(s); // from here on it gets every pushed event
                });
            } catch (Exception stopped) {
                s.disconnect();
            }
        }

        @Override public void onWebSocketClose(int code, String reason, Callback callback) {
            server.sockets.remove(session);
            callback.succeed();
        }

        @Override public void onWebSocketError(Throwable cause) { server.sockets.remove(session); }
    }

    private void send(Session s, String text) {
        if (!s.isOpen()) return;
        Callback.Completable done = new Callback.Completable();
        s.sendText(text, done);
        try { done.get(5, TimeUnit.SECONDS); } catch (Exception e) { sockets.remove(s); }
    }

    /** Sends one event object to every open websocket, in order. */
    void push(Object event) {
        String text = Json.write(event);
        ExecutorService ev = events;
        if (ev != null && !ev.isShutdown()) {
            try { ev.execute(() -> sockets.forEach(s -> send(s, text))); } catch (Exception ignored) { }
        }
    }

    // ---------------------------------------------------------------- test API: mutators

    /** Sets the device status and pushes {"device":{"id":id,"message":message}} (76 idle, 78 warning, 77 error, 81/82 disk). */
    public synchronized void setDeviceStatus(int id, String message) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", (long) id);
        status.put("message", message);
        data.put("deviceStatus", status);
        push(Map.of("device", status));
    }

    /** Sets a tray's level and pushes {"property":{"trays":[<the whole tray>]}}. */
    public synchronized void setTrayLevel(String trayName, int level) {
        for (Map<String, Object> tray : list(map(data.get("consumables")).get("trays"))) {
            if (trayName.equals(tray.get("name"))) {
                tray.put("level", (long) level);
                push(Map.of("property", Map.of("trays", List.of(tray))));
                return;
            }
        }
        throw new IllegalArgumentException("no tray " + trayName);
    }

    /**
     * Adds or changes the preset with that name (the given keys are merged in; a new one needs "id"),
     * or removes it when changes is null, and pushes the preset event: new, changed, or deleted.
     */
    public synchronized void setPreset(String name, Map<String, Object> changes) {
        List<Map<String, Object>> presets = list(data.get("presets"));
        Map<String, Object> preset = presets.stream().filter(p -> name.equals(p.get("name"))).findFirst().orElse(null);
        if (changes == null) {
            if (preset != null) presets.remove(preset);
            push(Map.of("preset", Map.of("type", "deleted", "name", name)));
            return;
        }
        boolean isNew = preset == null;
        if (isNew) {
            if (!changes.containsKey("id")) throw new IllegalArgumentException("a new preset needs an id");
            preset = new LinkedHashMap<>(Map.of("name", name, "available", true));
            presets.add(preset);
        }
        preset.putAll(Json.copy(changes));
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", isNew ? "new" : "changed");
        event.put("name", name);
        event.put("id", String.valueOf(preset.get("id")));
        event.put("available", !Boolean.FALSE.equals(preset.get("available")));
        Map<String, Object> attributes = new LinkedHashMap<>(preset);
        attributes.keySet().removeAll(List.of("name", "id", "available"));
        event.put("attributes", attributes);
        push(Map.of("preset", event));
    }

    /** Sets one job attribute (null removes it) and pushes a job "changed" event with it. */
    public synchronized void setJobAttribute(String id, String key, Object value) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(key, value);
        if (key.equals("status")) bump(id);
        change(id, attributes);
    }

    /** Adds a job (its "id" is chosen when missing; "time" defaults to now) and pushes a job "new" event. Returns the id. */
    public synchronized String addJob(Map<String, Object> job) {
        Map<String, Object> j = Json.copy(job);
        String id = j.containsKey("id") ? String.valueOf(j.get("id")) : nextJobId();
        j.put("id", id);
        j.putIfAbsent("time", now());
        jobs().add(j);
        push(jobEvent("new", id, j));
        return id;
    }

    /** Removes a job and pushes a job "deleted" event. */
    public synchronized void removeJob(String id) {
        bump(id);
        if (jobs().remove(job(id, true))) push(jobEvent("deleted", id, null));
    }

    /** Makes later uploads fail (500) or succeed again. Also set by "refuseUploads": true in the data. */
    public synchronized void setRefuseUploads(boolean refuse) { data.put("refuseUploads", refuse); }

    /** Closes every open websocket, as a server that drops its event stream would. */
    public void closeWebSockets() {
        for (Session s : new ArrayList<>(sockets)) s.close(1001, "going away", Callback.NOOP);
        sockets.clear();
    }

    // ---------------------------------------------------------------- test API: reads

    /** A copy of the job's attributes, or null when there is no such job. */
    public synchronized Map<String, Object> job(String id) {
        Map<String, Object> j = job(id, false);
        return j == null ? null : Json.copy(j);
    }

    /** A copy of all jobs. */
    public synchronized List<Map<String, Object>> jobList() { return Json.copy(jobs()); }

    /** Every request received so far, oldest first. */
    public List<Received> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** The last upload (refused or not), or null. */
    public Upload lastUpload() { return lastUpload; }

    /** The JSON bodies posted to /passport/analytics, oldest first. */
    public List<String> analytics() {
        synchronized (analytics) { return new ArrayList<>(analytics); }
    }

    /** How many websockets are open now. */
    public int openWebSockets() { return sockets.size(); }

    // ---------------------------------------------------------------- state, used by Routes

    void record(Received r) { requests.add(r); }
    void recordAnalytics(String body) { analytics.add(body); }
    void recordUpload(Upload u) { lastUpload = u; }

    String newSession(String user) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), user);
        return token.toString();
    }

    /** The user of the session named in a Cookie header (parsed leniently: "sid=<token>" anywhere), or null. */
    String user(String cookieHeader) {
        if (cookieHeader == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("sid=([0-9a-f]+)").matcher(cookieHeader);
        while (m.find()) if (sessions.containsKey(m.group(1))) return sessions.get(m.group(1));
        return null;
    }

    List<Map<String, Object>> jobs() { return list(data.get("jobs")); }

    Map<String, Object> job(String id, boolean required) {
        for (Map<String, Object> j : jobs()) if (id.equals(String.valueOf(j.get("id")))) return j;
        if (required) throw new IllegalArgumentException("no job " + id);
        return null;
    }

    String nextJobId() {
        long max = 0;
        for (Map<String, Object> j : jobs()) {
            try { max = Math.max(max, Long.parseLong(String.valueOf(j.get("id")))); } catch (NumberFormatException ignored) { }
        }
        return String.valueOf(max + 1);
    }

    static Long now() { return System.currentTimeMillis() / 1000; }

    /** Applies the attributes to the job and pushes one job "changed" event with them. */
    void change(String id, Map<String, Object> attributes) {
        Map<String, Object> j = job(id, true);
        attributes.forEach((k, v) -> { if (v == null) j.remove(k); else j.put(k, v); });
        if (attributes.containsKey("total pages printed") && putCurrentCopy(j)) {
            attributes.put("current page copies printed", j.get("current page copies printed"));
        }
        push(jobEvent("changed", id, attributes));
    }

    /** Sets the copy being printed from the pages printed and the pages per copy, as a real server reports it. */
    static boolean putCurrentCopy(Map<String, Object> job) {
        if (!job.containsKey("total pages printed")) return false;
        long pages = Math.max(1, num(job.getOrDefault("num pages", 1L)));
        long copies = Math.max(1, num(job.getOrDefault("num copies", 1L)));
        long copy = (num(job.get("total pages printed")) + pages - 1) / pages;
        job.put("current page copies printed", String.valueOf(Math.max(1, Math.min(copies, copy))));
        return true;
    }

    static Map<String, Object> jobEvent(String type, String id, Map<String, Object> attributes) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        e.put("id", id);
        if (attributes != null) e.put("attributes", Json.copy(attributes));
        return Map.of("job", e);
    }

    /** The progress events a real server sends for a job that is ripping or printing (none otherwise). */
    List<Object> progressEvents(Map<String, Object> job) {
        String status = String.valueOf(job.get("status"));
        if ("yes".equals(job.get("has been canceled?"))) return List.of();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("job_id", String.valueOf(job.get("id")));
        p.put("title", job.get("title"));
        long pages = Math.max(1, num(job.getOrDefault("num pages", 1L)));
        if (status.equals("ripping")) {
            p.put("type", "rip-progress");
            p.put("pages ripped", num(job.getOrDefault("pages ripped", 0L)));
            p.put("pages", pages);
            p.put("rip ppm", 60L);
        } else if (status.equals("printing")) {
            p.put("type", "print-progress");
            p.put("sheets printed", num(job.getOrDefault("total pages printed", 0L)));
            p.put("sheets", pages * Math.max(1, num(job.getOrDefault("num copies", 1L))));
            p.put("print ppm", 60L);
        } else {
            return List.of();
        }
        return List.of(Map.of("jobprogress", p));
    }

    private synchronized void pushAllProgress() {
        for (Map<String, Object> job : jobs()) progressEvents(job).forEach(this::push);
    }

    // ---------------------------------------------------------------- job operations

    /** A new sequence number for the job: steps of an older sequence (a print under way, say) then stop. */
    synchronized int bump(String id) {
        int g = generation.getOrDefault(id, 0) + 1;
        generation.put(id, g);
        return g;
    }

    private long stepMs() { return num(data.getOrDefault("stepMs", 40L)); }

    /** Runs the steps one after another, stepMs apart, while no later operation replaced them. */
    void sequence(String id, long delay, List<Runnable> list) {
        int g = bump(id);
        ScheduledExecutorService s = steps;
        for (int k = 0; k < list.size(); k++) {
            Runnable step = list.get(k);
            Runnable guarded = () -> {
                synchronized (this) {
                    if (generation.getOrDefault(id, 0) == g && job(id, false) != null) step.run();
                }
            };
            if (s != null && !s.isShutdown()) s.schedule(guarded, delay + k * stepMs(), TimeUnit.MILLISECONDS);
        }
    }

    private Runnable set(String id, Object... keyValues) {
        return () -> {
            Map<String, Object> a = new LinkedHashMap<>();
            for (int k = 0; k < keyValues.length; k += 2) a.put((String) keyValues[k], keyValues[k + 1]);
            change(id, a);
        };
    }

    private List<Runnable> ripSteps(String id) {
        List<Runnable> l = new ArrayList<>(List.of(
                set(id, "status", "waiting to rip"),
                set(id, "is ripping?", "yes", "has been canceled?", "no"),
                set(id, "status", "ripping")));
        for (int k = 1; k <= 3; k++) {
            int part = k;
            l.add(() -> {
                Map<String, Object> j = job(id, true);
                j.put("pages ripped", (Math.max(1, num(j.getOrDefault("num pages", 1L))) * part + 2) / 3);
                progressEvents(j).forEach(this::push);
            });
        }
        l.add(set(id, "is ripping?", "no", "has disk raster?", "yes"));
        l.add(set(id, "status", "done ripping"));
        return l;
    }

    private List<Runnable> printSteps(String id) {
        List<Runnable> l = new ArrayList<>(List.of(
                set(id, "status", "waiting to print"),
                set(id, "total pages printed", 0L, "has been canceled?", "no"),
                set(id, "status", "printing")));
        for (int k = 1; k <= 3; k++) {
            int part = k;
            l.add(() -> {
                Map<String, Object> j = job(id, true);
                long total = Math.max(1, num(j.getOrDefault("num pages", 1L))) * Math.max(1, num(j.getOrDefault("num copies", 1L)));
                change(id, new LinkedHashMap<>(Map.of("total pages printed", (total * part + 2) / 3)));
                progressEvents(j).forEach(this::push);
            });
        }
        l.add(() -> change(id, new LinkedHashMap<>(Map.of("timestamp done printing", now()))));
        l.add(set(id, "status", "done printing"));
        return l;
    }

    /** PUT /live/api/v1/jobs/<id>/<op>: false when the operation is unknown. */
    synchronized boolean jobAction(String id, String op) {
        Map<String, Object> j = job(id, true);
        switch (op) {
            case "hold":
                bump(id);
                if ("yes".equals(j.get("is ripping?"))) change(id, new LinkedHashMap<>(Map.of("is ripping?", "no")));
                change(id, new LinkedHashMap<>(Map.of("status", "done spooling")));
                return true;
            case "rip": case "rip_next":
                sequence(id, 0, ripSteps(id));
                return true;
            case "print": case "print_next": case "print_and_hold":
                sequence(id, 0, printSteps(id));
                return true;
            case "cancel":
                bump(id);
                change(id, new LinkedHashMap<>(Map.of("has been canceled?", "yes", "is ripping?", "no")));
                change(id, new LinkedHashMap<>(Map.of("timestamp done printing", now())));
                change(id, new LinkedHashMap<>(Map.of("status", "done printing")));
                return true;
            case "delete":
                removeJob(id);
                return true;
            case "duplicate":
                Map<String, Object> copy = Json.copy(j);
                copy.keySet().removeAll(List.of("id", "timestamp done printing", "has been canceled?", "is ripping?",
                        "total pages printed", "current page copies printed", "pages ripped", "queue index", "error"));
                copy.put("status", "done spooling");
                copy.put("time", now());
                addJob(copy);
                return true;
            case "archive":
                bump(id);
                change(id, new LinkedHashMap<>(Map.of("status", "archived")));
                return true;
            default:
                return false;
        }
    }

    /** Adds an uploaded job as "spooling", then moves it on as its queue implies: hold keeps it held, print and direct print it. */
    synchronized String addUploadedJob(Map<String, Object> job, String queueName) {
        job.put("status", "spooling");
        String id = addJob(job);
        List<Runnable> l = new ArrayList<>();
        if ("print".equals(queueName) || "direct".equals(queueName)) l.addAll(printSteps(id));
        else l.add(set(id, "status", "done spooling"));
        sequence(id, 3 * stepMs(), l);
        return id;
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) { return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>(); }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(String.valueOf(o).trim()); } catch (NumberFormatException e) { return 0; }
    }
}
