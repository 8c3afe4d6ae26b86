/*
 * Robolectric tests of the audio side of the page bridge: microphone capture through a shadowed
 * AudioRecord, echo modes that move the audio mode, the call volume and the stream the volume keys
 * control, and a headset that appears while echo mode is on. Each test opens a Page, invokes
 * bridge methods by name through call(), and checks the answers together with the shadow
 * AudioManager's state and the JavaScript lines recorded under a hook name such as "mic" or
 * "diag".
 */
package com.talmetec.app;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Base64;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Shared with CallTest, which reads the audio mode through it after call events.
     */
    static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /**
     * The bridge answer is cast to String, so a call that answers anything else fails here with a
     * ClassCastException.
     */
    static JSONObject json(Object s) throws Exception { return new JSONObject((String) s); }

    /**
     * Mic start is refused until RECORD_AUDIO is granted; after that, frames reach the page as
     * base64 under session id 3, micInfo reports the capture settings, a stop for another id is
     * ignored, and the one recorder ends up released.
     */
    @Test public void micCapturesFramesUntilStopped() throws Exception {
        Page p = Page.open();
        assertEquals(false, p.call("micStart", 3, true));   // no RECORD_AUDIO yet
        assertFalse(json(p.call("micInfo")).getBoolean("recording"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, p.call("micReady"));
        // An identity set counts each AudioRecord instance once whatever its equals does, so the
        // size check below proves that only one recorder was created.
        Set<AudioRecord> recs = Collections.newSetFromMap(new IdentityHashMap<>());
        // Every read fills the requested bytes with 7 and sleeps 5 ms so the capture thread does
        // not spin; an interrupt answers -1 so the read loop can end.
        ShadowAudioRecord.setSourceProvider(r -> {
            recs.add(r);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                    Arrays.fill(b, off, off + n, (byte) 7);
                    try { Thread.sleep(5); } catch (InterruptedException e) { return -1; }
                    return n;
                }
            };
        });
        assertEquals(true, p.call("micStart", 3, true));
        // The expected frame is 3200 bytes of 7, encoded without line breaks exactly as the page
        // receives it.
        byte[] frame = new byte[3200];
        Arrays.fill(frame, (byte) 7);
        String want = "__seanNative.mic(3,'" + Base64.encodeToString(frame, Base64.NO_WRAP) + "')";
        // Polls for up to 5 seconds, idling the main looper each pass so JavaScript posted from
        // the capture thread is actually evaluated.
        long end = System.currentTimeMillis() + 5000;
        while (p.hook("mic").isEmpty() && System.currentTimeMillis() < end) { Page.idle(); Thread.sleep(10); }
        assertTrue(p.hook("mic").get(0).endsWith(want));

        JSONObject info = json(p.call("micInfo"));
        assertEquals("voice_communication", info.getString("source"));
        assertTrue(info.getBoolean("aec_asked") && info.getBoolean("recording"));
        assertTrue(info.has("aec_enabled") && info.has("aec_why"));
        assertEquals("normal", info.getString("mode"));
        assertEquals("normal", info.getString("echo_mode"));

        p.call("micStop", 2);   // a stale session's stop leaves this one running
        assertTrue(json(p.call("micInfo")).getBoolean("recording"));
        p.call("micStop", 3);
        assertFalse(json(p.call("micInfo")).getBoolean("recording"));
        // Waits up to 2 seconds for each thread named sean-mic, so the release check below runs
        // only after capture has stopped.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("sean-mic")) t.join(2000);
        assertEquals(1, recs.size());
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recs.iterator().next().getState());   // released
    }

    @Test public void echoModesMoveModeVolumeAndKeys() throws Exception {
        Page p = Page.open();
        AudioManager a = audio();
        // The music stream is set to 10 and the call stream to 2, so each later ratio can be
        // traced.
        a.setStreamVolume(STREAM_MUSIC, 10, 0);   // of 15
        a.setStreamVolume(STREAM_VOICE_CALL, 2, 0);   // of 7
        // While another app's call holds MODE_IN_CALL, asking for comm answers normal and leaves
        // the call volume at 2.
        a.setMode(MODE_IN_CALL);   // someone else's call holds the audio
        assertEquals("normal", p.call("echoMode", "comm"));
        assertEquals(2, a.getStreamVolume(STREAM_VOICE_CALL));
        a.setMode(MODE_NORMAL);

        assertEquals("comm", p.call("echoMode", "comm"));
        assertEquals(MODE_IN_COMMUNICATION, a.getMode());
        // Entering comm carries the music level over to the call stream in proportion: 10 * 7 / 15
        // = 4.67, rounded to 5.
        assertEquals(5, a.getStreamVolume(STREAM_VOICE_CALL));   // round(10 * 7 / 15)
        assertEquals(STREAM_VOICE_CALL, p.activity.getVolumeControlStream());
        // In comm mode mediaVolume reports the call stream, so the page's slider follows the
        // volume the user hears.
        assertEquals("{\"cur\":5,\"max\":7,\"call\":true}", p.call("mediaVolume"));
        p.call("volumeStep", 1);
        assertEquals(6, a.getStreamVolume(STREAM_VOICE_CALL));
        a.setStreamVolume(STREAM_MUSIC, 10, 0);   // the shadow's step sets every stream

        // Hybrid keeps MODE_IN_COMMUNICATION but hands the volume keys and mediaVolume back to the
        // music stream, here 10 of 15.
        assertEquals("hybrid", p.call("echoMode", "hybrid"));
        assertEquals("hybrid", p.call("echoModeNow"));
        assertEquals(MODE_IN_COMMUNICATION, a.getMode());
        assertEquals(STREAM_MUSIC, p.activity.getVolumeControlStream());
        assertEquals("{\"cur\":10,\"max\":15,\"call\":false}", p.call("mediaVolume"));
        p.call("volumeStep", -1);
        assertEquals(9, a.getStreamVolume(STREAM_MUSIC));

        assertEquals("normal", p.call("echoMode", "normal"));
        assertEquals(MODE_NORMAL, a.getMode());
        // Leaving echo mode restores the call volume saved before comm, 2, and not the 6 set by
        // the step.
        assertEquals(2, a.getStreamVolume(STREAM_VOICE_CALL));   // the saved call volume

        // Before API 31 a Bluetooth headset takes SCO, and leaving echo mode switches it off.
        shadowOf(a).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30 by reflection so the pre-31 SCO path runs; the finally block
        // restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            p.call("echoMode", "comm");
            assertTrue(a.isBluetoothScoOn());
            p.call("echoMode", "normal");
            assertFalse(a.isBluetoothScoOn());
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }

        // echoPref starts empty; setting hybrid answers the stored value.
        assertEquals("", p.call("echoPrefNow"));
        assertEquals("hybrid", p.call("echoPref", "hybrid"));
        assertEquals("hybrid", p.call("echoPrefNow"));
        // Cast to Object so the varargs call passes one null argument; a null preference leaves
        // hybrid in place.
        assertEquals("hybrid", p.call("echoPref", (Object) null));
    }

    /**
     * A wired headset added while in comm mode is reported to the page as devices_added, becomes
     * the communication device, and appears in micInfo as the preferred input, the output and a
     * headset with a mic.
     */
    @Test public void addedHeadsetIsReportedAndTakesTheEchoRoute() throws Exception {
        Page p = Page.open();
        p.call("echoMode", "comm");
        AudioManager a = audio();
        // The output and the input are built separately, so the same type appears as two distinct
        // device objects.
        AudioDeviceInfo out = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        AudioDeviceInfo in = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(a).addInputDevice(in, false);
        shadowOf(a).addAvailableCommunicationDevice(out, false);
        // The true flag notifies the registered device callbacks, which is what makes the page see
        // devices_added after the idle below.
        shadowOf(a).addOutputDevice(out, true);
        Page.idle();
        List<String> diag = p.hook("diag");
        assertTrue(diag.get(diag.size() - 1).endsWith("diag('devices_added','wired_headset')"));
        assertSame(out, a.getCommunicationDevice());
        JSONObject info = json(p.call("micInfo"));
        assertEquals("wired_headset", info.getString("preferred_input"));
        assertEquals("wired_headset", info.getString("comm_device"));
        assertTrue(info.getBoolean("headset") && info.getBoolean("headset_mic"));
        assertEquals("wired_headset", info.getJSONArray("outputs").getString(0));
    }
}
