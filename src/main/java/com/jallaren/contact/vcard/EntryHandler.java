package com.jallaren.contact.vcard;

/**
 * Told about each contact entry as a vCard file is imported.
 */
public interface EntryHandler {

    void onParsingStart();

    void onEntryCreated(ContactStruct contactStruct);

    void onParsingEnd();
}
