/*
 * Robolectric tests of the line list against a real local HTTP server. Before each test, an
 * in-process HttpServer starts on a free port and every stream.AdConfig URL is pointed at it. The
 * server answers each path with a canned body and records the method and path of every request.
 * The tests cover choosing a line, which is stored in the preferences and shown on IndexActivity,
 * the Chinese URL and names, VIP refusal, per-line ping text, and the one-hour cache of code-0
 * replies. They also cover the fallbacks: the backup server after a transport failure, then the
 * encrypted list, then the encoded list.
 */
package me.dortetix.xiaoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lineserver.LineServer;
import me.dortetix.xiaoha.stream.AdConfig;

@RunWith(RobolectricTestRunner.class)
public class LineListTest {
    private static final String LINES = "{\"code\":0,\"data\":["
            + "{\"id\":1,\"is_vip\":0,\"nickname\":\"一号线\",\"nickname_en\":\"Line one\",\"vpn_addr\":\"vmess://one\",\"vpn_ip\":\"127.0.0.1\",\"vpn_remark\":\"fast\"},"
            + "{\"id\":2,\"is_vip\":0,\"nickname\":\"二号线\",\"nickname_en\":\"Line two\",\"vpn_addr\":\"vmess://two\",\"vpn_ip\":\"-unreachable\",\"vpn_remark\":\"slow\"},"
            + "{\"id\":3,\"is_vip\":1,\"nickname\":\"会员线\",\"nickname_en\":\"VIP line\",\"vpn_addr\":\"vmess://three\",\"vpn_ip\":\"127.0.0.1\",\"vpn_remark\":\"vip\"}]}";
    private HttpServer server;
    /**
     * Maps each request path to its body. A path with no entry gets the body none, which has no
     * code field.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Concurrent collections, because the server's handler thread writes them while the test
     * thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private SharedPreferences preferences;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs;
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = replies.getOrDefault(exchange.getRequestURI().getPath(), "none").getBytes(StandardCharsets.UTF_8);
            // Always status 200 with the exact length, so only the body decides how the app treats
            // the reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        // The URLs are static and shared, so every test repoints all five here; a test may then
        // override one with a closed port.
        AdConfig.baseUrl = url + "/cn";
        AdConfig.altUrl = url + "/en";
        AdConfig.backupUrl = url + "/backup";
        AdConfig.backupLinesUrl = url + "/lines";
        AdConfig.encodedLinesUrl = url + "/lines-encoded";
        // The same preferences file that IndexActivity reads the chosen line from.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("alf0T2nIVerdDPOu", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        // Delay 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Polls up to 250 times at 20 ms, about five seconds, and idles the main looper each round so
     * results ApiClient posted there are delivered. Fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Collects list items depth-first in view-tree order, so index 0 is the first line shown.
     */
    private static List<QMUICommonListItemView> items(View view) {
        List<QMUICommonListItemView> items = new ArrayList<>();
        if (view instanceof QMUICommonListItemView) {
            items.add((QMUICommonListItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                items.addAll(items(((ViewGroup) view).getChildAt(i)));
            }
        }
        return items;
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (QMUICommonListItemView item : items(activity.getWindow().getDecorView())) {
            names.add(item.getText().toString());
        }
        return names;
    }

    /**
     * Waits until count items show. For count 0 it also waits for a request, since an empty list
     * is already true before anything loads.
     */
    private LineListActivity openAndLoad(int count) throws InterruptedException {
        LineListActivity activity = Robolectric.buildActivity(LineListActivity.class).setup().get();
        waitFor(() -> names(activity).size() == count && (count > 0 || !requests.isEmpty()));
        return activity;
    }

    /**
     * Binds a free port and closes it at once, giving a URL where connections are refused.
     */
    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    @Test
    public void aLineChosenInTheListShowsOnTheMainScreen() throws Exception {
        // Under the default English locale the app asks altUrl, so only the /en path is served.
        replies.put("/en/v2/xhLine", LINES);
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The click only records the intent, so the test starts LineListActivity from it by hand.
        index.findViewById(R.id.choose_line_btn).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        LineListActivity lineList = Robolectric.buildActivity(LineListActivity.class, intent).setup().get();
        assertEquals("Choose a line", ((QMUITopBar) lineList.findViewById(R.id.qor_top_bar)).getTitle().toString());
        waitFor(() -> names(lineList).size() == 3);
        assertEquals(List.of("Line one", "Line two", "VIP line"), names(lineList));
        // Exactly one request: the primary answered with code 0, so no fallback ran.
        assertEquals(List.of("POST /en/v2/xhLine"), requests);

        // Index 1 is Line two. Choosing it stores its name, address, ip and VIP flag, then
        // finishes the list.
        items(lineList.getWindow().getDecorView()).get(1).performClick();
        assertEquals("Line two", preferences.getString("now_line_name", ""));
        assertEquals("vmess://two", preferences.getString("now_line_url", ""));
        assertEquals("-unreachable", preferences.getString("now_line_ip", ""));
        assertEquals(0, preferences.getInt("now_is_vip", -1));
        assertTrue(lineList.isFinishing());
        // Delivers the refreshLine broadcast, which makes the still-live IndexActivity reread the
        // name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Line two", ((TextView) index.findViewById(R.id.line_name_tv)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void inChineseTheNicknamesAreShownAndSavedAndBaseUrlIsAsked() throws Exception {
        replies.put("/cn/v2/xhLine", LINES);
        LineListActivity activity = openAndLoad(3);
        assertEquals(List.of("一号线", "二号线", "会员线"), names(activity));
        assertEquals(List.of("POST /cn/v2/xhLine"), requests);
        items(activity.getWindow().getDecorView()).get(0).performClick();
        assertEquals("一号线", preferences.getString("now_line_name", ""));
    }

    @Test
    public void aVipLineIsNotChosenAndTheBackButtonCloses() throws Exception {
        replies.put("/en/v2/xhLine", LINES);
        LineListActivity activity = openAndLoad(3);
        // Index 2 is the VIP line. The click only shows a toast: nothing is stored and the list
        // stays open.
        items(activity.getWindow().getDecorView()).get(2).performClick();
        assertEquals("This line is for VIP members only", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("now_line_name"));
        assertFalse(activity.isFinishing());
        activity.findViewById(com.qmuiteam.qmui.R.id.qmui_topbar_item_left_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLineGetsItsOwnPingBeforeItsRemark() throws Exception {
        replies.put("/en/v2/xhLine", LINES);
        LineListActivity activity = openAndLoad(3);
        List<QMUICommonListItemView> items = items(activity.getWindow().getDecorView());
        // Pings finish in the background, so this waits until every item shows a ping ahead of its
        // remark, such as 3ms fast.
        waitFor(() -> items.stream().allMatch(item -> item.getDetailText().toString().contains("ms ")));
        // The extra pause and idle let any late ping result land, so a result applied to the wrong
        // item would show in the checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // A reachable address shows its time in ms ahead of the remark; the unreachable one shows
        // "- ms slow".
        assertTrue(items.get(0).getDetailText().toString(), items.get(0).getDetailText().toString().matches("\\d+ms fast"));
        assertEquals("- ms slow", items.get(1).getDetailText().toString());
        assertTrue(items.get(2).getDetailText().toString(), items.get(2).getDetailText().toString().matches("\\d+ms vip"));
    }

    @Test
    public void onlyCodeZeroIsCachedAndTheCacheServesForAnHour() throws Exception {
        // Code 1 marks a failed reply: the list stays empty and nothing is cached under lineJson.
        replies.put("/en/v2/xhLine", LINES.replace("\"code\":0", "\"code\":1"));
        openAndLoad(0);
        assertFalse(preferences.contains("lineJson"));

        replies.put("/en/v2/xhLine", LINES);
        openAndLoad(3);
        // The cache holds the raw reply text encoded as Base64.
        assertEquals(LINES, new String(Base64.decode(preferences.getString("lineJson", ""), Base64.DEFAULT), StandardCharsets.UTF_8));

        requests.clear();
        // syn_time is when the cache was written. At 59 minutes (3540000 ms) the cache still
        // serves, and no request is made.
        preferences.edit().putLong("syn_time", System.currentTimeMillis() - 59 * 60000).commit();
        openAndLoad(3);
        assertEquals(List.of(), requests);

        // At 60 minutes (3600000 ms) the cache has expired, so the list is fetched again and shows
        // the renamed line.
        preferences.edit().putLong("syn_time", System.currentTimeMillis() - 60 * 60000).commit();
        replies.put("/en/v2/xhLine", LINES.replace("Line one", "Line renamed"));
        LineListActivity refetched = openAndLoad(3);
        assertEquals(List.of("POST /en/v2/xhLine"), requests);
        assertEquals("Line renamed", names(refetched).get(0));
    }

    @Test
    public void aReplyWithoutCodeFallsBackToTheEncryptedBackupList() throws Exception {
        // The primary gets none, which has no code, so the app fetches the encrypted list with a
        // GET. The body is encrypted by LineServer.encrypt.
        replies.put("/lines", new String(LineServer.encrypt(LINES.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        openAndLoad(3);
        assertEquals(List.of("POST /en/v2/xhLine", "GET /lines"), requests);
    }

    @Test
    public void aFailedRequestFallsBackToTheBackupServer() throws Exception {
        // A refused connection to the primary makes the app send the same path to backupUrl. The
        // refused attempt never reaches the server, so it is not recorded.
        AdConfig.altUrl = closedUrl();
        replies.put("/backup/v2/xhLine", LINES);
        openAndLoad(3);
        assertEquals(List.of("POST /backup/v2/xhLine"), requests);
    }

    @Test
    public void anUnreadableBackupGoesOnToTheEncodedListAndItsFailureIsShown() throws Exception {
        // Both fallbacks fail: the /lines body cannot be decrypted, and the encoded list's port is
        // closed, so its request is never recorded. Each failure shows its own toast.
        AdConfig.encodedLinesUrl = closedUrl();
        replies.put("/lines", "not encrypted");
        LineListActivity activity = Robolectric.buildActivity(LineListActivity.class).setup().get();
        waitFor(() -> ShadowToast.showedToast("Could not get the lines, please try again later"));
        assertTrue(ShadowToast.showedToast("The line list could not be read"));
        assertEquals(List.of("POST /en/v2/xhLine", "GET /lines"), requests);
        assertEquals(List.of(), names(activity));
    }
}
