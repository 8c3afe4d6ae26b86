/*
 * Bridges a WebView page to music playback: it lists installed player apps, reads the device audio
 * library through MediaStore, and asks another app to play a search, counting that as success only
 * once the app's media session reports PLAYING. A request walks a chain of local matches, then a
 * MediaBrowser connection, then an already-active session, then shuffled phone songs or a radio
 * stream. Every async step carries a token compared against gen, so a newer request cancels older
 * chains. Own playback is handed to MusicService by intents, and its state returns through the
 * static listener set in the constructor. Timers and session callbacks run on the main Handler,
 * and every result reaches the page as a (type, data) pair through evaluateJavascript.
 */
package com.talmetec.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asking a package to play says nothing.
 * Only a session that is actually playing can say that.
 */
final class NativeMusic {

  /**
   * Default package for openApp when no target is given, and the first KNOWN entry play tries.
   */
  static final String QQ = "com.tencent.qqmusic";
  /**
   * Target id for device songs; also the kind sent to MusicService and the "source" reported in
   * fallback messages.
   */
  static final String LOCAL = "local";
  static final String FALLBACK_URL = "https://sk.cri.cn/905.m3u8"; // 易听FM

  /**
   * Cap on rows read per MediaStore query, so localInfo's count and a shuffled playPhone list
   * never exceed 500.
   */
  private static final int LIBRARY_MAX = 500;
  /**
   * How long verify waits for PLAYING after playFromSearch before treating the app as having
   * refused.
   */
  private static final long VERIFY_MS = 7000;
  // 暂停后还显示应用正在放什么的时长。
  private static final long SHOW_PAUSED_MS = 10 * 60 * 1000;

  /**
   * Request code for the audio permission prompt; the parked action only runs when
   * onPermissionResult is called.
   */
  static final int REQ_AUDIO = 21;

  /**
   * Package id to label pairs; order matters, since play falls back to the first installed entry.
   */
  private static final String[][] KNOWN = {
      {QQ, "QQ音乐"},
      {"com.netease.cloudmusic", "网易云音乐"},
      {"com.kugou.android", "酷狗音乐"},
      {"cn.kuwo.player", "酷我音乐"},
      {"com.luna.music", "汽水音乐"},
      {"com.spotify.music", "Spotify"},
      {"com.sec.android.app.music", "三星音乐"}
  };

  private final Activity activity;
  private final WebView web;
  private final SharedPreferences prefs;
  /**
   * Timeouts, session callbacks and the MusicService listener are all posted here, so they run on
   * the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * MediaBrowser for the current request; disconnectBrowser clears it before each new request and
   * whenever own playback starts.
   */
  private MediaBrowser browser;
  /**
   * Session mirrored to the page as source "app"; at most one controller holds followCb at a time.
   */
  private MediaController followed;
  private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
  /**
   * Action parked while the permission dialog is open; consumed once by onPermissionResult.
   */
  private Runnable afterPermission;
  /**
   * Request generation, bumped by play, playPhone, radio and stop. Continuations capture it and
   * quit on mismatch: play sets gen to 3, stop sets it to 4, and a PLAYING that later arrives for
   * token 3 is ignored.
   */
  private int gen = 0;
  /**
   * elapsedRealtime of the last PLAYING seen on the followed session; 0 means never, which hides a
   * paused session.
   */
  private long appPlayedAt = 0;
  /**
   * Set by stop so a paused app session stops showing; cleared by any new request or when the
   * followed app plays again.
   */
  private boolean dismissed = false;
  /**
   * Whether the page is showing the followed app; hideApp only sends an empty "now" while this is
   * true.
   */
  private boolean appShown = false;
  /**
   * Non-null exactly while a hold press owns transient focus; guards against a double press or
   * double release.
   */
  private AudioFocusRequest holdFocus;

  /**
   * The listener turns each MusicService report into a "now" message with source "sean", then an
   * "error" message if one is given. Session watching is posted rather than called, so it runs on
   * the main looper after construction.
   */
  NativeMusic(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    this.prefs = activity.getSharedPreferences("sm_music", Context.MODE_PRIVATE);
    MusicService.listener = (title, playing, active, error) -> main.post(() -> {
      try {
        emitNow(new JSONObject()
            .put("source", "sean")
            .put("kind", MusicService.kind)
            .put("title", title)
            .put("playing", playing)
            .put("active", active)
            .put("index", MusicService.index)
            .put("count", MusicService.count));
        if (error != null) emit("error", error);
      } catch (JSONException ignored) {
      }
    });
    main.post(this::watchSessions);
  }

  // ──────────────────────────────────────────────────────────
  // Apps
  // ──────────────────────────────────────────────────────────

  private boolean installed(String pkg) {
    // NameNotFoundException is the only not-installed signal used here.
    try {
      activity.getPackageManager().getApplicationInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Packages outside KNOWN are labelled with their raw id.
   */
  private static String label(String pkg) {
    for (String[] k : KNOWN) if (k[0].equals(pkg)) return k[1];
    return pkg; // 别装成知道它叫什么
  }

  /**
   * Returns a JSON array of {id, label} for each installed KNOWN app in list order, always ending
   * with the LOCAL entry even when no songs or permission exist.
   */
  String apps() {
    JSONArray out = new JSONArray();
    try {
      for (String[] k : KNOWN) {
        if (installed(k[0])) out.put(new JSONObject().put("id", k[0]).put("label", k[1]));
      }
      out.put(new JSONObject()
          .put("id", LOCAL)
          .put("label", activity.getString(R.string.music_local)));
    } catch (JSONException ignored) {
    }
    return out.toString();
  }

  // ──────────────────────────────────────────────────────────
  // Local library
  // ──────────────────────────────────────────────────────────

  private ComponentName accessComponent() {
    return new ComponentName(activity, MediaAccessService.class);
  }

  /**
   * From API 27 NotificationManager answers directly; below that, the secure setting string is
   * searched for this component's flattened name. Without this grant, sessionOf and watchSessions
   * see no sessions.
   */
  boolean access() {
    if (Build.VERSION.SDK_INT >= 27) {
      NotificationManager nm = activity.getSystemService(NotificationManager.class);
      return nm != null && nm.isNotificationListenerAccessGranted(accessComponent());
    }
    String enabled = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
    return enabled != null && enabled.contains(accessComponent().flattenToString());
  }

  /**
   * If the listener settings screen cannot be started, the general Settings screen opens instead.
   */
  void openAccess() {
    try {
      activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (RuntimeException e) {
      activity.startActivity(new Intent(Settings.ACTION_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  /**
   * API 33 and later use the audio-only media permission; older versions need the storage read
   * permission.
   */
  private String audioPermission() {
    return Build.VERSION.SDK_INT >= 33
        ? Manifest.permission.READ_MEDIA_AUDIO
        : Manifest.permission.READ_EXTERNAL_STORAGE;
  }

  private boolean canReadSongs() {
    return activity.checkSelfPermission(audioPermission()) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Counts by running a full songs query, so the count is capped at LIBRARY_MAX; without
   * permission it reports 0.
   */
  String localInfo() {
    try {
      boolean ok = canReadSongs();
      return new JSONObject()
          .put("permission", ok)
          .put("count", ok ? songs(null).size() : 0)
          .toString();
    } catch (JSONException e) {
      return "{}";
    }
  }

  // always 为 true 时没有权限就再请求一次；否则只请求一次，之后直接执行。
  private void withSongs(Runnable action, boolean always) {
    if (canReadSongs()) {
      action.run();
      return;
    }
    // Once asked, a non-forced call runs the action with no permission; songs then returns an
    // empty list, so callers take their no-song branch, such as radio.
    if (!always && prefs.getBoolean("asked_audio", false)) {
      action.run();
      return;
    }
    // Stored before the prompt, so a later non-forced call will not ask again even if this dialog
    // is dismissed.
    prefs.edit().putBoolean("asked_audio", true).apply();
    // Only one pending action is kept; a second prompt before the result replaces the first.
    afterPermission = action;
    activity.requestPermissions(new String[]{audioPermission()}, REQ_AUDIO);
  }

  void askSongs() {
    withSongs(() -> emit("local_info", localInfo()), true);
  }

  /**
   * granted is not read: the parked action runs either way and rechecks permission itself through
   * songs or canReadSongs.
   */
  void onPermissionResult(boolean granted) {
    Runnable after = afterPermission;
    afterPermission = null;
    if (after != null) after.run();
  }

  /**
   * Returns [content uri, display title] pairs, newest first. Each whitespace-separated word of
   * keyword adds an AND group that must match title, artist, album or file name, so "blue sky"
   * needs both words somewhere across those columns. A null keyword lists the whole library.
   */
  private List<String[]> songs(String keyword) {
    List<String[]> out = new ArrayList<>();
    if (!canReadSongs()) return out;

    // NULL duration 也放行，只滤掉 30 秒以下的。
    StringBuilder where = new StringBuilder(
        MediaStore.Audio.Media.IS_MUSIC + " != 0"
            + " AND (" + MediaStore.Audio.Media.DURATION + " IS NULL"
            + " OR " + MediaStore.Audio.Media.DURATION + " >= 30000)");
    List<String> args = new ArrayList<>();

    if (keyword != null) {
      for (String w : keyword.trim().split("\\s+")) {
        if (w.isEmpty()) continue;
        where.append(" AND (").append(MediaStore.Audio.Media.TITLE).append(" LIKE ? OR ")
            .append(MediaStore.Audio.Media.ARTIST).append(" LIKE ? OR ")
            .append(MediaStore.Audio.Media.ALBUM).append(" LIKE ? OR ")
            .append(MediaStore.Audio.Media.DISPLAY_NAME).append(" LIKE ?)");
        // Four arguments per word, matching the four LIKE placeholders in order; % or _ typed in a
        // word also act as wildcards.
        for (int i = 0; i < 4; i++) args.add("%" + w + "%");
      }
    }

    Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    try (Cursor c = activity.getContentResolver().query(collection,
        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
        where.toString(), args.toArray(new String[0]),
        MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
      // A null cursor yields an empty list; reading stops at LIBRARY_MAX rows.
      while (c != null && c.moveToNext() && out.size() < LIBRARY_MAX) {
        String artist = c.getString(2);
        // An artist beginning with "<" is left out and the title stays bare; otherwise the result
        // reads "Title · Artist".
        String title = c.getString(1) + (artist == null || artist.startsWith("<") ? "" : " · " + artist);
        out.add(new String[]{ContentUris.withAppendedId(collection, c.getLong(0)).toString(), title});
      }
    } catch (RuntimeException ignored) {
    }
    // On a query error, whatever rows were read before it are returned, possibly none.
    return out;
  }

  // ──────────────────────────────────────────────────────────
  // 点歌：查库 → 浏览器问 → 查会话 → 手机/电台
  //
  // 只有会话真的让在放才算得。一个包名本身不是。
  // ──────────────────────────────────────────────────────────

  void play(String keyword, String target) {
    // A blank keyword returns at once and leaves gen and the current playback untouched.
    String q = keyword == null ? "" : keyword.trim();
    if (q.isEmpty()) return;

    // New token for this request; every lambda below checks it before acting.
    int token = ++gen;
    dismissed = false;
    disconnectBrowser();

    String t = target == null ? "" : target.trim();
    // LOCAL searches only the library, prompting once; with no match it falls back with reason
    // local_none and no package, so nothing is copied.
    if (LOCAL.equals(t)) {
      withSongs(() -> {
        if (token != gen) return;
        List<String[]> hit = songs(q);
        if (!hit.isEmpty()) playList(hit, 0, LOCAL);
        else phoneOrRadio(token, q, "", "local_none");
      }, false);
      return;
    }

    // 本地有匹配的歌就先放本地。
    List<String[]> mine = songs(q);
    if (!mine.isEmpty()) {
      playList(mine, 0, LOCAL);
      return;
    }

    String pkg = t;
    // An empty, unknown or uninstalled target is replaced by the first installed KNOWN package.
    if (pkg.isEmpty() || !installed(pkg)) {
      pkg = "";
      for (String[] k : KNOWN) {
        if (installed(k[0])) {
          pkg = k[0];
          break;
        }
      }
    }
    if (pkg.isEmpty()) {
      withSongs(() -> phoneOrRadio(token, q, "", "no_app"), false);
      return;
    }

    emit("trying", label(pkg));
    // pkg is reassigned above, so the lambdas capture this copy instead.
    String asked = pkg;
    // 先走 MediaBrowser，再走活动会话，最后回退到手机或电台。
    viaBrowser(token, pkg, q, () ->
        viaSession(token, asked, q, () ->
            withSongs(() -> phoneOrRadio(token, q, asked, "app_refused"), false)));
  }

  /**
   * Always prompts again if permission is missing, then shuffles the newest 500 songs. An empty
   * result reports local_empty with permission, or local_denied without.
   */
  void playPhone() {
    int token = ++gen;
    dismissed = false;
    disconnectBrowser();
    withSongs(() -> {
      if (token != gen) return;
      List<String[]> all = songs(null);
      if (all.isEmpty()) {
        emit(canReadSongs() ? "local_empty" : "local_denied", "");
        return;
      }
      Collections.shuffle(all);
      playList(all, 0, LOCAL);
    }, true);
  }

  /**
   * Binds the first MediaBrowserService the package declares. A 4-second timer races the
   * connection callbacks, and the settled flag lets only one of them proceed. On connect the
   * session goes to verify; a timeout, failure or throw runs fallback, but only while the token is
   * current.
   */
  private void viaBrowser(int token, String pkg, String q, Runnable fallback) {
    List<ResolveInfo> svcs = activity.getPackageManager().queryIntentServices(
        new Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage(pkg), 0);
    if (svcs.isEmpty() || svcs.get(0).serviceInfo == null) {
      fallback.run();
      return;
    }
    ComponentName service = new ComponentName(pkg, svcs.get(0).serviceInfo.name);

    final boolean[] settled = {false};
    final Runnable giveUp = () -> {
      // A newer request has already dropped this browser, and the field holds its own.
      if (settled[0] || token != gen) return;
      settled[0] = true;
      disconnectBrowser();
      fallback.run();
    };
    // Posted before connect, so a connection that never answers still reaches fallback.
    main.postDelayed(giveUp, 4000);

    try {
      browser = new MediaBrowser(activity, service, new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
          // A late connect after timeout or a newer request is dropped without running fallback.
          if (settled[0] || token != gen) return;
          settled[0] = true;
          main.removeCallbacks(giveUp);
          try {
            verify(token, new MediaController(activity, browser.getSessionToken()), q, fallback);
          } catch (RuntimeException e) {
            fallback.run();
          }
        }

        @Override
        public void onConnectionFailed() {
          main.removeCallbacks(giveUp);
          giveUp.run();
        }
      }, null);
      browser.connect();
    } catch (RuntimeException e) {
      main.removeCallbacks(giveUp);
      giveUp.run();
    }
  }

  /**
   * Reuses a session the package already has open, which needs notification access; with none it
   * falls through.
   */
  private void viaSession(int token, String pkg, String q, Runnable fallback) {
    if (token != gen) return;
    MediaController mine = sessionOf(pkg);
    if (mine == null) {
      fallback.run();
      return;
    }
    verify(token, mine, q, fallback);
  }

  /**
   * Returns the first active session owned by pkg, or the first of any app when pkg is null; null
   * without access or on error.
   */
  private MediaController sessionOf(String pkg) {
    if (!access()) return null;
    try {
      MediaSessionManager msm = activity.getSystemService(MediaSessionManager.class);
      for (MediaController c : msm.getActiveSessions(accessComponent())) {
        if (pkg == null || pkg.equals(c.getPackageName())) return c;
      }
    } catch (RuntimeException ignored) {
    }
    return null;
  }

  // VERIFY_MS 里没收到 PLAYING，或者没人接——都当它没放。
  private void verify(int token, MediaController mine, String q, Runnable fallback) {
    // Success, the VERIFY_MS timer and a throwing playFromSearch all race on proven; only PLAYING
    // counts, which stops own playback and follows the app.
    final boolean[] proven = {false};
    final MediaController.Callback cb = new MediaController.Callback() {
      @Override
      public void onPlaybackStateChanged(PlaybackState state) {
        if (proven[0]) return;
        if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
          proven[0] = true;
          mine.unregisterCallback(this);
          if (token != gen) return; // 播它的时候用户已经改主意了
          stopOwn();
          follow(mine);
          emit("playing", label(mine.getPackageName()));
        }
      }
    };
    // Registered before the search is sent, so a PLAYING that arrives quickly is not missed.
    mine.registerCallback(cb, main);

    main.postDelayed(() -> {
      if (proven[0]) return;
      proven[0] = true;
      mine.unregisterCallback(cb);
      if (token == gen) fallback.run();
    }, VERIFY_MS);

    Bundle extras = new Bundle();
    // Wildcard focus type, so the query is not narrowed to an artist, album or other kind of item.
    extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
    try {
      mine.getTransportControls().playFromSearch(q, extras);
    } catch (RuntimeException e) {
      // Setting proven makes the still-pending timer a no-op, so fallback runs once.
      proven[0] = true;
      mine.unregisterCallback(cb);
      fallback.run();
    }
  }

  // 回退：先随机放手机里的歌，没有就放电台，再把原因告诉页面。
  private void phoneOrRadio(int token, String q, String pkg, String why) {
    // Reports source "local" with the songs shuffled, or "radio" with count 0. A request that
    // asked an app with app_refused copies the query; local_none and no_app pass an empty package,
    // so they copy nothing.
    if (token != gen) return;
    List<String[]> mine = songs(null);
    String source;
    if (!mine.isEmpty()) {
      Collections.shuffle(mine);
      playList(mine, 0, LOCAL);
      source = LOCAL;
    } else {
      radio(FALLBACK_URL, activity.getString(R.string.music_radio_easyfm));
      source = "radio";
    }
    if (!pkg.isEmpty()) copy(q); // 关键词放进剪贴板
    try {
      emit("fallback", new JSONObject()
          .put("why", why)
          .put("source", source)
          .put("count", mine.size())
          .put("permission", canReadSongs())
          .put("app", pkg)
          .put("label", label(pkg))
          .put("query", q)
          .toString());
    } catch (JSONException ignored) {
    }
  }

  /**
   * The clip carries a fixed label with the query as its text.
   */
  private void copy(String q) {
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Sean Morning", q));
  }

  // 打开应用，关键词放进剪贴板。
  void openApp(String target, String q) {
    // With no launch intent for the package it returns before copying or stopping anything.
    String pkg = (target == null || target.isEmpty()) ? QQ : target;
    Intent i = activity.getPackageManager().getLaunchIntentForPackage(pkg);
    if (i == null) return;
    if (q != null && !q.isEmpty()) copy(q);
    stopOwn();                               // 先停掉自己的播放
    try {
      activity.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * A null or empty url or name uses the fallback stream and its label. gen is bumped so in-flight
   * app requests drop out.
   */
  void radio(String url, String name) {
    List<String[]> one = new ArrayList<>();
    one.add(new String[]{
        url == null || url.isEmpty() ? FALLBACK_URL : url,
        name == null || name.isEmpty() ? activity.getString(R.string.music_radio_easyfm) : name});
    gen++;
    dismissed = false;
    playList(one, 0, "radio");
  }

  // ──────────────────────────────────────────────────────────
  // 自己的播放器
  // ──────────────────────────────────────────────────────────

  private void playList(List<String[]> list, int index, String kind) {
    // Drops the browser, pauses a playing app session and stops following it, so the page shows
    // only own playback. playList does not bump gen; callers do or check it.
    disconnectBrowser();
    pauseApp();
    unfollow();
    appShown = false;
    String[] urls = new String[list.size()];
    String[] titles = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      urls[i] = list.get(i)[0];
      titles[i] = list.get(i)[1];
    }
    Intent i = new Intent(activity, MusicService.class)
        .setAction(MusicService.ACTION_PLAY)
        .putExtra("urls", urls)
        .putExtra("titles", titles)
        .putExtra("index", index)
        .putExtra("kind", kind);
    try {
      activity.startForegroundService(i);
    } catch (RuntimeException e) {
      // A failed start reaches the page as an error named by the exception class.
      emit("error", "player: " + e.getClass().getSimpleName());
    }
  }

  private void own(String action) {
    try {
      // Commands for the running service; a failure to deliver is ignored.
      activity.startService(new Intent(activity, MusicService.class).setAction(action));
    } catch (RuntimeException ignored) {
    }
  }

  // 只停自己的播放器。
  private void stopOwn() {
    // Skips the intent when own playback is inactive, so the service is not started only to stop
    // it.
    if (!MusicService.active) return;
    own(MusicService.ACTION_STOP);
  }

  // 暂停正在播放的应用会话，不是停止。
  private void pauseApp() {
    // Without a followed session, the first active session of any app is used; only a PLAYING one
    // is paused.
    MediaController c = followed != null ? followed : sessionOf(null);
    if (c == null) return;
    PlaybackState st = c.getPlaybackState();
    if (st == null || st.getState() != PlaybackState.STATE_PLAYING) return;
    c.getTransportControls().pause();
  }

  void control(String action) {
    String a = action == null ? "" : action;

    // Stop cancels in-flight requests, halts own playback, pauses any app and hides the display;
    // later paused app states stay hidden until that app plays again.
    if ("stop".equals(a)) {
      gen++;
      disconnectBrowser();
      stopOwn();
      pauseApp();
      dismissed = true;
      appShown = false;
      // 立刻告诉页面已经没有在放
      emitNow(new JSONObject());
      return;
    }

    // 自己的放在放，就走自己的。
    if (MusicService.active) {
      // Own playback takes priority. pause and play send a toggle only when its state differs,
      // toggle always flips, and other actions are ignored.
      if ("next".equals(a)) {
        own(MusicService.ACTION_NEXT);
      } else if ("previous".equals(a)) {
        own(MusicService.ACTION_PREVIOUS);
      } else if ((("pause".equals(a) && MusicService.playing)
          || ("play".equals(a) && !MusicService.playing))
          || "toggle".equals(a)) {
        own(MusicService.ACTION_TOGGLE);
      }
      return;
    }

    // 别人的放在放，就走会话；读得到就精确控，读不到才退回媒体键。
    MediaController c = followed != null ? followed : sessionOf(null);
    if (c != null) {
      MediaController.TransportControls t = c.getTransportControls();
      PlaybackState st = c.getPlaybackState();
      boolean playing = st != null && st.getState() == PlaybackState.STATE_PLAYING;
      switch (a) {
        case "pause":
          t.pause();
          break;
        case "play":
          t.play();
          // play is checked again later, and a media key goes out if the session still is not
          // playing.
          nudge(c, true);
          break;
        case "toggle":
          if (playing) t.pause();
          else {
            t.play();
            nudge(c, true);
          }
          break;
        case "next":
          t.skipToNext();
          break;
        case "previous":
          t.skipToPrevious();
          break;
      }
      return;
    }

    // With no readable session, raw media keys go wherever the system routes them; an unknown
    // action sends nothing.
    int code;
    switch (a) {
      case "pause":
        code = KeyEvent.KEYCODE_MEDIA_PAUSE;
        break;
      case "play":
        code = KeyEvent.KEYCODE_MEDIA_PLAY;
        break;
      case "toggle":
        code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        break;
      case "next":
        code = KeyEvent.KEYCODE_MEDIA_NEXT;
        break;
      case "previous":
        code = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        break;
      default:
        return;
    }
    key(code);
  }

  // 1.5 秒后再看一眼，没到要的状态就补发一个媒体键。
  private void nudge(MediaController c, boolean wantPlaying) {
    // The controller is captured, so the check reads the same session even if another has been
    // followed by then.
    main.postDelayed(() -> {
      PlaybackState st = c.getPlaybackState();
      boolean playing = st != null && st.getState() == PlaybackState.STATE_PLAYING;
      if (playing != wantPlaying) key(wantPlaying ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE);
    }, 1500);
  }

  // 通过 AudioManager 派发一次按下和抬起的媒体键。
  private void key(int code) {
    AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    // Down and up share one timestamp, giving a single press.
    long t = SystemClock.uptimeMillis();
    am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
    am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
  }

  /** 是不是有什么在放：自己的播放器，或者系统里有音乐在响。 */
  boolean active() {
    AudioManager am = activity.getSystemService(AudioManager.class);
    // isMusicActive also counts audio from any other app.
    return MusicService.playing || (am != null && am.isMusicActive());
  }

  // ──────────────────────────────────────────────────────────
  // 按住说话时，先把正在放的歌让出来
  // ──────────────────────────────────────────────────────────

  // on=true：按下，拿临时音频焦点。on=false：松手，归还焦点；
  // quiet 为 true 时让音乐保持暂停。
  void hold(boolean on, boolean quiet) {
    AudioManager am = activity.getSystemService(AudioManager.class);
    if (am == null) return;
    if (on) {
      // A second press while holding is ignored, so only one request is ever outstanding.
      if (holdFocus != null) return;
      MusicService.stayPaused = false;
      holdFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .setOnAudioFocusChangeListener(f -> {}, main) // 不关心焦点变化
          .build();
      am.requestAudioFocus(holdFocus);
    } else {
      if (holdFocus == null) return;
      if (quiet) {
        // The flag is set before focus is returned; with own playback inactive, the other app is
        // paused through control first.
        MusicService.stayPaused = true;
        if (!MusicService.active) control("pause");
      }
      am.abandonAudioFocusRequest(holdFocus);
      holdFocus = null;
      // A normal release, or a quiet one while own playback is active, ends here.
      if (!quiet || MusicService.active) return;
      // 归还焦点后别的应用可能自己接着放，稍后再暂停一次。
      main.postDelayed(() -> {
        // holdFocus still null means no new press started within the 800 ms.
        if (holdFocus == null && am.isMusicActive() && !MusicService.active) {
          control("pause");
        }
      }, 800);
    }
  }

  // ──────────────────────────────────────────────────────────
  // 媒体访问
  // ──────────────────────────────────────────────────────────

  private final MediaController.Callback followCb = new MediaController.Callback() {
    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
      nowFromApp();
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
      nowFromApp();
    }

    @Override
    public void onSessionDestroyed() {
      unfollow();
      hideApp();
    }
  };

  /**
   * The same session token only redraws; otherwise the callback moves to the new controller,
   * keeping one registration.
   */
  private void follow(MediaController c) {
    if (followed != null && followed.getSessionToken().equals(c.getSessionToken())) {
      nowFromApp();
      return;
    }
    unfollow();
    followed = c;
    c.registerCallback(followCb, main);
    nowFromApp();
  }

  private void unfollow() {
    if (followed == null) return;
    followed.unregisterCallback(followCb);
    followed = null;
  }

  private void hideApp() {
    // No-op while own playback is active, since its "now" messages own the display.
    if (!appShown || MusicService.active) return;
    appShown = false;
    emitNow(new JSONObject());
  }

  /**
   * Example: paused 5 minutes after the last PLAYING, it still shows with playing false; at 10
   * minutes, after stop, or in any state other than paused, it is hidden.
   */
  private void nowFromApp() {
    if (followed == null || MusicService.active) return;
    MediaMetadata md = followed.getMetadata();
    PlaybackState st = followed.getPlaybackState();
    boolean playing = st != null && st.getState() == PlaybackState.STATE_PLAYING;
    if (playing) {
      appPlayedAt = SystemClock.elapsedRealtime();
      dismissed = false;
    }

    // 没在放时，只有暂停不到 SHOW_PAUSED_MS 且没被关掉才继续显示。
    if (!playing && (dismissed || appPlayedAt <= 0
        || SystemClock.elapsedRealtime() - appPlayedAt >= SHOW_PAUSED_MS
        || st == null || st.getState() != PlaybackState.STATE_PAUSED)) {
      hideApp();
      return;
    }

    try {
      appShown = true;
      emitNow(new JSONObject()
          .put("source", "app")
          .put("app", label(followed.getPackageName()))
          .put("title", md == null || md.getString(MediaMetadata.METADATA_KEY_TITLE) == null ? ""
              : md.getString(MediaMetadata.METADATA_KEY_TITLE))
          .put("artist", md == null || md.getString(MediaMetadata.METADATA_KEY_ARTIST) == null ? ""
              : md.getString(MediaMetadata.METADATA_KEY_ARTIST))
          .put("playing", playing)
          .put("active", true));
    } catch (JSONException ignored) {
    }
  }

  // 重新推一遍当前状态。
  void refresh() {
    // Retries session watching, which stays unregistered until notification access is granted.
    if (sessionsListener == null) watchSessions();
    if (MusicService.active && MusicService.listener != null) {
      // Own state is replayed through the same listener, which posts it as a "now" message.
      MusicService.listener.onState(MusicService.title, MusicService.playing, true, null);
    } else {
      nowFromApp();
    }
  }

  private void disconnectBrowser() {
    if (browser == null) return;
    try {
      browser.disconnect();
    } catch (RuntimeException ignored) {
    }
    browser = null;
  }

  /**
   * Follows the first controller of each changed active list and of the list present now; without
   * access nothing is registered and refresh retries.
   */
  private void watchSessions() {
    if (!access()) return;
    try {
      MediaSessionManager msm = activity.getSystemService(MediaSessionManager.class);
      sessionsListener = list -> {
        if (list != null && !list.isEmpty()) follow(list.get(0));
      };
      msm.addOnActiveSessionsChangedListener(sessionsListener, accessComponent(), main);
      List<MediaController> now = msm.getActiveSessions(accessComponent());
      if (!now.isEmpty()) follow(now.get(0));
    } catch (RuntimeException ignored) {
    }
  }

  void destroy() {
    // A non-quiet release just returns focus if a hold is still open.
    hold(false, false); // 归还还拿着的焦点
    unfollow();
    disconnectBrowser();
    if (sessionsListener != null) {
      try {
        activity.getSystemService(MediaSessionManager.class)
            .removeOnActiveSessionsChangedListener(sessionsListener);
      } catch (RuntimeException ignored) {
      }
    }
    // Cleared so MusicService reports no longer post into this instance.
    MusicService.listener = null;
  }

  private void emitNow(JSONObject d) {
    emit("now", d.toString());
  }

  private void emit(String type, String data) {
    if (web == null) return;
    // Both arguments are quoted with JSONObject.quote, so JSON payloads arrive as strings; the
    // call does nothing when the page has no music hook.
    web.evaluateJavascript(
        "window.__seanNative&&__seanNative.music&&__seanNative.music("
            + JSONObject.quote(type) + "," + JSONObject.quote(data == null ? "" : data) + ")",
        null);
  }
}
