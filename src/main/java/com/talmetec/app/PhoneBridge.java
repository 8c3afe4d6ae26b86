/*
 * Gives the phone's time zone, local time and calendar data to a bridge, always as strings: a
 * fixed-offset POSIX zone, a local timestamp, and calendar rows serialized as JSON text. Each
 * calendar method checks READ_CALENDAR or WRITE_CALENDAR through granted() before it reaches ctx()
 * and the ContentResolver; readers answer with empty JSON when the check fails, and writers throw
 * IllegalStateException. Times cross the bridge as local "yyyy-MM-dd HH:mm" text made and parsed
 * by fmt(), except all-day dates in event listings. New events go to the calendar that
 * writableCalendar picks, and updates read the stored row first so that omitted fields keep their
 * values.
 */
package com.talmetec.app;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone-side bridge: the local time zone as a POSIX-style string, the
 * current local time, and reading and writing the device's calendars
 * through CalendarContract. Holds an application context so it never has
 * to touch an Activity.
 *
 * Reading goes through INSTANCES so recurring events appear too; repeating
 * events refuse to be updated.
 */
public final class PhoneBridge {

    /** Must be set before any call that needs a context. */
    static volatile Context context;

    private PhoneBridge() {}

    /**
     * Used by every provider call, so a method reached before the context is set fails here with
     * "no context".
     */
    private static Context ctx() {
        Context c = context;
        if (c == null) throw new IllegalStateException("no context");
        return c;
    }

    /**
     * Returns false instead of throwing when the context is unset, so the readers return empty
     * output and the writers throw "no calendar permission" rather than "no context".
     */
    private static boolean granted(String permission) {
        Context c = context;
        return c != null && c.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fixed-offset time zone for the current offset, as "LOC-hh:mm" /
     * "LOC+hh:mm".
     */
    public static String posixTz() {
        // The offset is taken at this instant, so the result is fixed and does not follow a later
        // daylight-saving change.
        int offMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        int off = Math.abs(offMs) / 60000;
        // Worked example: UTC+05:30 gives offMs 19800000 and off 330, so the result is
        // "LOC-05:30"; UTC-03:00 gives "LOC+03:00".
        String sign = offMs >= 0 ? "-" : "+"; // POSIX sign is inverted
        return String.format(Locale.ROOT, "LOC%s%02d:%02d", sign, off / 60, off % 60);
    }

    /**
     * Current time in the phone's LOCAL time zone — the same
     * "yyyy-MM-dd HH:mm" the calendar events carry.
     */
    public static String now() {
        return fmt().format(new Date());
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between the
     * threads that call into this class.
     */
    private static SimpleDateFormat fmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        f.setTimeZone(TimeZone.getDefault());
        return f;
    }

    public static boolean calendarReadable() {
        return granted(Manifest.permission.READ_CALENDAR);
    }

    public static boolean calendarWritable() {
        return granted(Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Instances from local midnight plus `offsetDays`, spanning `spanDays`
     * days (clamped to 1..31), from visible calendars, skipping cancelled
     * ones. Each event names its calendar; empty when READ_CALENDAR is not
     * granted. Capped at 200 to bound the bridge payload.
     */
    public static String calendarEvents(int offsetDays, int spanDays) throws JSONException {
        JSONArray out = new JSONArray();
        if (!calendarReadable()) return out.toString();
        // Uses the default time zone, so "midnight" is the phone's local midnight.
        Calendar day = Calendar.getInstance();
        // Local midnight, then the offset, so "tomorrow" is a whole day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, offsetDays);
        Calendar end = (Calendar) day.clone();
        // Examples of the span clamp: spanDays 0 or a negative value gives 1 day, 7 gives 7, and
        // 45 gives 31.
        end.add(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(spanDays, 31)));
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window as two appended path segments, begin millis and then
        // end millis, in that order.
        ContentUris.appendId(uri, day.getTimeInMillis());
        ContentUris.appendId(uri, end.getTimeInMillis());
        // The getInt and getString indices below follow this array's order, so any column that is
        // added or moved must be matched in the loop.
        String[] cols = {
                CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                CalendarContract.Instances.STATUS,
                CalendarContract.Instances.VISIBLE,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.RRULE,
                CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
        };
        SimpleDateFormat timed = fmt();
        SimpleDateFormat allDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // The provider stores all-day events at UTC midnight, so formatting them in UTC keeps the
        // calendar date whatever the phone's zone.
        allDay.setTimeZone(TimeZone.getTimeZone("UTC")); // all-day = calendar dates
        try (Cursor c = ctx().getContentResolver().query(
                uri.build(), cols, null, null, CalendarContract.Instances.BEGIN + " ASC")) {
            // The cap sits in the loop condition and counts only emitted events, so skipped hidden
            // or cancelled rows never use it up.
            while (c != null && c.moveToNext() && out.length() < 200) {
                if (c.getInt(7) == 0) continue; // hidden calendar
                // STATUS_CANCELED = 2: cancelled occurrences are never events
                if (c.getInt(6) == CalendarContract.Events.STATUS_CANCELED) continue;
                boolean isAllDay = c.getInt(3) != 0;
                JSONObject e = new JSONObject();
                e.put("title", c.getString(0) == null ? "" : c.getString(0));
                e.put("start", isAllDay ? allDay.format(c.getLong(1))
                        : timed.format(c.getLong(1)));
                // All-day END is exclusive in the provider (next midnight):
                // step back one millisecond so it reads as the last day.
                e.put("end", isAllDay ? allDay.format(c.getLong(2) - 1L)
                        : timed.format(c.getLong(2)));
                e.put("all_day", isAllDay);
                e.put("location", c.getString(4) == null ? "" : c.getString(4));
                e.put("calendar", c.getString(5) == null ? "" : c.getString(5));
                // This is the event id, not the instance id, so every occurrence of a recurring
                // event carries the same value.
                e.put("id", c.getLong(8));
                // Recurring events refuse to be updated.
                e.put("repeats", c.getString(9) != null && !c.getString(9).isEmpty());
                // Editable depends only on the calendar's access level, so a repeating event can
                // still be marked editable even though calendarUpdate will reject it.
                e.put("editable",
                        c.getInt(10) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
                out.put(e);
            }
        }
        return out.toString();
    }

    /**
     * Every calendar on the device, visible and hidden, capped at 50. The
     * `visible` flag tells which ones the user sees; `auto_sync` is present
     * only when it could be read for a synced account.
     */
    public static String calendarList() throws JSONException {
        JSONArray out = new JSONArray();
        if (!calendarReadable()) return out.toString();
        String[] cols = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.VISIBLE,
                CalendarContract.Calendars.SYNC_EVENTS,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.IS_PRIMARY,
        };
        // No selection and no sort order, so rows arrive in the provider's order and the cap of 50
        // keeps the first ones.
        try (Cursor c = ctx().getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, cols, null, null, null)) {
            while (c != null && c.moveToNext() && out.length() < 50) {
                String account = c.getString(2) == null ? "" : c.getString(2);
                String type = c.getString(3) == null ? "" : c.getString(3);
                JSONObject e = new JSONObject();
                e.put("id", c.getLong(0));
                e.put("name", c.getString(1) == null ? "" : c.getString(1));
                e.put("type", type);
                e.put("visible", c.getInt(4) != 0);
                e.put("sync", c.getInt(5) != 0);
                e.put("writable",
                        c.getInt(6) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR);
                // IS_PRIMARY can be null, so the isNull check makes a null value read as not
                // primary.
                e.put("primary", !c.isNull(7) && c.getInt(7) != 0);
                // Makes a sync lookup for each row; when it returns null the auto_sync key is left
                // out.
                Boolean autoSync = accountAutoSync(account, type);
                if (autoSync != null) {
                    e.put("auto_sync", autoSync.booleanValue());
                }
                out.put(e);
            }
        }
        return out.toString();
    }

    /** "on" | "off" | "" (read failed) — the device-wide auto-sync switch. */
    public static String autoSync() {
        try {
            // A RuntimeException from the sync framework becomes "" rather than reaching the
            // caller.
            return ContentResolver.getMasterSyncAutomatically() ? "on" : "off";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Calendar auto-sync for one account, or null for local accounts or when unreadable. */
    private static Boolean accountAutoSync(String account, String type) {
        // Accounts of type "LOCAL" and rows with an empty name or type have no sync setting, so
        // they return null.
        if (account.isEmpty() || type.isEmpty() || "LOCAL".equals(type)) return null;
        try {
            return ContentResolver.getSyncAutomatically(
                    new Account(account, type), CalendarContract.AUTHORITY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The calendar an event should be CREATED in: among writable, visible
     * calendars, the primary one if any, else the first in cursor order;
     * -1 when there is none.
     */
    private static long writableCalendar(ContentResolver cr) {
        long firstVisible = -1, primary = -1;
        // The SQL selection keeps only contributor-level or higher calendars, and the loop then
        // drops hidden ones.
        try (Cursor c = cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.IS_PRIMARY,
                        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                        CalendarContract.Calendars.VISIBLE},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= "
                        + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getInt(3) == 0) continue; // hidden calendar
                if (firstVisible < 0) firstVisible = c.getLong(0);
                // Example: visible A (not primary), hidden B (primary), visible C (primary) sets
                // firstVisible to A and primary to C, so C is returned; hidden B is never chosen.
                if (c.getInt(1) != 0) { primary = c.getLong(0); break; }
            }
        }
        return primary >= 0 ? primary : firstVisible;
    }

    /**
     * Update an event's title/time/location in place. Repeating events
     * refuse. Returns the event id.
     */
    public static String calendarUpdate(long id, String json)
            throws JSONException, ParseException {
        if (!calendarWritable()) throw new IllegalStateException("no calendar permission");
        JSONObject req = new JSONObject(json);
        ContentResolver cr = ctx().getContentResolver();
        Uri row = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        long keepStart, keepEnd;
        try (Cursor c = cr.query(row,
                new String[]{CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND,
                        CalendarContract.Events.RRULE}, null, null, null)) {
            // The row is read before any write, so a missing or repeating event fails without
            // changing anything.
            if (c == null || !c.moveToFirst()) throw new IllegalStateException("no such event");
            if (c.getString(2) != null && !c.getString(2).isEmpty())
                throw new IllegalStateException("repeating event");
            keepStart = c.getLong(0);
            // A missing DTEND is treated as one hour after the stored start.
            keepEnd = c.isNull(1) ? keepStart + 3_600_000 : c.getLong(1);
        }
        SimpleDateFormat f = fmt();
        ContentValues v = new ContentValues();
        // An absent or empty "start" keeps the stored value; a "T" between date and time is
        // accepted in place of the space.
        long s = req.optString("start", "").isEmpty() ? keepStart
                : f.parse(req.getString("start").replace('T', ' ')).getTime();
        // Moving the start without an end keeps the duration, not the
        // original absolute end (which could precede the new start).
        long e = req.optString("end", "").isEmpty() ? keepEnd - keepStart + s
                : f.parse(req.getString("end").replace('T', ' ')).getTime();
        v.put(CalendarContract.Events.DTSTART, s);
        // The end is forced to at least one minute after the start, so an end before or equal to
        // the start becomes start + 60000 ms.
        v.put(CalendarContract.Events.DTEND, Math.max(e, s + 60_000));
        // An empty title is ignored, but an empty location is written, so location can be cleared
        // and title cannot.
        if (!req.optString("title", "").isEmpty())
            v.put(CalendarContract.Events.TITLE, req.getString("title"));
        if (req.has("location"))
            v.put(CalendarContract.Events.EVENT_LOCATION, req.optString("location", ""));
        // The provider's returned row count is the only sign that the row was written; zero rows
        // throws.
        if (cr.update(row, v, null, null) < 1)
            throw new IllegalStateException("update failed");
        return String.valueOf(id);
    }

    /** Delete a single event by id; returns the id. */
    public static String calendarDelete(long id) {
        if (!calendarWritable()) throw new IllegalStateException("no calendar permission");
        int n = ctx().getContentResolver().delete(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null);
        // A zero row count, for example an unknown id, throws instead of returning the id.
        if (n < 1) throw new IllegalStateException("no such event");
        return String.valueOf(id);
    }

    /** One event's full current state, for pre-filling an update form. */
    public static String calendarEvent(long id) throws JSONException {
        if (!calendarReadable()) return "{}";
        ContentResolver cr = ctx().getContentResolver();
        Uri row = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        try (Cursor c = cr.query(row, new String[]{
                        CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
                        CalendarContract.Events.EVENT_LOCATION,
                        CalendarContract.Events.RRULE},
                CalendarContract.Events.DELETED + " = 0", null, null)) {
            if (c == null || !c.moveToFirst()) return "{}";
            SimpleDateFormat f = fmt();
            long start = c.getLong(1);
            // A null DTEND reads as one hour after the start, the same rule calendarUpdate uses.
            long end = c.isNull(2) ? start + 3_600_000 : c.getLong(2);
            return new JSONObject()
                    .put("id", id)
                    .put("title", c.getString(0) == null ? "" : c.getString(0))
                    .put("start", f.format(start)).put("end", f.format(end))
                    .put("all_day", c.getInt(3) != 0)
                    .put("location", c.getString(4) != null ? c.getString(4) : "")
                    .put("repeats", c.getString(5) != null && !c.getString(5).isEmpty())
                    .toString();
        }
    }

    /**
     * Insert a new event with a reminder. Returns the new event id as a
     * decimal string.
     */
    public static String calendarAdd(String json) throws JSONException, ParseException {
        if (!calendarWritable()) throw new IllegalStateException("no calendar permission");
        JSONObject req = new JSONObject(json);
        ContentResolver cr = ctx().getContentResolver();
        long cal = writableCalendar(cr);
        if (cal < 0) throw new IllegalStateException("no writable calendar");
        SimpleDateFormat f = fmt();
        // "start" and "title" are required: getString throws JSONException when either is missing,
        // before anything is inserted.
        long start = f.parse(req.getString("start").replace('T', ' ')).getTime();
        String endRaw = req.optString("end", "");
        long end = endRaw.isEmpty() ? start + 30 * 60_000 // 30-minute default
                : f.parse(endRaw.replace('T', ' ')).getTime();
        ContentValues ev = new ContentValues();
        ev.put(CalendarContract.Events.CALENDAR_ID, cal);
        ev.put(CalendarContract.Events.TITLE, req.getString("title"));
        ev.put(CalendarContract.Events.DTSTART, start);
        // The same one-minute minimum as in calendarUpdate; an end of 08:00 for a 09:00 start is
        // stored as 09:01.
        ev.put(CalendarContract.Events.DTEND, Math.max(end, start + 60_000));
        // Timed events need a time-zone ID in the provider; the phone's default zone matches how
        // fmt() parsed the times.
        ev.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        if (!req.optString("location", "").isEmpty())
            ev.put(CalendarContract.Events.EVENT_LOCATION, req.getString("location"));
        // hasAlarm marks the row; the Reminders row below holds the alert.
        ev.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri created = cr.insert(CalendarContract.Events.CONTENT_URI, ev);
        if (created == null) throw new IllegalStateException("insert failed");
        long id = ContentUris.parseId(created);
        ContentValues rem = new ContentValues();
        rem.put(CalendarContract.Reminders.EVENT_ID, id);
        // Defaults to 15 minutes before the start; a negative value is clamped to 0, meaning an
        // alert at the start time.
        rem.put(CalendarContract.Reminders.MINUTES,
                Math.max(0, req.optInt("reminder_minutes", 15)));
        rem.put(CalendarContract.Reminders.METHOD,
                CalendarContract.Reminders.METHOD_ALERT);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, rem);
        return String.valueOf(id);
    }
}
