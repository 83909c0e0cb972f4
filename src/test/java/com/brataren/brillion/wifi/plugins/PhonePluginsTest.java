/*
 * Checks the phone-side plugins (app info, device info, stored data, keyboard, timers and file
 * log) through the same call path the web page uses. Each test launches a fresh app, and call()
 * waits up to 2 s for a result, returning null when none comes. Effects are then checked on the
 * Robolectric shadows: preferences, cookies, the input method, alarms, notifications, toasts and
 * the log file.
 */
package com.brataren.brillion.wifi.plugins;

import static com.brataren.brillion.wifi.RangeStart.alarms;
import static com.brataren.brillion.wifi.RangeStart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.brataren.brillion.wifi.R;
import com.brataren.brillion.wifi.RangeStart;
import com.brataren.brillion.wifi.rangeActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhonePluginsTest {
    private rangeActivity app;

    @Before
    public void launch() throws Exception {
        app = RangeStart.launch().get();
    }

    private String call(String service, String action, String args) {
        return RangeStart.call(app, service, action, args, 2000);
    }

    @Test
    public void appInfoGivesTheManifestVersion() {
        assertEquals("OK \"1.0.0\"", call("AppInfo", "getVersion", "[]"));
    }

    @Test
    public void deviceInfoGivesModelAndManufacturerAndRefusesOtherActions() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        assertEquals("OK \"Pixel 9\"", call("DeviceInfo", "getModel", "[]"));
        assertEquals("OK \"Google\"", call("DeviceInfo", "getManufacturer", "[]"));
        assertEquals("ERROR \"invalid action\"", call("DeviceInfo", "getSerial", "[]"));
    }

    @Test
    public void storeDataSetsGetsAndDeletesInItsPreferences() {
        assertEquals("OK \"success\"", call("StoreData", "setData", args("{'key':'k','value':'v'}")));
        // The value lands in the "storeData" preferences file under its own key.
        assertEquals("v", app.getSharedPreferences("storeData", Context.MODE_PRIVATE).getString("k", null));
        assertEquals("OK \"v\"", call("StoreData", "getData", args("{'key':'k'}")));
        assertEquals("OK \"success\"", call("StoreData", "deleteData", args("{'key':'k'}")));
        // Once the key is deleted, getData reports "empty".
        assertEquals("ERROR \"empty\"", call("StoreData", "getData", args("{'key':'k'}")));
    }

    @Test
    public void storeDataErrors() {
        // A missing key, unparsable JSON and no argument at all each give their own error.
        assertEquals("ERROR \"Key is mismatched\"", call("StoreData", "getData", args("{}")));
        assertEquals("ERROR \"json error\"", call("StoreData", "getData", args("{")));
        assertEquals("ERROR \"json error\"", call("StoreData", "setData", "[]"));
    }

    @Test
    public void storeDataRemovesAllCookiesWithoutAResult() {
        CookieManager.getInstance().setCookie("http://localhost/", "session=1");
        // removeAllCookies posts no result at all, so call() gives null after its 2 s.
        assertNull(call("StoreData", "removeAllCookies", "[]"));
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void softKeyBoardShowsAndHidesForTheWebView() {
        InputMethodManager input = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // exec, not call, because show and hide post no result; their effect is read from the
        // input method shadow.
        RangeStart.exec(app, "SoftKeyBoard", "show", "[]");
        assertTrue(shadowOf(input).isSoftInputVisible());
        RangeStart.exec(app, "SoftKeyBoard", "hide", "[]");
        assertFalse(shadowOf(input).isSoftInputVisible());
        assertEquals("ERROR \"invalid action\"", call("SoftKeyBoard", "toggle", "[]"));
    }

    @Test
    public void timerAlarmPostsTheNotificationAndTheToast() {
        // scheduletime is in seconds: 2 puts the trigger about 2000 ms ahead, checked within 1000
        // ms.
        assertEquals("OK \"OK\"", call("LocalNotification", "start", args("{'id':'upperCookTimer','body':'cook done','scheduletime':2}")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 2000, alarm.getTriggerAtMs(), 1000);
        // The alarm is fired by hand instead of waiting, and idling runs the receiver it reaches.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("cook done", shadowOf(notification).getContentText());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // Tapping the notification opens the range screen.
        assertEquals(rangeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Your oven cook timer has been achieved.", ShadowToast.getTextOfLatestToast());

        call("LocalNotification", "start", args("{'id':'lowerDisplayTimer','body':'timer done','scheduletime':0}"));
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The toast text depends on the timer id: lowerDisplayTimer gets the plain timer wording.
        assertEquals("Your oven timer has been achieved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerStopCancelsItsAlarm() {
        // Stopping a timer that was never started is an error.
        assertEquals("ERROR \"error\"", call("LocalNotification", "stop", args("{'id':'upperCookTimer'}")));
        call("LocalNotification", "start", args("{'id':'upperCookTimer','body':'cook done','scheduletime':60}"));
        // update posts no result.
        assertNull(call("LocalNotification", "update", args("{}")));
        assertEquals("OK \"OK\"", call("LocalNotification", "stop", args("{'id':'upperCookTimer'}")));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void fileLoggerAppendsToTodaysLog() throws Exception {
        assertEquals("OK \"\"", call("FileLogger", "i", args("{'log':'first line'}")));
        File log = new File(Environment.getExternalStorageDirectory(),
                "Download/Mobile3_log/LOG-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        // The log is written off the test thread, so this polls up to 100 × 20 ms = 2 s for
        // content.
        for (int i = 0; i < 100 && log.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("  first line\n"));
    }
}
