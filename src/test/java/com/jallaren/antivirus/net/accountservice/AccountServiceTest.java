/*
 * Robolectric tests that drive AccountService.request through a ContentValues holding the user
 * name, password and optional new password. The service writes Command and Code back into that
 * same object. Calls within a test depend on server state built up by earlier calls: repeating
 * command 1 for the same user gives -2. Command 1 sends the plain password, while commands 2 and 3
 * send SHA1Util hex hashes.
 */
package com.jallaren.antivirus.net.accountservice;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.jallaren.antivirus.codec.SHA1Util;
import com.jallaren.antivirus.common.Value;
import com.jallaren.contact.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account requests as a caller's API. */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    /**
     * Holds the last request; assertReply reads the reply from it, so it must follow request.
     */
    private ContentValues content;

    private int request(int command, String user, String password, String newPassword) {
        content = new ContentValues();
        content.put("Username", user);
        content.put("Password", password);
        // Only command 3 in these tests passes a new password.
        if (newPassword != null) {
            content.put("NewPassword", newPassword);
        }
        return AccountService.getInstance(RuntimeEnvironment.getApplication()).request(null, content, command);
    }

    private void assertReply(int command, String code) {
        assertEquals(String.valueOf(command), content.getAsString("Command"));
        assertEquals(code, content.getAsString("Code"));
    }

    @Test
    public void theFiveRequestsReachTheUserServer() {
        AppHost.setUp();
        String hash = SHA1Util.hex_sha1("secret1");
        // The first call's return value is 10; later calls in this test check only the reply
        // codes.
        assertEquals(10, request(1, "ivy@example.com", "secret1", null));
        assertReply(1, "0");
        request(1, "ivy@example.com", "secret1", null);
        assertReply(1, "-2");
        request(2, "ivy@example.com", hash, null);
        assertReply(2, "0");
        request(2, "ivy@example.com", SHA1Util.hex_sha1("wrong11"), null);
        assertReply(2, "-3");
        // After command 3 the following command 2 succeeds with the new hash.
        request(3, "ivy@example.com", hash, SHA1Util.hex_sha1("better2"));
        assertReply(3, "0");
        request(2, "ivy@example.com", SHA1Util.hex_sha1("better2"), null);
        assertReply(2, "0");
        request(4, "ivy@example.com", null, null);
        assertReply(4, "0");
        request(4, "nobody@example.com", null, null);
        assertReply(4, "-2");
        request(5, "ivy@example.com", null, null);
        assertReply(5, "0");
        request(5, "nobody@example.com", null, null);
        assertReply(5, "-2");
    }

    @Test
    public void unknownCommandAndUnreachableServer() {
        AppHost.setUp();
        // An unknown command number returns 15.
        assertEquals(15, request(6, "ivy@example.com", "x", null));
        String url = Value.UserServerURL;
        // Port 1 on the loopback address makes the server unreachable, for which process returns
        // 8.
        Value.UserServerURL = "http://127.0.0.1:1/uc/service/http";
        try {
            assertEquals(8, new AccountProcessor(RuntimeEnvironment.getApplication()).process(2, null, new ContentValues()));
        } finally {
            Value.UserServerURL = url;
        }
    }
}
