package com.pelvofen.mailapplib;

/**
 * Application-wide objects.
 */
public final class AppData {

    private AppData() {
    }

    /**
     * The licence checker the service consults when LICENSE_CHECK_ENABLED is set.
     */
    public static com.google.android.vending.licensing.d getLicenseChecker() {
        // Each call builds a new instance. A caller that needs one checker throughout must keep
        // the one it gets.
        return new com.google.android.vending.licensing.d();
    }
}
