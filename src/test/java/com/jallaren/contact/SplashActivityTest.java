/*
 * Checks that the splash screen shows the app name and version, stays up for about one second of
 * main-looper time, then finishes with a slide-in-right transition and opens the Home screen,
 * ContactGuide.
 */
package com.jallaren.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.jallaren.contactbackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void showsVersionThenOpensHomeWithSlide() {
        AppHost.setUp();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TextView title = splash.get().findViewById(R.id.title);
        assertEquals("Contact Backup 1.0.0", title.getText().toString());

        // At 900 ms the splash screen must still be open, and by 1000 ms it must be finishing, so
        // the switch falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(splash.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.get().isFinishing());
        assertEquals(R.anim.slide_in_right, shadowOf(splash.get()).getPendingTransitionEnterAnimationResourceId());
        AppHost.next(splash.get(), ContactGuide.class);
    }
}
