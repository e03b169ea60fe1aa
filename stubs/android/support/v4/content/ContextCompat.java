// Stands in for the Android support library: android.support.v4.content.ContextCompat (the work is
// done in android.support.v4.a.c).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat extends android.support.v4.a.c {

    public static int checkSelfPermission(Context context, String permission) {
        return a(context, permission);
    }
}
