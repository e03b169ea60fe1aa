// Stands in for the Android support library: android.support.v4.content.CursorLoader (the work is
// done by the framework CursorLoader under android.support.v4.a.d).
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends android.support.v4.a.d implements Loader<Cursor> {

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
