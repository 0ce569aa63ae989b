/*
 * Serves contact names and numbers to tests through the contacts authority, so the contact picker
 * flow can run without a real address book. add records a name and numbers under an id in two
 * static maps and returns the URI the picker hands back, and query answers from those maps.
 * onCreate empties both maps, so a provider registered for a new test starts with no contacts.
 */
package lanberex.jmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/** The phone's contacts as a test gives them: answers the picker's name and number queries. */
public class FakeContacts extends ContentProvider {

    /**
     * Static so that add can fill them before or without a provider instance; both are keyed by
     * the same contact id.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String[]> NUMBERS = new HashMap<>();

    /** Adds a contact and returns the URI the contact picker hands back for it. */
    static Uri add(String id, String name, String... numbers) {
        NAMES.put(id, name);
        NUMBERS.put(id, numbers);
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        NAMES.clear();
        NUMBERS.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first path segment separates a lookup of the contact itself, such as the URI add
        // returns, from a phone-number query, whose id comes as the first selection argument.
        if (uri.getPathSegments().get(0).equals("contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
            cursor.addRow(new Object[] {NAMES.get(uri.getLastPathSegment())});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (String number : NUMBERS.get(selectionArgs[0])) {
            cursor.addRow(new Object[] {number});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
