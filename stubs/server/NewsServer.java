/*
 * Stands in for the app's back end (news.example, api-host.example, news-api.example, app-server.example,
 * ads.example, ads-host.example; stubs/hosts maps them to 127.0.0.1): one HTTP server on 127.0.0.1:80 that
 * answers every host by path (endpoints: handle() and api() below). Comments, likes, page views,
 * suggestions, devices and users live in memory; channels and posts are read from a data folder (start
 * argument, else -Dnews.data, else stubs/server/data):
 *   channels.txt  one channel a line: id|channel_id|name|namesi|lang   (lines starting with # are skipped)
 *   posts/*.txt   one post a file: header lines "id: ..", "channel_id: ..", "title: ..",
 *                 "date: yyyy-MM-dd HH:mm:ss", "thumb: <file in images/>" (may be left out), an empty line, then the body HTML
 *   images/*      files served at http://news.example/images/<name>
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NewsServer implements HttpHandler {
    private static final String BASE = "http://news.example/";
    private static final String API = "/api/index.php/";
    private static final String CHANNEL_ICON = "blue.png";
    // System property holding the bound HttpServer, so this class loaded again by another class loader
    // of the same JVM (e.g. a Robolectric sandbox) takes the port over instead of failing to bind.
    private static final String SHARED = "server.NewsServer.http";
    private static NewsServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private File dataDir;
    private List<Map<String, Object>> channels;
    private List<Map<String, String>> posts; // newest first
    private final Map<String, String[]> users = new LinkedHashMap<>(); // id -> {type, name, img}
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>(); // "post:<id>" / "comment:<id>" -> user ids
    private final Map<String, Integer> views = new HashMap<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();
    private final List<String> devices = new ArrayList<>();
    private int nextComment = 1;
    private int nextAnon = 1;
    private volatile boolean online = true;

    public static class Comment {
        public final String id, userid, postid, comment, time;

        Comment(String id, String userid, String postid, String comment, String time) {
            this.id = id;
            this.userid = userid;
            this.postid = postid;
            this.comment = comment;
            this.time = time;
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? new File(args[0]) : null);
    }

    /** Starts the server once; later calls return the running instance (reloading the data if dataDir differs). */
    public static synchronized NewsServer start(File dataDir) {
        if (dataDir == null)
            dataDir = new File(System.getProperty("news.data", "stubs/server/data"));
        try {
            if (running != null) {
                if (!dataDir.getAbsoluteFile().equals(running.dataDir))
                    running.load(dataDir);
                return running;
            }
            NewsServer s = new NewsServer();
            s.load(dataDir);
            Object shared = System.getProperties().get(SHARED);
            if (shared instanceof HttpServer) {
                ((HttpServer) shared).removeContext("/");
                ((HttpServer) shared).createContext("/", s);
            } else {
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                    http.createContext("/", s);
                    http.start();
                    System.getProperties().put(SHARED, http);
                } catch (BindException e) {
                    // another process holds the port: assume it is this server
                }
            }
            running = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized NewsServer get() {
        return running;
    }

    private synchronized void load(File dir) throws IOException {
        List<Map<String, Object>> chs = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "channels.txt").toPath(), UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", Integer.parseInt(f[0].trim()));
            c.put("channel_id", Integer.parseInt(f[1].trim()));
            c.put("name", f[2]);
            c.put("namesi", f[3]);
            c.put("lang", f[4]);
            chs.add(c);
        }
        List<Map<String, String>> ps = new ArrayList<>();
        File[] files = new File(dir, "posts").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String text = new String(Files.readAllBytes(file.toPath()), UTF_8).replace("\r\n", "\n");
                int split = text.indexOf("\n\n");
                if (split < 0)
                    split = text.length();
                Map<String, String> p = new HashMap<>();
                for (String h : text.substring(0, split).split("\n")) {
                    int colon = h.indexOf(':');
                    p.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                p.put("body", text.substring(Math.min(split + 2, text.length())).trim());
                ps.add(p);
            }
        }
        ps.sort((a, b) -> b.get("date").compareTo(a.get("date")));
        dataDir = dir.getAbsoluteFile();
        channels = chs;
        posts = ps;
    }

    /** false: every request is answered 503 (callers' getInputStream throws IOException), as if offline. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized List<Map<String, String>> suggestions() {
        return new ArrayList<>(suggestions);
    }

    public synchronized List<String> deviceIds() {
        return new ArrayList<>(devices);
    }

    public synchronized String userName(String id) {
        String[] u = users.get(id);
        return u == null ? null : u[1];
    }

    public synchronized int pageViews(String postId) {
        Integer n = views.get(postId);
        return n == null ? 0 : n;
    }

    public synchronized int postLikes(String postId) {
        return likers("post:" + postId).size();
    }

    /** The comments of a post, oldest first. */
    public synchronized List<Comment> comments(String postId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments)
            if (c.postid.equals(postId))
                list.add(c);
        return list;
    }

    /** Registers a user as user/Register does; returns the user id, or null when refused. */
    public synchronized String register(String type, String id, String name, String img) {
        if (name == null || name.isEmpty())
            return null;
        if ("anonymous".equals(type))
            id = "anon-" + nextAnon++;
        else if (!("facebook".equals(type) || "googlePluse".equals(type)) || id == null || id.isEmpty())
            return null;
        users.put(id, new String[]{type, name, img == null ? "" : img});
        return id;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!online) {
                ex.getResponseHeaders().set("Connection", "close");
                send(ex, 503, "text/plain", new byte[0]);
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equals(ex.getRequestMethod()))
                form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            if (path.equals("/status")) {
                send(ex, 200, "text/plain; charset=UTF-8",
                        ("none/////Licence/////This copy is not licensed./////" + BASE).getBytes(UTF_8));
            } else if (path.equals("/php/mail.php")) {
                synchronized (this) {
                    suggestions.add(p);
                }
                send(ex, 200, "text/plain; charset=UTF-8", "OK".getBytes(UTF_8));
            } else if (path.startsWith("/images/")) {
                File f = new File(dataDir, "images/" + decode(path.substring(8)));
                if (f.isFile())
                    send(ex, 200, URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
                else
                    send(ex, 404, "text/plain", new byte[0]);
            } else if (path.startsWith(API)) {
                String[] segs = path.substring(API.length()).split("/", -1);
                for (int i = 2; i + 1 < segs.length; i += 2)
                    p.put(decode(segs[i]), decode(segs[i + 1]));
                String action = segs.length > 1 ? segs[0] + "/" + segs[1] : segs[0];
                String body = api(action, p);
                if (body == null)
                    send(ex, 404, "text/plain", new byte[0]);
                else
                    send(ex, 200, (body.startsWith("<") ? "text/xml" : "application/json") + "; charset=UTF-8",
                            body.getBytes(UTF_8));
            } else {
                // includes the banner pages /ads/banner1.php and /ws/ads/banner2.php
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The body answering an /api/index.php/ call, or null for 404. */
    private synchronized String api(String action, Map<String, String> p) {
        String id = p.get("id");
        String user = p.get("user");
        switch (action) {
            case "channel/GetChannels":
                return json("Channels", channels);
            case "post/GetPostsByChannel": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> post : posts)
                    if (post.get("channel_id").equals(id))
                        list.add(post);
                int n = Integer.parseInt(p.getOrDefault("length", "10"));
                int from = Math.min((Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))) - 1) * n, list.size());
                return rss(channelName(id), list.subList(from, Math.min(from + n, list.size())), user);
            }
            case "post/GetPostById": {
                Map<String, String> post = post(id);
                List<Map<String, String>> list = new ArrayList<>();
                if (post != null)
                    list.add(post);
                return rss(post == null ? "" : channelName(post.get("channel_id")), list, user);
            }
            case "comment/GetComments": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Comment c : comments(id)) {
                    String[] u = users.get(c.userid);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", c.id);
                    m.put("userid", c.userid);
                    m.put("user_profile", u == null ? "" : u[2]);
                    m.put("user_name", u == null ? "" : u[1]);
                    m.put("postid", c.postid);
                    m.put("comment", c.comment);
                    m.put("time", c.time);
                    m.put("likes", likers("comment:" + c.id).size());
                    m.put("is_like", likers("comment:" + c.id).contains(user));
                    list.add(m);
                }
                return json("comments", list);
            }
            case "comment/AddCommentPost": {
                String text = p.getOrDefault("comment", "");
                boolean ok = users.containsKey(user) && post(id) != null && !text.trim().isEmpty();
                if (ok)
                    comments.add(new Comment(String.valueOf(nextComment++), user, id, text,
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                return status(ok, null);
            }
            case "comment/RemoveComment": {
                Comment c = comment(p.get("comment_id"));
                boolean ok = c != null && c.userid.equals(p.get("user_id"));
                if (ok) {
                    comments.remove(c);
                    likes.remove("comment:" + c.id);
                }
                return status(ok, null);
            }
            case "like/AddLikeComment":
                return comment(id) == null ? null : toggle("comment:" + id, user);
            case "like/AddLikePost":
                return post(id) == null ? null : toggle("post:" + id, user);
            case "post/SetPageView": {
                boolean ok = post(id) != null;
                if (ok)
                    views.put(id, pageViews(id) + 1);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("jsonStatus", success(ok));
                m.put("views", pageViews(id));
                return gson.toJson(m);
            }
            case "device/Register": {
                String regId = p.getOrDefault("regid", "");
                if (!regId.isEmpty() && !devices.contains(regId))
                    devices.add(regId);
                return status(!regId.isEmpty(), null);
            }
            case "user/Register": {
                String userId = register(p.get("type"), p.get("id"), p.get("name"), p.get("img"));
                return status(userId != null, userId);
            }
            default:
                return null;
        }
    }

    private String rss(String title, List<Map<String, String>> items, String user) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(esc(title)).append("</title>");
        for (Map<String, String> post : items) {
            String id = post.get("id");
            int commentCount = comments(id).size();
            sb.append("<item><title>").append(esc(post.get("title"))).append("</title>")
                    .append("<link>").append(BASE).append("news.php?newsid=").append(esc(id)).append("</link>")
                    .append("<description><![CDATA[").append(post.get("body").replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></description>")
                    .append("<pubDate>").append(esc(post.get("date"))).append("</pubDate>")
                    .append("<news_id>").append(esc(id)).append("</news_id>")
                    .append("<source_id>").append(esc(post.get("channel_id"))).append("</source_id>")
                    .append("<channel_name>").append(esc(channelName(post.get("channel_id")))).append("</channel_name>")
                    .append("<channel_icon>").append(BASE).append("images/").append(CHANNEL_ICON).append("</channel_icon>")
                    .append(post.get("thumb") == null ? "" : "<thumb>" + BASE + "images/" + esc(post.get("thumb")) + "</thumb>")
                    .append("<comments>").append(commentCount).append("</comments>")
                    .append("<likes>").append(likers("post:" + id).size()).append("</likes>")
                    .append("<user_liked>").append(likers("post:" + id).contains(user)).append("</user_liked></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    private String toggle(String key, String user) {
        Set<String> set = likes.computeIfAbsent(key, k -> new HashSet<>());
        boolean liked = set.add(user);
        if (!liked)
            set.remove(user);
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("type", liked ? "like" : "dislike");
        l.put("count", set.size());
        return json("likes", l);
    }

    private Set<String> likers(String key) {
        Set<String> set = likes.get(key);
        return set == null ? new HashSet<String>() : set;
    }

    private String status(boolean ok, String userId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("jsonStatus", success(ok));
        if (userId != null)
            m.put("userid", userId);
        return gson.toJson(m);
    }

    private static Map<String, Object> success(boolean ok) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("success", ok);
        return s;
    }

    private String json(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return gson.toJson(m);
    }

    private Map<String, String> post(String id) {
        for (Map<String, String> post : posts)
            if (post.get("id").equals(id))
                return post;
        return null;
    }

    private Comment comment(String id) {
        for (Comment c : comments)
            if (c.id.equals(id))
                return c;
        return null;
    }

    private String channelName(String channelId) {
        for (Map<String, Object> c : channels)
            if (String.valueOf(c.get("channel_id")).equals(channelId))
                return (String) c.get("name");
        return "";
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty())
            return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                into.put(URLDecoder.decode(pair, UTF_8), "");
            else
                into.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** Percent-decodes a path segment ("+" stays a plus). */
    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
    }
}
