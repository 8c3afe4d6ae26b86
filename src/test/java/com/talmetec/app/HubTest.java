/*
 * Drives the app's local HTTP hub end to end under Robolectric against a calendar provider seeded
 * with five events in four calendars, in a default zone west of UTC. Each hub test opens the page,
 * takes the hub's base URL from the web view's last loaded URL, sends requests through http(), and
 * reads the database back with row() to confirm writes. grant() changes calendar permissions
 * within a test, calendar() sets the zone and seeds rows before each test, and restore() puts the
 * zone back. The last two tests run the background jobs and check how they are scheduled.
 */
package com.talmetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * Read when the test instance is built, which happens before calendar() changes the default
     * zone, so restore() gets back the zone the run started with.
     */
    private final TimeZone saved = TimeZone.getDefault();
    private SQLiteDatabase db;
    private String today, inTwo;

    /** Dates in a zone west of UTC, so an all-day date read in local time would show the day before. */
    private static String day(int plus) {
        // Calendar.getInstance and SimpleDateFormat both use the default zone, so day() must run
        // after setDefault in calendar() to give local dates; day(2) is the date two days ahead.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    private static long ms(String text, String tz) throws Exception {
        // Parses a wall-clock time in zone tz to epoch milliseconds; for example today + " 09:00"
        // in the local zone is the instant the hub should print back as 09:00.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone(tz));
        return f.parse(text).getTime();
    }

    @Before public void calendar() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        today = day(0);
        inTwo = day(2);
        // The test writes to the provider's db field directly and reads it back through row();
        // registering it under the calendar authority routes the app's resolver queries to it.
        db = Robolectric.setupContentProvider(CalProvider.class, "com.android.calendar").db;
        // Work: writable, not primary; Hidden: primary but hidden; Holidays: primary but read-only.
        db.execSQL("INSERT INTO calendars VALUES (1,'Work','me@x','com.google',1,1,700,0),"
                + "(2,'Hidden','','LOCAL',0,1,700,1),(3,'Holidays','','LOCAL',1,1,200,1),(4,'Home','me','LOCAL',1,1,700,1)");
        String local = "America/Sao_Paulo";
        // The assertions expect these rows to get _id 1 to 5 in insertion order: Standup 1,
        // Holiday 2, Secret 3, Dropped 4, Gym 5. Holiday runs from UTC midnight to UTC midnight,
        // so read in local time it would start on the evening before inTwo. Secret sits in the
        // hidden calendar, Dropped has status 2 and Gym carries a weekly rule.
        Object[][] rows = {
                {1, "Standup", ms(today + " 09:00", local), ms(today + " 10:00", local), 0, "Room 1", 1, null},
                {3, "Holiday", ms(inTwo + " 00:00", "UTC"), ms(day(3) + " 00:00", "UTC"), 1, null, 1, null},
                {2, "Secret", ms(today + " 12:00", local), ms(today + " 13:00", local), 0, null, 1, null},
                {1, "Dropped", ms(today + " 15:00", local), ms(today + " 16:00", local), 0, null, 2, null},
                {4, "Gym", ms(today + " 18:00", local), ms(today + " 19:00", local), 0, null, 1, "FREQ=WEEKLY"}};
        // Passed as bind arguments, so the null location and rule are stored as NULL.
        for (Object[] r : rows)
            db.execSQL("INSERT INTO events(calendar_id,title,dtstart,dtend,allDay,eventLocation,eventStatus,rrule)"
                    + " VALUES (?,?,?,?,?,?,?,?)", r);
    }

    @After public void restore() { TimeZone.setDefault(saved); }

    /**
     * Each permission is set both ways explicitly because a grant made earlier in the same test
     * stays in force; hubRefusesCalendarWithoutPermission relies on this when it withdraws read
     * access.
     */
    private static void grant(boolean read, boolean write) {
        Application a = RuntimeEnvironment.getApplication();
        if (read) shadowOf(a).grantPermissions(Manifest.permission.READ_CALENDAR);
        else shadowOf(a).denyPermissions(Manifest.permission.READ_CALENDAR);
        if (write) shadowOf(a).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        else shadowOf(a).denyPermissions(Manifest.permission.WRITE_CALENDAR);
    }

    /** "status body" of one request to the hub. */
    private static String http(String url, String post) throws Exception {
        // setDoOutput(true) turns the request into a POST, so null means GET while even an empty
        // body, as in the delete calls, is sent as a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // For codes of 400 and up getInputStream throws, so the body, such as "no such event", is
        // read from the error stream.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first column of the first row; the queries build that column by joining fields
     * with spaces.
     */
    private String row(String sql) { return DatabaseUtils.stringForQuery(db, sql, null); }

    @Test public void hubServesPageAndCalendarFromTheProvider() throws Exception {
        grant(true, true);
        // Master sync on is what makes calendar/autosync answer "on" further down.
        ContentResolver.setMasterSyncAutomatically(true);
        Page p = Page.open();
        String hub = shadowOf(p.web).getLastLoadedUrl();
        String page = http(hub, null);
        // Besides the page, the events call below asks for a 3-day span from offset 0, which
        // reaches inTwo: three rows come back ordered by start, the weekly Gym flagged as
        // repeating and the Holidays event not editable.
        assertTrue(page.startsWith("200 <!DOCTYPE html>"));
        assertTrue(page.contains("SeanNative") && page.contains("'clockAlarm'"));

        // Hidden calendar and cancelled rows are left out; the all-day date stays the UTC date.
        assertEquals("200 [{\"title\":\"Standup\",\"start\":\"" + today + " 09:00\",\"end\":\"" + today
                + " 10:00\",\"all_day\":false,\"location\":\"Room 1\",\"calendar\":\"Work\",\"id\":1,"
                + "\"repeats\":false,\"editable\":true},{\"title\":\"Gym\",\"start\":\"" + today + " 18:00\","
                + "\"end\":\"" + today + " 19:00\",\"all_day\":false,\"location\":\"\",\"calendar\":\"Home\","
                + "\"id\":5,\"repeats\":true,\"editable\":true},{\"title\":\"Holiday\",\"start\":\"" + inTwo
                + "\",\"end\":\"" + inTwo + "\",\"all_day\":true,\"location\":\"\",\"calendar\":\"Holidays\","
                + "\"id\":2,\"repeats\":false,\"editable\":false}]",
                http(hub + "calendar/events?offset=0&span=3", null));
        // The list keeps the hidden and read-only calendars with their flags; only Work, whose
        // type is not LOCAL, carries an auto_sync field, here false.
        assertEquals("200 [{\"id\":1,\"name\":\"Work\",\"type\":\"com.google\",\"visible\":true,\"sync\":true,"
                + "\"writable\":true,\"primary\":false,\"auto_sync\":false},{\"id\":2,\"name\":\"Hidden\","
                + "\"type\":\"LOCAL\",\"visible\":false,\"sync\":true,\"writable\":true,\"primary\":true},"
                + "{\"id\":3,\"name\":\"Holidays\",\"type\":\"LOCAL\",\"visible\":true,\"sync\":true,"
                + "\"writable\":false,\"primary\":true},{\"id\":4,\"name\":\"Home\",\"type\":\"LOCAL\","
                + "\"visible\":true,\"sync\":true,\"writable\":true,\"primary\":true}]",
                http(hub + "calendar/list", null));
        assertEquals("200 {\"auto_sync\":\"on\"}", http(hub + "calendar/autosync", null));
        String now = http(hub + "now", null);
        // Only the clock digits vary between runs, so they are matched by pattern while the date
        // must be today.
        assertTrue(now, now.matches("200 \\{\"now\":\"" + today + " \\d\\d:\\d\\d\",\"tz\":\"LOC\\+03:00\"}"));

        // Moving the start alone keeps the hour's duration.
        assertEquals("200 {\"id\":1}", http(hub + "calendar/update?id=1", "{\"start\":\"" + today + "T11:00\"}"));
        // Read back through calendar/event: a start sent with a T separator is printed with a
        // space, and the end moved from 10:00 to 12:00.
        assertEquals("200 {\"id\":1,\"title\":\"Standup\",\"start\":\"" + today + " 11:00\",\"end\":\"" + today
                + " 12:00\",\"all_day\":false,\"location\":\"Room 1\",\"repeats\":false}",
                http(hub + "calendar/event?id=1", null));
        // Id 5 is Gym, the row with a weekly rule, so an edit to it is refused with status 500.
        assertEquals("500 repeating event", http(hub + "calendar/update?id=5", "{\"title\":\"x\"}"));

        // A new event goes to the visible, writable, primary calendar, lasts 30 minutes, and gets a reminder.
        assertEquals("200 {\"id\":6}", http(hub + "calendar/add", "{\"title\":\"Dentist\",\"start\":\"" + today + " 14:00\"}"));
        // Of the four calendars only Home passes all three tests, hence calendar_id 4; its dtend
        // is 14:30 local as epoch milliseconds.
        assertEquals("4 " + ms(today + " 14:30", "America/Sao_Paulo"),
                row("SELECT calendar_id || ' ' || dtend FROM events WHERE _id = 6"));
        // One reminder row for event 6, fifteen minutes, with method 1.
        assertEquals("6 15 1", row("SELECT event_id || ' ' || minutes || ' ' || method FROM reminders"));
        assertEquals("200 {\"id\":6}", http(hub + "calendar/delete?id=6", ""));
        // A second delete of the same id fails, while a lookup of a missing id answers 200 with an
        // empty object.
        assertEquals("500 no such event", http(hub + "calendar/delete?id=6", ""));
        assertEquals("200 {}", http(hub + "calendar/event?id=6", null));
    }

    @Test public void hubRefusesCalendarWithoutPermission() throws Exception {
        // Read without write: the three writing calls are refused, and the row checks after them
        // confirm nothing changed or was added.
        grant(true, false);
        Page p = Page.open();
        String hub = shadowOf(p.web).getLastLoadedUrl();
        assertEquals("500 no calendar permission", http(hub + "calendar/add", "{\"title\":\"a\",\"start\":\"" + today + " 14:00\"}"));
        assertEquals("500 no calendar permission", http(hub + "calendar/update?id=1", "{\"title\":\"b\"}"));
        assertEquals("500 no calendar permission", http(hub + "calendar/delete?id=1", ""));
        assertEquals("1 Standup", row("SELECT count(*) || ' ' || min(title) FROM events WHERE _id = 1"));
        assertEquals("5", row("SELECT count(*) FROM events"));

        // Without read access the reading calls do not fail; they answer 200 with empty results.
        grant(false, false);
        assertEquals("200 []", http(hub + "calendar/events?offset=0&span=7", null));
        assertEquals("200 []", http(hub + "calendar/list", null));
        assertEquals("200 {}", http(hub + "calendar/event?id=1", null));
    }

    /**
     * onStartJob must return true, meaning the work goes on after it returns; the loop then waits
     * up to 1000 × 10 ms, ten seconds, for the job to finish. The job must finish without asking
     * to be rescheduled, and its answer is the first log line under the app's tag that starts with
     * prefix.
     */
    private static String runJob(JobService s, String prefix) throws Exception {
        assertTrue(s.onStartJob(null));
        for (int i = 0; i < 1000 && !shadowOf(s).getIsJobFinished(); i++) Thread.sleep(10);
        assertTrue(shadowOf(s).getIsJobFinished());
        assertFalse(shadowOf(s).getIsRescheduleNeeded());
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("TalmeTec"))
            if (l.msg.startsWith(prefix)) return l.msg;
        throw new AssertionError("no log " + prefix);
    }

    @Test public void backgroundJobsLogTheHubsAnswers() throws Exception {
        // Read permission alone suffices. Today holds Standup and Gym once hidden Secret and
        // cancelled Dropped are left out, giving 2; the coming week adds Holiday, giving 3.
        grant(true, false);
        String tick = runJob(Robolectric.buildService(TickJob.class).create().get(), "routine tick: ");
        assertTrue(tick, tick.matches("routine tick: tick " + today + " \\d\\d:\\d\\d, 2 events today"));
        assertEquals("reading job: read 3 events of the coming week",
                runJob(Robolectric.buildService(ReadJob.class).create().get(), "reading job: "));
    }

    @Test public void launchSchedulesTickAndPageSetsReadingJob() {
        Page p = Page.open();
        JobScheduler js = p.activity.getSystemService(JobScheduler.class);
        // Opening the page leaves exactly one pending job, the tick, every 30 minutes on any
        // network.
        assertEquals(1, js.getAllPendingJobs().size());
        JobInfo tick = js.getPendingJob(7045);
        assertEquals(TickJob.class.getName(), tick.getService().getClassName());
        assertEquals(30 * 60_000L, tick.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, tick.getNetworkType());
        // Scheduling again while the same tick is pending keeps the very same JobInfo object, so
        // an unchanged job is not replaced.
        TickJob.schedule(p.activity);
        assertSame(tick, js.getPendingJob(7045));

        // The mode string sets the reading job's constraints: "charging" needs charging and an
        // unmetered network, "any" drops both, repeating a mode keeps the pending job, and "off"
        // cancels it while the tick stays.
        p.call("readingJob", "charging");
        JobInfo read = js.getPendingJob(7046);
        assertEquals(ReadJob.class.getName(), read.getService().getClassName());
        assertTrue(read.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, read.getNetworkType());
        p.call("readingJob", "any");
        read = js.getPendingJob(7046);
        assertFalse(read.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, read.getNetworkType());
        p.call("readingJob", "any");
        assertSame(read, js.getPendingJob(7046));
        p.call("readingJob", "off");
        assertNull(js.getPendingJob(7046));
        assertNotNull(js.getPendingJob(7045));
    }
}
