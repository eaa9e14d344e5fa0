/*
 * Helpers the tests share to put the app's surroundings in place and to wait on its background
 * work. setUp starts one VendorServer for the whole JVM, resets it each time, registers a fresh
 * ContactsStore as the contacts provider, makes the /sdcard directory and clears static flags of
 * the app. waitFor runs the main looper in a loop while other threads work, and waitForDialog and
 * the tests build on it. createAccount, logIn and addContact seed accounts and contacts without
 * going through the screens.
 */
package com.jallaren.contact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallaren.antivirus.net.accountservice.AccountService;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contact.vcard.ContactStruct;
import com.jallaren.stubs.ContactsStore;
import com.jallaren.stubs.VendorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sets the app's host up as the phone would have it: the vendor's servers, the contacts store
 * and the SD card, with helpers to wait for the app's background work.
 */
public class AppHost {
    /**
     * Static so the server is started once and reused by every test class in the JVM.
     */
    private static VendorServer sServer;

    public static VendorServer setUp() {
        // Only the first call starts the server; later calls reuse it.
        if (sServer == null) {
            sServer = VendorServer.start();
        }
        // Clears the server's accounts and data and turns failing transfers back off, so a test
        // that made transfers fail cannot affect the next one.
        sServer.reset();
        sServer.setTransfersFail(false);
        sServer.pointValueUrls();
        // Registers a new, empty provider each call, so every test starts with no contacts on the
        // phone.
        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
        // The SD card backup and the debug files are written under this directory.
        new File("/sdcard").mkdirs();
        // These static fields outlive a single test, so they are cleared here.
        ContactCommon.mContactAccount = "";
        ContactGuide.isBackupFromContactGuide = false;
        ContactGuide.isRestoreFromContactGuide = false;
        return sServer;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline of 20 seconds from now.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs posted work before each check, so a condition set by a handler is seen on the
            // same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets background threads make progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a message dialog other than the given one and returns its message. */
    public static String waitForDialog(AlertDialog previous) {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise
            // a wait could return the progress text instead of the result.
            return latest != null && latest != previous && latest.isShowing()
                    && !(latest instanceof ProgressDialog);
        });
        return dialogMessage();
    }

    public static String dialogMessage() {
        // Reads the latest alert dialog whether or not it is still showing; String.valueOf turns a
        // null message into the text "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Creates the account on the user server through the app's own AccountService. */
    public static void createAccount(String user, String password) {
        ContentValues content = new ContentValues();
        content.put("Username", user);
        content.put("Password", password);
        // Goes through the app's own AccountService, so the server stores the account the same way
        // the create screen would.
        AccountService.getInstance(RuntimeEnvironment.getApplication()).request(null, content, 1);
    }

    /** Creates the account and saves it as the logged-in one, as the login screen does. */
    public static void logIn(String user, String password) {
        createAccount(user, password);
        JallaRenSharedPreferences<EnumContact> spf =
                NQSPFManager.getInstance(RuntimeEnvironment.getApplication()).mContactSpf;
        // Writes the same keys the login screen writes: the user, the encrypted password, the
        // login state set to true and the static account.
        spf.putString(EnumContact.user, user);
        spf.putStringWithEncrypt(EnumContact.password, password);
        spf.putBoolean(EnumContact.user_state, true);
        ContactCommon.mContactAccount = user;
    }

    public static void addContact(String name, String phone, String email) {
        // Builds one contact with a mobile phone and a home email and writes it into the
        // registered ContactsStore through the content resolver.
        ContactStruct contact = new ContactStruct();
        contact.setDisplayName(name);
        contact.addPhone(Arrays.asList("CELL"), phone);
        contact.addEmail(Arrays.asList("HOME"), email);
        contact.pushIntoContentResolver(RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        // Starts at the window's decor view, so the title and every layout under it are included.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are collected too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
        }
        // Builds the expected screen from the started intent, so its extras reach the new
        // activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
