// Stands in for the Android support library: android.support.v4.app.RemoteInput.
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;

public class RemoteInput {

    public static Bundle getResultsFromIntent(Intent intent) {
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }
}
