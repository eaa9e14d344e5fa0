/*
 * Tests the Home screen: the account, counts and last backup it shows logged out and logged in,
 * exiting with Back pressed twice, the auto-backup box that needs an account, the links opened
 * from the menu and the More row, and the right swipe that copies the network file to the card
 * when a debug flag file holds the right text. Each test builds a fresh ContactGuide after
 * changing the preferences, because the screen reads them when it is set up.
 */
package com.jallaren.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contactbackup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Home's texts, rows, menu, Back and swipe. */
@RunWith(RobolectricTestRunner.class)
public class ContactGuideTest {
    /**
     * The contact preferences the screen reads the account and backup figures from.
     */
    private JallaRenSharedPreferences<EnumContact> spf;

    @Before
    public void setUp() {
        AppHost.setUp();
        spf = NQSPFManager.getInstance(RuntimeEnvironment.getApplication()).mContactSpf;
    }

    private static String text(ContactGuide home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAccountCountsAndLastBackupThenBackTwiceLeaves() {
        AppHost.addContact("Ann", "555 0101", "ann@example.com");
        AppHost.addContact("Bob", "555 0102", "bob@example.com");
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        // Logged out, the account row shows the log off text and the counts start with a space.
        assertEquals(home.getString(R.string.contacts_guide_passport_log_off), text(home, R.id.contacts_passport_state));
        assertEquals(" 2", text(home, R.id.contacts_number));
        assertEquals(" 0", text(home, R.id.contacts_number_backup));
        // The last backup row is hidden while no backup time is stored.
        assertEquals(View.GONE, home.findViewById(R.id.contacts_guide_layout4).getVisibility());

        AppHost.logIn("kim@example.com", "secret1");
        // The backup count and time come from the preferences, not from the server.
        spf.putString(EnumContact.contacts_network, "5");
        spf.putString(EnumContact.contacts_backup_time, "2026-12-01 10:00:00");
        home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        assertEquals("kim@example.com", text(home, R.id.contacts_passport_state));
        assertEquals(" 5", text(home, R.id.contacts_number_backup));
        // Only the date part of the stored time is shown, with a leading space.
        assertEquals(" 2026-12-01", text(home, R.id.contacts_last_time));
        assertEquals(View.VISIBLE, home.findViewById(R.id.contacts_guide_layout4).getVisibility());

        // The first Back only warns with a toast and keeps the screen open.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.exit_manager), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second Back finishes the screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void autoBackupBoxNeedsAnAccount() {
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        CheckBox box = home.findViewById(R.id.autobackup_checkbox);
        // Logged out, tapping the row only shows a toast; neither the box nor the preference
        // changes.
        home.findViewById(R.id.auto_backup_layout).performClick();
        assertEquals(home.getString(R.string.contacts_backup_login_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(box.isChecked());
        assertFalse(spf.getBoolean(EnumContact.need_auto_backup));

        AppHost.logIn("lee@example.com", "secret1");
        home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        box = home.findViewById(R.id.autobackup_checkbox);
        // Logged in, the row ticks the box and sets the preference.
        home.findViewById(R.id.auto_backup_layout).performClick();
        assertTrue(box.isChecked());
        assertTrue(spf.getBoolean(EnumContact.need_auto_backup));
        // Clicking the box itself unticks it and clears the preference again.
        box.performClick();
        assertFalse(spf.getBoolean(EnumContact.need_auto_backup));
    }

    private static String viewed(ContactGuide home) {
        // Takes the next started intent, so each call checks the page opened by the step just
        // before.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void privacyFeedbackAndMoreAppsOpenTheirPages() {
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.privacy_promise);
        // The privacy page is opened with a language query added to the address from the
        // resources.
        assertEquals(home.getString(R.string.text_privacy_promise_website) + "?l=en_us", viewed(home));
        shadowOf(home).clickMenuItem(R.id.advice_feedback);
        assertTrue(viewed(home).startsWith("http://"));
        home.findViewById(R.id.jallaren_more_layout).performClick();
        // The More row opens the app store scheme rather than a web page.
        assertTrue(viewed(home).startsWith("market://"));
    }

    private static void swipeRight(ContactGuide home) {
        long t = SystemClock.uptimeMillis();
        // Down at x 10, a move to 150 and up at 300 on the same line, within 100 ms: a 290 pixel
        // swipe to the right.
        home.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        home.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        home.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 100, 0));
    }

    private static void write(File file, String text) throws IOException {
        // FileWriter uses the platform's default charset.
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    @Test
    public void rightSwipeCopiesTheNetworkFilesWhenDebugIsOn() throws IOException {
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        // Puts a network contacts file in the app's files directory, so there is something to
        // copy.
        write(home.getFileStreamPath(ContactCommon.mNetworkContactFileName), "BEGIN:VCARD");
        File flag = new File("/sdcard/nqdbg");
        File copy = new File("/sdcard/cp_jallaren_network_up.vcf");
        copy.delete();
        try {
            // A flag file with the wrong content must not enable the copy.
            write(flag, "other");
            swipeRight(home);
            assertFalse(copy.exists());
            // With the expected content the same swipe now copies the file onto the card.
            write(flag, "jallaren\n");
            swipeRight(home);
            assertTrue(copy.exists());
        } finally {
            // Both files are removed in finally, so later tests do not start with the debug flag
            // on.
            flag.delete();
            copy.delete();
        }
    }
}
