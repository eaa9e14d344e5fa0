/*
 * Tests the account screens end to end under Robolectric against the VendorServer that
 * AppHost.setUp starts: creating an account, logging in, switching account, changing the password
 * and the account admin list. Each test fills the EditTexts through the helpers below, clicks the
 * screen's button, then runs the main looper with AppHost.waitFor until the screen finishes or a
 * dialog shows. It then checks up to three places the result lands: the contact preferences in
 * spf, the static ContactCommon.mContactAccount and the password hash the server keeps. Because
 * the server and the static account outlive one test, setUp has to run AppHost.setUp before
 * anything else.
 */
package com.jallaren.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import com.jallaren.antivirus.codec.SHA1Util;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contactbackup.R;
import com.jallaren.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens against the user server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * The server that AppHost.setUp returns; it is the same instance across tests, reset at the
     * start of each.
     */
    private VendorServer server;
    /**
     * The contact preferences section the screens write the user, the encrypted password, the
     * login state and the backup figures into.
     */
    private JallaRenSharedPreferences<EnumContact> spf;

    @Before
    public void setUp() {
        // AppHost.setUp clears the server's accounts and the static account fields, so each test
        // starts logged out with no accounts on the server.
        server = AppHost.setUp();
        spf = NQSPFManager.getInstance(RuntimeEnvironment.getApplication()).mContactSpf;
    }

    /**
     * Sets the text directly rather than sending key events, so only listeners that react to
     * setText see the change.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the controller, not the activity, so that leaveDuringRequest can drive the screen
     * through pause, stop and destroy itself.
     */
    private ActivityController<ContactAccountCreate> createScreen(Intent intent, String user, String pwd, String cfm) {
        ActivityController<ContactAccountCreate> screen = Robolectric.buildActivity(ContactAccountCreate.class, intent).setup();
        ContactAccountCreate create = screen.get();
        ((android.widget.CheckBox) create.findViewById(R.id.account_create_agree)).setChecked(true);
        type(create, R.id.contacts_account_create_user, user);
        type(create, R.id.contacts_account_create_pwd, pwd);
        type(create, R.id.contacts_account_create_pwd_confirm, cfm);
        return screen;
    }

    /**
     * Shortcut for tests that only need the activity and never move it through its lifecycle.
     */
    private ContactAccountCreate fillCreate(Intent intent, String user, String pwd, String cfm) {
        return createScreen(intent, user, pwd, cfm).get();
    }

    @Test
    public void createAccountFromHomeGoesOnToBackup() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactAccountCreate.class)
                .putExtra("createAccountBackup", true);
        ContactAccountCreate create = fillCreate(intent, "ann@example.com", "secret1", "secret1");
        create.findViewById(R.id.contacts_account_create_ok).performClick();
        // The request runs off the main thread; waitFor keeps running the main looper until the
        // reply's handler has finished the screen.
        AppHost.waitFor(create::isFinishing);

        assertEquals("ann@example.com", spf.getString(EnumContact.user));
        // Read back through getEncryptString, so the password is stored encrypted and must decrypt
        // to what was typed.
        assertEquals("secret1", spf.getEncryptString(EnumContact.password));
        assertTrue(spf.getBoolean(EnumContact.user_state));
        // The server keeps only the hex SHA-1 of the password, so the check compares hashes rather
        // than plain text.
        assertEquals(SHA1Util.hex_sha1("secret1"), server.passwordHash("ann@example.com"));
        assertEquals(ServerBackupDoing.class.getName(),
                shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        // The success toast can be posted after the screen finishes, so it is waited for rather
        // than read at once.
        AppHost.waitFor(() -> create.getString(R.string.text_succ_create_account).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createAccountChecksItsInput() {
        // Each row is user, password, confirmation and a label used as the assertion message: a
        // malformed address, a password holding a character that is neither a letter nor a digit,
        // and a confirmation that does not match.
        String[][] cases = {
                {"not-an-email", "secret1", "secret1", "text_account_invalid"},
                {"bob@example.com", "secret!1", "secret!1", "text_password_must_letter_number"},
                {"bob@example.com", "secret1", "secret2", "text_confirmpsw_wrong"}};
        // Matched to cases by index, so the two arrays must keep the same order and length.
        int[] messages = {R.string.text_account_invalid, R.string.text_password_must_letter_number,
                R.string.text_confirmpsw_wrong};
        for (int i = 0; i < cases.length; i++) {
            ContactAccountCreate create = fillCreate(null, cases[i][0], cases[i][1], cases[i][2]);
            create.findViewById(R.id.contacts_account_create_ok).performClick();
            // The message is read straight away with no wait, because these checks happen on the
            // click itself before any request is made.
            assertEquals(cases[i][3], create.getString(messages[i]), AppHost.dialogMessage());
        }
        // No account for bob exists on the server after the three refusals, so none of the bad
        // inputs reached it.
        assertEquals(-1, server.backupCount("bob@example.com"));
        assertNull(server.passwordHash("bob@example.com"));

        ContactAccountCreate create = fillCreate(null, "bob@example.com", "secret1", "secret1");
        ((android.widget.CheckBox) create.findViewById(R.id.account_create_agree)).setChecked(false);
        assertFalse(create.findViewById(R.id.contacts_account_create_ok).isEnabled());

        // Creates bob on the server with another password, so the next attempt with valid input is
        // refused because the name is taken.
        AppHost.createAccount("bob@example.com", "other22");
        create = fillCreate(null, "bob@example.com", "secret1", "secret1");
        create.findViewById(R.id.contacts_account_create_ok).performClick();
        // Passing the latest dialog makes the wait ignore the dialog left over from the input
        // checks and return only the server's refusal.
        assertEquals(create.getString(R.string.USERNAME_REPEAT), AppHost.waitForDialog(ShadowAlertDialog.getLatestAlertDialog()));
        // After a taken name the screen clears the user field so a new name can be typed.
        assertEquals("", ((EditText) create.findViewById(R.id.contacts_account_create_user)).getText().toString());
    }

    @Test
    public void licenceLinkOpensTheLicencePage() {
        ContactAccountCreate create = Robolectric.buildActivity(ContactAccountCreate.class).setup().get();
        create.findViewById(R.id.jallaren_license).performClick();
        // next fails the test unless the link started DeclareNote, and builds that screen from the
        // same intent so its extras reach it.
        DeclareNote note = AppHost.next(create, DeclareNote.class);
        assertEquals(note.getString(R.string.text_license),
                ((android.widget.TextView) note.findViewById(R.id.top_title)).getText().toString());
        assertEquals(note.getString(R.string.license_file_url),
                shadowOf((WebView) note.findViewById(R.id.declare_note_content)).getLastLoadedUrl());
    }

    /**
     * The session extra picks where a successful login goes: with 1 it starts ServerBackupDoing,
     * with 2 ServerRestoreDoing, as the tests below check.
     */
    private ContactAccountLogin login(int session, String user, String pwd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactAccountLogin.class)
                .putExtra("session", session);
        ContactAccountLogin login = Robolectric.buildActivity(ContactAccountLogin.class, intent).setup().get();
        type(login, R.id.contacts_account_login_user, user);
        type(login, R.id.contacts_account_login_pwd, pwd);
        login.findViewById(R.id.contact_account_login_ok).performClick();
        return login;
    }

    @Test
    public void loginSavesTheAccountAndTheServersBackupAndHomeShowsThem() {
        // Backs two contacts up to the server as cat, so the server holds a count of 2 for that
        // account before the login.
        AppHost.logIn("cat@example.com", "secret1");
        AppHost.addContact("Ann", "555 0101", "ann@example.com");
        AppHost.addContact("Bob", "555 0102", "bob@example.com");
        // The static flag is set before the screen is built, so it shows the confirm dialog that
        // is clicked next.
        ServerBackupDoing.mFromContactGuide = true;
        Robolectric.buildActivity(ServerBackupDoing.class).setup();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result dialog's text starts with the number of contacts sent.
        assertTrue(AppHost.waitForDialog(confirm).startsWith("2 contacts"));
        // Wipes what the phone knows of the backup and the login, so anything found after login
        // must have come from the server.
        spf.putString(EnumContact.contacts_network, "0");
        spf.putBoolean(EnumContact.user_state, false);
        ContactCommon.mContactAccount = "";

        ContactAccountLogin login = login(1, "cat@example.com", "secret1");
        AppHost.waitFor(login::isFinishing);
        assertEquals("cat@example.com", ContactCommon.mContactAccount);
        // The login copied the server's backup count of 2 back into the preferences.
        assertEquals("2", spf.getString(EnumContact.contacts_network));
        // Only the date part is stored: the text of getPresentTime up to its first space.
        assertEquals(ContactCommon.getPresentTime().split(" ")[0], spf.getString(EnumContact.contacts_backup_time));
        assertEquals(ServerBackupDoing.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        assertEquals("cat@example.com", ((android.widget.TextView) home.findViewById(R.id.contacts_passport_state)).getText());
        // Home shows the count read from the preferences, with a leading space.
        assertEquals(" 2", ((android.widget.TextView) home.findViewById(R.id.contacts_number_backup)).getText());
    }

    @Test
    public void loginRefusalsAndLinks() {
        AppHost.createAccount("dan@example.com", "secret1");
        ContactAccountLogin login = login(2, "dan@example.com", "wrong11");
        // Passing null accepts any showing dialog that is not a progress dialog.
        assertEquals(login.getString(R.string.PASSWORD_ERROR), AppHost.waitForDialog(null));
        // Kept so the next wait skips this refusal and only matches the new one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        login = login(2, "nobody@example.com", "secret1");
        assertEquals(login.getString(R.string.USERNAME_NOT_EXIST), AppHost.waitForDialog(first));
        // Neither refusal sets the logged-in account.
        assertEquals("", ContactCommon.mContactAccount);

        login = login(2, "dan@example.com", "secret1");
        AppHost.waitFor(login::isFinishing);
        assertEquals(ServerRestoreDoing.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // dan has no backups on the server, so the login stores a count of 0.
        assertEquals("0", spf.getString(EnumContact.contacts_network));

        login = Robolectric.buildActivity(ContactAccountLogin.class).setup().get();
        login.findViewById(R.id.contact_account_login_forget).performClick();
        // The forgotten password link opens a browser view intent on the reset page instead of a
        // screen of the app.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("goResetPassAndroid"));
        login = Robolectric.buildActivity(ContactAccountLogin.class).setup().get();
        login.findViewById(R.id.contact_account_login_create).performClick();
        AppHost.next(login, ContactAccountCreate.class);
    }

    @Test
    public void switchAccount() {
        AppHost.logIn("eve@example.com", "secret1");
        AppHost.createAccount("fay@example.com", "secret2");
        ContactAccountSwitch sw = Robolectric.buildActivity(ContactAccountSwitch.class).setup().get();
        // The menu item is fed straight to onOptionsItemSelected; it must start the create screen.
        sw.onOptionsItemSelected(new RoboMenuItem(R.id.contact_account_switch_menuitem_create));
        AppHost.next(sw, ContactAccountCreate.class);

        type(sw, R.id.contacts_account_switch_user, "fay@example.com");
        type(sw, R.id.contacts_account_switch_pwd, "secret2");
        // Logging in as another account on this screen replaces the logged-in account and the
        // stored password.
        sw.findViewById(R.id.contact_account_switch_ok).performClick();
        AppHost.waitFor(sw::isFinishing);
        assertEquals("fay@example.com", ContactCommon.mContactAccount);
        assertEquals("secret2", spf.getEncryptString(EnumContact.password));
    }

    /**
     * Types the same new password into the new and confirm fields, so only the original password
     * can be wrong.
     */
    private ContactAccountChange change(String org, String pwd) {
        ContactAccountChange change = Robolectric.buildActivity(ContactAccountChange.class).setup().get();
        type(change, R.id.contact_account_change_pwdorg, org);
        type(change, R.id.contact_account_change_pwdnew, pwd);
        type(change, R.id.contact_account_change_pwdcfm, pwd);
        change.findViewById(R.id.contact_account_change_ok).performClick();
        return change;
    }

    @Test
    public void changePassword() {
        AppHost.logIn("gil@example.com", "secret1");
        ContactAccountChange change = change("wrong11", "better2");
        assertEquals(change.getString(R.string.ORIGINAL_PASSWORD_ERROR), AppHost.waitForDialog(null));
        // A refused change leaves the server's hash at the old password.
        assertEquals(SHA1Util.hex_sha1("secret1"), server.passwordHash("gil@example.com"));

        change = change("secret1", "better2");
        AppHost.waitFor(change::isFinishing);
        assertEquals(SHA1Util.hex_sha1("better2"), server.passwordHash("gil@example.com"));
        // After success the stored password is the new one, so later logins from the preferences
        // keep working.
        assertEquals("better2", spf.getEncryptString(EnumContact.password));
        assertEquals(change.getString(R.string.text_modify_password_succ), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps ok and leaves the screen while the user server holds the reply back, then lets the main
     * looper run what the late reply posts, once the progress dialog is gone.
     */
    private void leaveDuringRequest(ActivityController<?> screen, int ok) throws InterruptedException {
        Dialog progress;
        // The click, the wait and the destroy all happen while this thread holds the server's
        // lock, which is what keeps the reply back until the screen is gone.
        synchronized (server) {
            screen.get().findViewById(ok).performClick();
            // Runs what the click posted so the progress dialog is showing and can be caught.
            shadowOf(Looper.getMainLooper()).idle();
            progress = ShadowDialog.getLatestDialog();
            // Gives the background request time to reach the server and block there.
            Thread.sleep(200);
            screen.pause().stop().destroy();
        }
        // Leaving the synchronized block lets the reply through; its handling dismisses the
        // progress dialog.
        AppHost.waitFor(() -> !progress.isShowing());
        // A further pause and looper run let anything posted after the dismissal run against the
        // destroyed screen, so any exception it throws fails the test.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screensLeftWhileTheirRequestRuns() throws InterruptedException {
        leaveDuringRequest(createScreen(null, "hal@example.com", "secret1", "secret1"),
                R.id.contacts_account_create_ok);
        // The new account is saved even though its screen was destroyed before the reply came.
        AppHost.waitFor(() -> spf.getBoolean(EnumContact.user_state));
        assertEquals("hal@example.com", spf.getString(EnumContact.user));
        assertEquals("secret1", spf.getEncryptString(EnumContact.password));

        // The name is taken now: the refusal comes after the screen is gone.
        leaveDuringRequest(createScreen(null, "hal@example.com", "secret1", "secret1"),
                R.id.contacts_account_create_ok);

        // hal is logged in by the first create, so this change works on hal's password.
        ActivityController<ContactAccountChange> change =
                Robolectric.buildActivity(ContactAccountChange.class).setup();
        type(change.get(), R.id.contact_account_change_pwdorg, "secret1");
        type(change.get(), R.id.contact_account_change_pwdnew, "better2");
        type(change.get(), R.id.contact_account_change_pwdcfm, "better2");
        leaveDuringRequest(change, R.id.contact_account_change_ok);
        // The change reached the server even though its screen was gone.
        assertEquals(SHA1Util.hex_sha1("better2"), server.passwordHash("hal@example.com"));
    }

    private static void clickRow(ListView list, int position) {
        // populateItems builds the row views, without which getChildAt would return nothing to
        // click.
        shadowOf(list).populateItems();
        // Uses the position as the row id too.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void accountAdminListsWhatTheLoginStateAllows() {
        ContactGuide home = Robolectric.buildActivity(ContactGuide.class).setup().get();
        home.findViewById(R.id.contact_manage_passport_layout).performClick();
        AccountAdminGuide admin = AppHost.next(home, AccountAdminGuide.class);
        ListView list = admin.findViewById(R.id.account_admin_guide_listview);
        // Logged out, the list has two rows: log in and create.
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 0);
        // The login started from this list carries isFromAAG set to true.
        assertTrue(AppHost.next(admin, ContactAccountLogin.class).getIntent().getBooleanExtra("isFromAAG", false));
        clickRow(list, 1);
        AppHost.next(admin, ContactAccountCreate.class);

        AppHost.logIn("hal@example.com", "secret1");
        admin = Robolectric.buildActivity(AccountAdminGuide.class).setup().get();
        list = admin.findViewById(R.id.account_admin_guide_listview);
        // Logged in, the list has three rows: switch, change password and log off.
        assertEquals(3, list.getAdapter().getCount());
        clickRow(list, 0);
        AppHost.next(admin, ContactAccountSwitch.class);
        clickRow(list, 1);
        AppHost.next(admin, ContactAccountChange.class);
        clickRow(list, 2);
        // Log off happens in place: a toast, the account cleared, the login state false and the
        // list back to its two logged out rows.
        assertEquals(admin.getString(R.string.text_succ_logoff), ShadowToast.getTextOfLatestToast());
        assertEquals("", ContactCommon.mContactAccount);
        assertFalse(spf.getBoolean(EnumContact.user_state));
        assertEquals(2, list.getAdapter().getCount());
    }
}
