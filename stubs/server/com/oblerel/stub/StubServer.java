// Stand-in for the app's backend (API, web pages, images, update file), started on this machine.
// The app's host names reach it through http.proxyHost/http.proxyPort; it routes by path only.
package com.oblerel.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    private static final String API = "/api/index.php/home/api/";
    private static final String[] USER_FIELDS =
            {"uid", "token", "realname", "describe", "newmsg", "face", "birthday", "gender"};
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static StubServer proxy;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final File imageDir;
    private final Map<String, byte[]> uploaded = new HashMap<>(); // stored uploads by file name
    private final List<JsonObject> users, packages, butlers, posts;
    private final JsonObject carousels, update;
    private final String newUserFace;
    private final Map<String, String> tokens = new HashMap<>(); // token -> uid
    private final Map<String, String> codes = new HashMap<>();  // mobile -> last sms code

    /** A refused API call: the retcode and retdesc to answer. */
    private static class Refused extends RuntimeException {
        final String code;

        Refused(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** A file part of a multipart body. */
    private record Upload(String field, String filename, byte[] bytes) {
    }

    private StubServer(int port, boolean daemon) throws IOException, InterruptedException {
        File file = new File("stubs/server/data.json");
        if (!file.isFile() && System.getProperty("stub.data") != null) {
            file = new File(System.getProperty("stub.data"));
        }
        JsonObject data;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        users = objects(data.getAsJsonArray("users"));
        packages = objects(data.getAsJsonArray("packages"));
        butlers = objects(data.getAsJsonArray("butlers"));
        posts = objects(data.getAsJsonArray("posts"));
        carousels = data.getAsJsonObject("carousels");
        update = data.getAsJsonObject("update");
        newUserFace = data.get("newUserFace").getAsString();
        imageDir = new File(file.getAbsoluteFile().getParentFile(), "images");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // 服务器的线程随启动它的线程：代理模式下是守护线程，不拦住 JVM 退出
        Thread starter = new Thread(server::start);
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
    }

    /** Starts the server once per JVM on a free port and (again at each call) routes the JVM's HTTP through it. */
    public static synchronized StubServer startAsProxy() {
        if (proxy == null) {
            try {
                proxy = new StubServer(0, true);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.server.getAddress().getPort()));
        return proxy;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StubServer(port, false);
        System.out.println("[StubServer] listening on 127.0.0.1:" + port);
    }

    /** The last sms code made for this mobile, or null. */
    public synchronized String smsCode(String mobile) {
        return codes.get(mobile);
    }

    public synchronized void setUpdateVersion(String version) {
        update.addProperty("version", version);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = query(uri.getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(query(new String(body, StandardCharsets.ISO_8859_1)));
            }
            List<Upload> files = multipart(type, body, params);
            synchronized (this) {
                route(ex, path, params, files, host);
            }
        } catch (IllegalArgumentException e) {
            // 无法解码的参数或请求体
            send(ex, 400, HTML, "<h1>400</h1>".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, HTML, "<h1>500</h1>".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, List<Upload> files, String host)
            throws IOException {
        if (path.startsWith(API)) {
            String name = path.substring(API.length()).toLowerCase();
            boolean textData = Arrays.asList("upload", "face", "grouptopicppublish", "sendphonecode").contains(name);
            JsonObject answer;
            try {
                answer = api(name, q, files, host);
            } catch (Refused r) {
                answer = reply(r.code, r.getMessage(), textData ? new JsonPrimitive("") : new JsonArray());
            }
            send(ex, 200, JSON, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            File file = new File(imageDir, name);
            byte[] bytes = uploaded.containsKey(name) ? uploaded.get(name)
                    : name.matches("\\w[\\w.-]*") && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (bytes == null) {
                send(ex, 404, HTML, page(path, q, "图片不存在").getBytes(StandardCharsets.UTF_8));
            } else {
                String type = URLConnection.guessContentTypeFromName(name);
                send(ex, 200, type != null ? type : "application/octet-stream", bytes);
            }
        } else if (path.equals("/update.json")) {
            send(ex, 200, JSON, gson.toJson(update).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(URI.create(update.get("url").getAsString()).getPath())) {
            send(ex, 200, "application/vnd.android.package-archive", apk());
        } else if (path.equals("/member.php") && "login".equals(q.get("act")) && "POST".equals(ex.getRequestMethod())) {
            // 网站会员登录：表单里是明文密码
            JsonObject user = findUser(value(q, "username"));
            boolean ok = user != null && str(user, "password").equals(md5(value(q, "password")));
            String answer = page(path, new HashMap<String, String>(), ok ? "登录成功" : "用户名或密码错误");
            send(ex, ok ? 200 : 401, HTML, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, HTML, page(path, q, null).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(String name, Map<String, String> q, List<Upload> files, String host) {
        switch (name) {
            case "login": {
                String username = value(q, "username"), password = value(q, "password");
                checkSign(q, username + value(q, "datetime") + password);
                JsonObject user = findUser(username);
                if (user == null || !str(user, "password").equals(password)) {
                    return reply("200", "用户名或密码错误", new JsonArray());
                }
                return reply("200", "登录成功", single(userJson(user, issueToken(user))));
            }
            case "sendphonecode": {
                String mobile = value(q, "mobile");
                checkSign(q, mobile + value(q, "datetime"));
                refuseIf(!mobile.matches("\\d{11}"), "400", "手机号码格式不正确");
                refuseIf(findUser(mobile) != null, "400", "该手机号已注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("[StubServer] sms code for " + mobile + ": " + code);
                return reply("200", "验证码已发送", new JsonPrimitive(""));
            }
            case "reg":
                return register(q);
            case "user": {
                String token = value(q, "token");
                JsonObject user = tokens.containsKey(token) ? byField(users, "uid", tokens.get(token)) : null;
                refuseIf(user == null, "401", "登录已失效");
                return reply("200", "ok", single(userJson(user, token)));
            }
            case "product": {
                String gcatid = value(q, "gcatid");
                List<JsonObject> list = packages.stream()
                        .filter(p -> gcatid.isEmpty() || str(p, "gcatid").equals(gcatid))
                        .filter(p -> str(p, "name").contains(value(q, "keyword")))
                        .filter(p -> str(p, "tags").contains(value(q, "tags")))
                        .collect(Collectors.toList());
                String by = order(q, "finer", "price", "priceasc", "create_time", "pageview");
                sort(list, by.equals("priceasc") ? "price" : by, !by.equals("priceasc"));
                return reply("200", "ok", page(list, q));
            }
            case "housekeeper": {
                List<JsonObject> list = butlers.stream().filter(b -> str(b, "name").contains(value(q, "keyword")))
                        .collect(Collectors.toList());
                sort(list, order(q, "finer", "addtime", "reviews", "avgsort", "pageviews"), true);
                return reply("200", "ok", page(list, q));
            }
            case "homecarousel": {
                List<JsonObject> list = carousels.has(value(q, "groupname"))
                        ? objects(carousels.getAsJsonArray(value(q, "groupname"))) : new ArrayList<JsonObject>();
                if ("orders".equals(q.get("isasc"))) {
                    sort(list, "orders", false);
                }
                JsonArray data = new JsonArray();
                for (JsonObject c : list) {
                    data.add(object("itemurl", str(c, "itemurl"), "link", str(c, "link")));
                }
                return reply("200", "ok", data);
            }
            case "grouptopic": {
                List<JsonObject> list = new ArrayList<>(posts);
                sort(list, "tid", true);
                return reply("200", "ok", page(list, q));
            }
            case "grouptopicppublish":
                return publish(q);
            case "upload": {
                authorised(q);
                // photo[0]..photo[n]，按序号排列
                List<String> urls = files.stream().filter(u -> u.field().matches("photo(\\[\\d{0,9}])?"))
                        .sorted(Comparator.comparing(u -> Long.valueOf("0" + u.field().replaceAll("\\D", ""))))
                        .map(u -> store(u, host)).collect(Collectors.toList());
                refuseIf(urls.isEmpty(), "400", "未上传图片");
                JsonObject answer = reply("200", "上传成功", new JsonPrimitive(String.join("|", urls)));
                answer.addProperty("thumb", urls.get(0));
                return answer;
            }
            case "face": {
                // 旧版“我的”页面只带 uid 上传头像
                JsonObject user = byField(users, "uid", value(q, "uid"));
                refuseIf(user == null, "400", "用户不存在");
                Upload photo = files.stream().filter(u -> u.field().equals("photo")).findFirst().orElse(null);
                refuseIf(photo == null, "400", "未上传图片");
                String url = store(photo, host);
                user.addProperty("face", url);
                return reply("200", "头像已更新", new JsonPrimitive(url));
            }
            default:
                throw new Refused("404", "接口不存在");
        }
    }

    private JsonObject register(Map<String, String> q) {
        String username = value(q, "username"), password = value(q, "password"), mobile = value(q, "mobile");
        String code = value(q, "code");
        checkSign(q, mobile + password + mobile + code + value(q, "datetime"));
        refuseIf(findUser(mobile) != null || findUser(username) != null, "400", "该手机号已注册");
        refuseIf(code.isEmpty() || !code.equals(codes.get(mobile)), "400", "验证码错误");
        refuseIf(!password.matches("[0-9a-f]{32}"), "400", "密码格式错误");
        codes.remove(mobile);
        int uid = users.stream().mapToInt(u -> Integer.parseInt(str(u, "uid"))).max().orElse(0);
        String name = username.isEmpty() ? mobile : username;
        JsonObject user = object("uid", String.valueOf(uid + 1), "username", name, "mobile", mobile,
                "password", password, "realname", name, "describe", "", "newmsg", "0", "face", newUserFace,
                "birthday", "", "gender", "0");
        users.add(user);
        return reply("200", "注册成功", single(userJson(user, issueToken(user))));
    }

    private JsonObject publish(Map<String, String> q) {
        JsonObject user = authorised(q);
        String subject = value(q, "subject").trim(), content = value(q, "content").trim();
        refuseIf(subject.isEmpty() || content.isEmpty(), "400", "标题和内容不能为空");
        int tid = posts.stream().mapToInt(p -> Integer.parseInt(str(p, "tid"))).max().orElse(0);
        String username = value(q, "username").isEmpty() ? str(user, "realname") : value(q, "username");
        JsonObject post = object("tid", String.valueOf(tid + 1), "uid", str(user, "uid"), "username", username,
                "subject", subject, "content", content, "thumb", value(q, "thumb"), "pictures", value(q, "pictures"),
                "addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        posts.add(post);
        return reply("200", "发布成功", new JsonPrimitive(str(post, "tid")));
    }

    /** The user whose token is given with its uid; else refused with 401. */
    private JsonObject authorised(Map<String, String> q) {
        String uid = tokens.get(value(q, "token"));
        refuseIf(uid == null || !uid.equals(value(q, "uid")), "401", "登录已失效");
        return byField(users, "uid", uid);
    }

    /** The isdesc of the request (finer when empty); refused unless one of the orders. */
    private static String order(Map<String, String> q, String... orders) {
        String by = value(q, "isdesc").isEmpty() ? "finer" : value(q, "isdesc");
        refuseIf(!Arrays.asList(orders).contains(by), "400", "排序方式错误");
        return by;
    }

    private static void refuseIf(boolean refused, String code, String desc) {
        if (refused) {
            throw new Refused(code, desc);
        }
    }

    private void checkSign(Map<String, String> q, String signed) {
        refuseIf(!md5(signed).equals(value(q, "sign")), "403", "签名错误");
    }

    private String issueToken(JsonObject user) {
        String token = String.format("%032x", new BigInteger(128, random));
        tokens.put(token, str(user, "uid"));
        return token;
    }

    private JsonObject findUser(String name) {
        return name.isEmpty() ? null : users.stream()
                .filter(u -> str(u, "username").equals(name) || str(u, "mobile").equals(name)).findFirst().orElse(null);
    }

    private static JsonObject object(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.addProperty(pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static JsonObject userJson(JsonObject user, String token) {
        JsonObject o = new JsonObject();
        for (String f : USER_FIELDS) {
            o.addProperty(f, f.equals("token") ? token : str(user, f));
        }
        return o;
    }

    /** Keeps an uploaded file under a new name and answers its URL on the host it came to. */
    private String store(Upload upload, String host) {
        String ext = upload.filename().replaceAll("^.*\\.", "").toLowerCase();
        String name = "up" + (uploaded.size() + 1) + "." + (ext.matches("png|jpe?g|gif|webp|bmp") ? ext : "png");
        uploaded.put(name, upload.bytes());
        return "http://" + host + "/images/" + name;
    }

    private byte[] apk() throws IOException {
        // 一个只记着版本号的 zip（apk 即 zip）
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The archive holds only version.txt, while a real Android package must contain an
            // AndroidManifest.xml and compiled code, so Android's package installer will reject
            // this file; it can only show that the download worked and which version it records.
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(str(update, "version").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A small web page: the package or butler named by id, the logged-in user, the parameters. */
    private String page(String path, Map<String, String> q, String message) {
        JsonObject item = path.equals("/product.php") ? byField(packages, "oid", value(q, "id"))
                : path.equals("/item.php") ? byField(butlers, "sid", value(q, "id")) : null;
        String uid = tokens.get(value(q, "token"));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(item != null ? str(item, "name") : path)).append("</title></head><body><h1>")
                .append(escape(message != null ? message : item != null ? str(item, "name") : path)).append("</h1>");
        if (item != null) {
            String text = item.has("price") ? "¥" + str(item, "price") : str(item, "description");
            b.append("<img src=\"").append(escape(str(item, "thumb"))).append("\">");
            b.append("<p>").append(escape(text)).append("</p>");
        }
        if (uid != null && uid.equals(value(q, "uid"))) {
            b.append("<p>").append(escape(str(byField(users, "uid", uid), "realname"))).append("</p>");
        }
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("token")) {
                b.append("<p>").append(escape(e.getKey())).append(": ").append(escape(e.getValue())).append("</p>");
            }
        }
        return b.append("</body></html>").toString();
    }

    /** Page pagenum (from 1) of pagesize items. */
    private JsonArray page(List<JsonObject> list, Map<String, String> q) {
        long num = number(q, "pagenum", 1), size = number(q, "pagesize", 10);
        refuseIf(num < 1 || size < 1, "400", "分页参数错误");
        int from = (int) Math.min(list.size(), (num - 1) * size), to = (int) Math.min(list.size(), num * size);
        return gson.toJsonTree(list.subList(from, to)).getAsJsonArray();
    }

    private static long number(Map<String, String> q, String name, long fallback) {
        String v = value(q, name);
        refuseIf(!v.matches("\\d{0,9}"), "400", "分页参数错误");
        return v.isEmpty() ? fallback : Long.parseLong(v);
    }

    /** Sorts by a field: numerically when both values are numbers, else as text. */
    private static void sort(List<JsonObject> list, String field, boolean desc) {
        Comparator<JsonObject> c = (a, b) -> {
            String x = str(a, field), y = str(b, field);
            try {
                return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
            } catch (NumberFormatException e) {
                return x.compareTo(y);
            }
        };
        list.sort(desc ? c.reversed() : c);
    }

    private static JsonObject reply(String code, String desc, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("retcode", code);
        o.addProperty("retdesc", desc);
        o.add("data", data);
        return o;
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private static JsonObject byField(List<JsonObject> list, String field, String value) {
        return list.stream().filter(o -> str(o, field).equals(value)).findFirst().orElse(null);
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static String value(Map<String, String> q, String name) {
        return q.getOrDefault(name, "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Parses a multipart body: text fields go into params, file parts are answered. */
    private static List<Upload> multipart(String type, byte[] body, Map<String, String> params) {
        List<Upload> files = new ArrayList<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find() || !type.startsWith("multipart/")) {
            return files;
        }
        // ISO-8859-1 keeps one char per byte, so the parts cut from this text give back their bytes
        String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + m.group(1);
        int pos = text.indexOf(delimiter);
        // 每段以分隔符加 CRLF 开头；分隔符后跟 "--" 即结束
        while (pos >= 0 && text.startsWith("\r\n", pos + delimiter.length())) {
            int start = pos + delimiter.length() + 2;
            int next = text.indexOf(delimiter, start), headEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                throw new IllegalArgumentException("bad multipart body");
            }
            String head = utf8(text.substring(start, headEnd));
            String content = text.substring(headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null && filename != null) {
                files.add(new Upload(name, filename, content.getBytes(StandardCharsets.ISO_8859_1)));
            } else if (name != null) {
                params.put(name, utf8(content));
            }
            pos = next;
        }
        return files;
    }

    /** Bytes carried as ISO-8859-1 chars, read as UTF-8. */
    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
