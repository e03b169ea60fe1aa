package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.util.List;

/**
 * Chooses the app that opens a notification's message and launches it. For an email ("type" 0)
 * it lists the mail apps with "None" and the built-in viewer, stores the choice as the account's
 * clientPackageName and launches it through NotificationUtils.launchEmailClient; for an SMS
 * ("type" 1) it lists the SMS apps and stores the choice as pref sms_package_name. "None" is
 * stored as such and opens nothing.
 */
public class ClientActivity extends BaseActivity {

    /** True while the chooser is shown: popups are then broadcast instead of started. */
    public static boolean isActive;

    private int accountId;
    private int notificationInfoId;
    private boolean rememberSecondary;
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.list);
        setTitle(AppResources.string.client_chooser_title);

        // The defaults are no account (-1), no notification (-1) and type 0, an email.
        accountId = getIntent().getIntExtra("account_id", -1);
        notificationInfoId = getIntent().getIntExtra("notification_info_id", -1);
        rememberSecondary = getIntent().getBooleanExtra("remember_secondary", false);
        type = getIntent().getIntExtra("type", 0);

        // A package name of "None" stands for the no-app entry and gets its own label below.
        final List<ResolveInfo> apps = type == 1 ? NotificationUtils.getSmsApps(this)
                : NotificationUtils.getEmailClients(this);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        ((TextView) findViewById(android.R.id.empty)).setText(AppResources.string.client_chooser_empty);
        list.setAdapter(new ArrayAdapter<ResolveInfo>(this, AppResources.layout.row_text, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(AppResources.layout.row_text, parent, false);
                ((TextView) row.findViewById(AppResources.id.txt)).setText(labelOf(getItem(position)));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes apps directly, because the adapter shows that same list.
                choose(apps.get(position).activityInfo.packageName);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart and cleared in onStop, so it is true only while the chooser is visible.
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActive = false;
    }

    private String labelOf(ResolveInfo info) {
        String packageName = info.activityInfo.packageName;
        if ("None".equals(packageName)) {
            return getString(AppResources.string.client_none);
        }
        // Without a label the package name itself is shown.
        String label = NotificationUtils.getAppLabel(this, packageName);
        return label != null ? label : packageName;
    }

    private void choose(String packageName) {
        AppLog.info(logTag, "Client chosen: " + packageName);
        // The SMS choice is one global preference, while an email choice belongs to the account.
        if (type == 1) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("sms_package_name", packageName).apply();
            // "None" is still stored, so the choice persists, but nothing is launched.
            if (!"None".equals(packageName)) {
                NotificationUtils.launchApp(this, packageName);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("clientPackageName", packageName);
            getContentResolver().update(ProviderUris.ACCOUNTS_URI, values, "_id=?",
                    new String[]{Integer.toString(accountId)});
            if (!"None".equals(packageName)) {
                NotificationUtils.launchEmailClient(this, accountId, packageName, notificationInfoId,
                        rememberSecondary);
            }
        }
        // The chooser closes after every choice, "None" included.
        finish();
    }
}
