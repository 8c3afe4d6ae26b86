/*
 * Saves media into the phone's gallery and answers for the video maker. insert() writes a new
 * MediaStore entry of its kind under the app's "Sean Morning" folder, pending while the bytes are
 * copied; ours() tells whether a path lies in the app's own storage, so the page can only hand
 * over files the app made. Bridge.makeVideo answers false in this build, so no video is ever
 * being made: status() reports that, and stop() only records the request.
 */
package com.talmetec.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SocialVideo {
    /** Set by stop(); read by a video being made, of which this build has none. */
    private static volatile boolean stopAsked = false;

    private SocialVideo() {}

    /**
     * Copies in into a new entry of the kind's collection ("image", "video" or "audio") and
     * returns its URI; throws when the store refuses the entry or its stream.
     */
    static Uri insert(Context ctx, String name, String mime, String kind, InputStream in) throws IOException {
        Uri collection;
        String dir;
        if ("video".equals(kind)) {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            dir = Environment.DIRECTORY_MOVIES;
        } else if ("audio".equals(kind)) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            dir = Environment.DIRECTORY_MUSIC;
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            dir = Environment.DIRECTORY_PICTURES;
        }
        // Cleaned as saveDownload cleans names: separators, reserved characters and newlines
        // become one space.
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\n]+", " ").trim();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, clean.isEmpty() ? "Sean Morning" : clean);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/Sean Morning");
        // Pending hides the entry from other apps until every byte is in.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = cr.insert(collection, cv);
        if (uri == null) throw new IOException("media store refused the entry");
        try (OutputStream os = cr.openOutputStream(uri)) {
            if (os == null) throw new IOException("no stream for " + uri);
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(uri, done, null, null);
        return uri;
    }

    /**
     * True only for an existing file inside the app's files, cache or external files directory,
     * compared by canonical path so "../" can't leave them.
     */
    static boolean ours(Context ctx, String path) {
        try {
            File f = new File(path).getCanonicalFile();
            if (!f.isFile()) return false;
            for (File dir : new File[]{ctx.getFilesDir(), ctx.getCacheDir(), ctx.getExternalFilesDir(null)}) {
                if (dir != null && f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) return true;
            }
        } catch (IOException e) { /* an unreadable path is not ours */ }
        return false;
    }

    /** The video maker's state as JSON: nothing is ever running in this build. */
    static String status() {
        return "{\"running\":false,\"stop\":" + stopAsked + "}";
    }

    /** Asks a video being made to stop. */
    static void stop() { stopAsked = true; }
}
