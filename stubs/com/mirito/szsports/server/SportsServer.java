/*
 * Replacement of the app's server (AppConstants.baseUrl), which can't be had here. It serves every
 * path the app calls, keeps its state (marathon items, runs and their tokens, posts, pictures,
 * daily steps, notices, share credits) in memory and answers in the CommonResult shape
 * {code, message, info}; code "1" is success. Tests and the start command run it on 127.0.0.1
 * and point AppConstants.baseUrl at it.
 */
package com.mirito.szsports.server;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.api.track.DistanceRequest;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class SportsServer {

    /** A request as the server got it: headers with lower-case names, form or multipart fields. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> fields = new HashMap<>();
        public final List<byte[]> files = new ArrayList<>();
        /** The form field name of each file, in the order of files. */
        public final List<String> fileFields = new ArrayList<>();
    }

    private static class Item {
        String name;
        int kind;
        double totalDistance;
    }

    private static class Run {
        String userId;
        String itemId;
        long startSeconds;
        JSONObject record;
    }


    private final MockWebServer http = new MockWebServer();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Item> items = new ConcurrentHashMap<>();
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private final AtomicInteger runIds = new AtomicInteger();
    private final Map<String, Double> completedDistances = new ConcurrentHashMap<>();
    private final Map<String, Integer> completedTimes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> dailySteps = new ConcurrentHashMap<>();
    private final Map<String, Integer> notices = new ConcurrentHashMap<>();
    private final Map<String, Integer> credits = new ConcurrentHashMap<>();
    private volatile String newestVersionCode = "1";
    private volatile String newestVersionDesc = "";
    private final float stepLength = 0.7f;

    private SportsServer(int port) throws IOException {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest recorded) {
                return handle(recorded);
            }
        });
        addMarathonItem("1", "线上马拉松（配速）", 0, 5000);
        addMarathonItem("2", "线上马拉松（速度）", 1, 10000);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static SportsServer start(int port) throws IOException {
        SportsServer server = new SportsServer(port);
        server.http.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getPort() + "/";
    }

    public void addMarathonItem(String id, String name, int kind, double totalDistance) {
        Item item = new Item();
        item.name = name;
        item.kind = kind;
        item.totalDistance = totalDistance;
        items.put(id, item);
    }

    public void addNotice(String userId) {
        notices.merge(userId, 1, Integer::sum);
    }

    public void setDailySteps(String userId, int steps) {
        dailySteps.put(userId, steps);
    }

    public int getDailySteps(String userId) {
        return dailySteps.getOrDefault(userId, 0);
    }

    public int getCredits(String userId) {
        return credits.getOrDefault(userId, 0);
    }

    public List<JSONObject> getPosts() {
        return posts;
    }

    public void setNewestVersion(String versionCode, String desc) {
        newestVersionCode = versionCode;
        newestVersionDesc = desc;
    }

    /** Every request so far to a path under the site root, such as "api/v1/posts", oldest first. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    /** Waits up to timeoutMillis for the count-th request to the path. */
    public Request await(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (System.nanoTime() < end) {
            List<Request> found = requests(path);
            if (found.size() >= count) return found.get(count - 1);
            Thread.sleep(10);
        }
        return null;
    }

    private MockResponse handle(RecordedRequest recorded) {
        try {
            Request request = read(recorded);
            requests.add(request);
            String base = "http://" + recorded.getHeader("Host") + "/";
            String path = request.path;
            if (path.startsWith("api/v1/")) {
                JSONObject reply = api(path.substring("api/v1/".length()), request, base);
                if (reply != null) {
                    return send(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("ANDROID_NEWEST_VERSION.txt")) {
                JSONObject version = new JSONObject().put("versioncode", newestVersionCode)
                        .put("desc", newestVersionDesc).put("url", base + "download/szsports.apk");
                return send(200, "text/plain", version.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("download/szsports.apk")) {
                return send(200, "application/vnd.android.package-archive", "PK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("uploads/launch_image.png")) {
                return send(200, "image/png", launchImage());
            } else if (path.startsWith("uploads/pictures/") && pictures.containsKey(path.substring(17))) {
                return send(200, "image/jpeg", pictures.get(path.substring(17)));
            }
            return send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            return send(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(String call, Request request, String base) throws JSONException {
        Map<String, String> f = request.fields;
        String userId = f.get("user_id");
        switch (call) {
            case "get_launch_image":
                return ok("", new JSONObject().put("image_5", base + "uploads/launch_image.png"));
            case "marathons/get_marathon_info": {
                Item item = items.get(String.valueOf(f.get("marathon_item_id")));
                if (item == null) return fail("比赛不存在");
                return ok("", new JSONObject().put("name", item.name).put("kind", item.kind)
                        .put("count_down_bg", "").put("progress_icon", ""));
            }
            case "marathons/start_run":
            case "marathons/start_trace": {
                String itemId = String.valueOf(f.get("marathon_item_id"));
                Item item = items.get(itemId);
                if (isEmpty(userId)) return fail("请先登录");
                if (item == null) return fail("比赛不存在");
                String key = userId + "/" + itemId;
                double completed = completedDistances.getOrDefault(key, 0.0);
                Run run = new Run();
                run.userId = userId;
                run.itemId = itemId;
                run.startSeconds = System.currentTimeMillis() / 1000;
                String id = String.valueOf(runIds.incrementAndGet());
                String token = UUID.randomUUID().toString();
                run.record = new JSONObject().put("id", id).put("token", token).put("kind", item.kind)
                        .put("marathon_item_id", itemId).put("total_distance", item.totalDistance)
                        .put("completed_distance", completed)
                        .put("remaining_distance", Math.max(0, item.totalDistance - completed))
                        .put("step_length", stepLength)
                        .put("total_time", completedTimes.getOrDefault(key, 0))
                        .put("url", base + "marathons/records/" + id);
                runs.put(token, run);
                return ok("开始比赛", run.record);
            }
            case "marathons/finish_run":
            case "marathons/finish_trace": {
                Run run = runs.get(String.valueOf(f.get("token")));
                if (run == null || !run.userId.equals(userId)) return fail("无效的比赛令牌");
                runs.remove(f.get("token"));
                String key = run.userId + "/" + run.itemId;
                long now = System.currentTimeMillis() / 1000;
                double distance;
                if (call.endsWith("finish_run")) {
                    distance = parseInt(f.get("step_number")) * stepLength;
                } else {
                    // as the real server does, the run's distance is read from the track server
                    DistanceRequest track = new DistanceRequest(0, 0, f.get("entity_name"));
                    track.setStartTime(run.startSeconds);
                    track.setEndTime(now);
                    distance = LBSTraceClient.distance(track);
                }
                completedDistances.put(key, Math.min(items.get(run.itemId).totalDistance,
                        completedDistances.getOrDefault(key, 0.0) + distance));
                int seconds = (int) (now - run.startSeconds);
                completedTimes.merge(key, seconds, Integer::sum);
                return ok("成绩已上传", null);
            }
            case "posts": {
                if (isEmpty(userId)) return fail("请先登录");
                if (isEmpty(f.get("content")) && isEmpty(f.get("images"))) return fail("请输入文字或上传图片！");
                posts.add(new JSONObject().put("user_id", userId).put("content", f.get("content"))
                        .put("images", f.get("images")));
                return ok("发布成功", null);
            }
            case "posts/images": {
                if (request.files.isEmpty()) return fail("没有图片");
                StringBuilder ids = new StringBuilder();
                for (byte[] file : request.files) {
                    String id = String.valueOf(pictures.size() + 1);
                    pictures.put(id, file);
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                }
                return ok("", new JSONObject().put("ids", ids.toString()));
            }
            case "pedometer/upload_daily_steps": {
                if (isEmpty(userId)) return fail("请先登录");
                int uploaded = parseInt(f.get("step_counts"));
                int stored = dailySteps.getOrDefault(userId, 0);
                // The phone's count restarted below what the server has: it resumes from the server.
                int initial = uploaded < stored ? stored : 0;
                dailySteps.put(userId, Math.max(uploaded, stored));
                return ok("", new JSONObject().put("initial_counts", initial)
                        .put("step_counts", dailySteps.get(userId)));
            }
            case "credit_details/share_credit":
                if (isEmpty(userId)) return fail("请先登录");
                credits.merge(userId, 1, Integer::sum);
                return ok("分享成功，获得1积分", null);
            case "users/get_new_notice_status": {
                if (isEmpty(userId)) return fail("请先登录");
                int total = notices.getOrDefault(userId, 0);
                int seen = isEmpty(f.get("version_code")) ? 0 : parseInt(f.get("version_code"));
                return ok("", new JSONObject().put("new_sum", Math.max(0, total - seen))
                        .put("version_key", String.valueOf(total)));
            }
            default:
                return null;
        }
    }

    /** A plain orange launch picture, 90 x 160. */
    private static byte[] launchImage() throws IOException {
        BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF57C00));
        g.fillRect(0, 0, 90, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONObject ok(String message, JSONObject info) throws JSONException {
        JSONObject reply = new JSONObject().put("code", "1").put("message", message);
        return info == null ? reply : reply.put("info", info);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("code", "0").put("message", message);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Request read(RecordedRequest recorded) throws IOException {
        Request request = new Request();
        request.method = recorded.getMethod();
        // "//ANDROID_NEWEST_VERSION.txt" and "/ANDROID_NEWEST_VERSION.txt" name the same file.
        request.path = recorded.getPath().split("\\?")[0].replaceAll("/+", "/").replaceFirst("^/", "");
        for (Map.Entry<String, List<String>> header : recorded.getHeaders().toMultimap().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        byte[] body = recorded.getBody().readByteArray();
        String type = String.valueOf(request.headers.get("content-type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } else if (type.startsWith("multipart/")) {
            readMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        }
        return request;
    }

    /** Parts with a filename go to files, the others to fields. */
    private static void readMultipart(Request request, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            int name = head.indexOf("name=\"");
            if (head.contains("filename=")) {
                request.files.add(bytes);
                request.fileFields.add(head.substring(name + 6, head.indexOf('"', name + 6)));
            } else if (name >= 0) {
                request.fields.put(head.substring(name + 6, head.indexOf('"', name + 6)),
                        new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static MockResponse send(int status, String type, byte[] body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", type + "; charset=utf-8")
                .setBody(new Buffer().write(body));
    }
}
