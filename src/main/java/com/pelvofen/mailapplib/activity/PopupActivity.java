package com.pelvofen.mailapplib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.fragment.PopupFragment;
import com.pelvofen.mailapplib.log.AppLog;

/**
 * The popup window of an alert, hosting PopupFragment. It is started with the popup extras of
 * NotificationUtils (or their "model"); while it is open, a newer alert reaches it again as a
 * start or as the AppConstants.ACTION_SHOW_POPUP broadcast (sent while the reply or the client
 * chooser covers it), and it then shows that one. Started without an alert, it closes.
 */
public class PopupActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "popupFragment";

    private PopupFragment fragment;
    /**
     * True only once the receiver is registered. onCreate can finish early without registering,
     * and unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private boolean receiving;

    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show(modelOf(intent));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start with no alert, the window closes before any layout is set.
        if (savedInstanceState == null) {
            PopupFragment.Model model = modelOf(getIntent());
            if (model == null) {
                AppLog.debug(logTag, "PopupActivity: no alert to show");
                finish();
                return;
            }
            setContentView(AppResources.layout.activity_frame);
            fragment = PopupFragment.newInstance(model);
            getSupportFragmentManager().beginTransaction().add(AppResources.id.frg_container, fragment, FRAGMENT_TAG).commit();
        } else {
            setContentView(AppResources.layout.activity_frame);
            // After recreation the fragment manager has restored the fragment. It is looked up by
            // its tag so that newer alerts reach it.
            fragment = (PopupFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }

        IntentFilter filter = new IntentFilter(AppConstants.ACTION_SHOW_POPUP);
        // From API 33 a runtime receiver must say whether it is exported. Not exported lets only
        // broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(popupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(popupReceiver, filter);
        }
        receiving = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A start that reuses the open window arrives here instead of onCreate, and its alert
        // replaces the one shown.
        show(modelOf(intent));
    }

    @Override
    public void onDestroy() {
        if (receiving) {
            unregisterReceiver(popupReceiver);
        }
        super.onDestroy();
    }

    private void show(PopupFragment.Model model) {
        // An intent without an alert, or a fragment not yet found, leaves the shown alert as it
        // is.
        if (model != null && fragment != null) {
            fragment.setModel(model);
        }
    }

    /** The alert of a popup intent: its "model", else its extras; null without an alert. */
    private static PopupFragment.Model modelOf(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null) {
            return null;
        }
        PopupFragment.Model model = extras.getParcelable("model");
        // A parcelled model comes first. Otherwise the extras need a sender or a subject to count
        // as an alert.
        if (model == null && (extras.containsKey("sender") || extras.containsKey("subject"))) {
            model = new PopupFragment.Model(extras);
        }
        return model;
    }
}
