package com.jallaren.contact.vcard;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.jallaren.contactbackup.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the phone's contacts as vCard 3.0 entries, one contact per createOneEntry() call, to
 * every added handler.
 */
public class VCardComposer {

    private static final String CRLF = "\r\n";

    private static final String[] CONTACT_PROJECTION = {
            Contacts._ID, Contacts.DISPLAY_NAME
    };

    private static final String[] DATA_PROJECTION = {
            Data.MIMETYPE, Data.DATA1, Data.DATA2
    };

    private Context mContext;

    private boolean mCareHandlerErrors;

    private List<HandlerForOutputStream> mHandlers = new ArrayList<HandlerForOutputStream>();

    private Cursor mCursor;

    private String mErrorReason = "";

    /**
     * @param vcardType only "default" is known; it writes vCard 3.0
     * @param careHandlerErrors whether a handler's write failure makes createOneEntry() fail
     */
    public VCardComposer(Context context, String vcardType, boolean careHandlerErrors) {
        mContext = context;
        mCareHandlerErrors = careHandlerErrors;
    }

    /**
     * Writes each entry to an output stream as UTF-8. The stream stays open.
     */
    public class HandlerForOutputStream {

        private OutputStream mOutputStream;

        public HandlerForOutputStream(OutputStream outputStream) {
            mOutputStream = outputStream;
        }

        private boolean onEntryCreated(String vcard) {
            try {
                mOutputStream.write(vcard.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                mErrorReason = mContext.getString(R.string.text_error_io, e.getMessage());
                return false;
            }
        }

        private void onTerminate() {
            try {
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void addHandler(HandlerForOutputStream handler) {
        mHandlers.add(handler);
    }

    /**
     * Lists the contacts. Returns false, with the reason in getErrorReason(), when they cannot be
     * read.
     */
    public boolean init() {
        mCursor = mContext.getContentResolver().query(ContactData.CONTENT_URI,
                CONTACT_PROJECTION, null, null, null);
        if (mCursor == null) {
            mErrorReason = mContext.getString(R.string.text_error_no_exportable_contact);
            return false;
        }
        mCursor.moveToFirst();
        return true;
    }

    public int getCount() {
        return mCursor.getCount();
    }

    public boolean isAfterLast() {
        return mCursor.isAfterLast();
    }

    /**
     * Writes the current contact and moves to the next one.
     */
    public boolean createOneEntry() {
        String name = escape(mCursor.getString(1) == null ? "" : mCursor.getString(1));
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VCARD").append(CRLF);
        builder.append("VERSION:3.0").append(CRLF);
        builder.append("N:").append(name).append(";;;;").append(CRLF);
        builder.append("FN:").append(name).append(CRLF);
        Cursor data = mContext.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.CONTACT_ID + "=?", new String[] {mCursor.getString(0)}, null);
        try {
            while (data.moveToNext()) {
                String mimetype = data.getString(0);
                if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    appendTyped(builder, "TEL", ContactStruct.PHONE_TYPES, data);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    appendTyped(builder, "EMAIL", ContactStruct.EMAIL_TYPES, data);
                }
            }
        } finally {
            data.close();
        }
        builder.append("END:VCARD").append(CRLF);
        mCursor.moveToNext();

        boolean written = true;
        for (HandlerForOutputStream handler : mHandlers) {
            written &= handler.onEntryCreated(builder.toString());
        }
        return written || !mCareHandlerErrors;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    /**
     * Closes the contact list and flushes the handlers' streams without closing them.
     */
    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
        }
        for (HandlerForOutputStream handler : mHandlers) {
            handler.onTerminate();
        }
    }

    /**
     * Called before each export. The composer keeps no state between exports, so there is nothing
     * to reset.
     */
    public static void initCurrentDisplayName() {
    }

    /** Appends e.g. "TEL;TYPE=WORK,FAX:123" for a data row whose type (data2) is a fax at work. */
    private static void appendTyped(StringBuilder builder, String property, String[] types,
            Cursor data) {
        int type = data.getInt(2);
        builder.append(property).append(";TYPE=")
                .append(types[type > 0 && type < types.length ? type : 0]).append(':')
                .append(escape(data.getString(1))).append(CRLF);
    }

    /** Escapes a text value as vCard 3.0 requires, e.g. "a,b" becomes "a\,b". */
    private static String escape(String value) {
        StringBuilder builder = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                case ';':
                case ',':
                    builder.append('\\').append(c);
                    break;
                case '\r':
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
}
