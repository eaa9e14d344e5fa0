/*
 * Robolectric tests that drive the app's server backup and restore screens from the Home screen
 * against a local VendorServer, then check what the server stored, the saved contact settings, the
 * operation log and the device's contacts. Each test starts logged in as USER, with the server
 * handed back by AppHost.setUp. startFromHome and ok chain the flow: startFromHome taps a Home row
 * and returns the confirmation the new screen shows, and ok presses a dialog's positive button and
 * returns the text of the next dialog. A test therefore reads as a sequence of confirmations and
 * their answers. To cancel a retry before its worker thread reaches the server, the tests hold a
 * lock while they click: either the settings file's lock or the VendorServer monitor, under which
 * every route answers.
 */
package com.jallaren.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.log.LogEngine;
import com.jallaren.antivirus.log.LogItem;
import com.jallaren.antivirus.net.contactservice.ContactProcessor;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contactbackup.R;
import com.jallaren.stubs.ContactsStore;
import com.jallaren.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Backup to and restore from the server, and automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class ServerBackupRestoreTest {
    /**
     * Serves as the login name and as the key for the server's per-user backup queries.
     */
    private static final String USER = "joe@example.com";
    private VendorServer server;
    private Context app;
    /**
     * Contact settings; the tests read the backed-up count, the auto-backup flag and the login
     * state here, and overwrite the stored password.
     */
    private JallaRenSharedPreferences<EnumContact> spf;

    @Before
    public void setUp() {
        server = AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
        spf = NQSPFManager.getInstance(app).mContactSpf;
        // Every test begins logged in with password secret1; refusal cases change the stored
        // password rather than logging out.
        AppHost.logIn(USER, "secret1");
    }

    /** Taps a Home row and returns the screen it starts, with its confirmation already shown. */
    private AlertDialog startFromHome(int row, Class<? extends android.app.Activity> screen) {
        // setup() takes the activity through create, start and resume, so its rows exist before
        // the click.
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        home.findViewById(row).performClick();
        AppHost.next(home, screen);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the positive button and waits for the next message dialog. */
    private static String ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppHost.waitForDialog(dialog);
    }

    /**
     * Opens the log database in the app's files directory for each call and closes it again. The
     * types come back in the order getOperateItem gives them, so that order is part of what the
     * assertions check, e.g. [23, 20] after a backup followed by a restore.
     */
    private List<Integer> logTypes() {
        LogEngine engine = new LogEngine();
        engine.openDB(app.getFilesDir().getPath());
        List<Integer> types = new ArrayList<Integer>();
        for (LogItem item : engine.getOperateItem()) {
            types.add(item.type);
        }
        engine.closeDB();
        return types;
    }

    /**
     * Reads data1 of every data row sorted by data1, so the comparison does not depend on row ids
     * or insert order.
     */
    private static List<String> contactRows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[] {"data1"}, null, null, "data1");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        return rows;
    }

    @Test
    public void backupGoesUpInPacketsThenOffersAutoBackup() {
        // Random UUIDs in names and emails keep the data from compressing well, so the encrypted
        // zip stays above the 20 KB checked below.
        for (int i = 0; i < 700; i++) {
            AppHost.addContact("Person " + UUID.randomUUID(), "555 " + i, UUID.randomUUID() + "@example.com");
        }
        String result = ok(startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class));
        // The size in KB changes with the random data, so only the fixed start and end of the
        // message are checked.
        assertTrue(result, result.startsWith("700 contacts (") && result.endsWith("KB) were backed up to the server."));
        assertTrue(server.backupFile(USER).length > 20 * 1024);
        assertEquals(700, server.backupCount(USER));
        assertFalse(server.lastBackupWasAuto(USER));
        // The count of backed-up contacts is kept as a string.
        assertEquals("700", spf.getString(EnumContact.contacts_network));
        assertEquals(List.of(20), logTypes());

        // Dismissing the result brings up the offer to back up automatically under Wi-Fi;
        // accepting it must set need_auto_backup.
        assertEquals(app.getString(R.string.auto_backup_under_wifi), ok(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> spf.getBoolean(EnumContact.need_auto_backup));
    }

    @Test
    public void failedUploadRetriesRefusalAndNoContacts() throws Exception {
        AlertDialog confirm = startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class);
        // With no contacts stored, the backup stops with the no-exportable-contact message before
        // any upload.
        assertEquals(app.getString(R.string.text_error_no_exportable_contact), ok(confirm));

        AppHost.addContact("Ann", "555 0101", "ann@example.com");
        // While this is set, upload and download URLs answer HTTP 500, so a backup fails after its
        // confirmation.
        server.setTransfersFail(true);
        String failed = ok(startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class));
        assertEquals(app.getString(R.string.text_uploading_fail), failed);
        // -1 means the server holds no backup for the user; type 21 is the log entry that failed
        // upload leaves.
        assertEquals(-1, server.backupCount(USER));
        assertTrue(logTypes().contains(21));
        server.setTransfersFail(false);
        // The failure dialog's positive button retries; with transfers working again, one contact
        // goes up.
        assertTrue(ok(ShadowAlertDialog.getLatestAlertDialog()).startsWith("1 contacts ("));
        assertEquals(1, server.backupCount(USER));

        // Back just after choosing retry: the retry's upload thread, held before its request until
        // the cancel has run, neither crashes nor uploads.
        server.setTransfersFail(true);
        ok(startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class));
        server.setTransfersFail(false);
        // The running backup screen is read from its static field, because onKeyDown is called on
        // it directly below.
        ServerBackupDoing screen = (ServerBackupDoing) ServerBackupDoing.mServerBackDoing;
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on the upload thread would otherwise reach the default handler unseen;
        // collecting them lets the test assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (preferencesLock()) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Runs only the task the retry click posted, so the upload thread is started and
                // blocked on the lock before Back is pressed.
                shadowOf(Looper.getMainLooper()).runOneTask();
                screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Once the lock is released, the thread is given time to run to its end before the
            // checks.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
        // The cancel toast reports 0 contacts, and the backup count stays at 1 because the
        // cancelled retry never uploaded.
        assertEquals(app.getString(R.string.text_backup_cantact_cancel, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.backupCount(USER));

        // The server compares the SHA-1 of the sent password with the stored hash, so a wrong
        // password gets a refusal, not a transfer failure.
        spf.putStringWithEncrypt(EnumContact.password, "wrong11");
        String refused = ok(startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class));
        // Only checks for some message other than the generic upload failure.
        assertTrue(refused, refused.length() > 0 && !refused.equals(app.getString(R.string.text_uploading_fail)));
    }

    @Test
    public void restoreBringsBackTheSameContacts() {
        // An apostrophe and a semicolon in names check that characters with special meaning in
        // vCard survive the round trip.
        AppHost.addContact("Ann O'Neil", "555 0101", "ann@example.com");
        AppHost.addContact("Bob; Jr", "555 0102", "bob@example.com");
        ok(startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class));
        List<String> before = contactRows();

        // Registering the provider again gives a new, empty in-memory store, so the rows compared
        // afterwards can only have come from the restore.
        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
        String result = ok(startFromHome(R.id.contact_restore_layout, ServerRestoreDoing.class));
        assertEquals(app.getString(R.string.text_resotre_network_contact_succ_result_noview, 2, 2), result);
        assertEquals(before, contactRows());
        assertEquals(List.of(23, 20), logTypes());
        List<String> downloads = server.transfers();
        // Keeps the download records: downloads send a Range header such as "bytes=0-99", whereas
        // uploads send "bytes 0-99/100", with no equals sign.
        downloads.removeIf(t -> !t.contains("bytes="));
        assertFalse(downloads.isEmpty());
        // The restore must fetch every range with GET.
        assertTrue(downloads.toString(), downloads.stream().allMatch(t -> t.startsWith("GET ")));
    }

    @Test
    public void restoreRefusalBrokenDownloadAndCancel() {
        // Without a backup on the server, the restore is refused, and the only log entry is type
        // 24.
        String refused = ok(startFromHome(R.id.contact_restore_layout, ServerRestoreDoing.class));
        assertTrue(refused, refused.length() > 0);
        assertEquals(List.of(24), logTypes());

        AppHost.addContact("Ann", "555 0101", "ann@example.com");
        ok(startFromHome(R.id.contact_backup_layout, ServerBackupDoing.class));
        server.setTransfersFail(true);
        assertEquals(app.getString(R.string.text_downloading_fail),
                ok(startFromHome(R.id.contact_restore_layout, ServerRestoreDoing.class)));
        server.setTransfersFail(false);
        String retried = ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.text_resotre_network_contact_succ_result_noview, 1, 2), retried);

        startFromHome(R.id.contact_restore_layout, ServerRestoreDoing.class)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the screen show its progress dialog, which is then cancelled as if the user
        // had dismissed it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Restore cancelled"));

        // A retry after a failed download is cancelled the same way.
        server.setTransfersFail(true);
        ok(startFromHome(R.id.contact_restore_layout, ServerRestoreDoing.class));
        server.setTransfersFail(false);
        int toasts = ShadowToast.shownToastCount();
        // Each VendorServer route answers inside a block synchronized on the server, so holding
        // its monitor keeps the retry's download from being answered until the cancel has run.
        synchronized (server) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().cancel();
        }
        // Waiting for the toast count to grow avoids matching a toast left over from the earlier
        // cancel.
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.text_restore_cantact_cancel, 0), ShadowToast.getTextOfLatestToast());
    }

    /** The lock of the app's settings file, which the upload thread takes before its request. */
    private Object preferencesLock() throws ReflectiveOperationException {
        // Reaches the private field mLock of the settings object's runtime class by reflection; if
        // that class has no such field, this throws NoSuchFieldException.
        Object prefs = app.getSharedPreferences("contact", Context.MODE_PRIVATE);
        Field lock = prefs.getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        return lock.get(prefs);
    }

    /**
     * Writes cards minimal vCard 3.0 entries, e.g. 2 entries for cards = 2, then zips and encrypts
     * them to a "_final" file. An empty string from zipAndEncryFile is asserted as success. The
     * ContentValues carry the login and the file path that process sends.
     */
    private ContentValues upload(int cards) throws IOException {
        File vcf = new File(app.getFilesDir(), "cards.vcf");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cards; i++) {
            text.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Person ").append(i).append("\r\nEND:VCARD\r\n");
        }
        Files.write(vcf.toPath(), text.toString().getBytes());
        assertEquals("", CommonMethod.zipAndEncryFile(vcf.getPath(), vcf.getPath() + "_final"));
        ContentValues content = new ContentValues();
        content.put("Username", USER);
        content.put("Password", "secret1");
        content.put("UploadFileName", vcf.getPath() + "_final");
        return content;
    }

    /** One ContactProcessor used again: the next backup goes up whole, in one full-size packet. */
    @Test
    public void oneProcessorBacksUpAgainAfterADownload() throws IOException {
        ContactProcessor processor = new ContactProcessor(app);
        // Each process call is expected to return 10; 901 uploads the file and 902 asks for the
        // stored backup.
        assertEquals(10, processor.process(901, null, upload(1)));
        assertEquals(10, processor.process(902, null, upload(1)));
        // The transfer count is taken before the last upload, so the difference shows how many
        // requests it needed.
        int transfers = server.transfers().size();
        assertEquals(10, processor.process(901, null, upload(100)));
        // The server counts BEGIN:VCARD lines, so 100 cards give a count of 100.
        assertEquals(100, server.backupCount(USER));
        assertEquals(transfers + 1, server.transfers().size());
    }

    private void joinWifi() {
        // Marks a connected Wi-Fi network as active through the shadow, then broadcasts the
        // connectivity change so registered receivers react to it.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void joiningWifiBacksUpWhenAutoBackupIsOn() throws InterruptedException {
        AppHost.addContact("Ann", "555 0101", "ann@example.com");
        joinWifi();
        spf.putBoolean(EnumContact.need_auto_backup, true);
        // With auto backup on but user_state false, joining Wi-Fi must not back up; the sleep
        // gives any background work time to run first.
        spf.putBoolean(EnumContact.user_state, false);
        joinWifi();
        Thread.sleep(500);
        AppHost.waitFor(() -> true);
        assertEquals(-1, server.backupCount(USER));

        // With user_state true, the next join backs up, the server records the backup as
        // automatic, and a notification reports 1 contact.
        spf.putBoolean(EnumContact.user_state, true);
        joinWifi();
        AppHost.waitFor(() -> "1".equals(spf.getString(EnumContact.contacts_network)));
        assertEquals(1, server.backupCount(USER));
        assertTrue(server.lastBackupWasAuto(USER));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.background_auto_backup_finish, 1),
                shadowOf(shadowOf(nm).getNotification(Value.NOTIFICATION_DIALOG_ID0)).getContentText());
    }
}
