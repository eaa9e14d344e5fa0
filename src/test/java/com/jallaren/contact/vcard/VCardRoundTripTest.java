/*
 * Round-trips two contacts through the vCard code. ContactStruct writes them into a fresh
 * ContactsStore and VCardComposer exports them to a file. The store is then replaced by an empty
 * one, and VCardReadThread imports the file back. The thread reports through a Handler on the main
 * looper; only what == 12 messages are kept, and exactly one is expected, carrying 30 and 2.
 * contact() renders each stored contact as one string, so the name and every phone and email, with
 * their types, are compared exactly.
 */
package com.jallaren.contact.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.Data;

import com.jallaren.contact.VCardReadThread;
import com.jallaren.stubs.ContactsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VCardRoundTripTest {

    @Test
    public void exportedContactsComeBackOnImport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The fresh in-memory store starts ids at 1; the import into the second fresh store at 385
        // must again create ids 1 and 2 in this order.
        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
        ContactStruct smith = new ContactStruct();
        smith.setDisplayName("Smith, John; Jr.");
        smith.addPhone(Arrays.asList("CELL"), "+1 555 0100");
        smith.addEmail(Arrays.asList("HOME"), "john@example.com");
        smith.pushIntoContentResolver(context.getContentResolver());
        ContactStruct lee = new ContactStruct();
        lee.setDisplayName("Anna Lee");
        lee.addPhone(Arrays.asList("WORK"), "0200");
        lee.addPhone(Arrays.asList("HOME", "FAX"), "0300");
        lee.addEmail(Arrays.asList("WORK"), "anna@example.org");
        lee.pushIntoContentResolver(context.getContentResolver());

        File file = new File(context.getFilesDir(), "contacts.vcf");
        VCardComposer composer = new VCardComposer(context, "default", true);
        try (OutputStream os = new FileOutputStream(file)) {
            composer.addHandler(composer.new HandlerForOutputStream(os));
            // init must succeed before getCount; entries are then written one by one until
            // isAfterLast, and terminate runs last.
            assertTrue(composer.init());
            assertEquals(2, composer.getCount());
            while (!composer.isAfterLast()) {
                assertTrue(composer.createOneEntry());
            }
            composer.terminate();
        }
        // The comma and semicolon in the name must be escaped with backslashes, and the line must
        // end with CRLF.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8")
                .contains("FN:Smith\\, John\\; Jr.\r\n"));

        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
        final List<Message> results = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 12) {
                    // Copies the message, because the looper recycles the original once
                    // handleMessage returns.
                    results.add(Message.obtain(msg));
                }
            }
        };
        VCardReadThread thread = new VCardReadThread(file.getPath(), context, handler, null);
        thread.start();
        // Joining first means all of the thread's messages are already queued when idle delivers
        // them.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertEquals(30, results.get(0).arg1);
        assertEquals(2, results.get(0).arg2);
        // The numbers are ContactsContract type codes: a CELL phone gives 2 and a HOME email 1; a
        // WORK phone gives 3, a HOME FAX phone 5 and a WORK email 2.
        assertEquals("Smith, John; Jr.|tel 2 +1 555 0100|email 1 john@example.com|",
                contact(context, 1));
        assertEquals("Anna Lee|tel 3 0200|tel 5 0300|email 2 anna@example.org|",
                contact(context, 2));
    }

    /** Describes a stored contact as "name|tel type number|email type address|". */
    private static String contact(Context context, long id) {
        StringBuilder text = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(ContactData.CONTENT_URI,
                new String[] {"display_name"}, "_id=?", new String[] {"" + id}, null)) {
            c.moveToFirst();
            text.append(c.getString(0)).append('|');
        }
        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] {"mimetype", "data1", "data2"}, "contact_id=?",
                new String[] {"" + id}, "_id")) {
            while (c.moveToNext()) {
                String mimetype = c.getString(0);
                // Skips the name row, since the name already came from the first query.
                if (!mimetype.endsWith("/name")) {
                    // Any row that is not a phone is labelled as an email, which holds here
                    // because only phones and emails are stored.
                    text.append(mimetype.endsWith("/phone_v2") ? "tel " : "email ")
                            .append(c.getString(2)).append(' ').append(c.getString(1)).append('|');
                }
            }
        }
        return text.toString();
    }
}
