/*
 * Runs the survey SDK end to end against a local SurveyServer, started once on port 443 and kept
 * for all tests. LastWebView records each WebView that loads a URL, so a test can finish its page
 * load by hand and reach its "xsdk" bridge. AsyncTask work runs inline on the calling thread,
 * while network waits poll with await, which sleeps and drains the main looper. Because Dorberio
 * keeps static state, init clears the session, token, init throttling and current dialog before
 * every initialize.
 */
package com.dorberio.knowhow.sdk.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.daldemex.dorberio.DorberioPlus;
import com.dorberio.knowhow.sdk.model.Customer;
import com.pelronex.daldemexMatch.MainActivity;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import surveyserver.SurveyServer;

/** J26..J33 against the stand-in survey server (src/test/resources/survey-campaigns.json). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurveyTest.LastWebView.class)
public class SurveyTest {
    /**
     * Campaign c1's page URL as the server gives it; the SDK appends query parameters such as
     * closeable=1.
     */
    private static final String C1 = "https://survey.sdk-service.example/s/c1";
    /**
     * Static so one server serves every test in the class; setUp starts it only when still null.
     */
    private static SurveyServer server;
    private Activity activity;

    /** Keeps the last WebView that loaded a page, so a test can finish its load and call its bridge. */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * Static and cleared in setUp and postLevelUp, so a non-null value means a WebView loaded
         * since then.
         */
        static WebView last;
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            last = real;
            super.loadUrl(url);
        }
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            // The campaign data comes from the test resource file, read through its file path.
            server = new SurveyServer(getClass().getResource("/survey-campaigns.json").getPath());
            server.start(443);
        }
        LastWebView.last = null;
        // Tasks handed to AsyncTask's executor run at once on the thread that submits them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the SDK keeps static state: start each test from a fresh init
    private void init(String appId, Object... region) throws Exception {
        Dorberio.session.reset();
        Dorberio.session.setAccessToken(null);
        // A next time of 0 and a null key make shouldSend pass at once, so this init always
        // reaches the server.
        Dorberio.getApiState("init").update(0, null);
        Dorberio.clearCurrentDialog();
        Dorberio.initializeSDK(appId, activity, region);
        // Waits for InitCallback to store the access token, which only a successful init reply
        // does.
        await(() -> Dorberio.session.getAccessToken() != null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds plus looper work, then fails
        // the test if still not done.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Running the main looper lets tasks posted from background threads take effect
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String text) {
        // Matches any line under the SDK tag, so it sees HttpClient errors as well as Logger's
        // debug lines.
        return ShadowLog.getLogsForTag("DORBERIO_SDK_LOG").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static String lastRequest() {
        // The most recent request the server recorded; the list must not be empty.
        return server.requests.get(server.requests.size() - 1);
    }

    private static void load(WebView web) {
        // Robolectric's WebView fetches no page, so calling onPageFinished by hand is what makes
        // the dialog show.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CampaignDialog.Bridge bridge(WebView web) {
        // The object registered under "xsdk" in CampaignDialog.onCreate.
        return (CampaignDialog.Bridge) shadowOf(web).getJavascriptInterface("xsdk");
    }

    @Test
    public void initializeSdkFillsSessionAndSkipsASecondCallSoonAfter() throws Exception {
        int before = server.requests.size();
        init("demo", "usd");
        // The region "usd" picks the collect-usd host and the app id ends the init path.
        assertTrue(server.requests.get(before).startsWith("GET collect-usd.sdk-service.example/api/sdk/v2/demo"));
        assertEquals("c1", Dorberio.session.getCampaignIdByCode("nps"));
        assertEquals(2, Dorberio.session.getCampaigns().size());
        assertEquals("2024-05-01T08:00:00Z", Dorberio.session.getCampaignsUpdatedAt());
        assertTrue(Dorberio.session.getEnableState().isEnabled());
        // An initialize right after a successful one sends nothing: the count grows by one only
        // for the first.
        Dorberio.initializeSDK("demo", activity);
        // Leaves time for any stray background request to arrive before counting.
        Thread.sleep(300);
        assertEquals(before + 1, server.requests.size());
    }

    @Test
    public void disabledSdkLogsReasonAndWaitsAndNonActivityOnlyWarns() throws Exception {
        // The "paused" app's reply disables the SDK, so the server's reason is logged and later
        // inits send nothing.
        init("paused");
        int before = server.requests.size();
        Dorberio.initializeSDK("paused", activity);
        Dorberio.initializeSDK("demo", activity.getApplicationContext());
        Thread.sleep(300);
        assertEquals(before, server.requests.size());
        assertTrue(logged("reason is: quota used up"));
        // Initializing with an application context only logs a warning, matched here by its
        // literal text.
        assertTrue(logged("context 必须是Activity"));
    }

    @Test
    public void identifyKeepsCustomerAndDoesNotResendTheSameBody() throws Exception {
        init("demo");
        // The attribute map vip=1 is expected at the server as customerAttrValues.
        Customer ann = new Customer("u1", "Ann", "ann@example.com", "555", Collections.singletonMap("vip", 1));
        Dorberio.identify(ann);
        await(() -> Dorberio.session.getCustomer() == ann);
        JSONObject kept = server.customers.get("demo/u1");
        assertEquals("Ann ann@example.com 555 1", kept.getString("customerName") + " " + kept.getString("customerEmail")
                + " " + kept.getString("customerMobile") + " " + kept.getJSONObject("customerAttrValues").getInt("vip"));
        int before = server.requests.size();
        // Identifying the same customer again is expected to send no request.
        Dorberio.identify(ann);
        // A customer with a null uid is refused before any request, logging that the uid is blank.
        Dorberio.identify(new Customer(null, "Nobody", null, null, null));
        Thread.sleep(300);
        assertEquals(before, server.requests.size());
        assertTrue(logged("uid is blank"));
    }

    // posts level_up and runs the main looper on for the given time: the WebView of a new dialog, or null
    private WebView postLevelUp(long millis) throws JSONException {
        LastWebView.last = null;
        // Event data is a JSON string of keyData and valueData, which the server sees as
        // extraAttrs {"level":3}.
        DorberioPlus.PostEvent("level_up", "{\"keyData\":\"level\",\"valueData\":3}", activity);
        // idleFor moves the paused looper's clock forward, so delayed posts due within the time
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return LastWebView.last;
    }

    @Test
    public void postEventShowsTheTriggeredCampaignAfterItsDelayUnlessOneIsShowing() throws Exception {
        init("demo");
        // The test expects c1 after a two-second delay: at 1999 ms nothing has loaded, and one
        // more millisecond brings it up.
        assertNull(postLevelUp(1999));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        WebView web = LastWebView.last;
        assertTrue(lastRequest().matches("POST gateway\\S*/sdk/v2/demo/check/distribute .*\"extraAttrs\":\\{\"level\":3}.*"));
        assertEquals(C1 + "?closeable=1", shadowOf(web).getLastLoadedUrl());
        // The WebView's parent layout takes the campaign color as its background.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
        load(web);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While a dialog is showing, a new trigger opens no other.
        assertNull(postLevelUp(2000));
        bridge(web).close();
        assertNotNull(postLevelUp(2100)); // the closed window's last frame comes first
        // Malformed event data throws JSONException straight out of PostEvent.
        assertThrows(JSONException.class, () -> DorberioPlus.PostEvent("level_up", "{level: 3", activity));
    }

    @Test
    public void openIdentifiesThenShowsTheDistributedCampaign() throws Exception {
        init("demo");
        // open with a customer identifies them first, then distributes c1 with the extra
        // arguments.
        Dorberio.open("c1", new Customer("u2", "Bob", null, null, null), Collections.singletonMap("from", "menu"), activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The server stores customer u2 only once the identify request has gone through.
        await(() -> server.customers.containsKey("demo/u2"));
        assertEquals(C1 + "?closeable=1", shadowOf(LastWebView.last).getLastLoadedUrl());
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/distribute ") && r.contains("\"customerUid\":\"u2\"")));
    }

    @Test
    public void checkOpenGivesTheServersAnswerOrFalseAfterTwoSeconds() throws Exception {
        init("demo");
        // The server answers that c1 is open for u1 and that c9 is not.
        assertTrue(Dorberio.checkOpen("c1", "u1"));
        assertFalse(Dorberio.checkOpen("c9", null));
        server.stop();
        // A bound socket that nobody reads leaves the request without an answer; checkOpen must
        // still return false after at least two seconds.
        try (ServerSocket silent = new ServerSocket(443)) {
            long start = System.currentTimeMillis();
            assertFalse(Dorberio.checkOpen("c1", null));
            assertTrue(System.currentTimeMillis() - start >= 2000);
        } finally {
            // Restarts the server so later tests in the same run can reach it.
            server.start(443);
        }
    }

    @Test
    public void previewLoadsThePageInPreviewModeAndSkipsAnEmptyUrl() {
        // An empty URL opens no dialog, so no WebView loads.
        Dorberio.preview("", "#FFF", activity);
        assertNull(LastWebView.last);
        Dorberio.preview(C1 + "?lang=en", "#FFF", activity);
        // The URL already has a query, so mode=preview and closeable=1 are joined with "&".
        assertEquals(C1 + "?lang=en&mode=preview&closeable=1", shadowOf(LastWebView.last).getLastLoadedUrl());
        // "#FFF" expands to "#FFFFFF" and paints the background white.
        assertEquals(Color.WHITE, ((ColorDrawable) ((View) LastWebView.last.getParent()).getBackground()).getColor());
    }

    @Test
    public void listenersFollowTheDialogAndThePagesBridge() throws Exception {
        init("demo");
        List<String> calls = new ArrayList<>();
        Dorberio.onBeforeOpen((campaign, uid, args) -> calls.add("before " + campaign + " " + args));
        Dorberio.onOpen((campaign, uid, args) -> calls.add("open " + campaign));
        Dorberio.onClose((campaign, uid) -> calls.add("close " + campaign));
        Dorberio.onComplete((campaign, uid) -> calls.add("complete " + campaign + " by " + uid));
        Dorberio.onPageComplete((campaign, uid, answers) ->
                calls.add("page " + answers.get(0).getField() + "=" + answers.get(0).getValue() + " of " + answers.size()));
        Customer cara = new Customer("u3", "Cara", null, null, null);
        Dorberio.open("c1", cara, Collections.singletonMap("from", "menu"), activity);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> Dorberio.session.getCustomer() == cara);
        // Only onBeforeOpen has fired so far; onOpen waits until the page load is finished below.
        assertEquals(Collections.singletonList("before c1 {from=menu}"), calls);
        WebView web = LastWebView.last;
        load(web);
        // Two answers reach the listener in order, as FieldEntry values.
        bridge(web).pageComplete("c1", "[{\"field\":\"q1\",\"value\":\"9\"},{\"field\":\"q2\",\"value\":\"ok\"}]");
        bridge(web).complete("c1");
        bridge(web).close();
        shadowOf(Looper.getMainLooper()).idle();
        // close from the bridge dismisses the dialog, and onClose follows once the main looper has
        // run.
        assertEquals(Arrays.asList("before c1 {from=menu}", "open c1", "page q1=9 of 2", "complete c1 by u3", "close c1"), calls);
    }

    @Test
    public void debugLinesAreLoggedOnlyInDebugMode() throws Exception {
        init("demo");
        Dorberio.initializeSDK("demo", activity);
        // Without debug mode Logger writes nothing, so the repeat-init line is absent.
        assertFalse(Dorberio.isDebugMode() || logged("Do not init again"));
        Dorberio.enableDebugMode();
        Dorberio.initializeSDK("demo", activity);
        assertTrue(Dorberio.isDebugMode() && logged("Do not init again"));
    }
}
