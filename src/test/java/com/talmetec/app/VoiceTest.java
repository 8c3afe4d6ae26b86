/*
 * Robolectric tests that drive the app's voice features through a Page and check the calls that
 * reach the page as hooks. Recognition runs through the microphone permission dialog, the
 * recognizer callbacks and a fallback between recognizers. Speech output covers queueing before
 * the engine is ready, volume, voice listing and unknown languages. The helpers fake the
 * permission dialog, recognizer results and TTS engine init, and each one ends with Page.idle(),
 * so work posted to the main looper has run before a test asserts.
 */
package com.talmetec.app;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The expected permission list, also sent back as the names extra when the fake dialog
     * answers.
     */
    private static final String[] MIC = {RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    /** One installed recognition service, so options() gives the plan ["", "com.asr/.Svc"]. */
    @Before public void recognitionService() {
        // Registering the service with a RecognitionService.SERVICE_INTERFACE filter lets
        // package-manager queries for recognizers find it, which gives
        // earlyClientErrorMovesToNextRecognizer a second recognizer to move to.
        ComponentName svc = new ComponentName("com.asr", "com.asr.Svc");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(app.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The rec events the page got, from "rec(" on. */
    private static List<String> rec(Page p) {
        List<String> out = new ArrayList<>();
        // Cuts away whatever comes before the call text, so every entry must contain "rec(", or
        // indexOf gives -1 and substring throws.
        for (String s : p.hook("rec")) out.add(s.substring(s.indexOf("rec(")));
        return out;
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        // A one-candidate list under RESULTS_RECOGNITION, the shape the recognizer hands to
        // onResults.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    private static ShadowSpeechRecognizer latest() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Answers the mic dialog as Android does: a result for the activity it started, which reaches onRequestPermissionsResult. */
    private static void answer(Page p, int... results) {
        ShadowActivity a = shadowOf(p.activity);
        Intent dialog;
        // Skips activities started for result until the permission-request intent, since other
        // activities may have been started first.
        do dialog = a.getNextStartedActivityForResult().intent;
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction()));
        a.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", results.length == 0 ? new String[0] : MIC)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // The permission callback posts its follow-up work, and idling runs it before the caller
        // asserts.
        Page.idle();
    }

    /** Fires the TTS engine's init callback as the engine does once it is bound. */
    private static void ttsInit(int status) {
        // Calls the listener on the test thread, as if the engine had just bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(status);
        Page.idle();
    }

    @Test public void recStartAsksForMicThenListensAndReportsFinalThenEnd() {
        Page p = Page.open();
        p.call("recStart", 1, "en-US", false);
        ShadowActivity.PermissionsRequest req = shadowOf(p.activity).getLastRequestedPermission();
        // The request code the app uses for the microphone request.
        assertEquals(11, req.requestCode);
        assertArrayEquals(MIC, req.requestedPermissions);
        assertNull("nothing listens before the grant", ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // Granted on the shadow first so that a later permission check agrees with the GRANTED
        // answer.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        answer(p, PackageManager.PERMISSION_GRANTED);
        ShadowSpeechRecognizer sr = latest();
        assertEquals("en-US", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        sr.triggerOnReadyForSpeech(new Bundle());
        sr.triggerOnResults(results("hello world"));
        Page.idle();
        // "start" comes from onReadyForSpeech, "final" carries the text JSON-quoted, and "end"
        // follows the final result; unused arguments are null.
        assertEquals(Arrays.asList("rec(1,'start',null,null)", "rec(1,'final',\"hello world\",null)",
                "rec(1,'end',null,null)"), rec(p));
    }

    @Test public void micDeniedReportsNotAllowedThenEnd() {
        Page p = Page.open();
        p.call("recStart", 3, "zh-CN", false);
        ShadowActivity.PermissionsRequest first = shadowOf(p.activity).getLastRequestedPermission();
        // An empty answer (dialog dismissed) asks once more after 400 ms instead of failing.
        answer(p);
        // Advances the main looper past the 400 ms delay so the second request is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowActivity.PermissionsRequest again = shadowOf(p.activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(11, again.requestCode);
        // The retry is silent: the page sees no rec event while the dialog is open again.
        assertTrue(rec(p).isEmpty());

        answer(p, PackageManager.PERMISSION_DENIED);
        List<String> r = rec(p);
        assertEquals(2, r.size());
        // Only the prefix is fixed; the last argument after "not-allowed" is not checked.
        assertTrue(r.get(0), r.get(0).startsWith("rec(3,'error',\"not-allowed\","));
        assertEquals("rec(3,'end',null,null)", r.get(1));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void recAbortEndsWithoutFinal() {
        // Granted before recStart, so no dialog appears and listening starts at once.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        Page p = Page.open();
        p.call("recStart", 2, "zh-CN", true);
        ShadowSpeechRecognizer sr = latest();
        sr.triggerOnReadyForSpeech(new Bundle());
        p.call("recAbort", 2);
        sr.triggerOnResults(results("late"));   // a result after the abort is dropped
        Page.idle();
        assertEquals(Arrays.asList("rec(2,'start',null,null)", "rec(2,'end',null,null)"), rec(p));
    }

    @Test public void earlyClientErrorMovesToNextRecognizer() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        Page p = Page.open();
        p.call("recStart", 4, "zh-CN", false);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A client error before onReadyForSpeech destroys this recognizer and starts the next one
        // in the plan with the same language.
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        Page.idle();

        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isDestroyed());
        assertEquals("zh-CN", shadowOf(second).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue("no error reaches the page while a next recognizer is tried", rec(p).isEmpty());
        shadowOf(second).triggerOnResults(results("你好"));
        Page.idle();
        // No "start" appears because neither recognizer reported ready, yet "final" and "end"
        // still arrive.
        assertEquals(Arrays.asList("rec(4,'final',\"你好\",null)", "rec(4,'end',null,null)"), rec(p));
    }

    @Test public void recModeFollowsFallbackAndRecognizerChoice() {
        Page p = Page.open();
        assertEquals("native", p.call("recMode"));
        // After recFallback, recMode reports cloud until setRecognizer picks a recognizer again;
        // "" picks the native one.
        p.call("recFallback");
        assertEquals("cloud", p.call("recMode"));
        p.call("setRecognizer", "");
        assertEquals("native", p.call("recMode"));
    }

    @Test public void speakBeforeReadyIsQueuedThenSpokenAtTheSetVolume() {
        // Makes Chinese available, so the language check in ttsSpeak passes.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        Page p = Page.open();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Set before speaking; the queued utterance still takes this volume once init succeeds.
        p.call("ttsVolume", 0.4f);
        p.call("ttsSpeak", 5, "早上好", "zh-CN", 1f, 1f, "");
        assertNull("nothing is spoken before init", tts.getLastSpokenText());

        ttsInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("早上好"), tts.getSpokenTextList());
        // The volume reaches the engine as KEY_PARAM_VOLUME in the speak params.
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        // The last tts hook must be the "end" event for utterance 5; the message shows all hooks
        // if it fails.
        assertTrue(p.hook("tts").toString(), p.hook("tts").get(p.hook("tts").size() - 1).contains("tts(\"5\"*1,'end')"));
    }

    @Test public void ttsVoicesListsZhAndEnOnly() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("zh-voice", Locale.forLanguageTag("zh-CN"), 400, 200, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-voice", Locale.forLanguageTag("en-US"), 400, 200, true, null));
        // The French voice is registered only so that the assertion shows it is filtered out.
        ShadowTextToSpeech.addVoice(new Voice("fr-voice", Locale.forLanguageTag("fr-FR"), 400, 200, false, null));
        Page p = Page.open();
        ttsInit(TextToSpeech.SUCCESS);
        JSONArray voices = new JSONArray((String) p.call("ttsVoices"));
        Set<String> langs = new HashSet<>();
        // Collected into a set, so neither order nor duplicate entries per language affect the
        // check.
        for (int i = 0; i < voices.length(); i++) langs.add(voices.optJSONObject(i).optString("lang"));
        assertEquals(new HashSet<>(Arrays.asList("zh-CN", "en-US")), langs);
    }

    @Test public void unavailableLanguageIsReported() {
        Page p = Page.open();
        ttsInit(TextToSpeech.SUCCESS);
        p.call("ttsSpeak", 6, "Bonjour", "fr-FR", 1f, 1f, "");
        // Exactly one hook: the language error, with no "end" after it.
        assertEquals(1, p.hook("tts").size());
        assertTrue(p.hook("tts").get(0).contains("tts(\"6\"*1,'language-unavailable')"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    /** The engine's init callback, posted to the UI thread, can run after the activity is gone. */
    @Test public void ttsInitAfterDestroyIsIgnored() throws Exception {
        Page p = Page.open();
        TextToSpeech.OnInitListener init = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        // Runs onInit on another thread, which leaves its UI-thread post queued on the main
        // looper.
        Thread engine = new Thread(() -> init.onInit(TextToSpeech.SUCCESS));   // the engine's binder thread
        engine.start();
        // Joining ensures the post is queued before the activity is destroyed.
        engine.join();
        p.controller.pause().stop().destroy();
        // Idling after destroy runs the queued init; the voices hook staying empty shows that it
        // did nothing.
        Page.idle();
        assertTrue(p.hook("voices").isEmpty());
    }
}
