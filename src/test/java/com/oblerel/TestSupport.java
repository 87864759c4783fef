/*
 * Shared test helpers: starting the server, stepping the main looper until a condition holds, and
 * logging a user in. gateway points the http.proxyPort system property at a throwaway HttpServer,
 * so every proxied request gets a fixed answer; the Runnable it returns puts the old port back and
 * stops that server, so each gateway call needs that Runnable run afterwards.
 */
package com.oblerel;

import android.content.Context;
import android.os.Looper;

import com.oblerel.stub.StubServer;
import com.sun.net.httpserver.HttpServer;
import com.oblerel.util.DateUtil;
import com.oblerel.util.DigestUtil;
import com.oblerel.util.HttpUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the server stand-in, waiting on the main looper, a logged-in user. */
public class TestSupport {

    public static final String MOBILE = "13800000000";
    public static final String PASSWORD = "123456";

    public static StubServer server() {
        return StubServer.startAsProxy();
    }

    /** Puts a gateway before the server that answers each request so (a null body: never); run the result to take it away. */
    public static Runnable gateway(int status, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", x -> {
            // With a null body no reply is sent, so the request waits until the client gives up or
            // the server stops.
            if (body == null) return;
            // A length of 0 sends the body chunked, so any body size works.
            x.sendResponseHeaders(status, 0);
            x.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        gateway.start();
        // Kept so the returned Runnable can put it back.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "" + gateway.getAddress().getPort());
        return () -> {
            System.setProperty("http.proxyPort", port);
            gateway.stop(0);
        };
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second limit is real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves looper time on by 20 ms and sleeps 20 ms of real time, so work on
            // other threads can finish between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Logs the data file's user in at the server and stores the USER_* preferences as LoginActivity does. */
    public static JSONObject login() throws Exception {
        server();
        // The sign is the md5 of the mobile, the time and the hashed password, in that order.
        String time = DateUtil.getSimpleDate();
        String pwd = DigestUtil.md5(PASSWORD);
        String url = String.format("http://www.wedding.example/api/index.php/home/api/login?username=%s&password=%s&datetime=%s&sign=%s",
                MOBILE, pwd, time, DigestUtil.md5(MOBILE + time + pwd));
        // The user is the first object in the data array.
        JSONObject user = new JSONObject(HttpUtil.doGet(url)).getJSONArray("data").getJSONObject(0);
        // commit writes these before the test goes on to start a screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_KEY_1.1", Context.MODE_PRIVATE).edit()
                .putString("USER_ID", user.getString("uid"))
                .putString("USER_NAME", user.getString("realname"))
                .putString("USER_NEWMSG", user.getString("newmsg"))
                .putString("USER_TOKEN", user.getString("token"))
                .putString("USER_DESC", user.getString("describe"))
                .putString("USER_FACE", user.getString("face"))
                .commit();
        return user;
    }
}
