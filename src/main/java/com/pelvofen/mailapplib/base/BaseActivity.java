package com.pelvofen.mailapplib.base;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: a log tag named after the screen, and a hint dialog that a screen
 * shows once.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The full class name, so each screen has its own hint key as well as its own log tag.
     */
    protected String logTag = getClass().getName();

    /**
     * True until this screen has shown its hint.
     */
    public boolean shouldShowHint() {
        // The default false means a screen that has never shown its hint shows it.
        return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hint_shown_" + logTag, false);
    }

    /**
     * Shows the hint dialog and marks this screen's hint as shown.
     */
    public void showHint(String title, String message) {
        // The hint is marked before the dialog shows, so it counts as shown even if the dialog is
        // never dismissed. apply writes in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hint_shown_" + logTag, true).apply();
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
