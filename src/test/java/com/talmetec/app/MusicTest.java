/*
 * Tests the music side of the app: the page's music calls that pick library tracks or radio and
 * start MusicService with a play intent, the service playing through shadow media players, and the
 * page's control, volume, focus-hold and access calls. MusicService keeps its state in static
 * fields that tests set and read directly, so reset() destroys the service and restores them after
 * each test. Songs answers library queries from a static row list, and media() registers playable
 * URLs and collects each player shadow the service creates.
 */
package com.talmetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in media() in creation order, so last() is the newest player.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Built on the first send() and reused, so later intents reach the same service instance.
     */
    ServiceController<MusicService> svc;

    /** MediaStore.Audio stand-in: rows {_id, title, artist}; each word's "%w%" must be in title or artist. */
    public static class Songs extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider; reset() clears it.
         */
        static final List<Object[]> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            for (Object[] r : rows) {
                boolean hit = true;
                // Only every fourth argument is read, from index 0, with its % signs stripped; for
                // "%blue%" the row text "blue sky ann" matches. Every such word must match, the
                // selection and sort are ignored, and with no arguments every row is a hit.
                for (int i = 0; args != null && i < args.length; i += 4)
                    hit &= (r[1] + " " + r[2]).toLowerCase().contains(args[i].replace("%", "").toLowerCase());
                if (hit) c.newRow().add("_id", r[0]).add("title", r[1]).add("artist", r[2]);
            }
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs after each test: the static fields of MusicService outlive a test, so each goes back to
     * its default here, level to -1.
     */
    @After public void reset() {
        if (svc != null) svc.destroy();
        MusicService.active = false;
        MusicService.playing = false;
        MusicService.stayPaused = false;
        MusicService.level = -1;
        MusicService.listener = null;
        MusicService.title = "";
        MusicService.kind = "";
        MusicService.index = 0;
        MusicService.count = 0;
        Songs.rows.clear();
    }

    ShadowApplication shadowApp() { return shadowOf(app); }

    /** The next service intent the app started. */
    Intent started() {
        // Takes the next unread started-service intent; each call consumes one, which is why tests
        // clear the list first.
        Intent i = shadowApp().getNextStartedService();
        assertNotNull("no service started", i);
        return i;
    }

    /** Asserts a MUSIC_PLAY intent for MusicService and returns its urls. */
    static String[] playIntent(Intent i, String kind) {
        // A play intent must name MusicService explicitly and carry the urls, titles, index and
        // kind extras.
        assertEquals(MusicService.class.getName(), i.getComponent().getClassName());
        assertEquals("com.talmetec.app.MUSIC_PLAY", i.getAction());
        assertEquals(kind, i.getStringExtra("kind"));
        return i.getStringArrayExtra("urls");
    }

    /** The data of the last music(type, data) the page was told, checking its type. */
    static JSONObject lastMusic(Page p, String type) throws Exception {
        // The newest music hook script is parsed: the text between ".music(" (7 characters) and
        // the closing parenthesis is wrapped in brackets and read as a JSON array, so
        // music("fallback", "{...}") yields the type and then a JSON string holding the data
        // object.
        List<String> m = p.hook("music");
        String js = m.get(m.size() - 1);
        JSONArray a = new JSONArray("[" + js.substring(js.indexOf(".music(") + 7, js.length() - 1) + "]");
        assertEquals(type, a.getString(0));
        return new JSONObject(a.getString(1));
    }

    /**
     * Library track URIs are this prefix plus the row's _id, as in MEDIA + 7.
     */
    static final String MEDIA = "content://media/external/audio/media/";

    @Test public void playByRequestUsesLibraryElseFallsBackAndListsApps() throws Exception {
        shadowApp().grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Registered under the media authority, so the app's library queries reach Songs.
        Robolectric.setupContentProvider(Songs.class, "media");
        Songs.rows.add(new Object[]{7L, "Blue Sky", "Ann"});
        Songs.rows.add(new Object[]{8L, "Blue Moon", "<unknown>"});
        Songs.rows.add(new Object[]{9L, "Red", "Bob"});
        Page p = Page.open();
        // Clearing here means started() sees only what the music calls below send.
        shadowApp().clearStartedServices();

        p.call("musicPlay", "blue", "local");
        Intent i = started();
        // "blue" matches Sky and Moon but not Red; titles join title and artist with " · ", Moon's
        // "<unknown>" artist is left out, and playback starts at index 0.
        assertArrayEquals(new String[]{MEDIA + 7, MEDIA + 8}, playIntent(i, "local"));
        assertArrayEquals(new String[]{"Blue Sky · Ann", "Blue Moon"}, i.getStringArrayExtra("titles"));
        assertEquals(0, i.getIntExtra("index", -1));

        p.call("musicPlay", "zzz", "local");
        // A word with no match still plays all three library tracks, compared as a set since their
        // order is not checked, and the page is told why.
        assertEquals(new HashSet<>(Arrays.asList(MEDIA + 7, MEDIA + 8, MEDIA + 9)),
            new HashSet<>(Arrays.asList(playIntent(started(), "local"))));
        JSONObject f = lastMusic(p, "fallback");
        assertEquals("local_none", f.getString("why"));
        assertEquals("local", f.getString("source"));
        assertEquals(3, f.getInt("count"));

        Songs.rows.clear();
        // With an empty library the fallback moves on to the radio URL, still reporting why the
        // local search failed.
        p.call("musicPlay", "zzz", "local");
        assertArrayEquals(new String[]{NativeMusic.FALLBACK_URL}, playIntent(started(), "radio"));
        f = lastMusic(p, "fallback");
        assertEquals("local_none", f.getString("why"));
        assertEquals("radio", f.getString("source"));

        // Empty arguments play the fallback radio URL under its string-resource title.
        p.call("musicRadio", "", "");
        i = started();
        assertArrayEquals(new String[]{NativeMusic.FALLBACK_URL}, playIntent(i, "radio"));
        assertArrayEquals(new String[]{app.getString(R.string.music_radio_easyfm)}, i.getStringArrayExtra("titles"));

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.netease.cloudmusic";
        shadowOf(app.getPackageManager()).installPackage(pi);
        // After one package is installed the list has two entries: that package first with its
        // display label, then "local".
        JSONArray apps = new JSONArray((String) p.call("musicApps"));
        assertEquals(2, apps.length());
        assertEquals("com.netease.cloudmusic", apps.getJSONObject(0).getString("id"));
        assertEquals("网易云音乐", apps.getJSONObject(0).getString("label"));
        assertEquals("local", apps.getJSONObject(1).getString("id"));
    }

    /** Registers playable media for each url, and records every MediaPlayer the service makes. */
    void media(String... urls) {
        // Each URL gets a 60-second track with no preparation delay; the listener is static, so
        // calling media() again only replaces it.
        for (String u : urls)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(u)), new MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, sh) -> players.add(sh));
    }

    static DataSource source(ShadowMediaPlayer sh) { return sh.getDataSource(); }

    ShadowMediaPlayer last() { return players.get(players.size() - 1); }

    void send(Intent i) {
        // The service is built with the first intent; startCommand(0, 1) then delivers every
        // intent with flags 0 and start id 1, and an idle runs the work it queued.
        if (svc == null) svc = Robolectric.buildService(MusicService.class, i).create();
        svc.withIntent(i).startCommand(0, 1);
        Page.idle();
    }

    static Intent play(int index, String... urls) {
        String[] titles = new String[urls.length];
        // Titles are "T0", "T1" and so on, so the notification title shows which index is playing.
        for (int k = 0; k < urls.length; k++) titles[k] = "T" + k;
        return new Intent(MusicService.ACTION_PLAY).putExtra("urls", urls).putExtra("titles", titles)
            .putExtra("index", index).putExtra("kind", "local");
    }

    @Test public void servicePlaysClampedListWrapsAndStops() {
        String[] urls = {"https://m.test/0.mp3", "https://m.test/1.mp3", "https://m.test/2.mp3"};
        media(urls);
        // Index 7 past the end of three urls is clamped to the last, 2.
        send(play(7, urls));
        assertEquals(2, MusicService.index);
        assertTrue(MusicService.active && MusicService.playing);
        assertEquals(DataSource.toDataSource(app, Uri.parse(urls[2])), source(last()));
        assertEquals(State.STARTED, last().getState());
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("T2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's first action is the stop button, whose pending intent carries
        // ACTION_STOP.
        assertEquals(app.getString(R.string.music_stop), n.actions[0].title.toString());
        assertEquals(MusicService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        ShadowMediaPlayer first = last();
        // NEXT from the last track wraps to 0, and the player of track 2 is released to END.
        send(new Intent(MusicService.ACTION_NEXT));
        assertEquals(0, MusicService.index);
        assertEquals(DataSource.toDataSource(app, Uri.parse(urls[0])), source(last()));
        assertEquals(State.STARTED, last().getState());
        assertEquals(State.END, first.getState());
        // After a permanent focus loss the next track asks for focus again.
        ShadowAudioManager sam = shadowOf(svc.get().getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest lost = sam.getLastAudioFocusRequest();
        lost.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(MusicService.playing);
        send(new Intent(MusicService.ACTION_NEXT));
        // A new AudioFocusRequest object shows focus was asked for anew rather than reusing the
        // lost request.
        assertNotSame(lost.audioFocusRequest, sam.getLastAudioFocusRequest().audioFocusRequest);

        // STOP releases the player, clears both flags and stops the service from inside.
        send(new Intent(MusicService.ACTION_STOP));
        assertEquals(State.END, last().getState());
        assertFalse(MusicService.active || MusicService.playing);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void failedTracksAreSkippedThenReported() {
        List<String> errors = new ArrayList<>();
        // The listener records only the calls that carry an error.
        MusicService.listener = (t, playing, active, error) -> { if (error != null) errors.add(error); };
        String[] bad = {"https://m.test/b0.mp3", "https://m.test/b1.mp3", "https://m.test/b2.mp3"};
        // addException makes setting each of these data sources throw IOException, so none of them
        // can play.
        for (String u : bad)
            ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(u)), new IOException("gone"));
        media("https://m.test/ok.mp3");

        // A bad first track is skipped to index 1 with no error reported, because playback then
        // succeeds.
        send(play(0, bad[0], "https://m.test/ok.mp3"));
        assertEquals(1, MusicService.index);
        assertTrue(MusicService.playing);
        assertTrue(errors.isEmpty());

        // Cleared so the count below covers only the second play.
        players.clear();
        // With all three tracks bad each gets one player, then the service gives up: inactive, one
        // error naming the exception class, and stopped.
        send(play(1, bad));
        assertEquals("each bad track is tried once", 3, players.size());
        assertFalse(MusicService.active);
        assertEquals(Arrays.asList("error IOException"), errors);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test public void controlVolumeAndHoldGoThroughOwnPlayerOrSystem() throws Exception {
        Page p = Page.open();
        shadowApp().clearStartedServices();
        // Sets the static state by hand; no service runs, so musicControl only sends intents.
        MusicService.active = true;
        MusicService.playing = true;
        // Pause and play both map to ACTION_TOGGLE, but only when they change the state: play
        // while already playing sends nothing.
        p.call("musicControl", "pause");
        assertEquals(MusicService.ACTION_TOGGLE, started().getAction());
        p.call("musicControl", "play");
        assertNull("play while playing sends nothing", shadowApp().getNextStartedService());
        MusicService.playing = false;
        p.call("musicControl", "play");
        assertEquals(MusicService.ACTION_TOGGLE, started().getAction());
        p.call("musicControl", "next");
        assertEquals(MusicService.ACTION_NEXT, started().getAction());

        AudioManager am = p.activity.getSystemService(AudioManager.class);
        // With the own player active a step of -1 takes level from 0.5 to 0.375 and the answer
        // says "player".
        MusicService.level = 0.5f;
        JSONObject v = new JSONObject((String) p.call("musicVolume", -1));
        assertEquals("player", v.getString("how"));
        assertEquals(0.375f, MusicService.level, 1e-6);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // With the own player inactive the step goes to the music stream instead, 5 to 4, and
        // level stays 0.375.
        MusicService.active = false;
        v = new JSONObject((String) p.call("musicVolume", -1));
        assertEquals("system", v.getString("how"));
        assertEquals(0.375f, MusicService.level, 1e-6);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        ShadowAudioManager sam = shadowOf(am);
        // Holding asks for transient focus; releasing abandons exactly the request made for the
        // hold.
        p.call("musicHold", true, false);
        ShadowAudioManager.AudioFocusRequest held = sam.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, held.durationHint);
        p.call("musicHold", false, false);
        assertSame(held.audioFocusRequest, sam.getLastAbandonedAudioFocusRequest());
    }

    @Test public void accessNeedsTheListenerGrant() {
        Page p = Page.open();
        // musicAccess answers false until notification-listener access is granted to
        // MediaAccessService, then true.
        assertEquals(false, p.call("musicAccess"));
        shadowOf(app.getSystemService(NotificationManager.class))
            .setNotificationListenerAccessGranted(new ComponentName(app, MediaAccessService.class), true);
        assertEquals(true, p.call("musicAccess"));
    }
}
