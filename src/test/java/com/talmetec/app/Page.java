package com.talmetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Drives a launched MainActivity the way its page does: through SeanNative. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final Object bridge;

    private Page(ActivityController<MainActivity> controller, WebView web) {
        this.controller = controller;
        this.activity = controller.get();
        this.web = web;
        this.bridge = shadowOf(web).getJavascriptInterface("SeanNative");
    }

    /** Launches MainActivity as the launcher does and waits until the hub is loaded. */
    static Page open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        return new Page(c, waitForWeb(c.get()));
    }

    /** Runs what background threads posted until the activity shows its WebView. */
    static WebView waitForWeb(MainActivity a) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // openHub's content: a FrameLayout root holding the WebView.
            FrameLayout content = a.findViewById(android.R.id.content);
            if (content.getChildAt(0) instanceof FrameLayout
                    && ((FrameLayout) content.getChildAt(0)).getChildAt(0) instanceof WebView)
                return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("the hub never loaded");
    }

    /** Calls a SeanNative method by name, as the page's JavaScript does, and runs what it posted. */
    Object call(String name, Object... args) {
        try {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object r = m.invoke(bridge, args);
                    idle();
                    return r;
                }
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no SeanNative." + name);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Every script the activity and its helpers sent to the page, in order (tests run with PageShadow). */
    List<String> scripts() {
        PageShadow s = Shadow.extract(web);
        synchronized (s.scripts) { return new ArrayList<>(s.scripts); }
    }

    /** The scripts that call the page hook __seanNative.{hook}. */
    List<String> hook(String hook) {
        List<String> out = new ArrayList<>();
        for (String js : scripts()) if (js.contains("__seanNative." + hook + "(")) out.add(js);
        return out;
    }
}
