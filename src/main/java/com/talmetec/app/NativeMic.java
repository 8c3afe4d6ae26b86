/*
 * Captures microphone audio on a background thread and pushes it into a WebView as base64 chunks
 * through evaluateJavascript. start() picks a recorder source, optionally adds echo cancel and
 * noise suppression, records the outcome in fields that info() returns as JSON, then starts a read
 * loop bound to a session token. The volatile field current is the only link between threads:
 * start() clears it and later sets the new token, stop() clears it, and each loop exits once it no
 * longer matches its own token, then releases its recorder and effects. Input route changes after
 * the first are sent to the page through diag.
 */
package com.talmetec.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.util.Base64;
import android.webkit.WebView;

/**
 * The microphone, read natively: 16 kHz mono pcm16 handed to the web layer
 * as base64 chunks through window.__seanNative.mic. With echo cancel asked
 * for, VOICE_COMMUNICATION is tried first with AcousticEchoCanceler and
 * NoiseSuppressor; otherwise, or when that fails, VOICE_RECOGNITION.
 */
final class NativeMic {
    private final Activity activity;
    private final WebView web;

    NativeMic(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /** Whether RECORD_AUDIO is granted. */
    boolean ready() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * At 16 kHz mono pcm16, one second of audio is 32000 bytes.
     */
    private static final int RATE = 16000;
    /** Token of the running capture, 0 when none. A capture thread stops as
     *  soon as this no longer holds its own token. */
    private volatile int current = 0;
    /** Input device to prefer for capture, if any. */
    static volatile AudioDeviceInfo preferredInput;
    /**
     * Written by start() for info() to report; they describe the most recent start attempt.
     */
    private volatile String source = "none";
    private volatile boolean aecAsked = false;
    private volatile boolean aecAvailable = false;
    private volatile boolean aecEnabled  = false;
    private volatile String aecWhy = "";
    private volatile String inputDevice = "";
    private volatile boolean nsEnabled = false;

    /**
     * Returns a recorder only if it initialised; a half-built one is released and null is
     * returned.
     */
    private static AudioRecord open(int source, int minBuffer) {
        try {
            AudioRecord attempt = new AudioRecord(source, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
            if (attempt.getState() != AudioRecord.STATE_INITIALIZED) { attempt.release(); return null; }
            return attempt;
        } catch (RuntimeException e) { return null; }
    }

    /** Starts a capture tagged with {@code current}. Records in info() which
     *  source was used and why echo cancel is or is not running. Returns
     *  false when no recorder could be started. */
    boolean start(final int current, boolean aecAsked) {
        // Without permission it returns false and leaves any running capture untouched.
        if (!ready()) return false;
        // Clearing first ends the previous loop even when this start later fails, leaving no
        // capture running.
        this.current = 0; // stops any previous capture
        // The buffer is at least 16000 bytes, half a second at 32000 bytes per second.
        int minBuffer = Math.max(AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 16000);
        AudioRecord voiceRecord = aecAsked ? open(MediaRecorder.AudioSource.VOICE_COMMUNICATION, minBuffer) : null;
        String sourceName = voiceRecord != null
                ? "voice_communication" : "voice_recognition";
        // not asked gives "aec_off"; asked with VOICE_COMMUNICATION open gives "" so far; asked
        // but falling back gives "voice_communication_unavailable". The effect steps below may
        // overwrite it.
        String aecReason = !aecAsked
                ? "aec_off" : voiceRecord != null ? "" : "voice_communication_unavailable";
        if (voiceRecord == null) voiceRecord = open(MediaRecorder.AudioSource.VOICE_RECOGNITION, minBuffer);
        final AudioRecord mic = voiceRecord;
        // Both sources failed, so there is nothing to record.
        if (mic == null) { source = "none"; return false; }

        boolean aecAvailable = AcousticEchoCanceler.isAvailable();
        AcousticEchoCanceler aecToRelease = null;
        if (aecAsked && aecAvailable) {
            try {
                aecToRelease = AcousticEchoCanceler.create(mic.getAudioSessionId());
                if (aecToRelease != null) aecToRelease.setEnabled(true);
                else aecReason = "aec_create_failed";
            } catch (RuntimeException e) { aecToRelease = null; aecReason = "aec_error"; }
        } else if (aecAsked) aecReason = "aec_not_available";
        // Reads the effect's state back instead of assuming that setEnabled(true) worked.
        boolean aecEnabled = false;
        try { aecEnabled = aecToRelease != null && aecToRelease.getEnabled(); }
        catch (RuntimeException e) { aecEnabled = false; }

        // Published before recording starts; info() still reports recording as false because
        // current is 0 until the new token is set.
        this.source = sourceName;
        this.aecAsked = aecAsked;
        this.aecAvailable = aecAvailable;
        this.aecEnabled = aecEnabled;
        this.aecWhy = aecReason;
        this.inputDevice = "";
        // Track the input route and report every change after the first.
        mic.addOnRoutingChangedListener((AudioRecord.OnRoutingChangedListener) rec -> {
            AudioDeviceInfo d = rec.getRoutedDevice();
            String type = d == null ? "" : typeName(d.getType());
            // inputDevice was reset to "" above, so the first route only records the device and
            // each later change also emits a "mic_route" diagnostic.
            if (!type.equals(inputDevice)) {
                boolean first = inputDevice.isEmpty();
                inputDevice = type;
                if (!first) diag("mic_route", type);
            }
        }, null);
        // Noise suppression only alongside echo cancel.
        NoiseSuppressor nsToRelease = null;
        // Noise suppression is tried only when echo cancel was asked for; nsEnabled reports
        // whether an effect was created.
        if (aecAsked && NoiseSuppressor.isAvailable()) {
            try {
                nsToRelease = NoiseSuppressor.create(mic.getAudioSessionId());
                if (nsToRelease != null) nsToRelease.setEnabled(true);
            } catch (RuntimeException ignored) { nsToRelease = null; }
        }
        this.nsEnabled = nsToRelease != null;
        AudioDeviceInfo preferred = preferredInput;
        if (preferred != null) try { mic.setPreferredDevice(preferred); }
                catch (RuntimeException ignored) { /* fall through */ }
        // If recording cannot start, both effects and the recorder are released and current stays 0.
        try { mic.startRecording(); }
        catch (RuntimeException e) {
            if (aecToRelease != null) aecToRelease.release();
            if (nsToRelease != null) nsToRelease.release();
            mic.release(); return false;
        }
        // Previous token terminates: its loop sees a different value and stops,
        // releasing its own recorder in its finally.
        this.current = current;
        AudioDeviceInfo live = mic.getRoutedDevice();
        // Records the route in place from the start, so later route callbacks compare against a
        // real device.
        if (live != null) inputDevice = typeName(live.getType());

        AcousticEchoCanceler echoFinal = aecToRelease;
        NoiseSuppressor suppressor = nsToRelease;

        Thread thread = new Thread(() -> {
            // 16000 samples/s × 2 bytes ÷ 10 = 3200 bytes, i.e. 1600 samples or 100 ms per read.
            int chunk = RATE * 2 / 10; // 100 ms of pcm16
            byte[] buf = new byte[chunk];
            try {
                while (this.current == current) {
                    int read = mic.read(buf, 0, chunk);
                    // A negative read ends the loop, and the finally block releases everything.
                    if (read < 0) return; // recorder failed
                    // Rechecked after the blocking read, so no frame is posted once this capture
                    // has been stopped.
                    if (read != 0 && this.current == current) {
                        final String frame = Base64.encodeToString(buf, 0, read, Base64.NO_WRAP);
                        // Each frame carries its token; NO_WRAP base64 holds no quotes or
                        // newlines, so it fits inside the single-quoted script literal.
                        web.post(() -> web.evaluateJavascript(
                                "window.__seanNative&&__seanNative.mic(" + current + ",'" + frame + "')", null));
                    }
                }
            } finally {
                // Runs on every exit, whether the token changed or the read failed: stop the
                // recorder, release both effects, then release the recorder.
                try { mic.stop(); } catch (RuntimeException ignored) {}
                if (echoFinal != null) echoFinal.release();
                if (suppressor != null) suppressor.release();
                mic.release();
            }
        }, "sean-mic");
        thread.start();
        return true;
    }

    /** Capture state as JSON. */
    String info() {
        // preferred_input reports the requested device; input reports the device actually routed.
        AudioDeviceInfo preferred = preferredInput;
        return "{\"source\":\"" + source + "\",\"aec_asked\":" + aecAsked +
                ",\"aec_available\":" + aecAvailable + ",\"aec_enabled\":" + aecEnabled +
                ",\"aec_why\":\"" + aecWhy + "\",\"input\":\"" + inputDevice +
                "\",\"ns_enabled\":" + nsEnabled + ",\"preferred_input\":\"" +
                (preferred == null ? "" : typeName(preferred.getType())) + "\",\"recording\":" + (current != 0) + "}";
    }

    /** A diagnostic for the page. Guarded so a page with no diag sink
     *  ignores it. */
    private void diag(String name, String value) {
        // Posted to the WebView's thread, since evaluateJavascript must run there and diag is
        // called from routing callbacks.
        web.post(() -> web.evaluateJavascript(
                "window.__seanNative&&__seanNative.diag&&__seanNative.diag('"
                        + name + "','" + value + "')", null));
    }

    /** Readable name for an AudioDeviceInfo type. */
    static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "builtin_mic";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "telephony";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bt_sco";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb_headset";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "ble_headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired_headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired_headphones";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bt_a2dp";
            // Unlisted types come out as "type" followed by the numeric code.
            default: return "type" + type;
        }
    }

    void stop(int session) {
        // Token 0 stops whatever is running; any other token stops only if it is still current, so
        // a late stop for session 3 cannot end session 4.
        if (session == 0 || session == this.current) this.current = 0;
    }
}
