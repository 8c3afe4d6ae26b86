/*
 * Bridges Android speech recognition and text-to-speech to the page in a WebView, and reports
 * every event by evaluating JavaScript against window.__seanNative.rec or .tts. A recognition
 * session starts in recStart, which builds an ordered plan of recognition services from shared
 * preferences and the installed services. begin then tries the current plan entry, and next moves
 * to the following entry when starting throws or an early error suggests that service cannot be
 * used. The fields recognizer, recCurrent, recId and plan are shared by the entry points and the
 * listener callbacks. Each callback drops events from a recognizer that is no longer current, or
 * that arrive when recId is 0. TTS starts asynchronously, so speak jobs wait in ttsQueue until
 * onTtsInit runs them in order.
 */
package com.talmetec.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统语音能力 × 页面的原生桥。语音识别与 TTS 的事件经 WebView.evaluateJavascript 交给
 * window.__seanNative.rec/.tts；这里只把事件递过去，不做会话身份判定。
 */
final class NativeVoice {

    /**
     * Choice value that buildPlan never turns into a recognizer; recMode reports it as cloud mode
     * and info always lists it as an extra option.
     */
    private static final String CLOUD = "cloud";
    /**
     * Plan option meaning createOnDeviceSpeechRecognizer; options only offers it on API 33 and
     * above.
     */
    private static final String ON_DEVICE = "on-device";
    /**
     * Preferences file holding the keys choice, last_ok and native_broken.
     */
    private static final String PREFS = "sean_voice";
    /**
     * Request code used for every RECORD_AUDIO permission request made here.
     */
    static final int REQ_MIC = 11;

    private final Activity activity;
    private final WebView web;

    // ---- 语音识别 ----
    private SpeechRecognizer recognizer;
    /**
     * Null means no recognizer is built; resetRecognizer sets it to null so the next begin always
     * creates a fresh recognizer.
     */
    private String recCurrent = null;                 // 当前 recognizer 对应的选项：""=默认，"on-device"，否则 flattenToString
    /**
     * Every terminal path zeroes this before emitting end, so later callbacks for the same session
     * are ignored.
     */
    private int recId = 0;                            // 页面侧的会话 id；0=空闲
    private String recLang = "";
    private boolean recPartial = false;
    /**
     * While false, fallback-type errors may switch to the next plan entry; after readiness they
     * end the session instead.
     */
    private boolean recReady = false;                 // onReadyForSpeech 触发过=进过识别循环
    /**
     * Ordered recognizer options for the current session; planIdx points at the one being tried.
     */
    private List<String> plan = new ArrayList<>();
    private int planIdx = 0;
    /**
     * Human-readable result of the last attempt, such as "ok · label" or "code (detail · pkg)",
     * exposed only through info.
     */
    private String lastStatus = "";
    /**
     * Deferred recStart call to replay once the microphone permission is granted.
     */
    private Runnable pendingStart;
    /**
     * Reset only when recStart passes the permission check, so after one automatic re-prompt no
     * further ones happen until a start gets past that check.
     */
    private boolean permRetried = false;

    // ---- TTS ----
    private TextToSpeech tts;
    /**
     * Becomes true only in onTtsInit on SUCCESS and false again in destroy; speak and cancelSpeech
     * use it to decide between running, queueing or skipping.
     */
    private boolean ttsReady = false;
    private final List<Runnable> ttsQueue = new ArrayList<>();
    /**
     * JSON array built by listVoices once TTS is ready; "[]" until then or if TTS init fails.
     */
    private String voicesJson = "[]";
    /**
     * voice|lang pair last applied to the engine, so speak can skip setVoice or setLanguage when
     * nothing changed.
     */
    private String lastVoiceKey = "";

    // TTS 音频用途：false=媒体（USAGE_MEDIA），true=通话（USAGE_VOICE_COMMUNICATION）。跨线程写读，用 volatile。
    private volatile boolean commUsage = false;
    // 每条 utterance 的播报音量（0.1~1），放进 speak 的 Bundle（KEY_PARAM_VOLUME），不改设备媒体音量。
    private volatile float volume = 1f;

    /**
     * The init callback may arrive on another thread, so onTtsInit is posted to the UI thread,
     * which is where ttsQueue and ttsReady are handled.
     */
    NativeVoice(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // TTS 异步初始化（回调经 UI 线程）；语言由每条 speak 的 lang 决定。
        tts = new TextToSpeech(activity.getApplicationContext(), status ->
                activity.runOnUiThread(() -> onTtsInit(status)));
    }

    /* ====================== 语音识别 ====================== */

    void recStart(int id, String lang, boolean partial) {
        // Only one session exists at a time: the old page session gets an end event before the new
        // id takes over.
        if (recId != 0) {                       // 已有会话：抢占（撤停）旧的
            int old = recId;
            recId = 0;
            if (recognizer != null) recognizer.cancel();
            emitRec(old, "end", null, null);
        }
        // recId is set even though nothing is listening yet, so a later denial can report
        // not-allowed against this id and recAbort can cancel the pending start.
        if (!micGranted()) {
            pendingStart = () -> recStart(id, lang, partial);   // 授权后用同一会话参数重开
            recId = id;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        permRetried = false;
        recId = id;
        // An empty language falls back to zh-CN for the recognizer intent, and that value is also
        // appended to language errors.
        recLang = lang.isEmpty() ? "zh-CN" : lang;
        recPartial = partial;
        plan = buildPlan();
        planIdx = 0;
        // An empty plan means no recognition service was found, so the session fails at once
        // instead of calling begin.
        if (plan.isEmpty()) { fail("service-not-allowed", "no speech recognition service on this phone", ""); return; }
        begin();
    }

    private void begin() {
        // Requires planIdx to be within plan; recStart sets it to 0 and next only increments it
        // after a bounds check.
        String opt = plan.get(planIdx);
        recReady = false;
        try {
            // A recognizer is reused only when it was built for the same option; for example
            // recCurrent "" and opt "" keeps the existing instance.
            if (recognizer == null || !opt.equals(recCurrent)) {
                resetRecognizer();
                SpeechRecognizer sr = create(opt);
                sr.setRecognitionListener(listenerFor(sr));
                recognizer = sr;
                recCurrent = opt;
            }
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, recLang);
            // Partial results are always requested; whether they reach the page is decided by
            // recPartial in onPartialResults.
            it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // first reads only the top hypothesis, so one result is enough.
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
            recognizer.startListening(it);
        } catch (RuntimeException ex) {
            // A throw from create or startListening moves on to the next plan entry; fail runs
            // only when the last entry has also failed.
            if (!next()) fail("service-not-allowed", "start: " + ex.getClass().getSimpleName(), pkgOf(opt));
        }
    }

    /**
     * Returns false once planIdx is the last index, e.g. plan size 3 and planIdx 2; otherwise it
     * rebuilds through begin, which may recurse back here on another throw.
     */
    private boolean next() {
        if (planIdx + 1 >= plan.size()) return false;
        planIdx++;
        resetRecognizer();
        begin();
        return true;
    }

    /**
     * Builds lastStatus like "network (code N · pkg)" and sends the page an error with extra
     * "detail|pkg" followed by end; with recId already 0 only the status changes.
     */
    private void fail(String code, String detail, String pkg) {
        int id = recId; recId = 0;
        lastStatus = code + " (" + detail + (pkg.isEmpty() ? "" : " · " + pkg) + ")";
        if (id != 0) { emitRec(id, "error", code, detail + "|" + pkg); emitRec(id, "end", null, null); }
    }

    /**
     * Asks the recognizer to finish, so the final text still arrives through onResults; ids that
     * do not match the active session are ignored.
     */
    void recStop(int id) { if (id == recId && recognizer != null) recognizer.stopListening(); }

    /** 撤停：取消识别，不出最终结果 */
    void recAbort(int id) {
        // Stale ids are ignored; clearing pendingStart also stops a start that is waiting for
        // permission from replaying.
        if (id != recId) return;
        recId = 0; pendingStart = null;
        if (recognizer != null) recognizer.cancel();
        emitRec(id, "end", null, null);
    }

    /** 麦克风授权结果回调 */
    void onPermissionResult(boolean granted, boolean retryable) {
        // The pending start is read before any branch, because both the retry path and the final
        // path depend on it.
        Runnable deferred = pendingStart;
        if (retryable && !permRetried && deferred != null) {
            // 可重试时延迟自动重弹一次授权对话框
            permRetried = true;
            // The 400 ms delayed re-request is skipped if recAbort cleared pendingStart in the
            // meantime.
            web.postDelayed(() -> {
                if (pendingStart != null) activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            }, 400);
            return;
        }
        pendingStart = null;
        // recId is zeroed first so the replayed recStart does not treat its own waiting session as
        // one to preempt and emit a spurious end.
        if (granted && deferred != null) { recId = 0; deferred.run(); }
        else if (recId != 0) fail("not-allowed", shouldPromptAgain() ? "microphone permission denied"
                : "microphone permission denied (ask again is off)", "");
    }

    private boolean micGranted() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldPromptAgain() {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
    }

    /* ====================== 识别源目录 ====================== */

    private SharedPreferences prefs() { return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE); }

    /** 识别源尝试顺序：用户选定（非 cloud）则只用它；否则上次成功的优先，其余可用源依次候补。从不选 cloud。 */
    private List<String> buildPlan() {
        // Example: choice "", last_ok "pkg/.Svc" and options ["", "pkg/.Svc", "on-device"] give
        // the plan ["pkg/.Svc", "", "on-device"].
        List<String> plan = new ArrayList<>();
        String choice = prefs().getString("choice", "");
        // A stored non-cloud choice is used alone and is not checked against options, so begin
        // tries it even if it is no longer installed.
        if (!choice.isEmpty() && !CLOUD.equals(choice)) { plan.add(choice); return plan; }
        String cached = prefs().getString("last_ok", null);
        // A cached last_ok is promoted only while it is still among the current options.
        if (cached != null && options().contains(cached)) plan.add(cached);
        for (String o : options()) if (!plan.contains(o)) plan.add(o);
        return plan;
    }

    /**
     * Order is the system default (""), then every resolved RecognitionService as a flattened
     * component, then on-device; the default may also appear as its own component entry.
     */
    private List<String> options() {
        List<String> out = new ArrayList<>();
        if (SpeechRecognizer.isRecognitionAvailable(activity)) out.add("");
        for (ResolveInfo ri : activity.getPackageManager()
                .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0)) {
            if (ri.serviceInfo != null)
                out.add(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name).flattenToString());
        }
        if (Build.VERSION.SDK_INT >= 33 && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity))
            out.add(ON_DEVICE);
        return out;
    }

    /**
     * Any option other than "" or on-device must be a flattened ComponentName, as produced by
     * options.
     */
    private SpeechRecognizer create(String opt) {
        if (ON_DEVICE.equals(opt) && Build.VERSION.SDK_INT >= 33)
            return SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
        return opt.isEmpty() ? SpeechRecognizer.createSpeechRecognizer(activity)
                             : SpeechRecognizer.createSpeechRecognizer(activity, ComponentName.unflattenFromString(opt));
    }

    /**
     * "" resolves the system default through the voice_recognition_service secure setting;
     * on-device and unparsable values give "".
     */
    private String pkgOf(String opt) {
        if (opt == null || ON_DEVICE.equals(opt)) return "";
        if (!opt.isEmpty()) {
            ComponentName n = ComponentName.unflattenFromString(opt);
            return n != null ? n.getPackageName() : "";
        }
        try {
            String def = Settings.Secure.getString(activity.getContentResolver(), "voice_recognition_service");
            ComponentName n = def == null ? null : ComponentName.unflattenFromString(def);
            return n != null ? n.getPackageName() : "";
        } catch (RuntimeException e) { return ""; }
    }

    /**
     * Label for info: on-device uses a string resource, a named component gives "App · pkg", and
     * the default wraps the app name; if the package cannot be looked up, the package name is used
     * instead.
     */
    private String label(String opt) {
        if (ON_DEVICE.equals(opt)) return activity.getString(R.string.recognizer_on_device);
        String pkg = pkgOf(opt);
        try {
            PackageManager pm = activity.getPackageManager();
            String name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
            return opt.isEmpty() ? activity.getString(R.string.recognizer_default, name) : name + " · " + pkg;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return opt.isEmpty() ? activity.getString(R.string.recognizer_default, pkg) : pkg;
        }
    }

    /** 保存用户选择的识别源，并清除 native_broken 标记。 */
    void setRecognizer(String choice) {
        // A null choice is stored as "", which means automatic; clearing native_broken lets
        // recMode report native again.
        prefs().edit().putString("choice", choice == null ? "" : choice).remove("native_broken").apply();
        // Dropping the recognizer forces the next begin to build one for the new plan.
        resetRecognizer();
    }

    /** 标记本机识别不可用：未指定识别源时 recMode 转为 cloud。 */
    void recFallback() {
        // Only affects recMode when no choice is stored; buildPlan ignores this flag.
        prefs().edit().putBoolean("native_broken", true).apply();
        resetRecognizer();
    }

    /** 当前识别模式：选了 cloud、默认源被标记不可用或没有可用识别源时为 cloud，否则为 native。 */
    String recMode() {
        String choice = prefs().getString("choice", "");
        if (CLOUD.equals(choice)) return "cloud";
        if (choice.isEmpty() && prefs().getBoolean("native_broken", false)) return "cloud";
        // options is queried on every call, so installing or removing a service changes the mode
        // without a restart.
        return options().isEmpty() ? "cloud" : "native";
    }

    /**
     * Captures sr so that every callback can check it is still the current recognizer; events from
     * a replaced or destroyed one are dropped.
     */
    private RecognitionListener listenerFor(SpeechRecognizer sr) {
        return new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                // Readiness proves this option works, so it is remembered as last_ok and tried
                // first in later plans.
                if (sr != recognizer || recId == 0) return;
                recReady = true;
                prefs().edit().putString("last_ok", recCurrent).apply();
                lastStatus = "ok · " + label(recCurrent);
                emitRec(recId, "start", null, null);
            }
            // Empty partial strings are not forwarded.
            @Override public void onPartialResults(Bundle results) {
                if (sr != recognizer || recId == 0 || !recPartial) return;
                String t = first(results);
                if (!t.isEmpty()) emitRec(recId, "partial", t, null);
            }
            @Override public void onResults(Bundle results) {
                int id = recId;
                // id is read before the check and recId zeroed after it, so the final and end
                // events still carry the session id.
                if (sr != recognizer || id == 0) return;
                recId = 0;
                String t = first(results);
                if (!t.isEmpty()) emitRec(id, "final", t, null);     // 为空不发 final，但仍发 end
                emitRec(id, "end", null, null);
            }
            @Override public void onError(int error) {
                if (sr != recognizer || recId == 0) return;
                // Permission state is read now to tell a missing microphone grant apart from a
                // service that rejects the app even though it is granted.
                boolean auth = micGranted();
                // These errors are treated as the service being unusable rather than a problem
                // with the speech.
                boolean fallback = (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS && auth)
                        || error == SpeechRecognizer.ERROR_CLIENT
                        || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                        || error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS
                        || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                        || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
                // Fallback happens only before onReadyForSpeech and only while plan entries
                // remain; otherwise the switch below ends the session.
                if (fallback && !recReady && next()) return;        // 尚未进入识别：换下一个识别源
                String pkg = pkgOf(recCurrent);
                switch (error) {
                    case SpeechRecognizer.ERROR_NO_MATCH:
                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        fail("no-speech", "code " + error, pkg); return;
                    case SpeechRecognizer.ERROR_NETWORK:
                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    case SpeechRecognizer.ERROR_SERVER:
                        fail("network", "code " + error, pkg); return;
                    case SpeechRecognizer.ERROR_AUDIO:
                        // These cases destroy the recognizer so the next session builds a new one
                        // instead of reusing it.
                        resetRecognizer(); fail("audio-capture", "code " + error, pkg); return;
                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                        resetRecognizer(); fail(auth ? "service-not-allowed" : "not-allowed", "code " + error, pkg); return;
                    case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                    case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                        resetRecognizer(); fail("service-not-allowed", "code " + error + " " + recLang, pkg); return;
                    default:
                        // Example: ERROR_CLIENT before readiness on the last plan entry gives
                        // service-not-allowed; any non-fallback error, or any error after
                        // readiness, gives aborted.
                        boolean aborted = !fallback || recReady;
                        resetRecognizer(); fail(aborted ? "aborted" : "service-not-allowed", "code " + error, pkg);
                }
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onEndOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        };
    }

    /**
     * Returns "" for a null bundle, a missing or empty list, or a null first entry, so callers
     * only need an isEmpty check.
     */
    private static String first(Bundle results) {
        if (results == null) return "";
        ArrayList<String> a = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (a == null || a.isEmpty() || a.get(0) == null) ? "" : a.get(0);
    }

    /**
     * recCurrent is cleared as well, so begin's reuse check always fails afterwards.
     */
    private void resetRecognizer() {
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
        recCurrent = null;
    }

    /** 调用页面 window.__seanNative.rec 回传识别事件。 */
    private void emitRec(int id, String name, String text, String extra) {
        // text and extra are JSON-quoted, while name is placed inside single quotes as is, which
        // only suits the fixed event names used here.
        js("window.__seanNative&&__seanNative.rec(" + id + ",'" + name + "',"
                + (text == null ? "null" : JSONObject.quote(text)) + ","
                + (extra == null ? "null" : JSONObject.quote(extra)) + ")");
    }

    /** 打开指定包名的系统应用信息页；为空时打开本应用的，失败则退回系统设置。 */
    void openAppSettings(String pkg) {
        // Null or empty opens this app's own details page; if that activity cannot be started,
        // general Settings opens instead.
        String target = (pkg == null || pkg.isEmpty()) ? activity.getPackageName() : pkg;
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** 设置 TTS 是否使用通话音频用途，并在 UI 线程立即重新应用；TTS 未就绪时仅保存，初始化后再应用。 */
    void setCommUsage(boolean on) {
        // The value is stored first so that onTtsInit picks it up if the engine is not ready yet.
        commUsage = on;
        activity.runOnUiThread(this::applyUsage);
    }

    /**
     * Does nothing until TTS is ready; onTtsInit calls it again before any queued speak runs.
     */
    private void applyUsage() {                                 // 在主线程调用：tts.setAudioAttributes
        TextToSpeech t = tts;
        if (t == null || !ttsReady) return;
        t.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(commUsage ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                                    : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    }

    /* ====================== TTS ====================== */

    private void onTtsInit(int status) {
        ttsReady = (status == TextToSpeech.SUCCESS) && tts != null;
        // On init failure, or when destroy ran before the posted init, the queued jobs are dropped
        // without any event to the page.
        if (!ttsReady) { ttsQueue.clear(); return; }
        // 先于首条 speak 设好音频用途
        applyUsage();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String u) { activity.runOnUiThread(() -> emitTts(u, "start")); }
            @Override public void onDone(String u) { activity.runOnUiThread(() -> emitTts(u, "end")); }
            @Override public void onError(String u) { activity.runOnUiThread(() -> emitTts(u, "synthesis-failed")); }
            @Override public void onStop(String u, boolean interrupted) {
                activity.runOnUiThread(() -> emitTts(u, "interrupted"));
            }
        });
        // Voices are listed only here, so the page is told to fetch voices() once they exist.
        voicesJson = listVoices();
        js("window.__seanNative&&__seanNative.voices()");
        // Queued jobs run in call order, now that the listener and audio attributes are in place.
        for (Runnable r : ttsQueue) r.run();
        ttsQueue.clear();
    }

    /** 播报音量，夹在 0.1~1 之间；随每条 speak 放进 KEY_PARAM_VOLUME。 */
    void setVolume(float v) { volume = Math.max(0.1f, Math.min(1f, v)); }

    /**
     * The id doubles as the utterance id, so progress callbacks and errors reach the page under
     * the same number.
     */
    void speak(int id, String text, String lang, float rate, float pitch, String voice) {
        Runnable job = () -> {
            String key = voice + "|" + lang;
            if (!key.equals(lastVoiceKey)) {                    // 音色/语言变化才重新设置
                android.speech.tts.Voice v = null;
                // An exact name match among installed voices wins; an empty or unknown name falls
                // back to the language.
                if (!voice.isEmpty() && tts.getVoices() != null)
                    for (android.speech.tts.Voice cand : tts.getVoices())
                        if (cand.getName().equals(voice)) { v = cand; break; }
                // If the language is below LANG_AVAILABLE, lastVoiceKey stays unchanged so the
                // next call tries again, and nothing is spoken.
                if (v != null) {
                    tts.setVoice(v);
                } else if (tts.setLanguage(Locale.forLanguageTag(lang.isEmpty() ? "zh-CN" : lang))
                        < TextToSpeech.LANG_AVAILABLE) {
                    emitTts(String.valueOf(id), "language-unavailable"); return;
                }
                lastVoiceKey = key;
            }
            // Rate and pitch are applied on every call because they are not part of the voice key.
            tts.setSpeechRate(rate);
            tts.setPitch(pitch);
            // 音量按条放进 Bundle（KEY_PARAM_VOLUME），不改设备媒体音量
            Bundle p = new Bundle();
            p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            // QUEUE_ADD appends behind any current speech; cancelSpeech is the way to cut it
            // short.
            int r = tts.speak(text, TextToSpeech.QUEUE_ADD, p, String.valueOf(id));
            if (r != TextToSpeech.SUCCESS) emitTts(String.valueOf(id), "synthesis-failed");
        };
        // Before init, jobs are queued while the engine exists; after destroy (tts null) the page
        // gets synthesis-unavailable.
        if (ttsReady) job.run();
        else if (tts != null) ttsQueue.add(job);
        else emitTts(String.valueOf(id), "synthesis-unavailable");
    }

    /**
     * Clears jobs that have not run yet and stops the engine only once it is ready.
     */
    void cancelSpeech() {
        ttsQueue.clear();
        if (ttsReady) tts.stop();
    }

    /* ====================== 能力 / 列表 / 入口 ====================== */

    String voices() { return voicesJson; }

    String info() {
        JSONObject o = new JSONObject();
        try {
            // zh and en report isLanguageAvailable results when ready and -9 otherwise; each put
            // is best-effort, so a failure leaves the fields already added.
            boolean ready = ttsReady && tts != null;
            o.put("tts_ready", ready);
            o.put("engine", tts == null ? "" : tts.getDefaultEngine());
            o.put("zh", ready ? tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE) : -9);
            o.put("en", ready ? tts.isLanguageAvailable(Locale.US) : -9);
            o.put("recognizer", SpeechRecognizer.isRecognitionAvailable(activity));
            o.put("mic", micGranted());
            o.put("recognizer_choice", prefs().getString("choice", ""));
            o.put("recognizer_last", lastStatus);
            JSONArray arr = new JSONArray();
            for (String opt : options()) arr.put(new JSONObject().put("id", opt).put("label", label(opt)));
            // cloud is always offered last, even when no native option exists.
            arr.put(new JSONObject().put("id", CLOUD).put("label", activity.getString(R.string.recognizer_cloud)));
            o.put("recognizers", arr);
            o.put("rec_mode", recMode());
        } catch (JSONException | RuntimeException e) { /* best-effort */ }
        return o.toString();
    }

    /**
     * Aims the install intent at the default engine when one is known, and falls back to the TTS
     * settings if no activity handles it.
     */
    void installVoiceData() {
        Intent it = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tts != null && tts.getDefaultEngine() != null) it.setPackage(tts.getDefaultEngine());
        try { activity.startActivity(it); } catch (RuntimeException e) { openSettings(); }
    }

    void openSettings() {
        // If the TTS settings action does not resolve, general Settings opens instead.
        try { activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (RuntimeException e) { activity.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    }

    /**
     * Keeps only installed zh or en voices, mapping cmn and yue to zh; for example a yue voice
     * with country HK is listed with lang "zh-HK".
     */
    private String listVoices() {
        JSONArray arr = new JSONArray();
        try {
            Set<android.speech.tts.Voice> voices = tts.getVoices();
            android.speech.tts.Voice def = tts.getDefaultVoice();
            if (voices == null) return arr.toString();
            for (android.speech.tts.Voice v : voices) {
                Locale l = v.getLocale();
                String lang = l.getLanguage();
                if ("cmn".equals(lang) || "yue".equals(lang)) lang = "zh";
                if (!lang.equals("zh") && !lang.equals("en")) continue;
                if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                String tag = lang + (l.getCountry().isEmpty() ? "" : "-" + l.getCountry());     // 如 zh-CN
                arr.put(new JSONObject().put("name", v.getName()).put("lang", tag)
                        .put("local", !v.isNetworkConnectionRequired())
                        .put("default", def != null && def.getName().equals(v.getName())));
            }
        } catch (JSONException | RuntimeException ignored) {}
        return arr.toString();
    }

    private void emitTts(String id, String name) {
        // The id is quoted as a string and multiplied by 1 in JavaScript, so "7" reaches the page
        // as the number 7.
        js("window.__seanNative&&__seanNative.tts(" + JSONObject.quote(id) + "*1,'" + name + "')");
    }

    /**
     * A null WebView turns every event into a no-op.
     */
    private void js(String code) { if (web != null) web.evaluateJavascript(code, null); }

    /**
     * Releases the recognizer and shuts the engine down; with tts null, later speak calls report
     * synthesis-unavailable.
     */
    void destroy() {
        resetRecognizer();
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        ttsReady = false;
    }
}
