/*
 * Runs MainActivity under Robolectric and calls its WebView client callbacks directly, since no
 * real page loads here. Each start call builds a fresh activity from an Intent with a "url" extra
 * and replaces the shared activity, webView and client fields, so every test calls it before
 * touching them. Loads, history calls and the system-side client are read from the shadow of the
 * android.webkit.WebView that getView returns. Dialog buttons are found by their text, which works
 * because the PromptDialog stub shows an AlertDialog.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "http://m.shop.example/";
    private static final String ITEM = "http://m.shop.example/Item/1";
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the load of the Intent's
        // url has already happened when the fields are read.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        client = webView.getWebViewClient();
    }

    private void start(String url) {
        start(new Intent().putExtra("url", url));
    }

    private ShadowWebView system() {
        // Cast to the platform WebView so its shadow can report the loads, clearHistory and goBack
        // calls made through the SDK view.
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertOpenedOutside(String url) {
        // getNextStartedActivity removes what it returns, so each call checks one outgoing start;
        // with none it is null and the test fails on getAction.
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse(url), out.getData());
    }

    @Test
    public void launcherStartsTheShopPage() {
        Intent next = shadowOf(Robolectric.setupActivity(LauncherActivity.class)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the launcher sent is reused, so the url extra is checked end to end.
        start(next);
        assertEquals(Contants.url, system().getLastLoadedUrl());
    }

    @Test
    public void loadsThePageItIsGivenWithItsSettings() {
        for (String url : new String[] {HOME, ITEM}) {
            start(url);
            assertEquals(url, system().getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        }
    }

    @Test
    public void pageStatesFollowTheLoad() {
        start(HOME);
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.net_error));
        client.onPageFinished(webView, HOME);
        assertEquals(View.INVISIBLE, visibility(R.id.white));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        // After a good finish the last load is the hideNodeByJs1 script, a javascript: URL loaded
        // after HOME.
        assertEquals(activity.hideNodeByJs1(), system().getLastLoadedUrl());

        client.onPageStarted(webView, ITEM, null);
        // An error between start and finish makes the finish show net_error; clicking it reloads
        // the failed URL, not HOME.
        client.onReceivedError(webView, -2, "offline", ITEM);
        client.onPageFinished(webView, ITEM);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(ITEM, system().getLastLoadedUrl());

        client.onPageStarted(webView, HOME, null);
        // This title alone, with no error callback, also counts as a failed load.
        webView.getWebChromeClient().onReceivedTitle(webView, "网页无法打开");
        client.onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(HOME, system().getLastLoadedUrl());
    }

    @Test
    public void linksLoadInPlaceOrGoOutside() {
        start(HOME);
        // Plain http links load in the same WebView, return true and start no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, ITEM));
        assertEquals(ITEM, system().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(webView, "weixin://pay?id=1");
        // Other schemes go out as a browsable VIEW intent while the WebView stays on HOME.
        assertOpenedOutside("weixin://pay?id=1");
        assertEquals(HOME, system().getLastLoadedUrl());
        assertFalse(system().wasClearHistoryCalled());
        // clearHistory is posted with a delay and runs only once the main looper advances, here by
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(system().wasClearHistoryCalled());

        // With checkActivities on, startActivity throws when nothing handles the intent; the tel:
        // link must still be consumed without finishing the activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertFalse(activity.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void listedImagesAreBlocked() {
        start(HOME);
        // The client set on the system view; null is passed as the view, so blocking can depend
        // only on the request.
        android.webkit.WebViewClient systemClient = system().getWebViewClient();
        for (String path : new String[] {"/wuY/nw_logs.2939651.png", "/download.jpg", "/20190516101428220.jpg"}) {
            // Listed images get a non-null response in place of the real one; any other URL gives
            // null, so the WebView fetches it normally.
            assertNotNull(systemClient.shouldInterceptRequest(null, request("http://img.shop.example" + path)));
        }
        assertNull(systemClient.shouldInterceptRequest(null, request("http://img.shop.example/logo.png")));
    }

    @Test
    public void newWindowsOpenOutside() {
        start(HOME);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        final boolean[] sent = {false};
        Handler handler = new Handler(Looper.getMainLooper(), msg -> sent[0] = true);
        // As with a standard onCreateWindow, the chrome client must put a new WebView into the
        // transport and send the message, which the handler records.
        webView.getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain(handler, 0, transport));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent[0]);
        WebView opened = transport.getWebView();
        // In the new window even http links go outside, unlike the main view.
        assertTrue(opened.getWebViewClient().shouldOverrideUrlLoading(opened, ITEM));
        assertOpenedOutside(ITEM);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(opened.getWebViewClient().shouldOverrideUrlLoading(opened, "weixin://pay?id=1"));
        assertFalse(activity.isFinishing());
    }

    private void press(String text) {
        ArrayList<View> found = new ArrayList<>();
        // getLatestAlertDialog is the last dialog shown, so press acts on whatever the latest back
        // press opened.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()
                .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick(); // the message holds 确定 too, before the buttons
    }

    @Test
    public void backKeyAsksOnTopPagesAndGoesBackElsewhere() {
        start(HOME);
        client.onPageFinished(webView, HOME);
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要退出？", shadowOf(dialog).getMessage());
        press("取消");
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        press("确定");
        assertTrue(activity.isFinishing());

        start(HOME);
        // Finishing on ITEM makes it the current page, so back no longer asks: it goes back while
        // history exists and finishes at once when none is left.
        client.onPageFinished(webView, ITEM);
        system().setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(1, system().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        system().setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browserBadgeIsHiddenAfterLayout() {
        start(HOME);
        TextView badge = new TextView(activity);
        badge.setText("QQ浏览器 X5");
        ((ViewGroup) webView.getParent()).addView(badge);
        View decor = activity.getWindow().getDecorView();
        // Laying out the decor view with bounds that differ from the current ones is enough for
        // MainActivity to hide the badge view.
        decor.layout(0, 0, decor.getWidth() + 1, decor.getHeight() + 1);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void gotoqqClearsTheMarginsOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", HOME).putExtra("gotoqq", true)).create().start();
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) controller.get().findViewById(R.id.webview).getLayoutParams();
        params.topMargin = 48;
        params.bottomMargin = 56;
        // The assertions read the same LayoutParams object, so they pass only if onResume changes
        // that object in place.
        controller.resume();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void helpersBuildScriptsAndPixels() {
        start(HOME);
        assertEquals(20, activity.dip2px(10));
        assertEquals(3, activity.dip2px(1.3f));
        String[] scripts = {activity.hideNodeByJs(), activity.hideNodeByJss(), activity.hideNodeByJs1(),
                activity.hideNodeByJs2(), activity.hideNodeByJs3()};
        String[] selectors = {".mui-content", ".login.input_li", ".thirdparty.clearfix", ".v_nav", ".third-area"};
        // Scripts and selectors pair by index; each script must be a javascript: URL that calls
        // its selector in ('...').
        for (int i = 0; i < scripts.length; i++) {
            assertTrue(scripts[i].startsWith("javascript:") && scripts[i].contains("('" + selectors[i] + "')"));
        }
        String replace = activity.getReplaceAllInnerHTML("购物车", "cart");
        // The replace script builds a global, multiline RegExp from the first argument and quotes
        // the second as the replacement.
        assertTrue(replace.startsWith("javascript:") && replace.contains("(new RegExp(\"购物车\",\"gm\"),\"cart\")"));
    }
}
