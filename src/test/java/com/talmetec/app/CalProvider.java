/*
 * An in-memory SQLite content provider standing in for the phone's calendar, serving calendars,
 * events, reminders and an instances view. The first path segment of each URI names the table; a
 * second segment narrows the row to one _id, and instances URIs carry a time window in their third
 * and fourth segments.
 */
package com.talmetec.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Minimal stand-in for the calendar provider: calendars, events, reminders and instances/when/B/E. */
public class CalProvider extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
        // Passing null opens an in-memory database, so every provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, calendar_displayName, account_name,"
                + " account_type, visible, sync_events, calendar_access_level, isPrimary)");
        db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id, title, dtstart, dtend,"
                + " allDay DEFAULT 0, eventLocation, eventStatus DEFAULT 1, rrule, deleted DEFAULT 0,"
                + " eventTimezone, hasAlarm)");
        db.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY, event_id, minutes, method)");
        // The view renames dtstart and dtend to begin and end so the window filter can use them,
        // and drops events marked deleted.
        db.execSQL("CREATE VIEW instances AS SELECT e.title, e.dtstart AS begin, e.dtend AS end, e.allDay,"
                + " e.eventLocation, c.calendar_displayName, e.eventStatus, c.visible, e._id AS event_id,"
                + " e.rrule, c.calendar_access_level FROM events e JOIN calendars c ON e.calendar_id = c._id"
                + " WHERE e.deleted = 0");
        return true;
    }

    /** The table and the selection a URI names (events/ID narrows to one row). */
    private String where(Uri u, String sel) {
        // For instances/when/B/E an instance overlaps the window when begin < E and end > B; an
        // event from 10 to 20 with window 15 to 30 passes, since 10 < 30 and 20 > 15. Segments are
        // pasted into SQL as they stand.
        String table = u.getPathSegments().get(0);
        if (table.equals("instances"))
            return DatabaseUtils.concatenateWhere("begin < " + u.getPathSegments().get(3)
                    + " AND end > " + u.getPathSegments().get(2), sel);
        return u.getPathSegments().size() > 1
                ? DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(u), sel) : sel;
    }

    @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort) {
        return db.query(u.getPathSegments().get(0), cols, where(u, sel), args, null, null, sort);
    }

    @Override public Uri insert(Uri u, ContentValues v) {
        // The new row id is appended to the request URI, so an insert into events answers
        // events/ID; a failed insert appends -1.
        return ContentUris.withAppendedId(u, db.insert(u.getPathSegments().get(0), null, v));
    }

    @Override public int update(Uri u, ContentValues v, String sel, String[] args) {
        return db.update(u.getPathSegments().get(0), v, where(u, sel), args);
    }

    @Override public int delete(Uri u, String sel, String[] args) {
        return db.delete(u.getPathSegments().get(0), where(u, sel), args);
    }

    @Override public String getType(Uri u) { return null; }
}
