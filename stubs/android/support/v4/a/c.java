// Stands in for the Android support library: android.support.v4.content.ContextCompat under its
// obfuscated name c.
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class c {

    // checkSelfPermission
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
