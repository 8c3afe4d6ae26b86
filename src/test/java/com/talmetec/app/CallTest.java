/*
 * Robolectric tests of the page's native speaker and of the call foreground service. MediaPlayer
 * shadows get fixed durations and are recorded as they are created, so tests can check each
 * player's state and the speaker events the page receives. The call tests check that the service
 * starts and stops with the call, that the audio mode follows the call and echo mode, the
 * notification's content and that its hang-up action reaches the page.
 */
package com.talmetec.app;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * A lasts 1000 ms and B 5000 ms, both preparing at once, so only A ends within the one-second
     * idle below.
     */
    static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    final List<ShadowMediaPlayer> made = new ArrayList<>();

    Page open() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new MediaInfo(5000, 0));
        // Each shadow is recorded in creation order, which lets last() return the newest player.
        ShadowMediaPlayer.setCreateListener((mp, s) -> made.add(s));
        return Page.open();
    }

    ShadowMediaPlayer last() { return made.get(made.size() - 1); }

    @Test public void speakerPlaysStopsAndReportsItsEnd() {
        Page p = open();
        assertEquals(true, p.call("speakerPlay", 1, A, 0.5f));
        ShadowMediaPlayer one = last();
        assertEquals(State.STARTED, one.getState());
        assertEquals(0.5f, one.getLeftVolume(), 0f);
        assertEquals(0.5f, one.getRightVolume(), 0f);
        assertEquals(true, p.call("speakerPlay", 2, B, 1f));   // two ids at once
        ShadowMediaPlayer two = last();
        p.call("speakerVolume", 2, 0.25f);
        assertEquals(0.25f, two.getLeftVolume(), 0f);
        // One second of main-looper time completes A; B is still playing, giving start, start,
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("start", "start", "end"), events(p, ""));
        assertTrue(p.hook("speaker").get(2).endsWith("speaker(1,'end')"));
        assertEquals(State.END, one.getState());   // released on completion
        assertEquals(State.STARTED, two.getState());
        p.call("speakerStop", 2);
        assertEquals(State.END, two.getState());
        // Stopping goes through the release path without emitting, so the count stays at three.
        assertEquals(3, p.hook("speaker").size());   // a stopped player reports nothing
    }

    /**
     * Takes the event name between the last ",'" and the closing "')": speaker(1,'end') yields
     * end. An empty id matches every line.
     */
    static List<String> events(Page p, String id) {
        List<String> out = new ArrayList<>();
        for (String js : p.hook("speaker")) if (js.contains("speaker(" + id))
            out.add(js.substring(js.lastIndexOf(",'") + 2, js.length() - 2));
        return out;
    }

    @Test public void speakerReportsFailingMedia() {
        Page p = open();
        String bad = "http://127.0.0.1/bad.mp3", hang = "http://127.0.0.1/hang.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("404"));
        // The data source throws, so play releases the new player and answers false.
        assertEquals(false, p.call("speakerPlay", 1, bad, 1f));
        assertEquals(State.END, last().getState());
        // A negative preparation delay keeps the player preparing, so the error below arrives
        // before any start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hang), new MediaInfo(1000, -1));
        assertEquals(true, p.call("speakerPlay", 2, hang, 1f));
        last().invokeErrorListener(1, -1004);   // MEDIA_ERROR_IO while preparing
        Page.idle();
        assertEquals(List.of("error"), events(p, ""));
        assertTrue(p.hook("speaker").get(0).endsWith("speaker(2,'error')"));
        assertEquals(State.END, last().getState());
    }

    /**
     * Leaving echo mode stops player 0 only; player 1 keeps playing.
     */
    @Test public void leavingEchoModeStopsPlayerZero() {
        Page p = open();
        p.call("speakerPlay", 0, A, 1f);
        ShadowMediaPlayer zero = last();
        p.call("speakerPlay", 1, B, 1f);
        p.call("echoMode", "comm");
        assertEquals(State.STARTED, zero.getState());
        p.call("echoMode", "normal");
        assertEquals(State.END, zero.getState());
        assertEquals(State.STARTED, last().getState());
    }

    /**
     * With the mic granted, callStarted switches to MODE_IN_COMMUNICATION and starts CallService;
     * hanging up through the notification stops the page's call, resets the mode and stops the
     * service.
     */
    @Test public void callRunsTheServiceUntilHangUp() {
        Page p = open();
        ShadowApplication sa = shadowOf(app);
        sa.grantPermissions(Manifest.permission.RECORD_AUDIO);
        p.call("callStarted");
        Intent started = sa.getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        assertEquals(MODE_IN_COMMUNICATION, AudioTest.audio().getMode());

        // Building and starting the service runs onStartCommand, which records the foreground
        // notification on the shadow.
        CallService svc = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(app.getString(R.string.call_title), shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.call_text), shadowOf(n).getContentText());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        assertEquals(app.getString(R.string.hang_up), n.actions[0].title);
        assertTrue(shadowOf(n.actions[0].actionIntent).isActivityIntent());
        Intent hangUp = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_HANGUP, hangUp.getAction());

        // Delivering the saved hang-up intent as a new intent is how the tapped action reaches the
        // running activity.
        p.controller.newIntent(hangUp);
        Page.idle();
        assertTrue(p.scripts().get(p.scripts().size() - 1).contains("Call.stop()"));
        assertEquals(MODE_NORMAL, AudioTest.audio().getMode());
        assertEquals(CallService.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
    }

    /**
     * listenCallStarted starts the service but leaves the audio mode untouched; each end call
     * stops it.
     */
    @Test public void callEndedAndListenCallEndedStopTheService() {
        Page p = open();
        ShadowApplication sa = shadowOf(app);
        sa.grantPermissions(Manifest.permission.RECORD_AUDIO);
        p.call("callStarted");
        assertNotNull(sa.getNextStartedService());
        p.call("callEnded");
        assertEquals(MODE_NORMAL, AudioTest.audio().getMode());
        assertNotNull(sa.getNextStoppedService());
        p.call("listenCallStarted");   // listening only: the service, no routing
        assertNotNull(sa.getNextStartedService());
        assertEquals(MODE_NORMAL, AudioTest.audio().getMode());
        p.call("listenCallEnded");
        assertNotNull(sa.getNextStoppedService());
    }

    @Test public void callEndingInEchoModeLeavesTheRouteToEchoMode() {
        Page p = open();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        p.call("callStarted");
        assertEquals("comm", p.call("echoMode", "comm"));
        p.call("callEnded");
        // Echo mode still holds the communication mode; leaving it resets the mode.
        assertEquals(MODE_IN_COMMUNICATION, AudioTest.audio().getMode());
        assertEquals("normal", p.call("echoMode", "normal"));
        assertEquals(MODE_NORMAL, AudioTest.audio().getMode());
    }

    /**
     * Without RECORD_AUDIO no service starts; the permission result for request code 1 with grant
     * 0 (PERMISSION_GRANTED) starts it.
     */
    @Test public void withoutTheMicNoServiceUntilItIsGranted() {
        Page p = open();
        ShadowApplication sa = shadowOf(app);
        p.call("callStarted");
        assertNull(sa.getNextStartedService());
        sa.grantPermissions(Manifest.permission.RECORD_AUDIO);
        p.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(CallService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
    }
}
