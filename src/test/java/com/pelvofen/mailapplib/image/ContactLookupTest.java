package com.pelvofen.mailapplib.image;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ContactLookup queries the Contacts authority, which this fake provider takes over for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    /** The phone's contacts: a contacts table and an e-mail table, queried as the code asks. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // With a null path the database lives in memory, so each test starts with empty
            // tables.
            db = SQLiteDatabase.create(null);
            // Only the columns the lookups select or filter on.
            db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, in_visible_group INTEGER, starred INTEGER)");
            db.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
            return true;
        }

        void add(int id, String name, int visible, int starred, String email) {
            db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, ?)", new Object[] { id, name, visible, starred });
            db.execSQL("INSERT INTO emails VALUES (?, ?)", new Object[] { id, email });
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Any other URI, such as the e-mail lookup, is answered from the emails table.
            String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts" : "emails";
            // Projection, selection and sort are used as ContactLookup sends them, so its column
            // names must match these tables.
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sendersAreFoundAmongVisibleAndStarredContacts() {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add(1, "Bob Smith", 1, 1, "bob@localhost");
        // Stored in mixed case, yet found by a lowercase address taken from a name-and-address
        // form.
        contacts.add(2, "Carol", 1, 0, "Carol@Localhost");
        // Starred but not in a visible group, which is not enough to count as a contact.
        contacts.add(3, "Dave", 0, 1, "dave@localhost");
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(ContactLookup.isContact(context, "Carol C <carol@localhost>"));
        assertFalse(ContactLookup.isContact(context, "dave@localhost"));
        assertFalse(ContactLookup.isContact(context, "eve@localhost"));
        assertTrue(ContactLookup.isStarredAddress(context, "bob@localhost"));
        // Visible but not starred.
        assertFalse(ContactLookup.isStarredAddress(context, "carol@localhost"));
    }
}
