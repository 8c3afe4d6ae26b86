/*
 * Drives MainActivity's SeanNative bridge through Page and checks what the activity does in
 * return: clock intents, shares delivered to the page, and calendar permission answers. Each test
 * opens its own Page. Started activities and permission grants go through the application's
 * Robolectric shadow, so a test reads back the intents in the order they were started. Scripts
 * sent to the WebView are picked out by page hook name to show which page callbacks fired.
 */
package com.talmetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * The two calendar permissions, in the order calendarAsk must request them.
     */
    private static final String READ = Manifest.permission.READ_CALENDAR, WRITE = Manifest.permission.WRITE_CALENDAR;

    /**
     * Tests read started intents from this shadow and grant permissions through it.
     */
    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    @Test public void clockIntentsStartAndFailWithoutClockApp() {
        Page p = Page.open();
        // The day list goes in as the comma string "2,3" and must reach the intent as the integer
        // list [2, 3]. The bridge returns true once the intent has started.
        assertEquals(true, p.call("clockAlarm", 7, 30, "wake", "2,3"));
        Intent i = app().getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, i.getAction());
        assertEquals(7, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, i.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("wake", i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(i.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        assertEquals(Arrays.asList(2, 3), i.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));

        assertEquals(true, p.call("clockTimer", 90, "tea"));
        i = app().getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_TIMER, i.getAction());
        assertEquals(90, i.getIntExtra(AlarmClock.EXTRA_LENGTH, -1));
        assertEquals("tea", i.getStringExtra(AlarmClock.EXTRA_MESSAGE));

        assertEquals(true, p.call("clockDismiss", 6, 45));
        i = app().getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_DISMISS_ALARM, i.getAction());
        assertEquals(AlarmClock.ALARM_SEARCH_MODE_TIME, i.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
        assertEquals(6, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, i.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        assertEquals(true, p.call("clockShow"));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, app().getNextStartedActivity().getAction());

        // With activity checking on, starting an intent that no installed activity resolves
        // throws, and no clock app is registered. Every clock method must then return false
        // instead of failing.
        app().checkActivities(true);
        assertEquals(false, p.call("clockAlarm", 7, 30, "wake", ""));
        assertEquals(false, p.call("clockTimer", 90, "tea"));
        assertEquals(false, p.call("clockDismiss", 6, 45));
        assertEquals(false, p.call("clockShow"));
    }

    /**
     * A share sent to the already running activity must raise exactly one share hook on the page.
     * It must also stay queued until the page takes it with takeShare.
     */
    @Test public void shareToRunningPageIsKeptAndTakenOnce() {
        Page p = Page.open();
        p.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "hi"));
        Page.idle();
        assertEquals(1, p.hook("share").size());
        // Slashes in the JSON come escaped as \/, so text/plain reads text\/plain.
        assertEquals("{\"text\":\"hello\",\"subject\":\"hi\",\"type\":\"text\\/plain\",\"uris\":[]}",
                p.call("takeShare"));
        // Taking the share clears it, so a second take answers the empty object.
        assertEquals("{}", p.call("takeShare"));

        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(
                Uri.parse("content://x/1"), Uri.parse("content://x/2")));
        p.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals(2, p.hook("share").size());
        // Missing text and subject come back as empty strings, and the stream URIs are listed in
        // the order they were sent.
        assertEquals("{\"text\":\"\",\"subject\":\"\",\"type\":\"image\\/*\","
                + "\"uris\":[\"content:\\/\\/x\\/1\",\"content:\\/\\/x\\/2\"]}", p.call("takeShare"));
    }

    /**
     * Built directly instead of through Page.open so the share can be the launch intent. The
     * bridge is then found the same way Page finds it.
     */
    @Test public void launchWithShareKeepsItForThePage() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from launch")).setup();
        WebView web = Page.waitForWeb(c.get());
        Object bridge = shadowOf(web).getJavascriptInterface("SeanNative");
        Method take = bridge.getClass().getMethod("takeShare");
        take.setAccessible(true);
        assertEquals("{\"text\":\"from launch\",\"subject\":\"\",\"type\":\"text\\/plain\",\"uris\":[]}",
                take.invoke(bridge));
        assertEquals("{}", take.invoke(bridge));
    }

    @Test public void calendarAccessReflectsGrantsAndAskAnswersThePage() {
        Page p = Page.open();
        // Only the prefix is compared: the read and write flags must follow the current grants,
        // and any later fields are left unchecked.
        assertTrue(((String) p.call("calendarAccess")).startsWith("{\"read\":false,\"write\":false,"));
        app().grantPermissions(READ);
        assertTrue(((String) p.call("calendarAccess")).startsWith("{\"read\":true,\"write\":false,"));

        p.call("calendarAsk");
        ShadowActivity.PermissionsRequest r = shadowOf(p.activity).getLastRequestedPermission();
        // The request must use request code 31 and name READ before WRITE.
        assertEquals(31, r.requestCode);
        assertArrayEquals(new String[]{READ, WRITE}, r.requestedPermissions);

        // WRITE is granted before the result is delivered, so the grant state agrees with the
        // all-granted results (0 is PERMISSION_GRANTED). The page's calendar hook must then report
        // both as true.
        app().grantPermissions(WRITE);
        p.activity.onRequestPermissionsResult(31, r.requestedPermissions, new int[]{0, 0});
        Page.idle();
        assertEquals(1, p.hook("calendar").size());
        assertTrue(p.hook("calendar").get(0).contains("calendar({\"read\":true,\"write\":true,"));
    }
}
