package com.jallaren.contact.vcard;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Where the phone's contacts are listed.
 */
public class ContactData {

    public static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
}
