package com.talmetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README: mvn -B test -Dtest=StartApp): launches MainActivity as the launcher does,
 * prints its first screen, waits for the hub, prints its URL and the title of the page it serves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        ActivityController<MainActivity> c;
        // Holding LocalHub's lock keeps the hub starting, so the first screen stays up to be read.
        synchronized (LocalHub.class) {
            c = Robolectric.buildActivity(MainActivity.class).setup();
            LinearLayout first = (LinearLayout) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < first.getChildCount(); i++)
                if (first.getChildAt(i) instanceof TextView)
                    System.out.println("screen: " + ((TextView) first.getChildAt(i)).getText());
        }
        String url = shadowOf(Page.waitForWeb(c.get())).getLastLoadedUrl();
        System.out.println("hub: " + url);
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("page: " + (m.find() ? m.group(1) : "(no title)"));
        }
    }
}
