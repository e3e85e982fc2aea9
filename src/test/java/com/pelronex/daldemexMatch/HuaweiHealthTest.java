/*
 * Runs the Unity-facing bridges Unity2Android and HuaweiHealthExtentedKit under Robolectric and
 * checks what they produce: activities started for result, toasts, and messages logged under the
 * tag "Unity" or HiHealthDataStore.TAG. Before each test, setUp clears the static _unityActivity
 * field in both bridges and builds a new MainActivity. After each test, tearDown passes null to
 * HuaweiIdAuthService.signIn and removes the data property, so sign-in and health data from one
 * test never reach the next. Health data exists only after useHealthData points the store at the
 * huawei-health.json test resource. A user counts as signed in only after signInOnPage delivers an
 * intent that carries an open id.
 */
package com.pelronex.daldemexMatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.hihealthkit.data.store.HiHealthDataStore;
import com.huawei.hms.support.hwid.HuaweiIdAuthAPIManager;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Huawei Health jobs J16..J25, started as Unity starts them, on the Huawei stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiHealthTest {
    /**
     * Built again for each test; its shadow records the activities the bridges start for result.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // both bridges cache the Unity activity in a static field; start each test from a fresh one
        for (Class<?> c : new Class<?>[] {Unity2Android.class, HuaweiHealthExtentedKit.class}) {
            Field f = c.getDeclaredField("_unityActivity");
            // The field is private, so it must be opened before it is written; passing null as the
            // target works because the field is static.
            f.setAccessible(true);
            f.set(null, null);
        }
        // setup() takes the activity through create, start and resume, so it is live when the
        // bridges run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the signed-in state left by signInOnPage is reset before
        // the next test.
        HuaweiIdAuthService.signIn(null);
        System.clearProperty(HiHealthDataStore.DATA_PROPERTY);
    }

    /**
     * Keeps only the message text of each entry under the tag, in the order it was logged, so
     * whole sequences can be compared with List.of.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    private static void useHealthData() {
        // getResource finds the JSON on the test classpath, and its file path becomes the property
        // value; getStepSum shows the effect, because it logs nothing until this has run.
        System.setProperty(HiHealthDataStore.DATA_PROPERTY,
                HuaweiHealthTest.class.getResource("/huawei-health.json").getPath());
    }

    /** The sign-in page answers that the user signed in. */
    private static void signInOnPage() {
        // The only extra on the intent is the open id "open-1", and that is enough for loginHealth
        // to stop opening the page and for checkLoginStatus to report 0.
        HuaweiIdAuthAPIManager.HuaweiIdAuthAPIService.parseHuaweiIdFromIntent(
                new Intent().putExtra(HuaweiIdAuthAPIManager.EXTRA_OPEN_ID, "open-1"));
    }

    @Test
    public void loginHealthStartsSignInPageOnlyWhenSilentSignInFails() {
        // With nobody signed in, loginHealth falls back to the sign-in page, started for result
        // with request code 1101 and a scope list that includes realtimeheart.read.
        new Unity2Android().loginHealth();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1101, started.requestCode);
        assertTrue(started.intent.getStringArrayListExtra(HuaweiIdAuthService.EXTRA_SCOPES)
                .contains("https://www.huawei.com/healthkit/extend/realtimeheart.read"));

        signInOnPage();
        // After the page sign-in, the silent path succeeds, so no second activity is queued.
        new Unity2Android().loginHealth();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelScopeAndClearCloudDataToastTheirSuccess() {
        new Unity2Android().cancelScope();
        assertEquals("cancelAuthorization success", ShadowToast.getTextOfLatestToast());
        new Unity2Android().clearCloudData();
        assertEquals("clearAll success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endActivityRecordEndsTheRecordBegun() {
        new Unity2Android().beginActivityRecord();
        assertEquals("Begin MyActivityRecord was successful!", ShadowToast.getTextOfLatestToast());
        new Unity2Android().endActivityRecord();
        // Toast counts add up across calls: begin gives 1, the first end gives 2, and the repeated
        // end adds two toasts, which brings the total to 4.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("End MyActivityRecord was successful!", ShadowToast.getTextOfLatestToast());
        // already ended: success, then the empty answer is reported
        new Unity2Android().endActivityRecord();
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("MyActivityRecord End response is null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showToastToastsAndGreetsUnity() {
        assertTrue(new Unity2Android().showToast("hi"));
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertTrue(new HuaweiHealthExtentedKit().showToast("ho"));
        assertEquals("ho", ShadowToast.getTextOfLatestToast());
        // Between the two bridges, exactly two greetings reach the "Unity" log, one sent to Main
        // Camera and then one to EcologyManager.
        assertEquals(List.of("Main Camera.FromAndroid(hello unity i'm android)",
                "EcologyManager.FromAndroid(hello unity i'm android)"), logs("Unity"));
        assertEquals(5, new Unity2Android().Add(2, 3));
    }

    @Test
    public void checkLoginStatusFollowsSignInAndCancel() {
        new HuaweiHealthExtentedKit().checkLoginStatus();
        signInOnPage();
        new HuaweiHealthExtentedKit().checkLoginStatus();
        new HuaweiHealthExtentedKit().cancelScope();
        new HuaweiHealthExtentedKit().checkLoginStatus();
        // Status codes in order: 1 before sign-in, 0 after it, and 1 again after cancelScope,
        // which reports OnCancelAuthStatus(0) itself.
        assertEquals(List.of("EcologyManager.OnCheckLoginStatus(1)", "EcologyManager.OnCheckLoginStatus(0)",
                "EcologyManager.OnCancelAuthStatus(0)", "EcologyManager.OnCheckLoginStatus(1)"), logs("Unity"));
    }

    @Test
    public void getStepSumSendsTheLastPointAndNothingWithoutData() {
        new HuaweiHealthExtentedKit().getStepSum();
        // Without the data property, getStepSum sends nothing to Unity, not even a failure code.
        assertEquals(List.of(), logs("Unity"));
        useHealthData();
        new HuaweiHealthExtentedKit().getStepSum();
        // With data, the result is a string field inside JSON with resultCode 0; according to the
        // test name, 5600 is the last data point.
        assertEquals(List.of("EcologyManager.OnGetStepSum({\"resultCode\":0,\"result\":\"5600\"})"), logs("Unity"));
    }

    @Test
    public void heartRateReadingsReachUnity() {
        useHealthData();
        HuaweiHealthExtentedKit kit = new HuaweiHealthExtentedKit();
        kit.startReadingHeartRate();
        kit.stopReadingHeartRate();
        // Start and stop each report status 0, and the readings arrive in between in order, 72 and
        // then 75, each with resultCode 0.
        assertEquals(List.of("EcologyManager.OnStartReadingHeartRateStatus(0)",
                "EcologyManager.OnHeartRate({\"hr\":72,\"resultCode\":0})",
                "EcologyManager.OnHeartRate({\"hr\":75,\"resultCode\":0})",
                "EcologyManager.OnEndReadingHeartRateStatus(0)"), logs("Unity"));
    }

    @Test
    public void sportStartsTheChosenTypeAndStreamsItsData() {
        useHealthData();
        HuaweiHealthExtentedKit kit = new HuaweiHealthExtentedKit();
        kit.startSport(1);
        kit.registerSportData();
        kit.endSport();
        kit.unregisterSportData();
        kit.startSport(0);
        // The store's log shows how the argument maps to a sport type: startSport(1) logs 274 and
        // startSport(0) logs 265, while endSport logs stopSport.
        assertEquals(List.of("startSport 274", "stopSport", "startSport 265"), logs(HiHealthDataStore.TAG));
        assertEquals(List.of("EcologyManager.OnStartSportStatus(0)", "EcologyManager.OnRegisterSportDataStatus(0)",
                "EcologyManager.OnSportData({\"state\":1,\"resultCode\":0,\"heart\":120,\"distance\":500,"
                        + "\"duration\":60,\"calorie\":20,\"speed\":25,\"sportState\":1,\"level\":3,\"power\":150,"
                        + "\"cadence\":80,\"totalPaddle\":0,\"paddleFrequency\":1.5})",
                "EcologyManager.OnEndSportStatus(0)", "EcologyManager.OnUnregisterSportDataStatus(0)",
                "EcologyManager.OnStartSportStatus(0)"), logs("Unity"));
    }

    @Test
    public void machineCommandsCarryTheTargets() {
        new HuaweiHealthExtentedKit().sendTargetPower(150, 80);
        new HuaweiHealthExtentedKit().SendResistance(2.5f, 30f, 70f);
        // sendTargetPower(150, 80) becomes model 2 with power 150 and cadence 80;
        // SendResistance(2.5f, 30f, 70f) becomes model 4 with grade 2.5 and weight 70, and its
        // second argument does not appear in the command.
        assertEquals(List.of("command {\"model\":2,\"cadence\":80,\"power\":150}",
                "command {\"model\":4,\"grade\":2.5,\"weight\":70}"), logs(HiHealthDataStore.TAG));
    }
}
