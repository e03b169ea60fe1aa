// Stands in for the Android support library: android.support.v4.app.RemoteInput under its
// obfuscated name ah (builder ah.a), over the framework RemoteInput.
package android.support.v4.app;

import android.os.Bundle;

public class ah {

    final android.app.RemoteInput remoteInput;

    ah(android.app.RemoteInput remoteInput) {
        this.remoteInput = remoteInput;
    }

    // Builder
    public static class a {

        private final android.app.RemoteInput.Builder builder;

        public a(String resultKey) {
            builder = new android.app.RemoteInput.Builder(resultKey);
        }

        // setLabel
        public a a(CharSequence label) {
            builder.setLabel(label);
            return this;
        }

        // setChoices
        public a a(CharSequence[] choices) {
            builder.setChoices(choices);
            return this;
        }

        // addExtras
        public a a(Bundle extras) {
            builder.addExtras(extras);
            return this;
        }

        // build
        public ah a() {
            return new ah(builder.build());
        }
    }
}
