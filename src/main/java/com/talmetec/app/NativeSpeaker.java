/*
 * Plays the page's own sounds natively, one MediaPlayer for each player id the page chooses.
 * play() replaces whatever that id was playing, prepares the URL asynchronously and starts it when
 * prepared; a player is released when it completes, fails or is stopped. An equalizer preset, once
 * set, applies to the playing players and to those started later. Each player's start, end and
 * error go to the page through window.__seanNative.speaker.
 */
package com.talmetec.app;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Called from the bridge thread while the players' callbacks arrive on a looper thread, so the
 * maps are only touched under this object's lock.
 */
final class NativeSpeaker {
    private final WebView web;
    private final Map<Integer, MediaPlayer> players = new HashMap<>();
    private final Map<Integer, Equalizer> eqs = new HashMap<>();
    /** Equalizer preset for every player; -1 until the page sets one. */
    private short preset = -1;

    NativeSpeaker(WebView web) {
        this.web = web;
    }

    /** Starts url on player id at vol (0..1). False when the player can't be set up. */
    boolean play(int id, String url, float vol) {
        stop(id);
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            p.setDataSource(web.getContext(), Uri.parse(url));
        } catch (Exception e) {
            p.release();
            return false;
        }
        p.setVolume(vol, vol);
        p.setOnPreparedListener(mp -> {
            synchronized (this) { if (players.get(id) != mp) return; }
            mp.start();
            emit(id, "start");
        });
        p.setOnCompletionListener(mp -> { if (drop(id, mp)) emit(id, "end"); });
        p.setOnErrorListener((mp, what, extra) -> {
            if (drop(id, mp)) emit(id, "error");
            return true;
        });
        synchronized (this) {
            players.put(id, p);
            applyEq(id, p);
        }
        p.prepareAsync();
        return true;
    }

    /** Stops and releases player id; an id that is not playing is ignored. */
    void stop(int id) {
        MediaPlayer p;
        synchronized (this) { p = players.get(id); }
        if (p != null) drop(id, p);
    }

    void setVolume(int id, float vol) {
        synchronized (this) {
            MediaPlayer p = players.get(id);
            if (p != null) p.setVolume(vol, vol);
        }
    }

    /** Applies an equalizer preset to the playing players and to those started later. */
    void setEq(int preset) {
        synchronized (this) {
            this.preset = (short) preset;
            for (Map.Entry<Integer, MediaPlayer> e : players.entrySet()) applyEq(e.getKey(), e.getValue());
        }
    }

    /** An unknown preset, or a device without the effect, leaves the sound as it is. */
    private void applyEq(int id, MediaPlayer p) {
        if (preset < 0) return;
        try {
            Equalizer eq = eqs.get(id);
            if (eq == null) {
                eq = new Equalizer(0, p.getAudioSessionId());
                eqs.put(id, eq);
            }
            if (preset >= eq.getNumberOfPresets()) return;
            eq.usePreset(preset);
            eq.setEnabled(true);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Releases mp if it is still player id's; false when another call already replaced or
     * released it, so each player ends once.
     */
    private boolean drop(int id, MediaPlayer mp) {
        Equalizer eq;
        synchronized (this) {
            if (players.get(id) != mp) return false;
            players.remove(id);
            eq = eqs.remove(id);
        }
        if (eq != null) eq.release();
        try { mp.stop(); } catch (IllegalStateException ignored) {}
        mp.release();
        return true;
    }

    /** Posted to the WebView's thread, like NativeMic's diag. */
    private void emit(int id, String event) {
        web.post(() -> web.evaluateJavascript(
                "window.__seanNative&&__seanNative.speaker&&__seanNative.speaker(" + id + ",'" + event + "')", null));
    }
}
