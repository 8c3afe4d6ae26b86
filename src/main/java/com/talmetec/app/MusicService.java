/*
 * Runs music playback as a foreground service driven by intents: every start command first posts
 * the notification, then PLAY, TOGGLE, NEXT or PREVIOUS act on the player and any other action
 * stops everything. PLAY stores parallel URL and title arrays, and playAt builds a fresh
 * MediaPlayer for each track, prepares it asynchronously and starts it once prepared; completion
 * and errors either move through the list or stop. State lives in static volatile fields that the
 * app reads directly, and tell() pushes each change to the static Listener. Audio focus is
 * requested once per session and given up by stopAll, onDestroy or a permanent focus loss.
 */
package com.talmetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

/**
 * Background music: a foreground service around a MediaPlayer, with its
 * notification in the shade and a Stop action. Radio is a track list of one.
 */
public class MusicService extends Service {

    /**
     * Intent actions handled by onStartCommand; an unknown action or a null intent falls through
     * to stopAll.
     */
    static final String ACTION_PLAY = "com.talmetec.app.MUSIC_PLAY";
    static final String ACTION_TOGGLE = "com.talmetec.app.MUSIC_TOGGLE";
    static final String ACTION_NEXT = "com.talmetec.app.MUSIC_NEXT";
    static final String ACTION_PREVIOUS = "com.talmetec.app.MUSIC_PREVIOUS";
    static final String ACTION_STOP = "com.talmetec.app.MUSIC_STOP";
    private static final String CHANNEL = "music";
    /**
     * Every startForeground call reuses this id, so each call replaces the one shade entry instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 2;

    /** Playback state, read by the app. */
    static volatile boolean active = false;
    static volatile boolean playing = false;
    static volatile String title = "";
    static volatile String kind = "";
    /**
     * index is the position in the current list; count is the list length, 0 when nothing is
     * loaded, and step wraps by it.
     */
    static volatile int index = 0;
    static volatile int count = 0;
    /** Set by the app so that regaining audio focus does not resume a track
     *  that was paused for losing it. Cleared on the next focus gain. */
    static volatile boolean stayPaused;
    /**
     * Set in onCreate and cleared in onDestroy; setLevel uses it to push a new gain to the running
     * player.
     */
    private static volatile MusicService live;
    /** Master gain, 0.1..1, persisted in preferences; -1 until loaded. */
    static volatile float level = -1;

    interface Listener {
        void onState(String title, boolean playing, boolean active, String error);
    }

    /**
     * Called by tell() after each state change; the error argument is non-null only when failed()
     * stops playback.
     */
    static volatile Listener listener;

    private MediaPlayer player;

    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * urls and titles always have the same length, because load swaps a mismatched title array for
     * one of nulls.
     */
    private String[] urls = new String[0];
    private String[] titles = new String[0];
    /** True only when THIS service paused for losing focus, so that regaining
     *  focus does not resume a track the user stopped on purpose. */
    private boolean pausedByFocus = false;
    /**
     * Consecutive failed tracks; reset by load and by every successful prepare, so one bad entry
     * between good ones never accumulates.
     */
    private int failures = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null action becomes the string "null", which matches no case and so also stops.
        String action = intent == null ? ACTION_STOP : String.valueOf(intent.getAction());
        // A started service must go to the foreground promptly, even for a
        // STOP. It clears itself again via stopForeground.
        String[] titlesNow = intent == null ? null : intent.getStringArrayExtra("titles");
        // For PLAY, the notification shows the requested title with the index clamped: with 3
        // titles, index 7 gives min(2, 7) = 2 and index -1 gives 0. Otherwise the current static
        // title is shown.
        foreground(titlesNow != null && titlesNow.length > 0
                ? titlesNow[Math.max(0, Math.min(titlesNow.length - 1, intent.getIntExtra("index", 0)))]
                : title);
        switch (action) {
            case ACTION_PLAY: load(intent); break;
            case ACTION_TOGGLE: toggle(); break;
            case ACTION_NEXT: step(1); break;
            case ACTION_PREVIOUS: step(-1); break;
            // STOP and anything unknown: fail closed, release everything.
            default: stopAll(); break;
        }
        // Not recreated after the process is killed; playback resumes only when the app sends PLAY
        // again.
        return START_NOT_STICKY;
    }

    private void foreground(String shownTitle) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // LOW, not HIGH: playback is not an interruption and must not buzz.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.music_channel), NotificationManager.IMPORTANCE_LOW));
        // Content intent: the whole shade row opens the app, not just the buttons.
        Intent openApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 10 and 11 keep the open and stop PendingIntents distinct, so one never
        // overwrites the other.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 10, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Stop goes to the SERVICE, not the Activity, so it works with the app gone.
        PendingIntent stop = PendingIntent.getService(
                this, 11, new Intent(this, MusicService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(shownTitle == null || shownTitle.isEmpty()
                        ? getString(R.string.app_name) : shownTitle)
                .setContentText(getString(R.string.music_playing))
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_launcher_foreground),
                        getString(R.string.music_stop), stop).build());
        try {
            // The typed startForeground overload exists from API 29; older releases use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, builder.build(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
        } catch (RuntimeException e) {
            // A foreground start refused by the system must not take the service down.
        }
    }

    /**
     * A missing or empty URL list ends the session rather than keeping the old list.
     */
    private void load(Intent intent) {
        String[] newUrls = intent.getStringArrayExtra("urls");
        String[] newTitles = intent.getStringArrayExtra("titles");
        if (newUrls == null || newUrls.length == 0) {
            stopAll();
            return;
        }
        urls = newUrls;
        // With missing or mismatched titles every entry is null, and playAt shows those as an
        // empty title.
        titles = newTitles != null && newTitles.length == newUrls.length
                ? newTitles : new String[newUrls.length];
        // The kind extra defaults to "radio" when absent.
        kind = intent.getStringExtra("kind") == null ? "radio" : intent.getStringExtra("kind");
        count = urls.length;
        failures = 0;
        // Clamped like the notification title: with 4 URLs, index 9 plays entry 3.
        playAt(Math.max(0, Math.min(count - 1, intent.getIntExtra("index", 0))));
    }

    /**
     * Releases the old player but keeps audio focus, marks the session active but not yet playing,
     * refreshes the notification, then builds the new player; playing turns true only in the
     * prepared callback.
     */
    private void playAt(int target) {
        releasePlayer(false);
        index = target;
        title = titles[target] == null ? "" : titles[target];
        active = true;
        playing = false;
        pausedByFocus = false;
        foreground(title);
        tell(null);

        if (audio == null) {
            audio = getSystemService(AudioManager.class);
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Focus is requested only while focus is null, so one request covers every track until a
        // full release or a permanent loss.
        if (focus == null) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(this::onFocus)
                    .build();
            audio.requestAudioFocus(focus);
        }

        player = new MediaPlayer();
        player.setAudioAttributes(attrs);
        // level(this) loads the stored gain from preferences on first use.
        player.setVolume(level(this), level(this));
        player.setOnPreparedListener(mp -> {
            failures = 0;
            mp.start();
            playing = true;
            tell(null);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            failed("error " + what + "/" + extra);
            return true;
        });
        // A playlist advances and wraps from the last entry to the first; a single track stops the
        // service.
        player.setOnCompletionListener(mp -> {
            if (count > 1) step(1); else stopAll();
        });
        try {
            player.setDataSource(this, Uri.parse(urls[target]));
            player.prepareAsync();
        } catch (Exception e) {
            failed("error " + e.getClass().getSimpleName());
        }
    }

    private void failed(String reason) {
        // Radio (one URL) reports and stops. A PLAYLIST skips ahead so one
        // bad entry never strands the rest — bounded, so a fully dead
        // list cannot loop forever.
        if (count > 1 && ++failures < Math.min(count, 5)) {
            step(1);
            return;
        }
        stopAll();
        tell(reason);
    }

    private void step(int delta) {
        // Gate on an active session, not on "is playing": a paused session
        // still moves through the list.
        if (count <= 1 || (player == null && !active)) return;
        // The double modulo keeps the result non-negative: index 0, delta -1, count 4 gives (-1 +
        // 4) % 4 = 3.
        playAt(((index + delta) % count + count) % count);
    }

    /**
     * Focus changes arriving after the player is released are ignored.
     */
    private void onFocus(int change) {
        if (player == null) return;
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss ends the request, so the next track asks for focus again.
                audio.abandonAudioFocusRequest(focus);
                focus = null;
                // fall through
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only a playing track is paused and flagged, so a user pause is never turned into
                // a focus pause.
                if (player.isPlaying()) {
                    player.pause();
                    pausedByFocus = true;
                    playing = false;
                    tell(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores full level after any earlier duck.
                player.setVolume(level(this), level(this));
                // Resume only what the focus loss paused, unless asked to stay paused.
                boolean resume = pausedByFocus && !stayPaused;
                stayPaused = false;
                pausedByFocus = false;
                if (resume) {
                    player.start();
                    playing = true;
                    tell(null);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducks to a quarter of the master gain: level 0.8 plays at 0.2.
                player.setVolume(level(this) * 0.25f, level(this) * 0.25f);
                break;
        }
    }

    /**
     * Flips play and pause and clears pausedByFocus, so regaining focus never undoes the user's
     * choice; a call in a state MediaPlayer rejects is ignored and the current flags are still
     * reported.
     */
    private void toggle() {
        if (player == null) return;
        pausedByFocus = false;
        try {
            if (player.isPlaying()) {
                player.pause();
                playing = false;
            } else {
                player.start();
                playing = true;
            }
        } catch (IllegalStateException ignored) {
        }
        tell(null);
    }

    /**
     * full is false between tracks so focus is held across a track change, and true when the
     * session ends.
     */
    private void releasePlayer(boolean full) {
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
            player = null;
        }
        // Audio focus is given up only on a full release.
        if (full && audio != null && focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    /**
     * Releases player and focus, clears session state and notifies the listener before the service
     * leaves the foreground and stops; title and index keep their last values.
     */
    private void stopAll() {
        releasePlayer(true);
        active = false;
        playing = false;
        count = 0;
        kind = "";
        tell(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void tell(String error) {
        // Copied to a local so a listener cleared by another thread between the check and the call
        // cannot cause a null dereference.
        Listener l = listener;
        if (l != null) l.onState(title, playing, active, error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
    }

    /**
     * -1 marks the gain as not yet loaded; the stored value is read once, defaulting to 1.
     */
    static float level(Context context) {
        if (level < 0) {
            level = context.getSharedPreferences("music", MODE_PRIVATE).getFloat("level", 1f);
        }
        return level;
    }

    static float setLevel(Context context, float next) {
        // Clamped to 0.1 on purpose: the level never silences playback.
        level = Math.max(0.1f, Math.min(1f, next));
        context.getSharedPreferences("music", MODE_PRIVATE)
                .edit().putFloat("level", level).apply();
        MusicService service = live;
        if (service != null) service.applyLevel();
        return level;
    }

    /**
     * Setting the full level here also overrides any current duck.
     */
    private void applyLevel() {
        if (player != null) try {
            player.setVolume(level, level);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Clears the same state as stopAll but does not notify the listener or clear kind.
     */
    @Override
    public void onDestroy() {
        live = null;
        releasePlayer(true);
        active = false;
        playing = false;
        count = 0;
        super.onDestroy();
    }
}
