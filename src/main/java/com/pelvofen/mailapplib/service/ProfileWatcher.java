/*
 * Watches two sources of profile changes and forwards both to one listener: the active_profile_id
 * key in default shared preferences and the profile table behind a content provider cursor. start
 * registers a preference listener and a content observer on an open cursor over the whole profile
 * table. That cursor stays open until stop unregisters both and closes it. Observer callbacks run
 * through a Handler bound to the thread that built the watcher. stop and setActiveProfileId use
 * the preferences object that start sets, so they must be called after start.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

public class ProfileWatcher {
    public interface ProfileChangeListener {
        void onActiveProfileChanged();
        void onProfileTableChanged();
    }

    private static final String TAG = MailAppService.class.getName();

    /**
     * Handler() binds to the constructing thread's Looper, so the watcher must be created on a
     * thread that has one.
     */
    private final Handler handler = new Handler();
    private Context context;
    private SharedPreferences preferences;
    /**
     * Kept in a field because shared preferences hold registered listeners only weakly, and a
     * listener with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private Cursor profileCursor;
    private ProfileChangeListener listener;
    private ProfileObserver profileObserver;
    /**
     * Makes start do nothing while watching; a listener passed in that case is ignored.
     */
    private boolean watching;

    public ProfileWatcher(Context context) {
        this.context = context;
    }

    public void start(ProfileChangeListener listener) {
        if (watching) {
            return;
        }
        watching = true;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferenceListener = new PreferenceListener();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        // The cursor stays open because the content observer receives table changes only while the
        // cursor it is registered on is alive.
        profileCursor = queryProfileCursor();
        if (profileCursor != null) {
            profileObserver = new ProfileObserver(handler);
            profileCursor.registerContentObserver(profileObserver);
        }

        // Set after registration; both callbacks check for null, so changes that arrive before
        // this line are dropped.
        this.listener = listener;
    }

    /**
     * Also clears context, so this instance must not be started again afterwards.
     */
    public void stop() {
        watching = false;

        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        if (profileCursor != null) {
            if (profileObserver != null) {
                profileCursor.unregisterContentObserver(profileObserver);
            }
            profileCursor.close();
            profileCursor = null;
        }

        preferences = null;
        context = null;
    }

    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Only the active profile key is forwarded; changes to other preferences are
                // ignored.
                if (key.equals("active_profile_id")) {
                    AppLog.info(TAG, "Profile changed: Updating widget");
                    if (listener != null) {
                        listener.onActiveProfileChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ProfileObserver extends ContentObserver {
        ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning false means changes flagged as self changes are not delivered to this
            // observer.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (listener != null) {
                listener.onProfileTableChanged();
            }
        }
    }

    /**
     * Returns null when the URI is unset or the database is locked. start then registers no
     * observer, so table changes go unreported for that watch.
     */
    private Cursor queryProfileCursor() {
        ContentResolver cr = context.getContentResolver();

        // The profile table URI may be null if it was not loaded
        if (ProviderUris.PROFILE_TABLE_URI != null) {
            try {
                return cr.query(ProviderUris.PROFILE_TABLE_URI, null, null, null, null);
            } catch (SQLiteDatabaseLockedException sle) {
                AppLog.error(TAG, "Cannot update the profile table, the DB is locked");
                sle.printStackTrace();
            }
        } else {
            AppLog.warn(TAG, "PROFILE_TABLE_URI is null");
        }
        return null;
    }

    /**
     * The write reaches PreferenceListener, which calls onActiveProfileChanged on the registered
     * listener.
     */
    public void setActiveProfileId(int id) {
        preferences.edit()
                .putInt("active_profile_id", id)
                .apply();
    }
}
