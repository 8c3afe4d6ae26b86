/*
 * Checks the bridge's save and share methods against an in-memory media store. A fake provider is
 * registered under the "media" authority, so every MediaStore insert the activity makes lands in
 * its rows. Each row is backed by a cache file that the activity writes through the resolver.
 * Tests then read columns and bytes back through the content resolver. The share tests instead
 * inspect the chooser and send intents the activity starts.
 */
package com.talmetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /**
     * The media store: rows of values, each backed by a temp file. Its streams are handed over
     * through ShadowContentResolver's stream suppliers, since closing a ParcelFileDescriptor from
     * openFile needs --add-opens java.base/java.io under Java 17, which the pom doesn't give.
     */
    public static class Media extends ContentProvider {
        /**
         * Kept in insertion order, which last() relies on to find the newest entry.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The row id is the row count plus one, so the first Downloads insert gets .../1 and is
         * backed by file media0. Both suppliers open that same file, so bytes the activity writes
         * can be read back. The values are copied so the row stays fixed if the caller later
         * changes its own ContentValues.
         */
        @Override public Uri insert(Uri uri, ContentValues cv) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            File f = new File(getContext().getCacheDir(), "media" + rows.size());
            ShadowContentResolver cr = shadowOf(getContext().getContentResolver());
            cr.registerOutputStreamSupplier(row, () -> open(() -> new FileOutputStream(f)));
            cr.registerInputStreamSupplier(row, () -> open(() -> new FileInputStream(f)));
            rows.put(row, new ContentValues(cv));
            return row;
        }
        /**
         * Turns any checked exception from opening the file into a RuntimeException so the call
         * can run inside the stream supplier lambdas.
         */
        static <T> T open(Callable<T> c) {
            try { return c.call(); } catch (Exception e) { throw new RuntimeException(e); }
        }
        /**
         * Merges the new values over the stored row, so an update of a key such as IS_PENDING
         * replaces it in place. Returns 1 for a known row and 0 for any other URI.
         */
        @Override public int update(Uri uri, ContentValues cv, String w, String[] a) {
            if (!rows.containsKey(uri)) return 0;
            rows.get(uri).putAll(cv);
            return 1;
        }
        /**
         * Ignores projection, selection and order, and returns a one-row cursor with every stored
         * column. It expects a URI that insert returned.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            ContentValues row = rows.get(uri);
            MatrixCursor c = new MatrixCursor(row.keySet().toArray(new String[0]));
            ArrayList<Object> vals = new ArrayList<>();
            for (String k : row.keySet()) vals.add(row.get(k));
            c.addRow(vals);
            return c;
        }
        /**
         * No MIME type is reported and deletes change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String w, String[] a) { return 0; }
    }

    /**
     * Base64 image data; tests compare saved bytes against its decoding.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    Media media;
    Page p;

    /**
     * Registering the provider before the activity launches means the MediaStore URIs it uses
     * already resolve to Media.
     */
    @Before public void open() {
        media = Robolectric.setupContentProvider(Media.class, "media");
        p = Page.open();
    }

    /** The one column of the entry, read back through the media store as other apps would. */
    String col(Uri uri, String name) {
        // getString reads any stored value as text, so an integer IS_PENDING of 0 comes back as
        // "0".
        try (Cursor c = p.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(name));
        }
    }

    byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = p.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * The most recently inserted row, taken from the map's insertion order.
     */
    Uri last() { return new ArrayList<>(media.rows.keySet()).get(media.rows.size() - 1); }

    @Test public void saveDownloadWritesCleanNamedTextIntoDownloads() throws Exception {
        // The name "a/b:c.md" must be stored as "a b c.md", with slash and colon each replaced by
        // a space. The .md extension must give text/markdown, and the file must go under
        // Download/Sean Morning.
        assertEquals(true, p.call("saveDownload", "a/b:c.md", "# Morning\nnotes"));
        Uri u = last();
        assertTrue(u.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/"));
        assertEquals("a b c.md", col(u, MediaColumns.DISPLAY_NAME));
        assertEquals("text/markdown", col(u, MediaColumns.MIME_TYPE));
        assertEquals("Download/Sean Morning", col(u, MediaColumns.RELATIVE_PATH));
        assertEquals("# Morning\nnotes", new String(bytes(u), StandardCharsets.UTF_8));

        // The given type "Text/CSV" must be stored as text/plain.
        assertEquals(true, p.call("saveDownloadAs", "t.csv", "Text/CSV", "a,b"));
        assertEquals("text/plain", col(last(), MediaColumns.MIME_TYPE));
        assertEquals("a,b", new String(bytes(last()), StandardCharsets.UTF_8));
    }

    @Test public void saveDownloadBase64TakesDocumentsOnly() throws Exception {
        // Raw bytes including 0xff, so the round trip must keep binary content unchanged.
        byte[] doc = {'P', 'K', 3, 4, 0, (byte) 0xff};
        String b64 = Base64.getEncoder().encodeToString(doc);
        // An image type and a string that does not decode as base64 must both be refused. The
        // empty-rows check below shows that neither left an entry behind.
        assertEquals(false, p.call("saveDownloadBase64", "x.png", "image/png", PNG));
        assertEquals(false, p.call("saveDownloadBase64", "x.docx", DOCX, "not base64!"));
        assertTrue(media.rows.isEmpty());
        assertEquals(true, p.call("saveDownloadBase64", "r.docx", DOCX, b64));
        assertEquals(DOCX, col(last(), MediaColumns.MIME_TYPE));
        assertArrayEquals(doc, bytes(last()));
    }

    @Test public void saveMediaPutsThePngInPicturesAndFinishesTheEntry() throws Exception {
        // The data URL prefix is stripped before decoding, and the new entry's URI is returned as
        // a string.
        String uri = (String) p.call("saveMedia", "a.png", "image/png", "data:image/png;base64," + PNG, "");
        assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        Uri u = Uri.parse(uri);
        assertArrayEquals(Base64.getDecoder().decode(PNG), bytes(u));
        // The entry must be finished: IS_PENDING reads back as 0.
        assertEquals("0", col(u, MediaColumns.IS_PENDING));
        assertEquals("Pictures/Sean Morning", col(u, MediaColumns.RELATIVE_PATH));
        assertEquals("a.png", col(u, MediaColumns.DISPLAY_NAME));
        // Only PNG and JPEG are accepted.
        assertEquals("", p.call("saveMedia", "a.gif", "image/gif", "data:image/gif;base64," + PNG, ""));
        // The refused GIF added no row, so only the PNG entry exists.
        assertEquals(1, media.rows.size());
    }

    /**
     * Only a file inside the app's files directory may be copied into the media store, and only
     * with an accepted audio or video type. A refusal answers the empty string.
     */
    @Test public void saveMediaFileTakesOnlyOurOwnAudioAndVideo() throws Exception {
        byte[] mp3 = {'I', 'D', '3', 4, 0, 0};
        File files = p.activity.getFilesDir();
        File ours = new File(files, "song.mp3");
        Files.write(ours.toPath(), mp3);
        File outside = new File(files.getParentFile(), "song.mp3");
        Files.write(outside.toPath(), mp3);

        // The same bytes in the directory above files are refused.
        assertEquals("", p.call("saveMediaFile", outside.getPath(), "s.mp3", "audio/mpeg", ""));
        // This path starts inside files but resolves through .. to the outside copy, and must
        // still be refused.
        assertEquals("", p.call("saveMediaFile", files + "/../song.mp3", "s.mp3", "audio/mpeg", ""));
        // The file is the app's own, but the audio/ogg type is refused.
        assertEquals("", p.call("saveMediaFile", ours.getPath(), "s.ogg", "audio/ogg", ""));
        assertTrue(media.rows.isEmpty());

        // The accepted copy lands in the Audio collection under Music/Sean Morning and is left not
        // pending.
        String uri = (String) p.call("saveMediaFile", ours.getPath(), "s.mp3", "audio/mpeg", "");
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        assertArrayEquals(mp3, bytes(Uri.parse(uri)));
        assertEquals("Music/Sean Morning", col(Uri.parse(uri), MediaColumns.RELATIVE_PATH));
        assertEquals("0", col(Uri.parse(uri), MediaColumns.IS_PENDING));
    }

    @Test public void videoStatusAnswersNothingRunningAndStopOnlyRecords() {
        // With no recording running, the status JSON starts with running false.
        assertTrue(((String) p.call("videoStatus")).startsWith("{\"running\":false,"));
        int scripts = p.scripts().size();
        // videoStop only records the stop request: the status gains stop true, while no script,
        // activity, service or media entry appears.
        p.call("videoStop");
        assertEquals("{\"running\":false,\"stop\":true}", p.call("videoStatus"));
        assertEquals(scripts, p.scripts().size());
        assertNull(shadowOf(p.activity).getNextStartedActivity());
        assertNull(shadowOf(p.activity).getNextStartedService());
        assertTrue(media.rows.isEmpty());
    }

    @Test public void shareTextOpensAChooserAroundSend() {
        // The text is wrapped in a SEND intent inside a chooser, with the title as subject and the
        // body as text.
        p.call("shareText", "Notes", "Good morning");
        Intent chooser = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Notes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Good morning", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void shareMediaSendsOnlyMediaUrisWithAReadGrant() {
        Uri a = Uri.parse("content://media/external/images/media/1");
        Uri b = Uri.parse("content://media/external/images/media/2");
        p.call("shareMedia", "[\"file:///sdcard/x.png\",\"content://other/1\",\"" + a + "\"]", "image/png", "hi");
        Intent send = shadowOf(p.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("image/png", send.getType());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With two media URIs left, the send becomes SEND_MULTIPLE. It carries the URIs both as a
        // stream list and as ClipData in the same order, and the chooser carries the read grant.
        p.call("shareMedia", "[\"" + a + "\",\"content://other/2\",\"" + b + "\"]", "image/*", "");
        Intent chooser = shadowOf(p.activity).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(java.util.List.of(a, b), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(2, send.getClipData().getItemCount());
        assertEquals(b, send.getClipData().getItemAt(1).getUri());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // No media URI, or a mime that is not image/video/audio, shares nothing.
        p.call("shareMedia", "[\"file:///sdcard/x.png\"]", "image/png", "");
        p.call("shareMedia", "[\"" + a + "\"]", "text/plain", "");
        // Neither call started an activity, and the earlier chooser intents were already taken
        // from the queue.
        assertNull(shadowOf(p.activity).getNextStartedActivity());
    }
}
