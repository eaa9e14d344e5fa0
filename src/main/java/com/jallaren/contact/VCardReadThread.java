/*
 * Imports a vCard file on a background thread in two phases. parse reads the whole file into
 * logical lines and builds a ContactStruct list. Contacts are inserted through the ContentResolver
 * only if parsing succeeded, so a malformed file changes nothing. The insert loop checks mCanceled
 * before each contact and reports progress through a ProgressShower. A single result message is
 * sent when the work ends.
 */
package com.jallaren.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.contact.vcard.ContactStruct;
import com.jallaren.contactbackup.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Imports the contacts of a vCard 2.1 or 3.0 file on its own thread. The outcome goes to mHandler
 * as what 12: arg1 30 (arg2 imported), 27 (obj the error text) or 25 (cancelled, arg2 imported so
 * far).
 */
public class VCardReadThread extends Thread {

    private String mPath;

    private Context mContext;

    private Handler mHandler;

    private ProgressTextDialog mProgressTextDialog;

    /**
     * volatile because cancel() is called from the UI thread while run() reads the flag on this
     * thread.
     */
    private volatile boolean mCanceled = false;

    /**
     * Set by fail() just before parse returns null; run copies it into msg.obj.
     */
    private String mErrorReason;

    public VCardReadThread(String path, Context cnt, Handler hdl, ProgressTextDialog dlg) {
        mPath = path;
        mContext = cnt;
        mHandler = hdl;
        // May be null, in which case no progress is shown.
        mProgressTextDialog = dlg;
    }

    @Override
    public void run() {
        // One message is filled on every path and sent at the end, so the activity gets exactly
        // one outcome.
        Message msg = new Message();
        msg.what = 12;
        try {
            // The whole file is parsed first, so a bad file imports nothing.
            List<ContactStruct> contacts = parse();
            if (contacts == null) {
                msg.arg1 = 27;
                msg.obj = mErrorReason;
            } else {
                // Posts what 8 with the total to the handler before the first insert.
                CommonMethod.sendUserMessage(mHandler, 8, contacts.size());
                ProgressShower shower = new ProgressShower(mProgressTextDialog, mContext, mHandler);
                ContentResolver resolver = mContext.getContentResolver();
                int imported = 0;
                shower.onParsingStart();
                for (ContactStruct contact : contacts) {
                    // The check comes before each contact, so a contact already being inserted is
                    // always finished.
                    if (mCanceled) {
                        break;
                    }
                    contact.pushIntoContentResolver(resolver);
                    imported++;
                    shower.onEntryCreated(contact);
                }
                shower.onParsingEnd();
                // Example: 10 parsed, cancel seen before the fifth gives arg1 25 and arg2 4. A
                // cancel after the last insert still reports 30.
                msg.arg1 = imported < contacts.size() ? 25 : 30;
                msg.arg2 = imported;
            }
        } catch (IOException e) {
            msg.arg1 = 27;
            // FileNotFoundException for a missing path is an IOException too, so it ends up here.
            msg.obj = mContext.getString(R.string.text_error_io, e.getMessage());
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Stops the import before its next entry.
     */
    public void cancel() {
        mCanceled = true;
    }

    /**
     * Returns the file's contacts, or null with mErrorReason set when it is not a vCard file this
     * class reads.
     */
    private List<ContactStruct> parse() throws IOException {
        List<String> lines = new ArrayList<String>();
        // Decoding is always UTF-8. A CHARSET parameter only affects quoted-printable values,
        // which are decoded later.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(mPath), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // -1 for the first line, which can never be a continuation.
                int last = lines.size() - 1;
                // This test runs first, so a line after a soft break keeps any leading space.
                // Example: "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" then "cd" joins to "...:abcd".
                if (last >= 0 && lines.get(last).endsWith("=")
                        && lines.get(last).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE")) {
                    // A quoted-printable soft line break
                    lines.set(last, lines.get(last).substring(0, lines.get(last).length() - 1) + line);
                } else if (last >= 0 && (line.startsWith(" ") || line.startsWith("\t"))) {
                    // A folded line
                    lines.set(last, lines.get(last) + line.substring(1));
                } else if (line.length() > 0) {
                    // Blank lines that are not continuations are dropped.
                    lines.add(line);
                }
            }
        } finally {
            // Closed in finally so a failing readLine does not leak the file.
            reader.close();
        }

        List<ContactStruct> contacts = new ArrayList<ContactStruct>();
        // Non-null only between a BEGIN and its END.
        ContactStruct contact = null;
        for (String line : lines) {
            // The first colon splits name from value, so later colons stay in the value. A line
            // with no colon fails the whole file.
            int colon = line.indexOf(':');
            if (colon < 0) {
                return fail(R.string.text_error_fail_vcard_parse);
            }
            String[] head = line.substring(0, colon).split(";");
            // Drops a group prefix, e.g. "item1.TEL"
            String name = head[0].substring(head[0].indexOf('.') + 1).toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            // The BEGIN value is not checked. A BEGIN inside an open entry fails the whole file.
            if (name.equals("BEGIN")) {
                if (contact != null) {
                    return fail(R.string.text_error_fail_vcard_parse);
                }
                contact = new ContactStruct();
                continue;
            }
            // Any other property outside BEGIN and END fails the whole file.
            if (contact == null) {
                return fail(R.string.text_error_fail_vcard_parse);
            }
            // Properties other than END, VERSION, N, FN, TEL and EMAIL pass through this chain and
            // are ignored.
            if (name.equals("END")) {
                contacts.add(contact);
                contact = null;
            } else if (name.equals("VERSION")) {
                if (!value.trim().equals("2.1") && !value.trim().equals("3.0")) {
                    return fail(R.string.text_error_vcard_not_supported, value.trim());
                }
            } else if (name.equals("N") || name.equals("FN") || name.equals("TEL")
                    || name.equals("EMAIL")) {
                // Parameters: "TYPE=HOME,FAX" (3.0) or "HOME" (2.1), ENCODING and CHARSET. The
                // encoding is kept among the types, as 2.1 may also give it bare.
                Set<String> types = new HashSet<String>();
                // Used only for quoted-printable decoding.
                String charset = "UTF-8";
                for (int i = 1; i < head.length; i++) {
                    // A bare parameter counts as TYPE: with eq -1, substring(0) keeps all of it.
                    // So "HOME" gives type HOME, and "type=work,fax" gives WORK and FAX.
                    int eq = head[i].indexOf('=');
                    String key = eq < 0 ? "TYPE" : head[i].substring(0, eq).toUpperCase(Locale.US);
                    String param = head[i].substring(eq + 1).toUpperCase(Locale.US);
                    if (key.equals("CHARSET")) {
                        charset = param;
                    } else if (key.equals("TYPE") || key.equals("ENCODING")) {
                        for (String type : param.split(",")) {
                            types.add(type);
                        }
                    }
                }
                // Bad hex (NumberFormatException) and unknown charsets both subclass
                // IllegalArgumentException, so one catch covers them.
                try {
                    if (types.contains("QUOTED-PRINTABLE")) {
                        value = decodeQuotedPrintable(value, charset);
                    }
                } catch (IllegalArgumentException e) {
                    return fail(R.string.text_error_fail_vcard_parse);
                }
                if (name.equals("N")) {
                    // family;given;middle;prefix;suffix, shown as "prefix given middle family
                    // suffix". A later FN replaces it.
                    if (contact.getDisplayName() == null) {
                        // split unescapes each part, so N values skip unescape.
                        List<String> parts = split(value);
                        StringBuilder displayName = new StringBuilder();
                        // "Doe;John;Q;Dr;Jr" becomes "Dr John Q Doe Jr". Empty parts are skipped,
                        // so "Doe;John;;;" gives "John Doe".
                        for (int i : new int[] {3, 1, 2, 0, 4}) {
                            if (i < parts.size() && parts.get(i).length() > 0) {
                                displayName.append(displayName.length() > 0 ? " " : "")
                                        .append(parts.get(i));
                            }
                        }
                        // Can be "" when every part is empty. That still blocks a later N, but not
                        // a later FN.
                        contact.setDisplayName(displayName.toString());
                    }
                } else if (name.equals("FN")) {
                    // FN always overwrites, whatever came before it.
                    contact.setDisplayName(unescape(value));
                } else if (name.equals("TEL")) {
                    contact.addPhone(types, unescape(value));
                } else {
                    contact.addEmail(types, unescape(value));
                }
            }
        }
        // A file ending inside an entry fails. An empty file returns an empty list, which run
        // reports as 30 with 0 imported.
        if (contact != null) {
            return fail(R.string.text_error_fail_vcard_parse);
        }
        return contacts;
    }

    /**
     * Returns null so callers can write return fail(...).
     */
    private List<ContactStruct> fail(int resId, Object... args) {
        mErrorReason = mContext.getString(resId, args);
        return null;
    }

    /** Splits a value at the semicolons that are not escaped, and unescapes each part. */
    private static List<String> split(String value) {
        // There is always at least one part; a trailing ';' adds an empty last part.
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '\\') {
                // Skips the escaped character, so "a\;b;c" splits into "a;b" and "c".
                i++;
            } else if (value.charAt(i) == ';') {
                parts.add(unescape(value.substring(start, i)));
                start = i + 1;
            }
        }
        parts.add(unescape(value.substring(start)));
        return parts;
    }

    /** Undoes the vCard escapes \\, \; \, and \n. */
    private static String unescape(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone trailing backslash is kept. Other escaped characters lose the backslash, e.g.
            // "\x" becomes "x".
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                builder.append(c == 'n' || c == 'N' ? '\n' : c);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /** Decodes "=E5=BC=A0" style text; throws IllegalArgumentException on bad hex or charset. */
    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An '=' needs two characters after it. "=4" at the end is copied as it is.
            if (c == '=' && i + 2 < value.length()) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // write(int) keeps only the low byte of each other character.
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), Charset.forName(charset));
    }
}
