/*
 * Answers questions about device contacts through the Android contacts provider: whether a phone
 * number has a display name or belongs to a starred contact, whether an e-mail address belongs to
 * a visible (optionally starred) contact, and which number to text for a contact. The e-mail
 * checks open a contacts cursor filtered by visibility and star flags, then findMatchingPosition
 * walks it, querying each contact's e-mail rows and comparing them with MailUtil.matchAddress. A
 * position it returns can be passed with the same cursor to getContactName or getMobileNumber,
 * which reposition that cursor. Cursors these methods open themselves are closed before they
 * return, but a cursor passed in by the caller stays the caller's to close.
 */
package com.pelvofen.mailapplib.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.mail.MailUtil;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/*

      Utility for looking up contacts on the phone: starred or visible
      contacts by e-mail address, names and mobile numbers.

*/
public class ContactLookup {
    private static final String TAG = ContactLookup.class.getName();

    /**
     * Reads only the first PhoneLookup row; a STARRED value of 1 gives true, while no rows, a null
     * cursor or any other value gives false. The display name is read only for the log line.
     */
    public static boolean isStarredContact(Context context, String number) {
        int isStarred = 0;
        String contactName = "";
        // Uri.encode escapes the number so characters such as '+' or '#' stay inside the single
        // appended path segment of the filter URI.
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor phonesCursor = contentResolver.query(uri, new String[]{
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.STARRED
        }, null, null, null);
        if (phonesCursor != null) {
            try {
                if (phonesCursor.getCount() > 0) {
                    phonesCursor.moveToFirst();
                    contactName = phonesCursor.getString(
                            phonesCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    Log.i(TAG, "name = " + contactName);
                    isStarred = phonesCursor.getInt(
                            phonesCursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED));
                }
            }
            finally {
                phonesCursor.close();
            }
       }
       return (isStarred == 1);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a null name stored in the provider also
     * counts as having no name.
     */
    public static boolean hasContactName(Context context, String number) {
        return !TextUtils.isEmpty(getContactName(context, number));
    }

    /**
     * Returns the display name of the first PhoneLookup row, or keeps the "" default when the
     * cursor is null or empty. From the initial position -1, moveToNext lands on row 0, the same
     * row moveToFirst would reach.
     */
    public static String getContactName(Context context, String number) {
        String contactName = "";
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor phonesCursor = contentResolver.query(uri, new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
                }, null, null, null);
        if (phonesCursor != null) {
            try {
                if (phonesCursor.getCount() > 0) {
                    phonesCursor.moveToNext();
                    contactName = phonesCursor.getString(
                            phonesCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
            finally {
                phonesCursor.close();
            }
        }
        return contactName;
    }

    // contact is in visible group and starred
    public static boolean isStarredAddress(Context context, String address) {
        // A string InternetAddress cannot parse throws here; that exception, like any from the
        // lookup, is printed and the method answers false.
        try {
            return hasStarredContactMatch(context, new Address[] { new InternetAddress(address) });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // contact is in visible group and starred
    public static boolean hasStarredContactMatch(Context context, Address[] typeMatchers) {
        boolean hasStarredContactAddr = false;
        // see if the address is at least found
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor contactsCursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=? AND " +
                            ContactsContract.Contacts.STARRED + "=?",
                    new String[]{"1", "1"}, null);
            try {
                int pos = findMatchingPosition(context, typeMatchers, contactsCursor);
                if (pos >= 0) {
                    hasStarredContactAddr = true;
                }
            }
            finally {
                // For non-empty matchers a null cursor makes findMatchingPosition throw when it
                // repositions it, which the outer catch turns into false; this check only keeps
                // close from being called on null.
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hasStarredContactAddr;
    }

    // contact is in visible group
    public static boolean isContact(Context context, String address) {
        try {
            return hasVisibleContactMatch(context, new Address[] { new InternetAddress(address) });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // contact is in visible group
    private static boolean hasVisibleContactMatch(Context context, Address[] typeMatchers) {
        boolean hasVisibleContactAddr = false;
        // see if the address is at least found
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor contactsCursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
                    new String[]{"1"}, null);
            try {
                int pos = findMatchingPosition(context, typeMatchers, contactsCursor);
                if (pos >= 0) {
                    hasVisibleContactAddr = true;
                }
            }
            finally {
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hasVisibleContactAddr;
    }

    /**
     * Loops matchers outermost, then contacts, then each contact's e-mail rows, and returns the
     * contacts-cursor position of the first hit, so an earlier matcher wins over cursor order.
     * Each element must be an InternetAddress or the cast throws. One e-mail query runs per
     * contact per matcher: 2 matchers against 50 contacts with no match issue 100 queries before
     * returning -1.
     */
    public static int findMatchingPosition(Context context, Address[] typeMatchers, Cursor contactsCursor) {
        if (typeMatchers == null) {
            return -1;
        }
        if (typeMatchers.length == 0) {
            return -1;
        }
        for(Address aMatch : typeMatchers) {
            InternetAddress oneMatcher = (InternetAddress) aMatch;
            // Rewinds to before row 0 so every matcher scans the whole cursor, whatever position a
            // previous matcher or the caller left it at.
            contactsCursor.moveToPosition(-1);
            while (contactsCursor.moveToNext()) {
                String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor emailsCursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " =?",
                        new String[]{contactId}, null);
                try {
                    while (emailsCursor != null && emailsCursor.moveToNext()) {
                        String contactEmail = emailsCursor.getString(
                                emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        if (MailUtil.matchAddress(oneMatcher, contactEmail)) {
                            // Returning from inside try still runs the finally that closes
                            // emailsCursor, and leaves contactsCursor sitting on the matching row.
                            return contactsCursor.getPosition();
                        }
                    }
                } finally {
                    if (emailsCursor != null) {
                        emailsCursor.close();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the display name of the contact at pos of the given contacts cursor, or "" if pos is
     * negative.
     */
    public static String getContactName(Context context, Cursor contactsCursor, int pos) {
        if (pos < 0) {
            return "";
        }
        // The cursor must carry the DISPLAY_NAME column, as the full-projection contact queries in
        // this class do.
        contactsCursor.moveToPosition(pos);
        return contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    }

    /**
     * Moves the given cursor to pos, then returns the number of the first phone row of that
     * contact typed TYPE_MOBILE; null when pos is negative, the phone query gives no cursor, or no
     * row has that type. Work mobile numbers do not count here, unlike in findMobileNumber.
     */
    public static String getMobileNumber(Context context, Cursor contactsCursor, int pos) {
        if (pos < 0) {
            return null;
        }
        contactsCursor.moveToPosition(pos);
        String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
        String contactName = contactsCursor.getString(
                contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        Log.i(TAG, "" + contactName);
        String mobileNumber = null;
        Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, null,
                Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        try {
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    // if the number is mobile
                    // then only consider it
                    if (phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE)) ==
                            Phone.TYPE_MOBILE) {
                        mobileNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                        break;
                    }
                }
            }
        }
        finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return mobileNumber;
    }

    /**
     * The name is a bound argument wrapped as "%name%", so this is a substring match: "Ann" also
     * finds "Joanne", and '%' or '_' inside the name act as LIKE wildcards.
     */
    private static Cursor queryPhonesByName(Context context, String name) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] queryParams = new String[]{
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        String whereClause = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
        return contentResolver.query(uri, queryParams, whereClause, new String[]{"%" + name + "%"}, null);
    }

    // first mobile or work mobile number; otherwise the last number found
    public static String findMobileNumber(Context context, String name) {
        String mobileNumber = null;
        Cursor cursor = queryPhonesByName(context, name);
        try {
            // Every row overwrites mobileNumber before the type test, so for rows typed home then
            // work the result is the work number, while rows home, mobile, work stop at the mobile
            // one; no rows or a null cursor leave null.
            while (cursor != null && cursor.moveToNext()) {
                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                mobileNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ||
                        phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                    break;
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mobileNumber;
    }
}
