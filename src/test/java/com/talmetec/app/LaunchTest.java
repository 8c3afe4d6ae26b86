package com.talmetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchLoadsTheHub() {
        Page p = Page.open();
        assertTrue(shadowOf(p.web).getLastLoadedUrl().startsWith("http://127.0.0.1:"));
        assertNotNull(p.bridge);
        assertEquals(Boolean.TRUE, p.call("isApp"));
    }
}
