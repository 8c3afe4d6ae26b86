/*
 * Checks the activity side of the app under Robolectric: the screen shown while the hub starts,
 * which URLs the web view keeps or hands to other apps, the load-failure screen and its retry,
 * window insets passed to the page, file chooser and mic requests from the page, the permission
 * and settings calls the page makes, and the crash log. The helpers text() and content() read the
 * activity's root view, a layout of text views and a button on status screens. Most tests start
 * from Page.open() and use its activity and web view.
 */
package com.talmetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launch, retry, insets, the page's file inputs and mic, settings, and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The Robolectric application; its shadow records the activities started and holds the granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Child indexes follow the status layout: child 1 is the message text, child 2 the retry
     * button.
     */
    private static String text(Activity a, int child) {
        return ((TextView) ((ViewGroup) content(a)).getChildAt(child)).getText().toString();
    }

    /**
     * The first child of the content frame, looked up on each call, so it reflects whatever the
     * activity shows at that moment.
     */
    private static View content(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void launchShowsWakingUpThenLoadsTheHubInApp() throws Exception {
        ActivityController<MainActivity> c;
        // Holding LocalHub's lock keeps the hub starting, so the first screen can be read.
        synchronized (LocalHub.class) {
            // setup() runs create, start and resume while the hub cannot start yet, so child 1
            // still shows the waking-up message.
            c = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(app.getString(R.string.waking_up), text(c.get(), 1));
        }
        // Once the lock is released the hub can start; the loaded URL is the loopback address on
        // whatever port the hub got.
        android.webkit.WebView web = Page.waitForWeb(c.get());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertNotNull(shadowOf(web).getJavascriptInterface("SeanNative"));
        // Hub URLs stay in the app; any other host goes to another app.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url + "x", true)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/", true)));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("example.org", out.getData().getHost());
        // After checkActivities(true) starting an intent no activity matches throws, so the true
        // result below shows the failure does not escape shouldOverrideUrlLoading.
        shadowOf(app).checkActivities(true);   // a link no app handles is dropped
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("nosuch:x", true)));
    }

    @Test public void mainFrameLoadFailureShowsRetryAndRetryStartsAgain() {
        Page p = Page.open();
        // The same error object is reported twice below; only the request's main-frame flag
        // differs between the two calls.
        WebResourceError err = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "down"; }
        };
        // A failed sub-resource keeps the hub up.
        shadowOf(p.web).getWebViewClient().onReceivedError(p.web, request("http://127.0.0.1/a.css", false), err);
        Page.idle();
        // The page's view is still in place rather than a status layout.
        assertFalse(content(p.activity) instanceof android.widget.LinearLayout);
        shadowOf(p.web).getWebViewClient().onReceivedError(p.web, request("http://127.0.0.1/", true), err);
        Page.idle();
        // A main-frame failure brings the status layout with the load-failed message at child 1
        // and the retry button at child 2.
        assertEquals(app.getString(R.string.load_failed), text(p.activity, 1));
        Button retry = (Button) ((ViewGroup) content(p.activity)).getChildAt(2);
        assertEquals(app.getString(R.string.retry), retry.getText().toString());
        retry.performClick();
        // Only the address prefix is checked, not the port the restarted hub listens on.
        assertTrue(shadowOf(Page.waitForWeb(p.activity)).getLastLoadedUrl().startsWith("http://127.0.0.1:"));
    }

    @Test public void insetsReachThePageAndTheKeyboardPadsTheView() {
        Page p = Page.open();
        View root = content(p.activity);
        // Insets are given in pixels, so with density d a 30 dp top bar arrives as round(30 × d)
        // px, and the page is expected to get the dp value back as '30px'.
        float dp = p.activity.getResources().getDisplayMetrics().density;
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, Math.round(30 * dp), 0, Math.round(20 * dp))).build());
        // scripts() lists the scripts run in the page; the newest carries the insets just applied.
        String last = p.scripts().get(p.scripts().size() - 1);
        assertTrue(last, last.contains("'--safe-t','30px'") && last.contains("'--safe-b','20px'"));
        // Without a keyboard the bottom bar goes to the page and the view keeps no padding.
        assertEquals(0, root.getPaddingBottom());
        // The keyboard above the bar: the view is padded by it and the page gets no bottom inset.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, Math.round(30 * dp), 0, Math.round(20 * dp)))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        // 900 px of keyboard inset becomes exactly 900 px of padding, not converted to dp.
        assertEquals(900, root.getPaddingBottom());
        assertTrue(p.scripts().get(p.scripts().size() - 1).contains("'--safe-b','0px'"));
    }

    @Test public void fileChooserResultReachesThePage() {
        Page p = Page.open();
        // A one-slot array lets the lambda store the chosen URIs, since a captured local must be
        // effectively final.
        Uri[][] got = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            // The multiple mode is expected to show up as EXTRA_ALLOW_MULTIPLE on the picker
            // intent.
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        assertTrue(shadowOf(p.web).getWebChromeClient().onShowFileChooser(p.web, cb, params));
        Intent picker = shadowOf(p.activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The two picks come back as ClipData items rather than as the intent's data URI, and must
        // reach the callback in the same order.
        ClipData two = ClipData.newRawUri("", Uri.parse("content://x/1"));
        two.addItem(new ClipData.Item(Uri.parse("content://x/2")));
        Intent data = new Intent();
        data.setClipData(two);
        shadowOf(p.activity).receiveResult(picker, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1"), Uri.parse("content://x/2")}, got[0]);
    }

    @Test public void micIsGrantedToTheHubOnlyAfterThePrompt() {
        Page p = Page.open();
        // One request from an outside origin and one from loopback on an arbitrary port; only the
        // second may be granted.
        Request other = new Request("https://example.org/");
        shadowOf(p.web).getWebChromeClient().onPermissionRequest(other);
        Request hub = new Request("http://127.0.0.1:1234/");
        shadowOf(p.web).getWebChromeClient().onPermissionRequest(hub);
        Page.idle();
        assertTrue(other.denied);
        // No mic grant yet: the runtime prompt comes first, and its answer settles the request.
        assertNull(hub.granted);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(p.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        p.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Only audio capture is granted, although the request also listed video capture.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, hub.granted);
    }

    @Test public void permissionsAndSettingsScreens() throws Exception {
        // Every grant the page reports on is set, including notification-listener access for
        // MediaAccessService and the battery optimization exemption, so each of the five flags
        // must be true.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf(app.getSystemService(android.app.NotificationManager.class))
            .setNotificationListenerAccessGranted(new ComponentName(app, MediaAccessService.class), true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Page p = Page.open();
        JSONObject perms = new JSONObject((String) p.call("permissions"));
        for (String k : new String[]{"mic", "notifications", "calendar", "music", "battery"})
            assertTrue(k, perms.getBoolean(k));
        // Battery settings open this app's details screen, addressed by a package URI.
        p.call("openBatterySettings");
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, battery.getAction());
        assertEquals("package:com.talmetec.app", battery.getDataString());
        p.call("openSyncSettings");
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // openAppSettings takes a package name and opens that package's details screen the same
        // way.
        p.call("openAppSettings", "com.other");
        assertEquals("package:com.other", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void crashIsAppendedToCrashLog() throws Exception {
        Page p = Page.open();
        // The file already holds a line, so the check can tell an append from an overwrite.
        File log = new File(p.activity.getExternalFilesDir(null), "crash.log");
        Files.write(log.toPath(), "earlier\n".getBytes());
        SecurityManager before = System.getSecurityManager();
        // The handler ends in System.exit, which would end the test's JVM: refuse it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "helper");
            // A null handler makes the thread fall back to its thread group and thus to the
            // default uncaught-exception handler.
            t.setUncaughtExceptionHandler(null);
            t.start();
            // Waits at most ten seconds, so a hanging handler cannot stall the test.
            t.join(10000);
        } finally {
            System.setSecurityManager(before);
            // Clearing the default handler keeps it from reacting to exceptions in later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        String text = new String(Files.readAllBytes(log.toPath()));
        // The new entry follows the old line directly, opens with "=== " and holds the exception
        // with its message.
        assertTrue(text, text.startsWith("earlier\n=== "));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
    }

    /**
     * Only the URL and the main-frame flag vary; the rest is fixed: a GET with a gesture, no
     * redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A mic request from the page at origin. */
    private static final class Request extends PermissionRequest {
        /**
         * grant() and deny() only record the outcome for the test; granted stays null until grant
         * is called, and the request asks for both audio and video capture.
         */
        private final String origin;
        String[] granted;
        boolean denied;
        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
