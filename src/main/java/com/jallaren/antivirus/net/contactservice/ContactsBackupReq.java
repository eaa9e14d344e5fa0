/*
 * Declares an empty public class with no fields or methods.
 */
package com.jallaren.antivirus.net.contactservice;

public class ContactsBackupReq {

}
