package com.pelvofen.mailapplib.service;

import android.content.Context;

// CORE SKELETON (issue 10 fills it): battery-level alerts.
class BatteryScanner {
    public interface BatteryScanListener {
        void onScanComplete();
    }

    BatteryScanner(Context context, BatteryScanListener listener) {
    }

    void start(Context context) {
    }

    void stop(Context context) {
    }

    boolean isBusy() {
        return false;
    }

    void scan(Context context) {
    }

    void handleBatteryLevel(int level) {
    }
}
