/*
 * Runs the app on the JVM against a host-side Range and drives it as the web page would. start()
 * first brings up the Range, then launches the app through its EULA screen, then turns each script
 * line into a lifecycle, alarm, Wi-Fi or plugin call. Results move through one shared list: step()
 * drains the web view into received, and either print() dumps and clears it or result() removes
 * the single entry for one callback id. The static helpers are also used by the plugin tests, so
 * launch() must run before exec, call or result have an activity to work on.
 */
package com.brataren.brillion.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import range.Range;

/**
 * The start: runs the app under Robolectric as Android does, then plays the web page's part.
 * mvn -q test -Dtest=RangeStart -Dcalls=FILE reads FILE line by line:
 *   Service action [args]   cordova.exec of the range screen, args a JSON array (default [])
 *   pause | resume          the app goes to the background and comes back
 *   alarms                  fires the alarms that are due
 *   wifi SSID BSSID | nowifi   the phone joins or leaves a Wi-Fi network (its address: 127.0.0.1)
 *   wait N                  N seconds pass
 * and prints each result as "Service.action -> OK|ERROR message". The host helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeStart {
    /**
     * Port the local Range serves HTTPS on and advertises; the plugin tests build their request
     * URLs from it.
     */
    public static final int HTTPS_PORT = 8443;
    /**
     * Entries are "callbackId OK|ERROR message". add() is thread-safe through the synchronized
     * wrapper, but iteration must hold the list's lock, which is why print and result synchronize
     * on it.
     */
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Never reset, so ids keep growing across every exec in the JVM and two calls to the same
     * action never share an id.
     */
    private static int calls;

    @Test
    public void start() throws Exception {
        Range range = new Range();
        range.startHttps(HTTPS_PORT);
        range.advertise(HTTPS_PORT);
        // A missing XMPP server is only reported, so a script that uses no XMPP still runs.
        try {
            range.startXmpp("localhost", 5222, "range", "range-pass");
        } catch (Exception e) {
            System.out.println("(the range is not on XMPP: " + e.getMessage() + ")");
        }
        ActivityController<rangeActivity> app = launch();
        // Without -Dcalls the property is null and the run fails here before any line is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting into at most three words keeps the JSON args whole even when they hold
            // spaces: "StoreData setData [\"{...} x\"]" gives the service, the action, and the
            // rest unchanged.
            String[] word = line.trim().split(" +", 3);
            // Only a "#" in the first column marks a comment; an indented "#" line goes on to be
            // read as a call.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            } else if (word[0].equals("pause")) {
                background(app, true);
            } else if (word[0].equals("resume")) {
                background(app, false);
            } else if (word[0].equals("alarms")) {
                System.out.println("alarms: " + fireAlarms() + " fired, " + alarms().getScheduledAlarms().size() + " still set");
            } else if (word[0].equals("wifi")) {
                // A wifi line must carry both the SSID and the BSSID, or word[2] is out of range.
                wifi(word[1], word[2]);
            } else if (word[0].equals("nowifi")) {
                wifi(null, null);
            } else if (word[0].equals("wait")) {
                // N seconds become N*1000 ms of stepping, with every result that arrives in that
                // time printed.
                print(app.get(), Long.parseLong(word[1]) * 1000);
            } else {
                // Any other line is a plugin call; it needs at least a service and an action, and
                // "[]" stands in when no args are given.
                exec(app.get(), word[0], word[1], word.length > 2 ? word[2] : "[]");
            }
            print(app.get(), 300);
        }
        // A final second catches late results before the activity is taken down and the Range
        // stopped.
        print(app.get(), 1000);
        app.pause().stop().destroy();
        range.stop();
        File log = new File(Environment.getExternalStorageDirectory(), "Download/Mobile3_log");
        // Only .txt logs are printed in full; other files, such as zipped earlier days, are listed
        // by name.
        for (File file : log.exists() ? log.listFiles() : new File[0]) {
            System.out.println("Download/Mobile3_log/" + file.getName() + (file.getName().endsWith(".txt")
                    ? ":\n" + new String(Files.readAllBytes(file.toPath())) : ""));
        }
    }

    private static void print(rangeActivity activity, long ms) {
        step(activity, ms);
        synchronized (received) {
            for (String result : received) {
                // "StoreData.getData#4 OK \"v\"" prints as "StoreData.getData -> OK \"v\"",
                // dropping the counter.
                System.out.println(result.replaceFirst("#\\d+ ", " -> "));
            }
            received.clear();
        }
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
        // Cancelling after printing keeps the next print from showing the same notifications
        // again.
        notifications.cancelAll();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting clears the latest toast so it is reported only once.
            ShadowToast.reset();
        }
    }

    /** The phone on the home Wi-Fi with its Download folder, the launcher, then the range screen it opens. */
    public static ActivityController<rangeActivity> launch() throws Exception {
        // The app's log folder lives under Download, so that directory has to exist first.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // Wi-Fi is set before the launcher runs so the app sees a connected network from its first
        // moment.
        wifi("Home", "00:11:22:33:44:55");
        eulaActivity eula = Robolectric.buildActivity(eulaActivity.class).setup().get();
        // The range screen is built from the intent the EULA screen started, as Android would
        // deliver it; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(rangeActivity.class, shadowOf(eula).getNextStartedActivity()).setup();
    }

    /** Runs one call as the page's cordova.exec does; returns its callback id. */
    public static String exec(rangeActivity activity, String service, String action, String args) {
        // Ids look like "StoreData.getData#4"; the pre-increment makes the first id end in "#1".
        String callbackId = service + "." + action + "#" + ++calls;
        activity.exec(service, action, callbackId, args);
        return callbackId;
    }

    /** Runs one call and returns its first result within ms, as result() does. */
    public static String call(rangeActivity activity, String service, String action, String args, long ms) {
        return result(activity, exec(activity, service, action, args), ms);
    }

    /** The page's args: each JSON text (written with ' for ") as one string argument. */
    public static String args(String... json) {
        JSONArray args = new JSONArray();
        for (String text : json) {
            // Every apostrophe becomes a double quote, so args("{'key':'k'}") yields
            // ["{\"key\":\"k\"}"], a JSON text carried as one string. A literal apostrophe
            // therefore cannot be passed.
            args.put(text.replace('\'', '"'));
        }
        return args.toString();
    }

    /** The next result for the callback within ms, as "OK message" or "ERROR message"; null if none came. */
    public static String result(rangeActivity activity, String callbackId, long ms) {
        // Checks at 0, 20, ... up to ms and steps 20 ms after each check, so results taken in the
        // last step stay in received for a later caller.
        for (long waited = 0; waited <= ms; waited += 20) {
            synchronized (received) {
                for (String result : received) {
                    // Matching on the id plus a space keeps "X.y#1" from claiming the result of
                    // "X.y#10".
                    if (result.startsWith(callbackId + " ")) {
                        // Returning right after remove means the iteration never goes on past the
                        // removal.
                        received.remove(result);
                        // Cutting the id and its space leaves just "OK message" or "ERROR
                        // message".
                        return result.substring(callbackId.length() + 1);
                    }
                }
            }
            step(activity, 20);
        }
        return null;
    }

    /** Lets ms pass, idling the main looper in step with real time, and takes the page's results. */
    public static void step(rangeActivity activity, long ms) {
        // Time passes in 20 ms slices, so ms is rounded up: 30 gives two slices, 40 ms in all, and
        // 0 or less gives none.
        for (long waited = 0; waited < ms; waited += 20) {
            try {
                // A real sleep lets background threads and the host servers make progress while
                // the looper clock advances by the same amount.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt flag when it throws, so an interrupt just ends
                // the stepping early.
                return;
            }
            // Runs the main-looper tasks that fall due in these 20 ms, including callbacks that
            // post page results.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Drains everything queued on the web view, stopping when takeResult gives null.
            for (String result; (result = activity.getWebView().takeResult()) != null;) {
                received.add(result);
            }
        }
    }

    /** The phone joins the network (address 127.0.0.1), or leaves Wi-Fi when ssid is null. */
    public static void wifi(String ssid, String bssid) throws Exception {
        // A fresh WifiInfo each time; when ssid is null it is left blank, which stands for no
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            // Loopback is the phone's address so the app's local IP and the host servers meet on
            // 127.0.0.1.
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        }
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Mobile data is always marked disconnected, so Wi-Fi is the only network the app can
        // find.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // CONNECTED and DISCONNECTED exist in both enums, so the state's name maps straight onto a
        // DetailedState.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The broadcast is what makes listening code react, such as the status push that
        // networkStatusIsPushedOnEachChangeAndHeldWhilePaused waits for.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The app goes to the background (another app's task on top) and is paused, or comes back. */
    public static void background(ActivityController<rangeActivity> app, boolean background) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // The faked top task is the launcher while in the background and the range screen
        // otherwise, for code that checks which task is in front.
        top.topActivity = background ? new ComponentName("com.android.launcher", "Launcher")
                : new ComponentName(context(), rangeActivity.class);
        // The task list changes before pause or resume, so the lifecycle callbacks already see the
        // new top task.
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        if (background) {
            app.pause();
        } else {
            app.resume();
        }
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarms that are due; returns how many. */
    public static int fireAlarms() {
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Whether an alarm is due is judged by wall-clock time, not the looper clock, so a
            // "wait" line is what lets scheduled alarms come due.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms().fireAlarm(alarm);
                fired++;
            }
        }
        // Idling runs the work the fired receivers posted before the count is reported.
        ShadowLooper.idleMainLooper();
        return fired;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
