package com.pelvofen.mailapplib.toq;

import android.content.Context;

// CORE SKELETON (issue 10 fills it): the Toq watch's manager.
public class AccessoryManager {
    private static AccessoryManager instance;
    private final Context context;

    private AccessoryManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AccessoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessoryManager(context);
        }
        return instance;
    }

    public boolean isInstalled() {
        return false;
    }

    public void install(Context context) {
    }

    public void start() {
    }

    public void clearAlerts() {
    }

    public boolean isRunning() {
        return false;
    }

    public void sendAlert(Context context) {
    }
}
