// Stand-in for the print server (for tests and local runs), not the real thing.
// The HTTPS requests: every answer is computed from the stand-in's data and the request.
package printserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

import static printserver.PrintServerStandIn.list;
import static printserver.PrintServerStandIn.map;
import static printserver.PrintServerStandIn.num;

final class Routes extends Handler.Abstract {
    private final PrintServerStandIn s;

    Routes(PrintServerStandIn s) { this.s = s; }

    /** An answer: status, content type and bytes. */
    private record Answer(int status, String type, byte[] body, String cookie) {
        static Answer json(int status, Object value) {
            return new Answer(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String method = request.getMethod();
        String path = request.getHttpURI().getDecodedPath();
        byte[] body = Content.Source.asInputStream(request).readAllBytes();
        String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
        boolean multipart = contentType != null && contentType.startsWith("multipart/");
        s.record(new PrintServerStandIn.Received(method, path, request.getHttpURI().getQuery(),
                multipart ? "" : new String(body, StandardCharsets.UTF_8)));
        Fields query = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
        Answer a;
        try {
            a = answer(method, path, query, body, contentType, request.getHeaders().get(HttpHeader.COOKIE));
        } catch (IllegalArgumentException e) { // an unknown job, tray, ...
            a = Answer.json(404, Map.of("error", String.valueOf(e.getMessage())));
        }
        response.setStatus(a.status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, a.type);
        if (a.cookie != null) response.getHeaders().put(HttpHeader.SET_COOKIE, "sid=" + a.cookie);
        response.write(true, ByteBuffer.wrap(a.body), callback);
        return true;
    }

    private static final Pattern JOB = Pattern.compile("/live/api/v1/jobs/([^/]+)(?:/(preview)/(\\d+)|/([a-z_]+))?");

    private Answer answer(String method, String path, Fields query, byte[] body, String contentType, String cookie) throws Exception {
        Map<String, Object> d = s.data;
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.startsWith("/passport/")) return passport(method, path, text);
        if (method.equals("POST") && path.equals("/live/login")) return login(form(text));
        String user = s.user(cookie);
        if (user == null) return Answer.json(401, Map.of("error", "not logged in"));
        if (method.equals("POST") && path.equals("/live/logout")) {
            Matcher m = Pattern.compile("sid=([0-9a-f]+)").matcher(cookie);
            while (m.find()) s.sessions.remove(m.group(1));
            return Answer.json(200, Map.of());
        }
        synchronized (s) {
            if (method.equals("GET")) {
                if (path.equals("/live/version")) return Answer.json(200, Map.of("AgaliVersion", String.valueOf(d.get("version"))));
                Matcher group = Pattern.compile("/live/api/v1/auth/groups/([^/]+)/users").matcher(path);
                if (group.matches()) return found(map(d.get("groups")).get(group.group(1)));
                switch (path) {
                    case "/live/api/v1/info": return found(d.get("info"));
                    case "/live/api/v1/devices": return found(d.get("devices"));
                    case "/live/api/v1/features": return found(d.get("features"));
                    case "/live/api/v1/queues": return found(d.get("queues"));
                    case "/live/api/v1/presets": return found(d.get("presets"));
                    case "/live/api/v1/consumables": return found(d.get("consumables"));
                    case "/live/api/v1/localize": return localize(query.getValues("key[]"));
                    case "/live/api/v1/jobs": {
                        List<Object> out = new ArrayList<>();
                        for (Map<String, Object> j : s.jobs()) out.add(only(j, query.getValues("key[]")));
                        return Answer.json(200, out);
                    }
                    default:
                }
                if (path.startsWith("/live/api/v1/properties/"))
                    return found(map(d.get("properties")).get(path.substring("/live/api/v1/properties/".length())));
                if (path.startsWith("/live/api/v1/papercatalog/"))
                    return found(map(d.get("papercatalog")).get(path.substring("/live/api/v1/papercatalog/".length())));
            }
            if (method.equals("POST") && path.equals("/live/api/v1/jobs")) return upload(body, contentType, user);
            Matcher job = JOB.matcher(path);
            if (job.matches()) {
                Map<String, Object> j = s.job(job.group(1), true);
                if (method.equals("GET") && job.group(2) != null) return preview(j, Integer.parseInt(job.group(3)));
                if (method.equals("GET") && job.group(4) == null) return Answer.json(200, only(j, query.getValues("key[]")));
                if (method.equals("PUT") && job.group(4) != null) {
                    return s.jobAction(job.group(1), job.group(4)) ? Answer.json(200, Map.of())
                            : Answer.json(404, Map.of("error", "unknown operation " + job.group(4)));
                }
                if (method.equals("PUT")) return setAttributes(job.group(1), form(text));
            }
        }
        return Answer.json(404, Map.of("error", "not found"));
    }

    private static Answer found(Object value) {
        return value == null ? Answer.json(404, Map.of("error", "not found")) : Answer.json(200, value);
    }

    /** The job with only the requested keys (all of them when none is requested). */
    private static Map<String, Object> only(Map<String, Object> job, List<String> keys) {
        if (keys == null || keys.isEmpty()) return job;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) if (job.containsKey(k)) out.put(k, job.get(k));
        return out;
    }

    private Answer login(Map<String, String> form) {
        String name = form.getOrDefault("username", "");
        String password = form.get("password");
        for (Map.Entry<String, Object> u : map(s.data.get("users")).entrySet()) {
            if (u.getKey().equalsIgnoreCase(name) && String.valueOf(u.getValue()).equals(password)) {
                Answer ok = Answer.json(200, Map.of("authenticated", true));
                return new Answer(ok.status, ok.type, ok.body, s.newSession(u.getKey()));
            }
        }
        return Answer.json(200, Map.of("authenticated", false));
    }

    /** Each requested key: its table entry, or else its text part (before '|'). */
    private Answer localize(List<String> keys) {
        Map<String, Object> table = map(s.data.get("localize"));
        Map<String, Object> out = new LinkedHashMap<>();
        if (keys != null) {
            for (String k : keys) {
                Object v = table.get(k);
                out.put(k, v != null ? v : (k.contains("|") ? k.substring(0, k.indexOf('|')) : k));
            }
        }
        return Answer.json(200, out);
    }

    /** PUT /live/api/v1/jobs/<id>: attributes[<key>]=<value> and preset=<preset id>, pushed as one "changed" event. */
    private Answer setAttributes(String id, Map<String, String> form) {
        Map<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : form.entrySet()) {
            if (f.getKey().startsWith("attributes[") && f.getKey().endsWith("]"))
                changed.put(f.getKey().substring(11, f.getKey().length() - 1), f.getValue());
        }
        if (form.containsKey("preset")) changed.putAll(presetAttributes(form.get("preset")));
        if (!changed.isEmpty()) s.change(id, changed);
        return Answer.json(200, Map.of());
    }

    private Map<String, Object> presetAttributes(String presetId) {
        for (Map<String, Object> p : list(s.data.get("presets"))) {
            if (presetId.equals(String.valueOf(p.get("id")))) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("PresetName", p.get("name"));
                a.put("PresetTimestampModified", String.valueOf(p.get("timestamp modified")));
                return a;
            }
        }
        throw new IllegalArgumentException("no preset " + presetId);
    }

    /** POST /live/api/v1/jobs (multipart/form-data): a new job named after the file, in its queue. */
    private Answer upload(byte[] body, String contentType, String user) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return Answer.json(400, Map.of("error", "not multipart"));
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String fileName = null;
        byte[] content = new byte[0];
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                fileName = decode(file.group(1));
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                params.put(name.group(1), decode(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
            }
        }
        if (fileName == null) return Answer.json(400, Map.of("error", "no file"));
        if (Boolean.TRUE.equals(s.data.get("refuseUploads"))) {
            s.recordUpload(new PrintServerStandIn.Upload(fileName, content, params, null));
            return Answer.json(500, Map.of("error", "upload refused"));
        }
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("title", fileName);
        job.put("num pages", (long) Math.max(1, pdfPages(content)));
        job.put("num copies", "1");
        job.put("username", user);
        job.put("has disk raster?", "no");
        String queueName = null;
        for (Map<String, Object> q : list(s.data.get("queues"))) {
            if (String.valueOf(q.get("id")).equals(params.get("queue"))) {
                queueName = String.valueOf(q.get("queue name"));
                job.putAll(map(q.get("job"))); // a virtual queue's job settings
            }
        }
        if (params.containsKey("preset")) job.putAll(presetAttributes(params.get("preset")));
        params.forEach((k, v) -> {
            if (k.startsWith("attributes[") && k.endsWith("]")) job.put(k.substring(11, k.length() - 1), v);
        });
        String id = s.addUploadedJob(job, queueName);
        s.recordUpload(new PrintServerStandIn.Upload(fileName, content, params, id));
        // 200, not 201: for any status but 200 the app reads the error stream, which is empty
        // below 400, so it would lose the id it needs for a post-upload action.
        return Answer.json(200, Map.of("id", id));
    }

    private static int pdfPages(byte[] content) {
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(new String(content, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** A rendered page: the job's title and the page number. Only pages 1..num pages exist. */
    private Answer preview(Map<String, Object> job, int page) throws Exception {
        long pages = num(job.get("num pages"));
        if (page < 1 || page > pages) return Answer.json(404, Map.of("error", "no page " + page));
        BufferedImage img = new BufferedImage(425, 550, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x33, 0x66, 0x99));
        g.setStroke(new BasicStroke(6));
        g.drawRect(12, 12, img.getWidth() - 24, img.getHeight() - 24);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(String.valueOf(job.get("title")), 36, 80);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString("Page " + page + " of " + pages, 36, 300);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Answer(200, "image/png", out.toByteArray(), null);
    }

    /** The sign-in service: /passport/signin checks an account, /passport/analytics records what it is sent. */
    private Answer passport(String method, String path, String body) {
        if (!method.equals("POST")) return Answer.json(405, Map.of("error", "POST only"));
        Map<String, Object> in;
        try {
            in = Json.parseObject(body);
        } catch (IllegalArgumentException e) {
            return Answer.json(400, Map.of("error", "a JSON object is expected"));
        }
        if (path.equals("/passport/analytics")) {
            s.recordAnalytics(body);
            return Answer.json(200, Map.of());
        }
        if (path.equals("/passport/signin")) {
            for (Map<String, Object> account : list(s.data.get("accounts"))) {
                if (String.valueOf(account.get("email")).equalsIgnoreCase(String.valueOf(in.get("email")))
                        && String.valueOf(account.get("password")).equals(String.valueOf(in.get("password"))))
                    return Answer.json(200, Map.of("userId", String.valueOf(account.get("userId"))));
            }
            return Answer.json(401, Map.of("error", "wrong email or password"));
        }
        return Answer.json(404, Map.of("error", "not found"));
    }

    /** A form body: the login's is URL-encoded, the attribute PUT's is raw, so decoding falls back to the raw text. */
    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
