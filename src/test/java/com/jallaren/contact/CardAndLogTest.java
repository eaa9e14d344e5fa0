/*
 * Tests backup to and restore from the SD card through Home's menu, the answers given when there
 * is no backup or no card, and the operation log screen. fromMenu picks a menu item on a fresh
 * Home, checks which screen it started, builds that screen, confirms its dialog and waits for the
 * result dialog. The backup file is deleted before each test so no test sees another's backup.
 */
package com.jallaren.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.jallaren.antivirus.log.LogEngine;
import com.jallaren.antivirus.log.LogOperateActivity;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contactbackup.R;
import com.jallaren.stubs.ContactsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Backup to and restore from the SD card, and the operation log. */
@RunWith(RobolectricTestRunner.class)
public class CardAndLogTest {
    /**
     * The single file backups are written to and restored from.
     */
    private static final File BACKUP = new File("/sdcard/jallaren_contact.vcf");

    @Before
    public void setUp() {
        AppHost.setUp();
        // Without this a backup left by another test would change what restore does.
        BACKUP.delete();
    }

    /** Picks a Home menu item, confirms the screen it starts and returns the next dialog's text. */
    private static String fromMenu(int item, Class<? extends android.app.Activity> screen) {
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        // clickMenuItem goes through Home's menu handling as a tap would.
        shadowOf(home).clickMenuItem(item);
        AppHost.next(home, screen);
        // The confirm dialog belongs to the screen that next just built.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppHost.waitForDialog(confirm);
    }

    @Test
    public void backupToCardThenRestoreIntoAnEmptyPhone() {
        AppHost.addContact("Ann", "555 0101", "ann@example.com");
        AppHost.addContact("Bob", "555 0102", "bob@example.com");
        // Two contacts are on the phone, so the result reports two.
        String result = fromMenu(R.id.backup_to_sdcard, CardBackupDoing.class);
        assertEquals("2 contacts were backed up to /sdcard/jallaren_contact.vcf.", result);
        assertTrue(BACKUP.exists());
        // The temporary file the backup uses is not left behind once the backup is done.
        assertFalse(new File("/sdcard/jallaren_contact.vcf.tmp").exists());
        // The preferences record where the last card backup went.
        assertEquals(BACKUP.getPath(), NQSPFManager.getInstance(RuntimeEnvironment.getApplication())
                .mContactSpf.getString(EnumContact.bpfile_card));

        // Registering a new ContactsStore empties the phone, so the restore starts from no
        // contacts.
        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
        assertEquals("2 contacts were restored from the SD card; the phone now holds 2.",
                fromMenu(R.id.restore_from_sdcard, CardRestoreDoing.class));
        // The phone holds 2 afterwards, not 4, which shows the restore began from the emptied
        // store.
        assertEquals(2, ContactCommon.getContactCount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void noBackupAndNoCardAnswers() {
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        // setUp deleted the backup file, so restore is refused with a dialog.
        shadowOf(home).clickMenuItem(R.id.restore_from_sdcard);
        assertEquals(home.getString(R.string.text_not_backup_to_card_tip), AppHost.dialogMessage());
        // No screen is started when the restore is refused.
        assertNull(shadowOf(home).getNextStartedActivity());

        File card = new File("/sdcard");
        // Renaming /sdcard away makes the card look missing; nanoTime keeps the name from clashing
        // with an earlier run.
        File aside = new File("/sdcard-aside-" + System.nanoTime());
        assertTrue(card.renameTo(aside));
        try {
            shadowOf(home).clickMenuItem(R.id.backup_to_sdcard);
            assertEquals(home.getString(R.string.text_because_nosdcard), AppHost.dialogMessage());
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            // Moved back in finally so later tests still have a card even if an assertion fails.
            assertTrue(aside.renameTo(card));
        }
    }

    @Test
    public void operationLogListsBackupsAndRestoresAndClears() {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // Two entries are added, one through LogEngine directly and one through ContactCommon,
        // both in the app's files directory.
        LogEngine.insertOperationItemLog(20, "", dir);
        ContactCommon.writeOperationLog(24, dir);
        LogOperateActivity log = Robolectric.buildActivity(LogOperateActivity.class,
                LogOperateActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = log.getListView();
        shadowOf(list).populateItems();
        // populateItems built the rows, so the adapter count and the row views can be checked.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(log.getString(R.string.text_restore_contact_fail),
                ((TextView) list.getChildAt(0).findViewById(R.id.log_name)).getText().toString());
        assertEquals(log.getString(R.string.label_backup_success_tip),
                ((TextView) list.getChildAt(1).findViewById(R.id.log_name)).getText().toString());

        Menu menu = new RoboMenu(log);
        // onPrepareOptionsMenu adds the clear item only while the log has entries, as the null
        // check after clearing shows.
        log.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(Menu.FIRST));
        log.onOptionsItemSelected(menu.findItem(Menu.FIRST));
        assertEquals(log.getString(R.string.text_clean_log_tip), AppHost.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The log is cleared after the confirm dialog is accepted, so the empty list is waited
        // for.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 0);
        log.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(Menu.FIRST));
    }
}
