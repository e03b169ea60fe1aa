package com.pelvofen.mailapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;

import org.junit.Test;

public class AppDataTest {

    @Test
    public void licenceCheckerRefuses() {
        d checker = AppData.getLicenseChecker();
        assertFalse(checker.b());

        // The assertion right after the call needs the callbacks to have run before a returns.
        final StringBuilder answers = new StringBuilder();
        checker.a(new e() {
            @Override
            public void a(int reason, int version, String id) {
                answers.append("allow ");
            }

            @Override
            public void b(int reason, int version, String id) {
                answers.append("refuse ");
            }

            @Override
            public void a(int errorCode) {
                answers.append("error ");
            }
        });
        // Exactly one callback, the refusing one, must have run.
        assertEquals("refuse ", answers.toString());
    }
}
