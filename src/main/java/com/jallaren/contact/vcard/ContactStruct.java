package com.jallaren.contact.vcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * One contact read from a vCard: its display name, phone numbers and e-mail addresses.
 */
public class ContactStruct {

    /**
     * vCard TYPE values of each phone type, indexed by the Phone.TYPE_* code. Index 0 is what is
     * written for a type not listed here.
     */
    static final String[] PHONE_TYPES = {
            "VOICE", "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER", "VOICE"
    };

    /** vCard TYPE values of each e-mail type, indexed by the Email.TYPE_* code. */
    static final String[] EMAIL_TYPES = {
            "INTERNET", "HOME", "WORK", "INTERNET", "CELL"
    };

    private String mDisplayName;

    /** Phone and e-mail rows, ready to insert once the raw contact id is known. */
    private final List<ContentValues> mRows = new ArrayList<ContentValues>();

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * @param types the vCard TYPE values in upper case, e.g. HOME and FAX
     */
    public void addPhone(Collection<String> types, String number) {
        mRows.add(row(Phone.CONTENT_ITEM_TYPE, number, typeOf(PHONE_TYPES, types, Phone.TYPE_OTHER)));
    }

    /**
     * @param types the vCard TYPE values in upper case, e.g. WORK
     */
    public void addEmail(Collection<String> types, String address) {
        mRows.add(row(Email.CONTENT_ITEM_TYPE, address, typeOf(EMAIL_TYPES, types, Email.TYPE_OTHER)));
    }

    /**
     * Inserts a raw contact, then its name, phone and e-mail rows.
     */
    public void pushIntoContentResolver(ContentResolver resolver) {
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        if (mDisplayName != null) {
            ContentValues name = row(StructuredName.CONTENT_ITEM_TYPE, mDisplayName, null);
            name.put(Data.RAW_CONTACT_ID, id);
            resolver.insert(Data.CONTENT_URI, name);
        }
        for (ContentValues row : mRows) {
            row.put(Data.RAW_CONTACT_ID, id);
            resolver.insert(Data.CONTENT_URI, row);
        }
    }

    private static ContentValues row(String mimetype, String data1, Integer data2) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        if (data2 != null) {
            values.put(Data.DATA2, data2);
        }
        return values;
    }

    /**
     * Returns the index of the entry in names whose values are all among types, preferring the
     * one with the most values, e.g. 5 (home fax) for HOME and FAX; other when none matches.
     */
    private static int typeOf(String[] names, Collection<String> types, int other) {
        int best = other;
        int bestSize = 0;
        for (int i = 1; i < names.length; i++) {
            List<String> values = Arrays.asList(names[i].split(","));
            if (values.size() > bestSize && types.containsAll(values)) {
                best = i;
                bestSize = values.size();
            }
        }
        return best;
    }
}
