/*
 * Stand-in for the app's back end (www.classroom-service.example and www.schedule-api.example), which
 * can't be had here. One JDK HttpServer serves every endpoint the app calls on both hosts; the app
 * reaches it through the JVM proxy setting http.proxyHost / http.proxyPort. The account endpoints,
 * which carry passwords, answer over HTTPS only: a JDK HttpsServer with the same handler, reached
 * through a CONNECT tunnel on https.proxyPort, with a certificate for both hosts that keytool makes
 * once (target/backend-tls.p12, which the app's JVM takes as its trust store). State is kept in memory,
 * seeded from stubs/backend/seed.json (schools, classes, the school system's students and teachers,
 * the timetable). Replies have the form {"state": code, "data": ...} that ApiService parses.
 * The validation code "sent by SMS" is printed and kept: lastCode(phone) reads it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
    static final String CLASSROOM = "www.classroom-service.example";
    static final String SCHEDULE = "www.schedule-api.example";
    /** A teacher may launch attendance for one course once in this many milliseconds. */
    static final long ATTENDANCE_INTERVAL = 5 * 60 * 1000L;
    /** A student signs in within this distance of the teacher, in metres. */
    static final double ATTENDANCE_DISTANCE = 500;
    /** Course-table days served from today on. */
    static final int TIMETABLE_DAYS = 14;
    /** The endpoints that take a password, served over HTTPS only. */
    static final List<String> TLS_ONLY = Arrays.asList("/api/user/register", "/api/user/login",
            "/api/user/modifyPwd", "/api/user/fillInfo");
    static final String KEYSTORE_PASSWORD = "backend";

    private static BackendServer sInstance;

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private JSONObject mSeed;

    private final Map<String, User> mUsersByPhone = new HashMap<String, User>();
    private final Map<Long, User> mUsersById = new HashMap<Long, User>();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, String> mLastCodeByPhone = new HashMap<String, String>();
    private final Map<Long, JSONObject> mNotices = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, Attendance> mAttendances = new HashMap<Long, Attendance>();
    private final List<String> mBarrages = new ArrayList<String>();
    /** Course-table row ids by course and class date, issued once each and small enough for an int. */
    private final Map<String, Long> mRowIds = new HashMap<String, Long>();
    private long mNextUserId;
    private long mNextNoticeId;
    private long mNextAttendanceId;

    static class User {
        long id;
        String phone;
        String password;
        int roleId;
        long schoolId;
        String account;
        String name;
        Long classId;
        String imUserName;
    }

    static class Attendance {
        long id;
        long teacherId;
        long courseId;
        double latitude;
        double longitude;
        long time;
        List<Long> signed = new ArrayList<Long>();
    }

    private BackendServer(int port, int tunnelPort) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tls.createContext("/", this);
        tls.setExecutor(Executors.newFixedThreadPool(4));
        ServerSocket tunnels = new ServerSocket(tunnelPort, 50, InetAddress.getByName("127.0.0.1"));
        reset();
        mServer.start();
        tls.start();
        Thread accept = new Thread(() -> acceptTunnels(tunnels, tls.getAddress().getPort()), "backend-tunnels");
        accept.setDaemon(true);
        accept.start();
    }

    /** The server's key and certificate for both hosts, made by keytool on the first start. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("backend.keystore", "target/backend-tls.p12");
        if (!Files.exists(Paths.get(path))) {
            Files.createDirectories(Paths.get(path).toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", path, "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                    "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + CLASSROOM, "-ext", "SAN=dns:" + CLASSROOM + ",dns:" + SCHEDULE)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** The proxy's side of HTTPS: each CONNECT gets a tunnel to the TLS server. */
    private static void acceptTunnels(ServerSocket tunnels, int tlsPort) {
        while (true) {
            try {
                Socket client = tunnels.accept();
                Thread tunnel = new Thread(() -> tunnel(client, tlsPort), "backend-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client, int tlsPort) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", tlsPort)) {
            InputStream in = c.getInputStream();
            // the CONNECT request and its headers end with an empty line
            String end = "\r\n\r\n";
            int matched = 0;
            while (matched < end.length()) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pipe(in, server));
            up.setDaemon(true);
            up.start();
            pipe(server.getInputStream(), c);
            up.join();
        } catch (Exception e) {
            // the app closed the connection
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed first
        }
    }

    /**
     * Starts the server on the proxy ports of this JVM once; later calls return the running one.
     */
    public static synchronized BackendServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new BackendServer(Integer.parseInt(System.getProperty("http.proxyPort", "18089")),
                    Integer.parseInt(System.getProperty("https.proxyPort", "18090")));
        }
        return sInstance;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("http.proxyPort", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("https.proxyPort", args[1]);
        }
        start();
        System.out.println("back-end stand-in listening on 127.0.0.1:" + System.getProperty("http.proxyPort", "18089")
                + ", HTTPS tunnels on 127.0.0.1:" + System.getProperty("https.proxyPort", "18090"));
    }

    /**
     * Forgets every account, code, notice and attendance and reloads the seed data.
     */
    public synchronized void reset() throws IOException {
        try {
            String seedPath = System.getProperty("backend.seed", "stubs/backend/seed.json");
            mSeed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mUsersByPhone.clear();
        mUsersById.clear();
        mCodes.clear();
        mLastCodeByPhone.clear();
        mNotices.clear();
        mAttendances.clear();
        mBarrages.clear();
        mNextUserId = 1000;
        mNextNoticeId = 1;
        mNextAttendanceId = 1;
    }

    /** The last validation code sent by SMS to this phone. */
    public synchronized String lastCode(String phone) {
        return mLastCodeByPhone.get(phone);
    }

    public synchronized List<String> barrages() {
        return new ArrayList<String>(mBarrages);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String contentType = "application/json; charset=utf-8";
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            Map<String, String> params = parseForm(uri.getRawQuery());
            params.putAll(parseForm(readBody(exchange.getRequestBody())));
            Object reply;
            if (!(exchange instanceof HttpsExchange) && TLS_ONLY.contains(uri.getPath())) {
                status = 403;
                contentType = "text/plain; charset=utf-8";
                reply = "passwords are taken over HTTPS only";
            } else {
                synchronized (this) {
                    reply = route(host, uri.getPath(), params);
                }
            }
            if (reply == null) {
                status = 404;
                body = "not found";
                contentType = "text/plain; charset=utf-8";
            } else {
                body = reply.toString();
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
            contentType = "text/plain; charset=utf-8";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private Object route(String host, String path, Map<String, String> p) throws JSONException {
        if (CLASSROOM.equals(host)) {
            if (path.startsWith("/api/notice/target/")) {
                return noticeTargets(Long.parseLong(path.substring("/api/notice/target/".length())));
            }
            switch (path) {
                case "/api/user/code": return sendCode(p);
                case "/api/user/register": return register(p);
                case "/api/user/login": return login(p);
                case "/api/user/modifyPwd": return modifyPassword(p);
                case "/api/user/fillInfo": return fillInfo(p);
                case "/api/notice/info/add": return saveNotice(p, null);
                case "/api/notice/info/modify": return saveNotice(p, Long.valueOf(p.get("noticeId")));
                case "/api/notice/info/delete": return deleteNotice(p);
                case "/api/notice/info/get": return getNotice(p);
                case "/api/notice/info/user": return noticesOfDay(p, false);
                case "/api/notice/info/sender": return noticesOfDay(p, true);
                case "/api/attendance/teacher/location": return launchAttendance(p);
                case "/api/attendance/student/location": return passAttendance(p);
            }
        } else if (SCHEDULE.equals(host)) {
            switch (path) {
                case "/api/user/getInfo": return getInfo(p);
                case "/api/common/getAllSchool": return reply(200, mSeed.getJSONArray("schools"));
                case "/api/course/getCourseTable": return courseTable(p);
                case "/dwr/call/plaincall/AppBarragePush.sendBarrage.dwr": return barrage(p);
            }
        }
        return null;
    }

    private static JSONObject reply(int state, Object data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("state", state);
        json.put("data", data == null ? JSONObject.NULL : data);
        return json;
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    private User user(Map<String, String> p) {
        String id = p.get("userId");
        return id == null || !id.matches("\\d+") ? null : mUsersById.get(Long.valueOf(id));
    }

    // ---- accounts ----

    private JSONObject sendCode(Map<String, String> p) throws JSONException {
        String phone = p.get("tphone");
        if (!isPhone(phone) || p.get("uid") == null) {
            return reply(301, null);
        }
        boolean exists = mUsersByPhone.containsKey(phone);
        if ("1".equals(p.get("type")) && exists) {
            return reply(302, null);
        }
        if ("2".equals(p.get("type")) && !exists) {
            return reply(303, null);
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone + "|" + p.get("uid"), code);
        mLastCodeByPhone.put(phone, code);
        System.out.println("SMS to " + phone + ": 您的验证码是 " + code);
        return reply(200, null);
    }

    private boolean checkCode(Map<String, String> p) {
        String code = mCodes.get(p.get("tphone") + "|" + p.get("uid"));
        return code != null && code.equals(p.get("code"));
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String phone = p.get("tphone");
        if (!isPhone(phone)) {
            return reply(301, null);
        }
        if (mUsersByPhone.containsKey(phone)) {
            return reply(302, null);
        }
        if (!checkCode(p)) {
            return reply(303, null);
        }
        String password = p.get("password");
        if (password == null || password.isEmpty()) {
            return reply(304, null);
        }
        mCodes.remove(phone + "|" + p.get("uid"));
        User user = new User();
        user.id = mNextUserId++;
        user.phone = phone;
        user.password = password;
        mUsersByPhone.put(phone, user);
        mUsersById.put(user.id, user);
        return reply(200, new JSONObject().put("userId", user.id));
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        User user = mUsersByPhone.get(p.get("tphone"));
        if (user == null) {
            return reply(301, null);
        }
        if (!user.password.equals(p.get("password"))) {
            return reply(303, null);
        }
        return reply(200, new JSONObject().put("userId", user.id));
    }

    private JSONObject modifyPassword(Map<String, String> p) throws JSONException {
        User user = mUsersByPhone.get(p.get("tphone"));
        if (user == null) {
            return reply(301, null);
        }
        if (!checkCode(p)) {
            return reply(302, null);
        }
        String password = p.get("password");
        if (password == null || password.isEmpty()) {
            return reply(304, null);
        }
        mCodes.remove(user.phone + "|" + p.get("uid"));
        user.password = password;
        return reply(200, new JSONObject().put("userId", user.id));
    }

    private JSONObject findSchoolAccount(String list, long schoolId, String account) throws JSONException {
        JSONArray people = mSeed.getJSONArray(list);
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            if (person.getLong("schoolId") == schoolId && person.getString("account").equals(account)) {
                return person;
            }
        }
        return null;
    }

    private JSONObject fillInfo(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return reply(301, null);
        }
        if (!user.password.equals(p.get("userPwd"))) {
            return reply(302, null);
        }
        int roleId = Integer.parseInt(p.get("rid"));
        long schoolId = Long.parseLong(p.get("schoolId"));
        JSONObject person = findSchoolAccount(roleId == 2 ? "teachers" : "students", schoolId, p.get("account"));
        if (person == null || !person.getString("password").equals(p.get("password"))) {
            return reply(roleId == 2 ? 304 : 303, null);
        }
        user.roleId = roleId;
        user.schoolId = schoolId;
        user.account = p.get("account");
        user.name = person.getString("name");
        user.classId = person.has("classId") ? person.getLong("classId") : null;
        user.imUserName = "acspider_" + user.id;
        return reply(200, new JSONObject().put("userId", user.id).put("imUserName", user.imUserName));
    }

    private String schoolName(long schoolId) throws JSONException {
        JSONArray schools = mSeed.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (schools.getJSONObject(i).getLong("id") == schoolId) {
                return schools.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    private JSONObject getInfo(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null || user.account == null) {
            return reply(301, null);
        }
        JSONObject data = new JSONObject().put("name", user.name).put("roleId", user.roleId)
                .put("schoolName", schoolName(user.schoolId)).put("imUserName", user.imUserName);
        if (user.classId != null) {
            data.put("classId", user.classId);
        }
        return reply(200, data);
    }

    // ---- timetable ----

    private String className(long classId) throws JSONException {
        JSONArray classes = mSeed.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            if (classes.getJSONObject(i).getLong("id") == classId) {
                return classes.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    private User teacherUser(String account) {
        for (User user : mUsersById.values()) {
            if (user.roleId == 2 && account.equals(user.account)) {
                return user;
            }
        }
        return null;
    }

    /** The timetable rows the user takes part in: a student's class is in it, or the teacher gives it. */
    private List<JSONObject> coursesOf(User user) throws JSONException {
        List<JSONObject> courses = new ArrayList<JSONObject>();
        JSONArray timetable = mSeed.getJSONArray("timetable");
        for (int i = 0; i < timetable.length(); i++) {
            JSONObject course = timetable.getJSONObject(i);
            boolean mine = user.roleId == 2 ? course.getString("teacher").equals(user.account)
                    : contains(course.getJSONArray("classIds"), user.classId);
            if (mine) {
                courses.add(course);
            }
        }
        return courses;
    }

    private static boolean contains(JSONArray array, Long value) throws JSONException {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (array.getLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    private String classNames(JSONArray classIds) throws JSONException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < classIds.length(); i++) {
            names.append(i > 0 ? "," : "").append(className(classIds.getLong(i)));
        }
        return names.toString();
    }

    private JSONObject courseTable(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null || user.account == null) {
            return reply(301, null);
        }
        JSONArray rows = new JSONArray();
        Calendar day = Calendar.getInstance();
        for (int d = 0; d < TIMETABLE_DAYS; d++) {
            int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            String classDate = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
            for (JSONObject course : coursesOf(user)) {
                if (!contains(course.getJSONArray("weekdays"), (long) weekday)) {
                    continue;
                }
                JSONObject teacher = findSchoolAccount("teachers", user.schoolId, course.getString("teacher"));
                User teacherUser = teacherUser(course.getString("teacher"));
                JSONObject row = new JSONObject();
                row.put("id", mRowIds.computeIfAbsent(course.getLong("courseId") + "/" + classDate, k -> mRowIds.size() + 1L));
                row.put("courseId", course.getLong("courseId"));
                row.put("courseName", course.getString("courseName"));
                row.put("className", user.classId == null ? "" : className(user.classId));
                row.put("classNames", classNames(course.getJSONArray("classIds")));
                // a course with no room set yet is sent without one
                row.put("classRoom", course.optString("classRoom", null));
                row.put("weekday", weekday);
                row.put("weekId", day.get(Calendar.WEEK_OF_YEAR));
                row.put("duration", course.getString("duration"));
                row.put("lessons", course.getString("lessons"));
                row.put("teacherId", teacherUser == null ? 0 : teacherUser.id);
                row.put("teacherName", teacher == null ? "" : teacher.getString("name"));
                row.put("classDate", classDate);
                row.put("courseCategory", course.isNull("category") ? JSONObject.NULL : course.getString("category"));
                row.put("huanxinGroupId", "course_" + course.getLong("courseId"));
                rows.put(row);
            }
            day.add(Calendar.DATE, 1);
        }
        return reply(200, rows);
    }

    private String barrage(Map<String, String> p) {
        mBarrages.add(p.get("talk"));
        return "//#DWR-INSERT\n//#DWR-REPLY\ndwr.engine.remote.handleCallback(\"" + p.get("batchId") + "\",\"0\",null);\n";
    }

    // ---- notices ----

    /** A teacher may send to the classes of the courses they give. */
    private JSONObject noticeTargets(long userId) throws JSONException {
        User user = mUsersById.get(userId);
        if (user == null) {
            return reply(301, null);
        }
        Map<Long, JSONObject> targets = new LinkedHashMap<Long, JSONObject>();
        if (user.roleId == 2) {
            for (JSONObject course : coursesOf(user)) {
                JSONArray classIds = course.getJSONArray("classIds");
                for (int i = 0; i < classIds.length(); i++) {
                    long classId = classIds.getLong(i);
                    targets.put(classId, new JSONObject().put("classId", classId).put("className", className(classId)));
                }
            }
        }
        return reply(200, new JSONArray(targets.values()));
    }

    private JSONObject saveNotice(Map<String, String> p, Long noticeId) throws JSONException {
        User user = user(p);
        if (user == null) {
            return reply(301, null);
        }
        JSONObject notice;
        if (noticeId == null) {
            notice = new JSONObject().put("id", mNextNoticeId++).put("senderId", user.id).put("senderName", user.name);
        } else {
            notice = mNotices.get(noticeId);
            if (notice == null || notice.getLong("senderId") != user.id) {
                return reply(302, null);
            }
        }
        long start = Long.parseLong(p.get("startDate"));
        long end = Long.parseLong(p.get("endDate"));
        String title = p.get("title");
        String content = p.get("content");
        if (title == null || title.isEmpty() || content == null || content.isEmpty() || start > end
                || p.get("targetIds") == null || p.get("targetIds").isEmpty()) {
            return reply(300, null);
        }
        JSONArray targetIds = new JSONArray();
        for (String id : p.get("targetIds").split(",")) {
            targetIds.put(Long.parseLong(id));
        }
        notice.put("title", title).put("address", p.get("address") == null ? "" : p.get("address"))
                .put("content", content).put("startDate", start).put("endDate", end).put("targetIds", targetIds);
        mNotices.put(notice.getLong("id"), notice);
        return reply(200, new JSONObject().put("noticeId", notice.getLong("id")));
    }

    private JSONObject deleteNotice(Map<String, String> p) throws JSONException {
        User user = user(p);
        JSONObject notice = mNotices.get(Long.valueOf(p.get("noticeId")));
        if (user == null || notice == null || notice.getLong("senderId") != user.id) {
            return reply(300, null);
        }
        mNotices.remove(notice.getLong("id"));
        return reply(200, null);
    }

    private JSONObject getNotice(Map<String, String> p) throws JSONException {
        JSONObject notice = mNotices.get(Long.valueOf(p.get("noticeId")));
        return notice == null ? reply(300, null) : reply(200, notice);
    }

    /** The notices sent to (or by) the user that are running on the given day. */
    private JSONObject noticesOfDay(Map<String, String> p, boolean sentByUser) throws JSONException {
        User user = user(p);
        if (user == null) {
            return reply(301, null);
        }
        long dayStart;
        try {
            dayStart = new SimpleDateFormat("yyyy-MM-dd").parse(p.get("date")).getTime();
        } catch (Exception e) {
            return reply(300, null);
        }
        long dayEnd = dayStart + 86400000L;
        JSONArray result = new JSONArray();
        for (JSONObject notice : mNotices.values()) {
            boolean mine = sentByUser ? notice.getLong("senderId") == user.id
                    : contains(notice.getJSONArray("targetIds"), user.classId);
            if (mine && notice.getLong("startDate") < dayEnd && notice.getLong("endDate") >= dayStart) {
                result.put(notice);
            }
        }
        return reply(200, result);
    }

    // ---- attendance ----

    private JSONObject launchAttendance(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null || user.roleId != 2) {
            return reply(300, null);
        }
        long courseId = Long.parseLong(p.get("courseId"));
        long now = new Date().getTime();
        for (Attendance a : mAttendances.values()) {
            if (a.teacherId == user.id && a.courseId == courseId && now - a.time < ATTENDANCE_INTERVAL) {
                return reply(306, null);
            }
        }
        Attendance attendance = new Attendance();
        attendance.id = mNextAttendanceId++;
        attendance.teacherId = user.id;
        attendance.courseId = courseId;
        attendance.latitude = Double.parseDouble(p.get("latitude"));
        attendance.longitude = Double.parseDouble(p.get("longitude"));
        attendance.time = now;
        mAttendances.put(attendance.id, attendance);
        return reply(200, new JSONObject().put("attendanceId", attendance.id));
    }

    private JSONObject passAttendance(Map<String, String> p) throws JSONException {
        User user = user(p);
        Attendance attendance = mAttendances.get(Long.valueOf(p.get("attendanceId")));
        if (user == null || attendance == null) {
            return reply(300, null);
        }
        if (attendance.signed.contains(user.id)) {
            return reply(305, null);
        }
        double distance = distance(attendance.latitude, attendance.longitude,
                Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
        if (distance > ATTENDANCE_DISTANCE) {
            return reply(300, null);
        }
        attendance.signed.add(user.id);
        return reply(200, null);
    }

    public synchronized boolean hasSigned(long attendanceId, long userId) {
        Attendance attendance = mAttendances.get(attendanceId);
        return attendance != null && attendance.signed.contains(userId);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
