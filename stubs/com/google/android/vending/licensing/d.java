// Stand-in for com.google.android.vending.licensing.d, the obfuscated LicenseChecker of Google
// Play's licensing library (not served). The licence server is not rebuilt and no key is made:
// this checker never holds a licence and answers every check with the refusal.
package com.google.android.vending.licensing;

public class d {

    /** The licensing library's Policy.NOT_LICENSED reason code. */
    private static final int NOT_LICENSED = 0x0231;

    public d() {
    }

    /** Whether a licence is already held, so no check is needed: never. */
    public boolean b() {
        return false;
    }

    /** checkAccess: refuses. */
    public void a(e callback) {
        callback.b(NOT_LICENSED, 0, null);
    }
}
