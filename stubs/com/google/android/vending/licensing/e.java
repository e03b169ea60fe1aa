// Stand-in for com.google.android.vending.licensing.e, the obfuscated LicenseCheckerCallback of
// Google Play's licensing library (not served).
package com.google.android.vending.licensing;

public interface e {

    /** allow: the licence server accepted this install. */
    void a(int reason, int version, String id);

    /** dontAllow: the licence server refused this install. */
    void b(int reason, int version, String id);

    /** applicationError: the check could not be made. */
    void a(int errorCode);
}
