/*
 * Gives the page the phone's own apps: a share sent to the app is kept in one static slot until
 * the page takes it, the clock app is driven through AlarmClock intents, and calendar access is
 * reported from PhoneBridge and asked for with the runtime dialog. Events reach the page through
 * window.__seanNative.share and .calendar; without a WebView (the launch intent arrives before
 * one exists) they are dropped and the share still waits in its slot.
 */
package com.talmetec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares in, clock and calendar access. The clock calls run on the bridge thread and answer
 * whether an app took the intent.
 */
final class NativePhone {
    /**
     * Request code for the calendar permission dialog; MainActivity routes it back to
     * onCalendarPermission.
     */
    static final int REQ_CALENDAR = 31;

    /**
     * The share waiting for the page, as JSON; null when none. Static, because the launch share
     * arrives before the WebView and its helper exist.
     */
    private static String kept;

    private final Activity activity;
    private final WebView web;

    NativePhone(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /* ====================== 分享进来 ====================== */

    /**
     * Keeps a SEND or SEND_MULTIPLE intent for the page and returns true; any other intent
     * (null, the launcher's, the hang-up action) returns false.
     */
    boolean share(Intent i) {
        if (i == null || !(Intent.ACTION_SEND.equals(i.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(i.getAction()))) return false;
        JSONArray uris = new JSONArray();
        // SEND carries at most one stream, SEND_MULTIPLE a list of them.
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.put(u.toString());
        } else {
            ArrayList<Uri> list = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) for (Uri u : list) if (u != null) uris.put(u.toString());
        }
        CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
        try {
            String json = new JSONObject()
                    .put("text", text == null ? "" : text.toString())
                    .put("subject", subject == null ? "" : subject)
                    .put("type", i.getType() == null ? "" : i.getType())
                    .put("uris", uris).toString();
            synchronized (NativePhone.class) { kept = json; }
        } catch (JSONException e) { return true; }
        js("window.__seanNative&&__seanNative.share&&__seanNative.share()");
        return true;
    }

    /** The waiting share as JSON, taken once; "{}" when none waits. */
    static synchronized String takeShare() {
        String s = kept;
        kept = null;
        return s == null ? "{}" : s;
    }

    /* ====================== 时钟 ====================== */

    /**
     * Sets an alarm without showing the clock app. days holds Calendar day numbers 1..7 separated
     * by commas; empty or null sets a one-off alarm.
     */
    boolean alarm(int hour, int minute, String label, String days) {
        Intent i = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        if (label != null) i.putExtra(AlarmClock.EXTRA_MESSAGE, label);
        ArrayList<Integer> repeat = new ArrayList<>();
        if (days != null)
            for (String d : days.trim().split("\\s*,\\s*")) if (d.matches("[1-7]")) repeat.add(Integer.valueOf(d));
        if (!repeat.isEmpty()) i.putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, repeat);
        return start(i);
    }

    boolean timer(int seconds, String label) {
        Intent i = new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        if (label != null) i.putExtra(AlarmClock.EXTRA_MESSAGE, label);
        return start(i);
    }

    /** Dismisses the alarm set for that time. */
    boolean dismissAlarm(int hour, int minute) {
        return start(new Intent(AlarmClock.ACTION_DISMISS_ALARM)
                .putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME)
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minute));
    }

    boolean showAlarms() {
        return start(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    /** True once an app took the intent; false when none handles it. */
    private boolean start(Intent i) {
        try {
            activity.startActivity(i);
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /* ====================== 日历权限 ====================== */

    String calendarAccess() {
        try {
            return new JSONObject()
                    .put("read", PhoneBridge.calendarReadable())
                    .put("write", PhoneBridge.calendarWritable())
                    .put("sync", PhoneBridge.autoSync()).toString();
        } catch (JSONException e) { return "{}"; }
    }

    void calendarAsk() {
        activity.requestPermissions(new String[]{
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQ_CALENDAR);
    }

    /** The dialog answered: the page gets the access now in force. */
    void onCalendarPermission() {
        js("window.__seanNative&&__seanNative.calendar&&__seanNative.calendar(" + calendarAccess() + ")");
    }

    /**
     * A null WebView turns every event into a no-op.
     */
    private void js(String code) { if (web != null) web.evaluateJavascript(code, null); }
}
