package com.pelvofen.mailapplib.service;

import android.content.Context;

// CORE SKELETON (issue 10 fills it): runs a received SMS through the alert rules.
class SmsScanner {
    boolean isBusy() {
        return false;
    }

    void scan(Context context, String number, String text) {
    }
}
