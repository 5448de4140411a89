/*
 * Stand-in for the servers this app talks to, which cannot be had:
 * - the app's API hosts api-test.example, server.example, server.videoapp.example and test.videoapp.example;
 * - its image upload hosts (upload.example and the avatar upload host of EditDataActivity);
 * - the upload cloud of qiniu-android-sdk 7.2.3 at its default hosts (Zone.zone0/zone1: upload.qiniu.com,
 *   up.qiniu.com, upload-z1.qiniu.com, up-z1.qiniu.com): form upload and the block API (mkblk/bput/mkfile);
 * - the static pages and APKs the app links to, and files.standin.example, which serves the images, videos and
 *   APKs this stand-in hands out;
 * - over https, test.api.example, where the player reports a video played through (user/tag/set).
 * One JDK HTTP server on 127.0.0.1. The app reaches it through the JVM's proxy settings (http.proxyHost and
 * http.proxyPort, set by start()), so requests arrive in proxy form and are routed on host + path. For https,
 * start() sets https.proxyHost and https.proxyPort to HttpsTunnel, which carries CONNECT tunnels to the same
 * server, and makes HttpsURLConnection trust the tunnel's certificate; stop() undoes both. Users,
 * categories, videos, comments, follows, sessions, uploads and files live in memory, and every answer is computed
 * from the requests it got. seed() adds the data the first screen shows; tests add and read data through the
 * public methods.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class StandInServer {
    /** The host of the images, videos and APKs this stand-in hands out. */
    public static final String FILES = "http://files.standin.example";
    static final String AVATAR_UPLOAD_HOST = "upload.huluxia.net";
    static final List<String> CLOUD_HOSTS =
            Arrays.asList("upload.qiniu.com", "up.qiniu.com", "upload-z1.qiniu.com", "up-z1.qiniu.com");
    static final String API = "/ANDROID/1.0";
    /** The bucket the minted upload tokens name; its files are served at FILES/<bucket>/<key>. */
    public static final String BUCKET = "video";
    static final String ACCESS_KEY = "standin-access-key", SECRET_KEY = "standin-secret-key";
    /** Review states of a video (SketchAdapter.AuditStatus). */
    public static final int WAITING = 1, DENIED = 2, PASSED = 5;
    /** The status of a key-needing call whose _key names no session. */
    public static final int NOT_LOGGED_IN = 104;
    static final String HOT = "\u70ed\u95e8\u63a8\u8350", LATEST = "\u6700\u8fd1\u4e0a\u7ebf";

    public static class User {
        public int id, gender;
        public String openid, nick, avatar;
        public long birthday;
    }

    public static class Category {
        public int id;
        public String title, imgurl, clickImgUrl;
        /** Tag id to tag title. */
        public final Map<String, String> tags = new LinkedHashMap<>();
    }

    public static class Video {
        public long id, size, timeLong;
        public int userId, catId, voice, status;
        /** tags: comma-joined tag ids; downrl: the video's address; imgurl: the cover's. */
        public String title, tags, imgurl, downrl;
    }

    public static class Comment {
        public long id, videoId, createTime;
        public int userId;
        public String text, image;
    }

    public static class Follow {
        public int fromId, toId;
        public long createTime;
    }

    /** A file received by the upload cloud. */
    public static class Upload {
        public String bucket, key, hash, mimeType, fname, url;
        public byte[] data;
        public Map<String, String> params;
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    interface Route {
        Object answer(Request r) throws Exception;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Video> videos = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Follow> follows = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> profileUpdates = new ArrayList<>();
    private final List<Map<String, String>> downloadStats = new ArrayList<>();
    private final List<Map<String, String>> playReports = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int nextUser = 1, nextCategory = 1, nextTag = 101, nextImage = 1, nextBlock = 1, nextReq = 1;
    private long nextVideo = 1001, nextComment = 1;
    /** While set, image uploads are answered with a failed status (a test sets it). */
    public volatile boolean refuseImages;
    private int versionCode;
    private String versionName, versionMessage, versionAddress;

    private HttpServer server;
    private ExecutorService executor;
    private HttpsTunnel tunnel;
    private SSLSocketFactory oldSocketFactory;
    private final Map<String, String> oldProperties = new HashMap<>();

    public StandInServer() {
        routes.put("api-test.example/version/check", this::versionCheck);
        routes.put("api-test.example/category/list" + API, this::categoryList);
        routes.put("test.videoapp.example/category/list" + API, this::categoryList);
        routes.put("api-test.example/video/list" + API, this::videoList);
        routes.put("api-test.example/video/search" + API, this::search);
        routes.put("api-test.example/user/resources/list" + API, this::userVideos);
        routes.put("api-test.example/user/resources/info" + API, this::reviewStates);
        routes.put("api-test.example/feedback/create" + API, this::feedback);
        routes.put("api-test.example/down/stat" + API, this::downStat);
        routes.put("api-test.example/user/video/add" + API, this::videoAdd);
        routes.put("server.example/user/upload/token" + API, this::uploadToken);
        routes.put("server.videoapp.example/user/upload/token" + API, this::uploadToken);
        routes.put("upload.example/upload/image/larger", this::uploadImage);
        routes.put(AVATAR_UPLOAD_HOST + "/upload/image/larger", this::uploadImage);
        routes.put("api-test.example/qq/login" + API, this::login);
        routes.put("api-test.example/user/exit" + API, this::exit);
        routes.put("api-test.example/user/info" + API, this::userInfo);
        routes.put("api-test.example/user/info/update" + API, this::infoUpdate);
        routes.put("api-test.example/friendship/follower/list" + API, r -> friendships(r, false));
        routes.put("api-test.example/friendship/following/list" + API, r -> friendships(r, true));
        routes.put("api-test.example/friendship/check" + API, this::followCheck);
        routes.put("api-test.example/friendship/follow" + API, this::follow);
        routes.put("api-test.example/friendship/unfollow" + API, this::unfollow);
        routes.put("api-test.example/comment/create" + API, this::commentCreate);
        routes.put(HttpsTunnel.HOST + "/user/tag/set" + API, this::tagSet);
    }

    // ---- start and stop ----

    /** A new server with the seed data, started. */
    public static StandInServer startSeeded() throws Exception {
        StandInServer s = new StandInServer();
        s.seed();
        return s.start();
    }

    /** Listens on a free port of 127.0.0.1 and points the JVM's http and https proxy settings at it. */
    public StandInServer start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        tunnel = new HttpsTunnel(port(), executor);
        setProperty("http.proxyHost", "127.0.0.1");
        setProperty("http.proxyPort", String.valueOf(port()));
        setProperty("https.proxyHost", "127.0.0.1");
        setProperty("https.proxyPort", String.valueOf(tunnel.port()));
        oldSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpsTunnel.context().getSocketFactory());
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops listening and puts the proxy settings and the https socket factory back as they were. */
    public void stop() {
        tunnel.close();
        server.stop(0);
        executor.shutdownNow();
        HttpsURLConnection.setDefaultSSLSocketFactory(oldSocketFactory);
        for (Map.Entry<String, String> p : oldProperties.entrySet()) {
            if (p.getValue() == null) {
                System.clearProperty(p.getKey());
            } else {
                System.setProperty(p.getKey(), p.getValue());
            }
        }
    }

    private void setProperty(String name, String value) {
        oldProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = startSeeded();
        System.out.println(s.port());
        Thread.currentThread().join();
    }

    // ---- seed data and the methods tests use ----

    /** Two users (one follows the other), the categories, six reviewed videos, comments and release 1 ("1.0"). */
    public synchronized void seed() {
        User lan = addUser("standin-openid-lan", "Lan", 2, date(1995, 4, 12));
        User mo = addUser("standin-openid-mo", "Mo", 1, date(1990, 9, 3));
        follow(mo.id, lan.id);
        addCategory(HOT);
        addCategory(LATEST);
        Category scenery = addCategory("\u98ce\u666f", "\u5c71", "\u6d77", "\u57ce\u5e02");
        Category anime = addCategory("\u52a8\u6f2b", "\u70ed\u8840", "\u6cbb\u6108", "\u641e\u7b11");
        Category game = addCategory("\u6e38\u620f", "\u7ade\u6280", "\u4f11\u95f2", "\u89d2\u8272");
        Video sea = addVideo(lan.id, scenery.id, "Sea at dawn", PASSED);
        addVideo(mo.id, scenery.id, "City lights", PASSED);
        Video hero = addVideo(mo.id, anime.id, "Hero rises", PASSED);
        addVideo(lan.id, anime.id, "Quiet garden", PASSED);
        addVideo(mo.id, game.id, "Speed run", PASSED);
        addVideo(lan.id, game.id, "Puzzle night", PASSED);
        addComment(sea.id, mo.id, "So calm");
        addComment(sea.id, lan.id, "Thanks!");
        addComment(hero.id, lan.id, "Great fight");
        setRelease(1, "1.0", "First release", apk("1.0"));
        putPage("http://server.example/agreement.html", "\u7528\u6237\u534f\u8bae");
        putPage("http://test.app.example/problem.html", "\u5e38\u89c1\u95ee\u9898");
        putPage("http://test.faq-host.example/problem.html", "\u5e38\u89c1\u95ee\u9898");
        putPage("http://test.app.example/white.html", "\u767d\u540d\u5355");
    }

    /** A user with a generated avatar; qq/login finds it by openid. */
    public synchronized User addUser(String openid, String nick, int gender, long birthday) {
        User u = new User();
        u.id = nextUser++;
        u.openid = openid;
        u.nick = nick;
        u.gender = gender;
        u.birthday = birthday;
        u.avatar = putFile(FILES + "/image/avatar-" + u.id + ".png", "image/png", png(48, 48, color(u.id * 7)));
        users.put(u.id, u);
        return u;
    }

    /** A category with generated icons and the given tags. */
    public synchronized Category addCategory(String title, String... tagTitles) {
        Category c = new Category();
        c.id = nextCategory++;
        c.title = title;
        c.imgurl = putFile(FILES + "/image/category-" + c.id + ".png", "image/png", png(32, 32, 0x9e9e9e));
        c.clickImgUrl = putFile(FILES + "/image/category-" + c.id + "-selected.png", "image/png", png(32, 32, 0xff5722));
        for (String t : tagTitles) {
            c.tags.put(String.valueOf(nextTag++), t);
        }
        categories.put(c.id, c);
        return c;
    }

    /** A video of ten seconds with a generated cover and a small video file, tagged with its category's first tag. */
    public synchronized Video addVideo(int userId, int catId, String title, int status) {
        Video v = new Video();
        v.id = nextVideo++;
        v.userId = userId;
        v.catId = catId;
        v.title = title;
        v.status = status;
        v.voice = 1;
        v.timeLong = 10;
        Category c = categories.get(catId);
        v.tags = c == null || c.tags.isEmpty() ? "" : c.tags.keySet().iterator().next();
        v.imgurl = putFile(FILES + "/image/cover-" + v.id + ".png", "image/png", png(64, 36, color((int) v.id)));
        byte[] data = videoBytes((int) v.id);
        v.downrl = putFile(FILES + "/video/seed-" + v.id + ".mp4", "video/mp4", data);
        v.size = data.length;
        videos.put(v.id, v);
        return v;
    }

    public synchronized Comment addComment(long videoId, int userId, String text) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.videoId = videoId;
        c.userId = userId;
        c.text = text;
        c.createTime = now();
        comments.add(c);
        return c;
    }

    public synchronized void follow(int fromId, int toId) {
        if (!follows(fromId, toId)) {
            Follow f = new Follow();
            f.fromId = fromId;
            f.toId = toId;
            f.createTime = now();
            follows.add(f);
        }
    }

    /** Opens a session for the user, as qq/login does, and returns its _key. */
    public synchronized String login(int userId) {
        String key = Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(userId);
        sessions.put(key, userId);
        return key;
    }

    /** Sets a video's review state (WAITING, DENIED or PASSED); only PASSED videos are listed. */
    public synchronized void setVideoStatus(long videoId, int status) {
        videos.get(videoId).status = status;
    }

    /** The release that version/check reports; its APK is served at the address it hands out and at the share links. */
    public synchronized void setRelease(int code, String name, String message, byte[] apk) {
        versionCode = code;
        versionName = name;
        versionMessage = message;
        versionAddress = putFile(FILES + "/apk/lh-" + name + ".apk", "application/vnd.android.package-archive", apk);
        putFile("http://cdn.example/game/app.apk", "application/vnd.android.package-archive", apk);
        putFile("http://cdn.download.example/game/video.apk", "application/vnd.android.package-archive", apk);
    }

    /** Serves data at the address (for any host) and returns the address. */
    public synchronized String putFile(String url, String mimeType, byte[] data) {
        files.put(url, data);
        fileTypes.put(url, mimeType);
        return url;
    }

    /** The bytes served at the address, or null. */
    public synchronized byte[] file(String url) {
        return files.get(url);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<Category> categories() {
        return new ArrayList<>(categories.values());
    }

    public synchronized List<Video> videos() {
        return new ArrayList<>(videos.values());
    }

    public synchronized List<Comment> comments() {
        return new ArrayList<>(comments);
    }

    public synchronized List<Follow> follows() {
        return new ArrayList<>(follows);
    }

    /** The user id of each open session, by _key. */
    public synchronized Map<String, Integer> sessions() {
        return new HashMap<>(sessions);
    }

    /** Files received by the upload cloud. */
    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Addresses of the images received by the image upload hosts. */
    public synchronized List<String> images() {
        return new ArrayList<>(images);
    }

    /** The parameters of each feedback/create. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The parameters of each accepted user/info/update, plus the "user_id" it changed. */
    public synchronized List<Map<String, String>> profileUpdates() {
        return new ArrayList<>(profileUpdates);
    }

    /** The parameters of each down/stat. */
    public synchronized List<Map<String, String>> downloadStats() {
        return new ArrayList<>(downloadStats);
    }

    /** Each play-finished report (user/tag/set): its "video_id" and the "user_id" of its session. */
    public synchronized List<Map<String, String>> playReports() {
        return new ArrayList<>(playReports);
    }

    /** Every request received, as "METHOD http://host/path[?query]". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        try {
            Request r = new Request(ex);
            synchronized (this) {
                requests.add(r.method + " http://" + r.host + r.path + (r.query == null ? "" : "?" + r.query));
                reply = route(r);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(Request.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean noBody = "HEAD".equals(method) || reply.body.length == 0;
        ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        ex.close();
    }

    private Reply route(Request r) throws Exception {
        if (CLOUD_HOSTS.contains(r.host)) {
            return cloud(r);
        }
        Route route = routes.get(r.host + r.path);
        if (route != null) {
            Object answer = route.answer(r);
            return answer instanceof Reply ? (Reply) answer : json(200, answer);
        }
        String url = "http://" + r.host + r.path;
        if (files.containsKey(url)) {
            return new Reply(200, fileTypes.get(url), files.get(url));
        }
        return new Reply(404, "text/plain; charset=utf-8", ("nothing at " + url).getBytes(Request.UTF_8));
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(Request.UTF_8));
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", 1, "msg", "");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(int status, String msg) {
        return obj("status", status, "msg", msg);
    }

    private static Map<String, Object> notLoggedIn() {
        return fail(NOT_LOGGED_IN, "\u8bf7\u5148\u767b\u5f55");
    }

    private static Map<String, Object> noUser() {
        return fail(0, "\u7528\u6237\u4e0d\u5b58\u5728");
    }

    private User sessionUser(Request r) {
        Integer id = sessions.get(r.param("_key"));
        return id == null ? null : users.get(id);
    }

    // ---- the app's API ----

    private Object versionCheck(Request r) {
        return ok("address", versionAddress, "message", versionMessage, "newVersion", versionName,
                "versionCode", versionCode, "versionSize", String.format(Locale.US, "%.2f", files.get(versionAddress).length / 1048576.0));
    }

    private Object categoryList(Request r) {
        List<Object> list = new ArrayList<>();
        for (Category c : categories.values()) {
            List<Object> tags = new ArrayList<>();
            for (Map.Entry<String, String> t : c.tags.entrySet()) {
                tags.add(obj("id", t.getKey(), "title", t.getValue()));
            }
            list.add(obj("id", c.id, "title", c.title, "imgurl", c.imgurl, "clickImgUrl", c.clickImgUrl, "tags", tags));
        }
        return ok("list", list);
    }

    /** The reviewed videos of a category, newest first; "hot" lists all by comment count, "latest" all newest first. */
    private Object videoList(Request r) {
        Category c = categories.get(toInt(r.param("cat_id")));
        boolean hot = c != null && HOT.equals(c.title), all = hot || (c != null && LATEST.equals(c.title));
        List<Video> list = new ArrayList<>();
        for (Video v : newestFirst()) {
            if (v.status == PASSED && (all || (c != null && v.catId == c.id))) {
                list.add(v);
            }
        }
        if (hot) {
            Collections.sort(list, new Comparator<Video>() {
                @Override
                public int compare(Video a, Video b) {
                    return commentsOf(b.id).size() - commentsOf(a.id).size();
                }
            });
        }
        return page(r, list, "list");
    }

    private Object search(Request r) {
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").toLowerCase(Locale.ROOT);
        List<Video> list = new ArrayList<>();
        for (Video v : newestFirst()) {
            if (v.status == PASSED && v.title.toLowerCase(Locale.ROOT).contains(keyword)) {
                list.add(v);
            }
        }
        return page(r, list, "list");
    }

    /** A user's reviewed videos, newest first. */
    private Object userVideos(Request r) {
        int userId = toInt(r.param("user_id"));
        List<Video> list = new ArrayList<>();
        for (Video v : newestFirst()) {
            if (v.userId == userId && v.status == PASSED) {
                list.add(v);
            }
        }
        return page(r, list, "list");
    }

    /** The review state of each of the user's videos named in "ids". */
    private Object reviewStates(Request r) {
        int userId = toInt(r.param("user_id"));
        List<Object> list = new ArrayList<>();
        for (String id : (r.param("ids") == null ? "" : r.param("ids")).split(",")) {
            Video v = id.trim().isEmpty() ? null : videos.get(toLong(id.trim()));
            if (v != null && v.userId == userId) {
                list.add(videoJson(v));
            }
        }
        return ok("list", list);
    }

    private Object feedback(Request r) {
        feedback.add(new LinkedHashMap<>(r.params));
        return ok();
    }

    private Object downStat(Request r) {
        downloadStats.add(new LinkedHashMap<>(r.params));
        return ok();
    }

    /** A video the session's user played through once. */
    private Object tagSet(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        Map<String, String> report = new LinkedHashMap<>();
        report.put("video_id", r.param("video_id"));
        report.put("user_id", String.valueOf(u.id));
        playReports.add(report);
        return ok();
    }

    /** Stores a published video, waiting for review. */
    private Object videoAdd(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        Video v = new Video();
        v.id = nextVideo++;
        v.userId = u.id;
        v.title = r.param("title");
        v.catId = toInt(r.param("cat_id"));
        v.tags = r.param("tags");
        v.downrl = r.param("url");
        v.imgurl = r.param("image");
        v.size = toLong(r.param("size"));
        v.timeLong = toLong(r.param("time_long"));
        v.voice = toInt(r.param("voice"));
        v.status = WAITING;
        videos.put(v.id, v);
        return ok("id", v.id);
    }

    private Object uploadToken(Request r) throws Exception {
        if (sessionUser(r) == null) {
            return notLoggedIn();
        }
        return ok("code", 0, "token", mintToken(BUCKET), "uploadUrl", FILES + "/" + BUCKET, "mimeType", "video/mp4");
    }

    /** Keeps the multipart "file" and answers the address it is served at. */
    private Object uploadImage(Request r) {
        Request.Part f = r.files.get("file");
        if (f == null || refuseImages) {
            return fail(0, "\u6ca1\u6709\u6587\u4ef6");
        }
        String name = f.filename.toLowerCase(Locale.ROOT);
        boolean png = name.endsWith(".png") || "image/png".equals(f.contentType);
        String url = putFile(FILES + "/image/upload-" + nextImage++ + (png ? ".png" : ".jpg"), png ? "image/png" : "image/jpeg", f.data);
        images.add(url);
        return ok("code", 0, "url", url);
    }

    /** Finds the user by openid or registers a new one, and opens a session. */
    private Object login(Request r) {
        String openid = r.param("openid");
        if (openid == null || openid.isEmpty()) {
            return fail(0, "\u7f3a\u5c11openid");
        }
        User u = null;
        for (User each : users.values()) {
            if (openid.equals(each.openid)) {
                u = each;
            }
        }
        int isRegister = 0;
        if (u == null) {
            u = addUser(openid, r.param("screen_name"), toInt(r.param("gender")), 0);
            if (r.param("profile_image_url") != null) {
                u.avatar = r.param("profile_image_url");
            }
            isRegister = 1;
        }
        return ok("_key", login(u.id), "isRegister", isRegister,
                "user", obj("userID", u.id, "nick", u.nick, "avatar", u.avatar, "gender", u.gender, "birthday", u.birthday));
    }

    private Object exit(Request r) {
        return sessions.remove(r.param("_key")) == null ? notLoggedIn() : ok();
    }

    private Object userInfo(Request r) {
        User u = users.get(toInt(r.param("user_id")));
        if (u == null) {
            return noUser();
        }
        Map<String, Object> m = ok();
        m.putAll(userJson(u));
        return m;
    }

    private Object infoUpdate(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        if (r.param("nick") != null) {
            u.nick = r.param("nick");
        }
        if (r.param("gender") != null) {
            u.gender = toInt(r.param("gender"));
        }
        if (r.param("birthday") != null) {
            u.birthday = toLong(r.param("birthday"));
        }
        if (r.param("avatar_fid") != null) {
            u.avatar = r.param("avatar_fid");
        }
        Map<String, String> update = new LinkedHashMap<>(r.params);
        update.put("user_id", String.valueOf(u.id));
        profileUpdates.add(update);
        return ok();
    }

    /** follower/list: who follows user_id; following/list: whom user_id follows. Newest first. */
    private Object friendships(Request r, boolean following) {
        int userId = toInt(r.param("user_id"));
        User viewer = sessionUser(r);
        List<Object> list = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow f = follows.get(i);
            User other = users.get(following ? f.toId : f.fromId);
            if ((following ? f.fromId : f.toId) == userId && other != null) {
                list.add(obj("createTime", f.createTime, "friendship", viewer != null && follows(viewer.id, other.id) ? 1 : 0,
                        "user", obj("userID", other.id, "nick", other.nick, "age", age(other), "gender", other.gender, "avatar", other.avatar)));
            }
        }
        return page(r, list, "friendships");
    }

    private Object followCheck(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        return ok("friendship", follows(u.id, toInt(r.param("user_id"))) ? 1 : 0);
    }

    private Object follow(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        User other = users.get(toInt(r.param("user_id")));
        if (other == null) {
            return noUser();
        }
        follow(u.id, other.id);
        return ok();
    }

    private Object unfollow(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        int other = toInt(r.param("user_id"));
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i).fromId == u.id && follows.get(i).toId == other) {
                follows.remove(i);
            }
        }
        return ok();
    }

    private Object commentCreate(Request r) {
        User u = sessionUser(r);
        if (u == null) {
            return notLoggedIn();
        }
        Video v = videos.get(toLong(r.param("video_id")));
        if (v == null) {
            return fail(0, "\u89c6\u9891\u4e0d\u5b58\u5728");
        }
        addComment(v.id, u.id, r.param("text")).image = r.param("image");
        return ok();
    }

    /** A page of the list: "start" and "count" in; the items, the next "start" and "more" (1 or 0) out. */
    private Object page(Request r, List<?> all, String field) {
        int start = Math.max(0, toInt(r.param("start")));
        int count = r.param("count") == null ? 30 : toInt(r.param("count"));
        int end = Math.min(all.size(), start + Math.max(0, count));
        List<Object> items = new ArrayList<>();
        for (int i = start; i < end; i++) {
            Object o = all.get(i);
            items.add(o instanceof Video ? videoJson((Video) o) : o);
        }
        return ok(field, items, "start", start + items.size(), "more", end < all.size() ? 1 : 0);
    }

    private Map<String, Object> videoJson(Video v) {
        List<Object> texts = new ArrayList<>();
        for (Comment c : commentsOf(v.id)) {
            texts.add(obj("text", c.text));
        }
        User u = users.get(v.userId);
        return obj("id", v.id, "title", v.title, "imgurl", v.imgurl, "downrl", v.downrl, "videoType", 0, "voice", v.voice,
                "size", String.format(Locale.US, "%.2fM", v.size / 1048576.0), "status", v.status, "sdSize", v.size,
                "timelong", String.valueOf(v.timeLong), "comments", texts, "user", u == null ? null : userJson(u));
    }

    private Map<String, Object> userJson(User u) {
        int following = 0, followers = 0;
        for (Follow f : follows) {
            following += f.fromId == u.id ? 1 : 0;
            followers += f.toId == u.id ? 1 : 0;
        }
        return obj("userID", u.id, "nick", u.nick, "avatar", u.avatar, "gender", u.gender, "birthday", u.birthday,
                "age", age(u), "followingCount", following, "followerCount", followers);
    }

    private List<Video> newestFirst() {
        List<Video> list = new ArrayList<>(videos.values());
        Collections.reverse(list);
        return list;
    }

    private List<Comment> commentsOf(long videoId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.videoId == videoId) {
                list.add(c);
            }
        }
        return list;
    }

    private boolean follows(int fromId, int toId) {
        for (Follow f : follows) {
            if (f.fromId == fromId && f.toId == toId) {
                return true;
            }
        }
        return false;
    }

    /** Whole years from the birthday to today; 0 without a birthday. */
    private static int age(User u) {
        if (u.birthday <= 0) {
            return 0;
        }
        Calendar born = Calendar.getInstance(), today = Calendar.getInstance();
        born.setTimeInMillis(u.birthday);
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        return today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
    }

    // ---- the upload cloud (qiniu-android-sdk 7.2.3: form upload, mkblk/bput/mkfile) ----

    private Reply cloud(Request r) throws Exception {
        String p = r.path;
        boolean form = "/".equals(p);
        String auth = r.header("Authorization");
        String token = form ? r.param("token") : auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null;
        String[] scope = checkToken(token);
        if (scope == null) {
            return cloudReply(401, obj("error", "bad token"));
        }
        if (form) {
            Request.Part f = r.files.get("file");
            if (f == null) {
                return cloudReply(400, obj("error", "file is missing"));
            }
            String crc = r.param("crc32");
            if (crc != null && !crc.isEmpty() && toLong(crc) != crc32(f.data)) {
                return cloudReply(406, obj("error", "crc32 not match"));
            }
            String key = r.params.containsKey("key") ? r.param("key") : etag(f.data);
            return store(scope, key, f.contentType, f.filename, f.data, r.params);
        }
        String[] seg = p.substring(1).split("/");
        // The block size that the real block API takes in the path (mkblk/<blockSize>) is never
        // read here. Each mkblk only stores its body as a new block, whatever its size, where the
        // real service creates a block of that declared size, up to 4 MB.
        if (seg[0].equals("mkblk")) {
            int block = nextBlock++;
            blocks.put(block, r.body);
            return chunkReply(r, block, r.body);
        }
        if (seg[0].equals("bput") && seg.length == 3) {
            int[] ctx = parseCtx(seg[1]);
            int offset = toInt(seg[2]);
            // Any offset up to the ctx's length is accepted. The block is cut back to that offset
            // before the chunk is appended. The real block API instead requires the offset to be
            // exactly where the previous chunk ended.
            if (ctx == null || offset > ctx[1]) {
                return cloudReply(701, obj("error", "invalid context"));
            }
            byte[] data = Arrays.copyOf(blocks.get(ctx[0]), offset + r.body.length);
            System.arraycopy(r.body, 0, data, offset, r.body.length);
            blocks.put(ctx[0], data);
            return chunkReply(r, ctx[0], r.body);
        }
        if (seg[0].equals("mkfile") && seg.length >= 2) {
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 2; i + 1 < seg.length; i += 2) {
                params.put(seg[i], new String(Base64.getUrlDecoder().decode(seg[i + 1]), Request.UTF_8));
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String c : new String(r.body, Request.UTF_8).split(",")) {
                int[] ctx = parseCtx(c.trim());
                if (ctx == null) {
                    return cloudReply(701, obj("error", "invalid context"));
                }
                all.write(blocks.get(ctx[0]), 0, ctx[1]);
            }
            byte[] data = all.toByteArray();
            if (data.length != toLong(seg[1])) {
                return cloudReply(400, obj("error", "size does not match"));
            }
            String key = params.containsKey("key") ? params.get("key") : etag(data);
            return store(scope, key, params.get("mimeType"), params.get("fname"), data, params);
        }
        return cloudReply(404, obj("error", "no such entry"));
    }

    /** ctx "b<block>_<length>" -> {block, length}, or null when it names no stored block. */
    private int[] parseCtx(String ctx) {
        int sep = ctx.indexOf('_');
        if (!ctx.startsWith("b") || sep < 0) {
            return null;
        }
        int block = toInt(ctx.substring(1, sep)), length = toInt(ctx.substring(sep + 1));
        return blocks.containsKey(block) && length <= blocks.get(block).length ? new int[]{block, length} : null;
    }

    private Reply chunkReply(Request r, int block, byte[] chunk) throws Exception {
        int length = blocks.get(block).length;
        return cloudReply(200, obj("ctx", "b" + block + "_" + length, "checksum", b64(MessageDigest.getInstance("SHA-1").digest(chunk)),
                "crc32", crc32(chunk), "offset", length, "host", "http://" + r.host));
    }

    private Reply store(String[] scope, String key, String mimeType, String fname, byte[] data, Map<String, String> params) throws Exception {
        // A key already stored under this address is overwritten without a check. The real service
        // refuses an insert-only upload (a scope naming just the bucket) when the key already
        // exists with other content.
        if (scope[1] != null && !scope[1].equals(key)) {
            return cloudReply(403, obj("error", "key doesn't match with scope"));
        }
        Upload u = new Upload();
        u.bucket = scope[0];
        u.key = key;
        u.hash = etag(data);
        u.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        u.fname = fname;
        u.data = data;
        u.params = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().startsWith("x:")) {
                u.params.put(e.getKey(), e.getValue());
            }
        }
        u.url = putFile(FILES + "/" + u.bucket + "/" + key, u.mimeType, data);
        uploads.add(u);
        // The reply is always {hash, key}. The real service answers with the put policy's
        // returnBody when the token sets one, but tokens minted here carry only scope and
        // deadline.
        return cloudReply(200, obj("hash", u.hash, "key", key));
    }

    private Reply cloudReply(int code, Object body) {
        Reply reply = json(code, body);
        reply.headers.put("X-Reqid", "standin-" + nextReq++);
        return reply;
    }

    /** accessKey:urlsafe-base64(HMAC-SHA1 of the policy):urlsafe-base64 policy {"scope", "deadline"}, valid for an hour. */
    public static String mintToken(String scope) throws Exception {
        String policy = b64(GSON.toJson(obj("scope", scope, "deadline", now() / 1000 + 3600)).getBytes(Request.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    /** {bucket, key or null} of a token this stand-in minted that has not expired, or null. */
    static String[] checkToken(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0]) || !sign(parts[2]).equals(parts[1])) {
            return null;
        }
        JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[2]), Request.UTF_8)).getAsJsonObject();
        if (!policy.has("scope") || !policy.has("deadline") || policy.get("deadline").getAsLong() < now() / 1000) {
            return null;
        }
        String scope = policy.get("scope").getAsString();
        int colon = scope.indexOf(':');
        return colon < 0 ? new String[]{scope, null} : new String[]{scope.substring(0, colon), scope.substring(colon + 1)};
    }

    private static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(Request.UTF_8), "HmacSHA1"));
        return b64(mac.doFinal(data.getBytes(Request.UTF_8)));
    }

    /** The cloud's file hash: 0x16 + SHA-1 of the data up to 4 MB; beyond, 0x96 + SHA-1 of the 4 MB blocks' SHA-1s. */
    static String etag(byte[] data) throws Exception {
        int block = 4 * 1024 * 1024;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length <= block) {
            out.write(0x16);
            out.write(sha1.digest(data));
        } else {
            for (int i = 0; i < data.length; i += block) {
                sha1.update(data, i, Math.min(block, data.length - i));
                byte[] d = sha1.digest();
                out.write(d, 0, d.length);
            }
            byte[] d = sha1.digest(out.toByteArray());
            out.reset();
            out.write(0x96);
            out.write(d, 0, d.length);
        }
        return b64(out.toByteArray());
    }

    static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return crc.getValue();
    }

    static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    // ---- generated content ----

    /** A valid PNG of w x h pixels in one colour (0xRRGGBB). */
    public static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(pixels);
            for (int y = 0; y < h; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16 & 255);
                    z.write(rgb >> 8 & 255);
                    z.write(rgb & 255);
                }
            }
            z.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(header);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            pngChunk(out, "IHDR", header.toByteArray());
            pngChunk(out, "IDAT", pixels.toByteArray());
            pngChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(Request.LATIN_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A distinct, clearly visible colour for each number. */
    static int color(int n) {
        int[] palette = {0xe53935, 0x1e88e5, 0x43a047, 0xfdd835, 0x8e24aa, 0xfb8c00, 0x00acc1, 0x6d4c41};
        return palette[Math.abs(n) % palette.length];
    }

    /** 4 KB that start like an MP4 file (an ftyp box), different for each seed; tests give the player its media info. */
    static byte[] videoBytes(int seed) {
        byte[] data = new byte[4096];
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
        System.arraycopy(ftyp, 0, data, 0, ftyp.length);
        for (int i = ftyp.length; i < data.length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /** A small zip that names its version, standing for the release APK. */
    public static byte[] apk(String versionName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(versionName.getBytes(Request.UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void putPage(String url, String title) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + url + "</p></body></html>";
        putFile(url, "text/html; charset=utf-8", html.getBytes(Request.UTF_8));
    }

    private static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /** Wall-clock time (Date, not System.currentTimeMillis, which Robolectric replaces in the classes it loads). */
    private static long now() {
        return new Date().getTime();
    }

    private static int toInt(String s) {
        return (int) toLong(s);
    }

    private static long toLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
