/*
 * Hosts a locally served web hub in a WebView and lets its page drive native voice, music,
 * microphone, speaker, phone, file-saving and audio-routing helpers through a JavaScript bridge
 * named SeanNative. onCreate installs a crash handler and starts the hub on a background executor.
 * Only when the hub's URL comes back does openHub build the WebView and the helpers; until then,
 * or after a failure, showStatus shows a plain screen with a retry button. Call state (callActive,
 * commsMode) and echo state (echoComm, echoHybrid) together decide the audio mode, the
 * communication device and which stream the volume keys control, and each path checks the other's
 * flags before resetting the mode. Activity and permission results are routed back to whichever
 * file chooser, WebView permission request or helper is waiting.
 */
package com.talmetec.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the WebView and every helper object; openHub creates them all again each time
 * the hub is mounted.
 */
public class MainActivity extends Activity {
    /**
     * Request codes. REQ_MIC resolves pendingRequest, REQ_FILES and REQ_CAMERA resolve
     * pendingFiles, and a REQ_OTHER result only goes through the shared checks in
     * onRequestPermissionsResult.
     */
    private static final int REQ_MIC = 1, REQ_OTHER = 2, REQ_FILES = 3, REQ_CAMERA = 4;
    // Call state set from the bridge (always on the UI thread).
    private boolean commsMode = false, callActive = false;
    // Echo-cancelled comm route for capture and TTS; read from several threads.
    private volatile boolean echoComm = false;
    // Hybrid: comm route is up, but voice output and volume keys stay on the music stream.
    private volatile boolean echoHybrid = false;
    /**
     * Call-stream volume captured on entering comm echo mode; -1 means nothing is saved, so
     * leaving echo mode restores it at most once.
     */
    private int savedCallVolume = -1;
    /**
     * Null until openHub runs and again after showStatus, which is why every bridge method
     * null-checks web and voice.
     */
    private WebView web;
    private NativeVoice voice;
    private NativeMusic music;
    private NativePhone phone;
    private NativeMic mic;
    private NativeSpeaker speaker;
    private AudioManager audio;
    // host the hub is served from
    private String hubHost = LocalHub.host();
    /**
     * WebView mic request parked while the runtime RECORD_AUDIO dialog is open; it is granted or
     * denied in onRequestPermissionsResult and then cleared.
     */
    private PermissionRequest pendingRequest;
    /**
     * Callback of the page's open file chooser. It must be answered exactly once, with URIs or
     * null, whether the picker or the camera handled it.
     */
    private ValueCallback<Uri[]> pendingFiles;
    private Uri cameraOut;   // MediaStore placeholder the camera writes its shot into
    // Insets in dp, pushed into the page's CSS variables (API 35+).
    private int safeTop = 0, safeBottom = 0;
    // One worker for the hub start, keeping it off the UI thread.
    private static final ExecutorService STARTER = Executors.newSingleThreadExecutor();

    // Every fatal crash is appended to crash.log with a timestamp, shown briefly,
    // and then the process is killed.
    @Override protected void onCreate(Bundle b) {
        // The crash handler below replaces the process-wide default, so it also catches crashes on
        // helper and bridge threads.
        super.onCreate(b);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        final Context appCtx = getApplicationContext();
        // Runs on the crashing thread. Each step has its own catch so that a failing log write or
        // toast still ends in the process kill.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                // Appends to crash.log in the app's external files directory, so earlier crashes
                // are kept.
                File log = new File(getExternalFilesDir(null), "crash.log");
                PrintWriter pw = new PrintWriter(new FileWriter(log, true));
                pw.println("=== " + new Date() + " ===");
                e.printStackTrace(pw); pw.println(); pw.close();
                Log.e("TalmeTec", "FATAL", e);
            } catch (Throwable ignored) {}
            try {
                // Uses the application context captured before the handler ran; the 2500 ms sleep
                // keeps the toast up briefly before the process dies.
                Toast.makeText(appCtx, "崩溃: " +
                    e.getClass().getSimpleName() + " - " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
                Thread.sleep(2500);
            } catch (Throwable ignored) {}
            // System.exit runs only if the kill did not already end the process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        });
        // Volume keys control the music stream by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Puts the waking-up status screen up at once, so the activity has content while the hub
        // starts.
        startHub();
        TickJob.schedule(this);
        // The launch intent is handled before any WebView exists, so handleIntent falls back to a
        // NativePhone without a WebView.
        handleIntent(getIntent());
    }

    /** Start the local hub off the UI thread, then load it. Retry-safe. */
    private void startHub() {
        // showStatus also tears down any existing WebView and voice helper, so a retry starts from
        // a blank state.
        showStatus(getString(R.string.waking_up), false);
        // LocalHub.start runs off the UI thread. Its URL, or its failure text, is posted back with
        // runOnUiThread because both openHub and showStatus build views.
        STARTER.execute(() -> {
            try {
                String url = LocalHub.start(this);
                // Skips mounting if the activity finished while the hub was starting, so no
                // WebView is created for a dead activity.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) openHub(url); });
            } catch (Throwable t) {
                Log.e("TalmeTec", "hub start failed", t);
                runOnUiThread(() -> showStatus(
                    getString(R.string.start_failed) + "\n\n" + t, true));
            }
        });
    }

    /** Replace any hub content with a plain status screen. */
    private void showStatus(String msg, boolean failed) {
        // Helpers other than voice keep their references; openHub replaces them on the next
        // successful mount.
        if (voice != null) { voice.destroy(); voice = null; }   // before the WebView dies
        if (web != null) { web.destroy(); web = null; }
        // 24 dp in pixels, e.g. a density of 2.75 gives 66 px of padding; the subtitle uses half
        // of that above and below.
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(android.view.Gravity.CENTER);
        col.setPadding(p, p, p, p);
        col.setBackgroundColor(Color.parseColor("#130E16"));
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(Color.parseColor("#F8EAF1"));
        title.setTextSize(24);
        title.setGravity(android.view.Gravity.CENTER);
        col.addView(title);
        TextView sub = new TextView(this);
        sub.setText(msg);
        sub.setTextColor(Color.parseColor(failed ? "#FFB4AC" : "#CBB7C6"));
        sub.setTextSize(14);
        sub.setGravity(android.view.Gravity.CENTER);
        sub.setPadding(0, p / 2, 0, p / 2);
        col.addView(sub);
        if (failed) {
            Button retry = new Button(this);
            retry.setText(R.string.retry);
            // Retrying goes back through startHub, which first swaps this screen for the waking-up
            // status.
            retry.setOnClickListener(v -> startHub());
            col.addView(retry, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        setContentView(col);
    }

    /** Mount the WebView onto the hub and load it. Main thread only. */
    private void openHub(String url) {
        // Must run on the main thread because it creates and attaches views.
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#17121C"));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Let the page start audio without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Follow the system font scale, clamped to 85%..130%.
        float fs = Math.max(0.85f, Math.min(1.3f, getResources().getConfiguration().fontScale));
        s.setTextZoom(Math.round(fs * 100));

        // Bridge methods are called on a WebView background thread, which is why most of them post
        // their work to the UI thread.
        web.addJavascriptInterface(new Bridge(), "SeanNative");
        // Each helper is bound to this WebView so it can call back into the page; voice must be
        // destroyed before the WebView is.
        voice = new NativeVoice(this, web);
        music = new NativeMusic(this, web);
        phone = new NativePhone(this, web);
        mic = new NativeMic(this, web);
        speaker = new NativeSpeaker(web);
        // Report audio device changes to the page.
        audio.registerAudioDeviceCallback(deviceWatch, null);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                // Permission requests may arrive off the UI thread; handlePermission and the
                // runtime dialog it may open need the UI thread.
                runOnUiThread(() -> handlePermission(req));
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // A chooser that was never answered is closed with null before the new callback
                // replaces it.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = cb;
                // A capture request goes straight to the camera; otherwise (or if
                // that fails) the usual picker is shown.
                if (p.isCaptureEnabled() && Build.VERSION.SDK_INT >= 29 && openCamera())
                    return true;
                Intent i = p.createIntent();
                // createIntent does not itself ask for multiple selection, so the extra is added
                // when the page asked for multiple files.
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(i, REQ_FILES);
                    return true;
                } catch (RuntimeException e) {
                    pendingFiles = null;
                    cb.onReceiveValue(null);
                    return false;
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // A URL with no host gives a null host, which never matches, so it is handed to
                // another app like any external link.
                if (hubHost.equalsIgnoreCase(u.getHost())) return false;      // stay in-app
                // A link that no installed app handles is dropped.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }      // external -> other app
                catch (ActivityNotFoundException ignored) {}
                return true;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a failed main frame drops us to the status screen; a failed
                // sub-resource must not.
                if (req.isForMainFrame()) runOnUiThread(() -> showStatus(getString(R.string.load_failed), true));
            }
            // A new page load loses the CSS variables, so push them again.
            @Override public void onPageFinished(WebView v, String u) { pushInsets(); }
        });

        // Take the window insets ourselves: pad for the IME, hand the bars to the page.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#130E16"));
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The insets are returned unchanged so that child views still receive them.
        root.setOnApplyWindowInsetsListener((v, insets) -> { applyInsets(v, insets); return insets; });
        setContentView(root);
        // Loading starts only after the content view is set, so the first onPageFinished already
        // has a WebView for pushInsets.
        web.loadUrl(url);
    }

    /** Turn real insets into IME padding + CSS vars. Must hand the insets back. */
    private void applyInsets(View v, WindowInsets insets) {
        // Below API 35 no padding is applied and the CSS variables are never written.
        if (Build.VERSION.SDK_INT < 35) return;
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        float dp = getResources().getDisplayMetrics().density;

        // With a 48 px navigation bar and a 900 px keyboard, keyboardUp is true; with the keyboard
        // hidden, ime.bottom is 0 and it is false.
        boolean keyboardUp = ime.bottom > bars.bottom;
        // Keyboard open: pad by the IME height so the page shrinks above it.
        v.setPadding(0, 0, 0, keyboardUp ? ime.bottom : 0);

        // Pixels are converted to dp and written as CSS px, e.g. a top inset of 126 px at density
        // 3 becomes 42px.
        safeTop = Math.round(bars.top / dp);
        safeBottom = keyboardUp ? 0 : Math.round(bars.bottom / dp);   // no double-count over IME
        pushInsets();
    }

    /** Write the px insets into the page's CSS vars. */
    private void pushInsets() {
        // Called from applyInsets and from onPageFinished; without a WebView the values stay in
        // the fields until the next push.
        if (web == null || Build.VERSION.SDK_INT < 35) return;
        // Writes --safe-t and --safe-b on the root element's inline style, so a page stylesheet
        // reading these variables picks them up.
        web.evaluateJavascript(
            "(function(s){s.setProperty('--safe-t','" + safeTop + "px');"
            + "s.setProperty('--safe-b','" + safeBottom + "px')})"
            + "(document.documentElement.style)", null);
    }

    private void handlePermission(PermissionRequest req) {
        // Only the hub, only mic capture — never grant anything else to the web.
        Uri origin = req.getOrigin();
        // A null origin or any other host fails this check and the request is denied below.
        boolean hubOrigin = origin != null && hubHost.equalsIgnoreCase(origin.getHost());
        // Only checks that audio capture is among the requested resources; anything else in the
        // same request is dropped by the grant below.
        boolean wantsAudio = Arrays.asList(req.getResources())
            .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        if (!hubOrigin || !wantsAudio) { req.deny(); return; }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Grants audio capture alone, so a request for audio and video gets audio only.
            req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            // Parked until onRequestPermissionsResult with REQ_MIC answers it.
            pendingRequest = req;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }
    }

    /** MediaStore-backed camera capture: the camera app writes the shot into a
     *  new entry under Pictures/Sean Morning, which is then handed to the page. */
    private boolean openCamera() {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME,
                "TalmeTec_" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Sean Morning");
            // Creates an empty image entry first. A null URI means the store refused it, and the
            // caller then shows the normal picker.
            Uri out = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (out == null) return false;
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, out)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Stored before launching, so onActivityResult can either hand the shot to the page or
            // delete the empty entry.
            cameraOut = out;
            startActivityForResult(cam, REQ_CAMERA);
            return true;
        } catch (RuntimeException e) { dropCameraOut(); return false; }
    }

    /** Delete the placeholder a failed or cancelled shot left behind. */
    private void dropCameraOut() {
        if (cameraOut != null) {
            // Delete failures are ignored; cameraOut is cleared either way so the entry is never
            // touched twice.
            try { getContentResolver().delete(cameraOut, null, null); } catch (RuntimeException ignored) {}
            cameraOut = null;
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Camera results are handled only while a chooser is waiting, and always end with the
        // callback answered and cleared.
        if (req == REQ_CAMERA && pendingFiles != null) {
            Uri shot = cameraOut;
            if (res == RESULT_OK && shot != null) {
                pendingFiles.onReceiveValue(new Uri[]{shot});
                // The entry becomes the user's photo, so the reference is dropped without deleting
                // it.
                cameraOut = null;   // the shot is kept
            } else {
                pendingFiles.onReceiveValue(null);
                dropCameraOut();
            }
            pendingFiles = null;
            return;
        }
        // From here on the result is from the document picker; other request codes and a missing
        // callback are ignored.
        if (req != REQ_FILES || pendingFiles == null) return;
        Uri[] out = null;
        if (res == RESULT_OK && data != null) {
            // Multi-select results arrive as ClipData; a single pick arrives in getData. With
            // neither, out stays null.
            if (data.getClipData() != null) {
                ClipData cd = data.getClipData();
                out = new Uri[cd.getItemCount()];
                for (int i = 0; i < out.length; i++) out[i] = cd.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                out = new Uri[]{data.getData()};
            }
        }
        // A null array tells the WebView the pick was cancelled, so the page's input is left
        // empty.
        pendingFiles.onReceiveValue(out);
        pendingFiles = null;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only the first result is checked, and an empty result array counts as not granted.
        boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // These codes belong to the phone, music and voice helpers.
        if (code == NativePhone.REQ_CALENDAR && phone != null) phone.onCalendarPermission();
        if (code == NativeMusic.REQ_AUDIO && music != null) music.onPermissionResult(ok);
        // The voice helper is also told whether the result array came back empty, separately from
        // the grant.
        if (code == NativeVoice.REQ_MIC && voice != null) voice.onPermissionResult(ok, results.length == 0);
        // A fresh mic grant lets the call service start.
        if ((code == NativeVoice.REQ_MIC || code == REQ_MIC) && ok) startCallService();
        // Settles the parked WebView request to match the user's answer; clearing it keeps a later
        // REQ_MIC result from answering it twice.
        if (code == REQ_MIC) {
            if (pendingRequest != null) {
                if (ok) pendingRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else pendingRequest.deny();
                pendingRequest = null;
            }
        }
    }

    /** JSON array of the device type names for the given direction, each once. */
    String devices(int flags) {
        // Builds the JSON text by hand. A name is skipped if its quoted form is already in the
        // builder, so types A, B, A give ["A","B"].
        StringBuilder sb = new StringBuilder("[");
        for (AudioDeviceInfo d : audio.getDevices(flags)) {
            String name = NativeMic.typeName(d.getType());
            if (sb.indexOf("\"" + name + "\"") >= 0) continue;
            // The builder starts as "[" with length 1, so a comma goes before every element except
            // the first.
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(name).append('"');
        }
        return sb.append(']').toString();
    }

    // ── bridge (called from the page's JS via SeanNative) ──────────────────
    private class Bridge {
        /**
         * Always true and false; makeVideo always returns false whatever key it gets.
         */
        @JavascriptInterface public boolean isApp()    { return true; }
        @JavascriptInterface public boolean isFamily() { return false; }
        @JavascriptInterface public boolean makeVideo(String key) { return false; }
        // two-way call → comm routing; listening only → no routing
        @JavascriptInterface public void callStarted()   { runOnUiThread(() -> startCall(true)); }
        @JavascriptInterface public void callEnded()     { runOnUiThread(() -> endCall()); }
        @JavascriptInterface public void listenCallStarted() { runOnUiThread(() -> startCall(false)); }
        @JavascriptInterface public void listenCallEnded()   { runOnUiThread(() -> endCall()); }

        @JavascriptInterface public void recStart(int r, String lang, boolean interim) {
            // Null strings from the page are replaced by "" before reaching the voice helper; the
            // call is dropped if voice is gone.
            runOnUiThread(() -> { if (voice != null) voice.recStart(r, lang == null ? "" : lang, interim); });
        }
        @JavascriptInterface public void recStop(int r)  { runOnUiThread(() -> { if (voice != null) voice.recStop(r); }); }
        @JavascriptInterface public void recAbort(int r) { runOnUiThread(() -> { if (voice != null) voice.recAbort(r); }); }
        @JavascriptInterface public void ttsSpeak(int u, String text, String lang, float rate, float pitch, String name) {
            runOnUiThread(() -> {
                if (voice != null) voice.speak(u, text == null ? "" : text, lang == null ? "" : lang, rate, pitch, name == null ? "" : name);
            });
        }
        @JavascriptInterface public void ttsCancel() { runOnUiThread(() -> { if (voice != null) voice.cancelSpeech(); }); }
        /**
         * These run directly on the bridge thread and return "[]" or "{}" when no voice helper
         * exists.
         */
        @JavascriptInterface public String ttsVoices() { return voice == null ? "[]" : voice.voices(); }
        @JavascriptInterface public String speechInfo() { return voice == null ? "{}" : voice.info(); }
        @JavascriptInterface public void musicPlay(String keyword, String target) {
            runOnUiThread(() -> { if (music != null) music.play(keyword, target); });
        }
        @JavascriptInterface public void musicControl(String a) { runOnUiThread(() -> { if (music != null) music.control(a); }); }
        @JavascriptInterface public String musicApps() { return music == null ? "[]" : music.apps(); }
        @JavascriptInterface public void musicRadio(String url, String title) {
            runOnUiThread(() -> { if (music != null) music.radio(url, title); });
        }
        @JavascriptInterface public void musicOpenApp(String pkg, String query) {
            runOnUiThread(() -> { if (music != null) music.openApp(pkg, query); });
        }
        @JavascriptInterface public boolean musicAccess() { return music != null && music.access(); }
        @JavascriptInterface public void musicOpenAccess() {
            runOnUiThread(() -> { if (music != null) music.openAccess(); });
        }
        /**
         * The mic calls run synchronously on the bridge thread so that their results return
         * straight to the page.
         */
        @JavascriptInterface public boolean micReady() { return mic != null && mic.ready(); }
        @JavascriptInterface public boolean micStart(int index, boolean commSpeaker) {
            return mic != null && mic.start(index, commSpeaker);
        }
        @JavascriptInterface public void micStop(int index) { if (mic != null) mic.stop(index); }
        @JavascriptInterface public String micInfo() {
            // base must be a JSON object ending in '}'. The splice below drops that brace and
            // appends fields, e.g. {"source":"none"} becomes
            // {"source":"none","mode":"normal",...}.
            String base = mic != null ? mic.info() : "{\"source\":\"none\"}";
            int am = audio.getMode();
            // Modes other than these three are reported as their numeric value, still inside
            // quotes.
            String mode = am == AudioManager.MODE_NORMAL ? "normal"
                : am == AudioManager.MODE_IN_CALL ? "in_call"
                : am == AudioManager.MODE_IN_COMMUNICATION ? "in_communication"
                : String.valueOf(am);
            // recMode and headset here are the Bridge's own methods; devices, hasHeadsetMic,
            // commDevice and echoModeName belong to the activity.
            return base.substring(0, base.length() - 1)   // splice the audio state in
                + ",\"mode\":\"" + mode + "\""
                + ",\"speaker_on\":" + audio.isSpeakerphoneOn()
                + ",\"headset\":" + headset()
                + ",\"outputs\":" + devices(AudioManager.GET_DEVICES_OUTPUTS)
                + ",\"inputs\":" + devices(AudioManager.GET_DEVICES_INPUTS)
                + ",\"rec_mode\":\"" + recMode() + "\""
                + ",\"headset_mic\":" + hasHeadsetMic()
                + ",\"comm_device\":\"" + commDevice() + "\""
                + ",\"music_volume\":" + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + ",\"call_volume\":" + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                + ",\"echo_mode\":\"" + echoModeName() + "\"}";
        }
        /** Is a wired, USB or Bluetooth headset among the outputs? */
        @JavascriptInterface public boolean headset() {
            // Checks outputs, so A2DP headphones without a microphone count here, unlike
            // hasHeadsetMic.
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
            }
            return false;
        }
        /** Volume of the stream the volume keys currently control. */
        @JavascriptInterface public String mediaVolume() {
            // Follows volumeStream, so in full comm mode this reports the voice-call stream and
            // "call" is true.
            int stream = volumeStream();
            return "{\"cur\":" + audio.getStreamVolume(stream)
                + ",\"max\":" + audio.getStreamMaxVolume(stream)
                + ",\"call\":" + (echoComm && !echoHybrid) + "}";
        }
        @JavascriptInterface public void volumeStep(int dir) {
            // Only the sign of dir matters: any positive value raises one step, and zero or
            // negative lowers one.
            runOnUiThread(() -> audio.adjustStreamVolume(volumeStream(),
                dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI));
        }
        @JavascriptInterface public void readingJob(String mode) {
            // A null mode is sent as "off".
            ReadJob.schedule(MainActivity.this, mode == null ? "off" : mode);
        }
        /** Is the app exempt from battery optimizations? */
        @JavascriptInterface public boolean batteryUnrestricted() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        /** Which permissions and access the app currently holds. */
        @JavascriptInterface public String permissions() {
            try {
                // Calendar access counts only when both read and write are granted.
                boolean cal = checkSelfPermission(Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
                // Notifications count as granted below API 33, where the app does not request them
                // at runtime. A JSONException falls back to "{}".
                return new JSONObject()
                    .put("mic", checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED)
                    .put("notifications", Build.VERSION.SDK_INT < 33
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
                    .put("calendar", cal)
                    .put("music", music != null && music.access())
                    .put("battery", batteryUnrestricted()).toString();
            } catch (JSONException e) { return "{}"; }
        }
        /** Open this app's own details screen in Settings. */
        @JavascriptInterface public void openBatterySettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public void shareText(String title, String text) {
            // A null text shares nothing; a null title becomes an empty subject and chooser title.
            if (text == null) return;
            runOnUiThread(() -> {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, title == null ? "" : title)
                        .putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(send,
                        title == null ? "" : title));
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public void ttsVolume(float x) {
            // Runs on the bridge thread rather than being posted.
            if (voice != null) voice.setVolume(x);
        }
        @JavascriptInterface public boolean speakerPlay(int id, String url, float vol) {
            // The volume is clamped to 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0. A null URL
            // returns false without touching the player.
            return speaker != null && url != null
                && speaker.play(id, url, Math.max(0, Math.min(1, vol)));
        }
        @JavascriptInterface public void speakerStop(int id) {
            if (speaker != null) speaker.stop(id);
        }
        @JavascriptInterface public void speakerVolume(int id, float vol) {
            if (speaker != null) speaker.setVolume(id, Math.max(0, Math.min(1, vol)));
        }
        @JavascriptInterface public void speakerEq(int preset) {
            if (speaker != null) speaker.setEq(preset);
        }
        /** Step the volume: our own player's level while it plays (unless raising
         *  it at full), otherwise the system music stream. */
        @JavascriptInterface public String musicVolume(int dir) {
            String how;
            // The app's own player is used when it is active and either lowering or below about
            // full level; raising at full falls to the system stream.
            boolean own = MusicService.active;
            float now = MusicService.level(MainActivity.this);
            if (own && (dir < 0 || now < 0.999f)) {
                // Each step scales the level by 0.75 down or 4/3 up, e.g. 0.5 with dir 2 gives
                // about 0.889, and with dir -1 gives 0.375. dir 0 leaves it unchanged.
                now = MusicService.setLevel(MainActivity.this,
                    (float) (now * Math.pow(dir < 0 ? 0.75 : 4.0 / 3, Math.abs(dir))));
                how = "player";
            } else {
                // One runnable for the burst; only the last step shows the volume UI.
                int n = Math.max(1, Math.abs(dir));
                runOnUiThread(() -> {
                    for (int i = 0; i < n; i++)
                        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                            i == n - 1 ? AudioManager.FLAG_SHOW_UI : 0);
                });
                how = "system";
            }
            // level is rounded to two decimals, e.g. 0.8888 gives 0.89. On the system path it is
            // the player level read before the step, and max is always the music stream's maximum.
            return "{\"how\":\"" + how + "\",\"own\":" + own + ",\"level\":"
                + (Math.round(now * 100) / 100f)
                + ",\"max\":" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "}";
        }
        /** Set the echo mode: 'normal' / 'comm' / 'hybrid'. Returns the mode
         *  actually in effect. */
        @JavascriptInterface public String echoMode(String want) {
            // A null request means normal, which leaves echo mode if it was on.
            return setEchoMode(want == null ? "normal" : want);
        }
        @JavascriptInterface public String echoModeNow() {
            return echoModeName();
        }
        /** Persist (non-null) or read (null) the page's echo-mode preference. */
        @JavascriptInterface public String echoPref(String want) {
            // Stored in this activity's private preferences under echo_pref; "" means never set.
            if (want == null)
                return getPreferences(MODE_PRIVATE).getString("echo_pref", "");
            getPreferences(MODE_PRIVATE).edit().putString("echo_pref", want).apply();
            return want;
        }
        @JavascriptInterface public String echoPrefNow() {
            return getPreferences(MODE_PRIVATE).getString("echo_pref", "");
        }
        @JavascriptInterface public boolean headsetMic() { return hasHeadsetMic(); }
        /** Save markdown text to Downloads/Sean Morning. */
        @JavascriptInterface public boolean saveDownload(String name, String text) {
            // MediaStore.Downloads needs API 29; below it, or with a null name or text, nothing is
            // written.
            if (Build.VERSION.SDK_INT < 29 || name == null || text == null) return false;
            try {
                // Runs of path separators, reserved characters and newlines become one space, e.g.
                // "a/b:c.md" becomes "a b c.md".
                String clean = name.replaceAll("[\\\\/:*?\"<>|\\n]+", " ").trim();
                ContentValues cv = new ContentValues();
                // A name that cleans down to nothing is saved as the default markdown name.
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, clean.isEmpty() ? "Sean Morning.md" : clean);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "text/markdown");
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sean Morning");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A refused insert or an unopenable stream returns false; try-with-resources
                // closes the stream even when the write throws.
                if (uri == null) return false;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return false;
                    os.write(text.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            } catch (Exception e) { return false; }
        }
        /** Save text with the given mime type (text/plain if missing or malformed). */
        @JavascriptInterface public boolean saveDownloadAs(String name, String mime, String text) {
            if (Build.VERSION.SDK_INT < 29 || name == null || text == null) return false;
            try {
                // The mime must be lowercase type/subtype, e.g. "text/csv" passes, while
                // "Text/CSV" or "text/csv; charset=utf-8" becomes text/plain.
                if (mime == null || !mime.matches("^[a-z]+/[a-z0-9.+-]+$")) mime = "text/plain";
                String clean = name.replaceAll("[\\\\/:*?\"<>|\\n]+", " ").trim();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, clean.isEmpty() ? "Sean Morning.txt" : clean);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sean Morning");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return false;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return false;
                    os.write(text.getBytes(StandardCharsets.UTF_8));
                }
                return true;
            } catch (Exception e) { return false; }
        }
        /** Save base64 data; only document and text types are accepted. */
        @JavascriptInterface public boolean saveDownloadBase64(String name, String mime, String data) {
            // Only the four listed types pass; anything else, or any null argument, returns false
            // before decoding.
            if (Build.VERSION.SDK_INT < 29 || name == null || data == null || mime == null
                || !mime.matches("^(application/vnd\\.openxmlformats-officedocument\\.wordprocessingml\\.document|text/html|text/markdown|text/plain)$"))
                return false;
            try {
                // Malformed base64 makes decode throw, which the catch turns into false before any
                // entry is created.
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                String clean = name.replaceAll("[\\\\/:*?\"<>|\\n]+", " ").trim();
                ContentValues cv = new ContentValues();
                // This fallback has no extension, because the bytes may be any of the accepted
                // types.
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, clean.isEmpty() ? "Sean Morning" : clean);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sean Morning");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return false;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return false;
                    os.write(bytes);
                }
                return true;
            } catch (Exception e) { return false; }
        }
        /** Save a PNG/JPEG data URL as an image; returns its content URI or "". */
        @JavascriptInterface public String saveMedia(String name, String mime, String dataUrl, String note) {
            // Only PNG and JPEG are accepted; any failure returns "".
            if (dataUrl == null || mime == null || !mime.matches("^(image/png|image/jpeg)$")) return "";
            try {
                // The data after the first comma is decoded. Without a comma, indexOf gives -1, so
                // the whole string is decoded as base64.
                byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
                // SocialVideo.insert's returned URI is converted to a string for the page.
                return SocialVideo.insert(MainActivity.this, name, mime, "image",
                    new ByteArrayInputStream(bytes)).toString();
            } catch (Exception e) { return ""; }
        }
        /** Copy one of our own audio/video files into the media store. */
        @JavascriptInterface public String saveMediaFile(String path, String name, String mime, String note) {
            // The path must pass SocialVideo.ours and the mime must be one of three audio or video
            // types; otherwise "" is returned without opening the file.
            if (path == null || mime == null || !SocialVideo.ours(MainActivity.this, path)
                || !mime.matches("^(audio/mpeg|audio/wav|video/mp4)$")) return "";
            try (InputStream in = new FileInputStream(path)) {
                // The media category comes from the mime prefix: video/mp4 goes in as video and
                // the audio types as audio.
                return SocialVideo.insert(MainActivity.this, name, mime,
                    mime.startsWith("video") ? "video" : "audio", in).toString();
            } catch (Exception e) { return ""; }
        }
        /** Share up to 18 content://media URIs (given as a JSON array). */
        @JavascriptInterface public void shareMedia(String urisJson, String mime, String text) {
            // The mime must be an image, video or audio type, wildcard subtypes included;
            // otherwise the call does nothing.
            if (urisJson == null || mime == null || !mime.matches("^(image|video|audio)/[a-z0-9.+*-]+$")) return;
            runOnUiThread(() -> {
                try {
                    JSONArray arr = new JSONArray(urisJson);
                    ArrayList<Uri> list = new ArrayList<>();
                    for (int i = 0; i < arr.length() && i < 18; i++) {
                        Uri u = Uri.parse(arr.getString(i));
                        if ("content".equals(u.getScheme()) && "media".equals(u.getAuthority())) list.add(u);
                    }
                    if (list.isEmpty()) return;
                    // One URI uses ACTION_SEND and several use ACTION_SEND_MULTIPLE, both carrying
                    // EXTRA_STREAM.
                    Intent send = list.size() == 1
                        ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, list.get(0))
                        : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                    send.setType(mime);
                    if (text != null && !text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
                    // Every URI is also put in ClipData, so the read grant flag applies to each
                    // one and not only to the first.
                    ClipData clip = ClipData.newRawUri("", list.get(0));
                    for (int i = 1; i < list.size(); i++) clip.addItem(new ClipData.Item(list.get(i)));
                    send.setClipData(clip);
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, null));
                } catch (Exception ignored) {}
            });
        }
        /**
         * These run on the bridge thread and go straight to SocialVideo's static methods.
         */
        @JavascriptInterface public String videoStatus() { return SocialVideo.status(); }
        @JavascriptInterface public void videoStop() { SocialVideo.stop(); }
        @JavascriptInterface public boolean clockAlarm(int hour, int minute, String label, String days) {
            // Clock calls run synchronously on the bridge thread and return false when no phone
            // helper exists.
            return phone != null && phone.alarm(hour, minute, label, days);
        }
        @JavascriptInterface public boolean clockTimer(int seconds, String label) {
            return phone != null && phone.timer(seconds, label);
        }
        @JavascriptInterface public boolean clockDismiss(int hour, int minute) {
            return phone != null && phone.dismissAlarm(hour, minute);
        }
        @JavascriptInterface public boolean clockShow() {
            return phone != null && phone.showAlarms();
        }
        @JavascriptInterface public String calendarAccess() {
            return phone == null ? "{}" : phone.calendarAccess();
        }
        @JavascriptInterface public void calendarAsk() {
            runOnUiThread(() -> { if (phone != null) phone.calendarAsk(); });
        }
        /** Open the sync settings, or the main settings if that fails. */
        @JavascriptInterface public void openSyncSettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
                } catch (Exception e) {
                    // Falls back to the main Settings screen; a second failure is ignored.
                    try { startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception ignored) {}
                }
            });
        }
        /**
         * Static, so it works even if the phone helper was never created.
         */
        @JavascriptInterface public String takeShare() { return NativePhone.takeShare(); }
        @JavascriptInterface public void musicPhone() {
            runOnUiThread(() -> { if (music != null) music.playPhone(); });
        }
        @JavascriptInterface public String musicLocalInfo() {
            return music == null ? "{}" : music.localInfo();
        }
        @JavascriptInterface public void musicAskSongs() {
            runOnUiThread(() -> { if (music != null) music.askSongs(); });
        }
        @JavascriptInterface public boolean musicActive() {
            return music != null && music.active();
        }
        @JavascriptInterface public void musicHold(boolean on, boolean transportToo) {
            runOnUiThread(() -> { if (music != null) music.hold(on, transportToo); });
        }
        @JavascriptInterface public void recFallback() {
            runOnUiThread(() -> { if (voice != null) voice.recFallback(); });
        }
        @JavascriptInterface public String recMode() {
            // Reports "native" when there is no voice helper.
            return voice == null ? "native" : voice.recMode();
        }
        @JavascriptInterface public void openAppSettings(String pkg) {
            runOnUiThread(() -> { if (voice != null) voice.openAppSettings(pkg); });
        }
        @JavascriptInterface public void musicRefresh() {
            runOnUiThread(() -> { if (music != null) music.refresh(); });
        }
        @JavascriptInterface public void setRecognizer(String c) {
            runOnUiThread(() -> { if (voice != null) voice.setRecognizer(c); });
        }
        @JavascriptInterface public void installTtsData() {
            runOnUiThread(() -> { if (voice != null) voice.installVoiceData(); });
        }
        @JavascriptInterface public void openTtsSettings() {
            runOnUiThread(() -> { if (voice != null) voice.openSettings(); });
        }
    }

    /** Switch between normal, comm and hybrid echo modes; returns the mode now in effect. */
    synchronized String setEchoMode(String want) {
        boolean comm = "comm".equals(want) || "hybrid".equals(want);
        boolean hybrid = "hybrid".equals(want);
        // Asking for the current mode returns at once, so repeated calls never save or restore
        // volumes twice.
        if (comm == echoComm && hybrid == echoHybrid) return echoModeName();
        // Switching between comm and hybrid keeps the audio mode, route and saved volume; only the
        // voice usage and the volume-key stream change.
        if (comm && echoComm) {
            // switch within comm: keep the route, flip voice usage and volume stream
            echoHybrid = hybrid;
            if (voice != null) voice.setCommUsage(!hybrid);
            // setVolumeControlStream is posted, since this method may run on the bridge thread.
            runOnUiThread(() -> setVolumeControlStream(volumeStream()));
            return echoModeName();
        }
        // Entering comm or hybrid from normal.
        if (comm) {
            // Someone else's call holds the audio mode: stay normal.
            if (audio.getMode() != AudioManager.MODE_NORMAL && !commsMode)
                return "normal";
            // Carry the music volume over to the call stream, scaled to its range
            // (at least 1); the old call volume is restored on exit.
            int callMax = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int musicMax = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // Saved before the call volume is overwritten so that leaving restores the user's
            // value.
            savedCallVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int translated = Math.max(1, Math.round(
                audio.getStreamVolume(AudioManager.STREAM_MUSIC) * (float) callMax / musicMax));
            try { audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, translated, 0); }
            catch (SecurityException ignored) {}   // DnD can protect the call stream
            // echoComm is set before routeAudio so that routeAudio also pins the matching input
            // mic.
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            echoComm = true;
            echoHybrid = hybrid;
            routeAudio();
            if (voice != null) voice.setCommUsage(!hybrid);
            runOnUiThread(() -> setVolumeControlStream(volumeStream()));
            return echoModeName();
        }
        // Leaving echo mode: flags are reset and the pinned input and the speaker player with id 0
        // are stopped.
        echoComm = false;
        echoHybrid = false;
        NativeMic.preferredInput = null;   // drop the pinned input
        if (speaker != null) speaker.stop(0);
        if (voice != null) voice.setCommUsage(false);
        // While a two-way call is on, the audio mode and route stay with the call; endCall resets
        // them later.
        if (!commsMode) resetRoute();
        // restore the call volume saved on entry
        if (savedCallVolume >= 0) {
            try { audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                savedCallVolume, 0); }
            catch (SecurityException ignored) {}
            savedCallVolume = -1;
        }
        // The volume keys go back to the music stream even if a call still holds the communication
        // mode.
        runOnUiThread(() -> setVolumeControlStream(AudioManager.STREAM_MUSIC));
        return "normal";
    }

    /** Full comm mode puts the volume keys on the call stream, otherwise music. */
    int volumeStream() {
        // Hybrid keeps the music stream even though the communication route is up.
        return echoComm && !echoHybrid ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    /** Type name of the current communication device (API 31+). */
    private String commDevice() {
        // Empty below API 31 or when no communication device is set.
        if (Build.VERSION.SDK_INT < 31) return "";
        AudioDeviceInfo d = audio.getCommunicationDevice();
        return d != null ? NativeMic.typeName(d.getType()) : "";
    }

    /**
     * The mapping is not echoComm gives normal, then echoHybrid gives hybrid, else comm.
     */
    String echoModeName() { return !echoComm ? "normal" : echoHybrid ? "hybrid" : "comm"; }

    private void startCall(boolean comms) {
        // Repeat start calls are ignored until endCall runs, and a listening call cannot be
        // upgraded to two-way.
        if (callActive) return;
        callActive = true;
        commsMode = comms;
        // Tried for both kinds of call; it starts only if the mic is already granted, otherwise a
        // later mic grant starts it.
        startCallService();
        // Listening-only calls leave the audio mode and route alone.
        if (!comms) return;
        // On API 31+ BLUETOOTH_CONNECT is asked for, but routing goes ahead at once without
        // waiting for the answer.
        if (Build.VERSION.SDK_INT >= 31
            && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                   != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_OTHER);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        routeAudio();
    }

    /** Start the foreground call service once a call is on and the mic is granted. */
    private void startCallService() {
        // Both conditions must hold; it is called from startCall and after a mic grant, so
        // whichever comes second starts the service.
        if (callActive && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            startForegroundService(new Intent(this, CallService.class));
            // Ask for notifications a little later (API 33+).
            if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                       != PackageManager.PERMISSION_GRANTED)
                web.postDelayed(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_OTHER), 1500);
        }
    }

    /** Pick the call audio route from the devices actually present. */
    private void routeAudio() {
        // Before API 31 there is no communication-device API. The route is chosen with SCO or
        // speakerphone flags from the output ranks.
        if (Build.VERSION.SDK_INT < 31) {
            AudioDeviceInfo[] outs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            boolean wired = false, bt = false;
            for (AudioDeviceInfo d : outs) {
                int r = rank(d.getType());
                if (r == 2) wired = true;
                if (r == 3) bt = true;
            }
            // A Bluetooth output wins. Otherwise a wired output turns speakerphone off, and with
            // neither, e.g. only the built-in speaker, speakerphone goes on.
            if (bt) {                       // Bluetooth headset → SCO
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
            } else audio.setSpeakerphoneOn(!wired);   // wired → no speakerphone
            return;
        }
        AudioDeviceInfo best = null;
        int bestRank = 0;
        // The highest-ranked available device wins; on a tie the first one listed is kept.
        for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
            int r = rank(d.getType());
            if (r > bestRank) { bestRank = r; best = d; }
        }
        // Rank-0 devices such as the earpiece are never chosen, so with nothing better the
        // system's current device is left in place.
        if (best != null) audio.setCommunicationDevice(best);
        // In echo mode, capture from the mic that belongs to the chosen output.
        NativeMic.preferredInput = echoComm && best != null
            ? inputFor(best.getType()) : null;
    }

    /** The input device that belongs to this output type, or null. */
    private AudioDeviceInfo inputFor(int outputType) {
        // Bluetooth SCO and BLE outputs take the matching input type. Wired and USB outputs,
        // including headphones without a mic, take the first wired or USB headset input.
        if (rank(outputType) < 2) return null;   // speaker/earpiece: no headset mic
        for (AudioDeviceInfo in : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int t = in.getType();
            if ((outputType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    && t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                || (outputType == AudioDeviceInfo.TYPE_BLE_HEADSET
                    && t == AudioDeviceInfo.TYPE_BLE_HEADSET)
                || (rank(outputType) == 2
                    && (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET)))
                return in;
        }
        return null;
    }

    boolean hasHeadsetMic() {
        // Only inputs are checked, so A2DP-only headphones do not count as having a headset mic.
        for (AudioDeviceInfo in : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int t = in.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || t == AudioDeviceInfo.TYPE_USB_HEADSET
                || t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
        }
        return false;
    }

    /** Reports device changes to the page and re-routes while echo comm is on. */
    private final AudioDeviceCallback deviceWatch = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) { report("devices_added", a); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] a) { report("devices_removed", a); }
        private void report(final String kind, AudioDeviceInfo[] a) {
            // Nothing is reported before the WebView exists or for an empty list.
            if (web == null || a == null || a.length == 0) return;
            if (echoComm) routeAudio();   // the route must follow a pulled jack
            final StringBuilder names = new StringBuilder();
            // The type names are joined with single spaces into one string for the page.
            for (AudioDeviceInfo d : a)
                names.append(names.length() > 0 ? " " : "").append(NativeMic.typeName(d.getType()));
            final String list = names.toString();
            // The page hook is called only if window.__seanNative.diag exists; the call is posted
            // so it runs on the WebView's thread.
            web.post(() -> web.evaluateJavascript("window.__seanNative&&__seanNative.diag&&__seanNative.diag('"
                + kind + "','" + list + "')", null));
        }
    };

    private void endCall() {
        // Ending twice does nothing; the flag is cleared before teardown.
        if (!callActive) return;
        callActive = false;
        // The foreground service is stopped for both listening and two-way calls.
        CallService.stop(this);
        if (!commsMode) return;   // listening only: nothing was routed
        commsMode = false;
        // Echo mode keeps the mode and route it shares with the call; leaving it resets them.
        if (echoComm) return;
        resetRoute();
    }

    /** Clears the route routeAudio chose and puts the audio mode back to normal. */
    private void resetRoute() {
        // Before API 31, SCO and speakerphone are both switched off because routeAudio may have
        // turned on either one.
        if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
        else { audio.stopBluetoothSco(); audio.setBluetoothScoOn(false); audio.setSpeakerphoneOn(false); }
        audio.setMode(AudioManager.MODE_NORMAL);
    }

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleIntent(i); }

    /** Shared content goes to the phone helper; the hang-up action ends the call. */
    private void handleIntent(Intent i) {
        // Before openHub, phone is null, so a temporary helper with no WebView checks for shared
        // content.
        NativePhone p = phone != null ? phone : new NativePhone(this, null);
        if (p.share(i)) return;
        // For the hang-up action, the page is told to stop whichever call object is active,
        // RtcCall or Call, and then the native call state is ended.
        if (i != null && ACTION_HANGUP.equals(i.getAction())) {
            if (web != null)
                web.evaluateJavascript("(typeof RtcCall!=='undefined'&&RtcCall.on)?RtcCall.stop():"
                    + "((typeof Call!=='undefined'&&Call.on)&&Call.stop())", null);
            endCall();
        }
    }

    /**
     * Action string matched by handleIntent on launch and by onNewIntent.
     */
    static final String ACTION_HANGUP = "com.talmetec.app.HANGUP";

    /**
     * The WebView is not paused during a call, so the page's call logic keeps running while the
     * activity is in the background.
     */
    @Override protected void onPause() { super.onPause(); if (web != null && !callActive) web.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        // The music helper is refreshed on every return to the foreground, before the WebView
        // resumes.
        if (music != null) music.refresh();
        if (web != null) web.onResume();
    }

    @Override public void onBackPressed() {
        // In-app navigation first; otherwise back to the home screen.
        if (web != null && web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    /**
     * endCall runs first and clears commsMode, so setEchoMode("normal") then also clears the
     * route, resets the mode and restores the saved call volume.
     */
    @Override protected void onDestroy() {
        endCall();
        setEchoMode("normal");
        if (audio != null) audio.unregisterAudioDeviceCallback(deviceWatch);
        if (music != null) { music.destroy(); music = null; }
        if (voice != null) { voice.destroy(); voice = null; }
        // The WebView is destroyed last, after the helpers bound to it.
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /** Preference of an output for calls: Bluetooth 3, wired/USB 2, speaker 1, else 0. */
    private static int rank(int type) {
        // The earpiece falls to the default 0, so routeAudio never picks it, and inputFor treats
        // any rank below 2 as having no headset mic.
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return 3;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return 2;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return 1;
            default:
                return 0;
        }
    }
}
