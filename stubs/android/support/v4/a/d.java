// Stands in for the Android support library: android.support.v4.content.CursorLoader under its
// obfuscated name d, a framework CursorLoader.
package android.support.v4.a;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class d extends android.content.CursorLoader implements e<Cursor> {

    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
             String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int n() {
        return getId();
    }
}
