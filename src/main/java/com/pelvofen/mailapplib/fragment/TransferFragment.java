package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.ui.Messages;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.NotificationUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class TransferFragment extends ListFragment
{
    private static final String TAG = TransferFragment.class.getName();

    // Adapter holding the list's header and data option rows.
    private final MergeAdapter adapter = new MergeAdapter();

    // Bit flags selecting which data (accounts, alerts, history) to transfer.
    private int transferWhat;

    private SharedPreferences prefs;

    private AsyncTask<Void, Void, Void> transferTask;

    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        if (savedInstanceState != null)
        {
            restoreTransferState(savedInstanceState);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setHasOptionsMenu(true);

        // build the data option rows.
        setupDataOptions();

        // check for open file intent
        final Bundle args = getArguments();
        if (args != null && args.containsKey("import_file"))
        {
            final String filePath = args.getString("import_file");
            if (!TextUtils.isEmpty(filePath))
            {
                // kick off the import process
                if (transferTask != null && !transferTask.isCancelled())
                    transferTask.cancel(true);
                transferTask = new ImportTask(this, Uri.fromFile(new File(filePath))).execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView()");

        // set up our content view
        View rv = inflater.inflate(AppResources.layout.fragment_transfer, null);

        // apply click listener for export
        rv.findViewById(AppResources.id.btn_export).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Activity activity = getActivity();
                // The request code 128 is what routes the permission result back to
                // onExportPermissionResult; it must match the switch below.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   128);
                }
                else
                {
                    startExport();
                }
            }
        });

        // apply click listener for import
        rv.findViewById(AppResources.id.btn_import).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = getActivity();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 129 pairs with the import branch of the permission switch.
                    requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                                   129);
                }
                else
                {
                    startImport();
                }
            }
        });

        return rv;
    }

    private void startExport()
    {
        // Zero means no option is checked, so the user is asked to pick at least one instead of
        // exporting nothing.
        if (transferWhat != 0)
            transferTask = new ExportTask(this, transferWhat).execute();
        else
            Messages.show(getActivity(), getString(AppResources.string.choose_transfer_options), 0);
    }

    private void startImport()
    {
        // ask the user to choose a file to import
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            // Request code 21 must match the check in the result handler or the chosen file is
            // dropped.
            startActivityForResult(Intent.createChooser(i, "Import: " + AppConstants.TRANSFER_FILE_NAME + ".ent"), 21);
        } catch (ActivityNotFoundException ex) {
            // no file chooser available; nothing to do
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Set the title of the action bar.
        Activity activity = getActivity();
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        assert actionBar != null;

        actionBar.setTitle(AppResources.string.data_transfer);

        // add a card padding at top of list
        ListView listView = getListView();
        // The header is not selectable, so clicks on it never reach the row handler.
        listView.addHeaderView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);

        setListAdapter(adapter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // State is written before the superclass call so it is in the bundle alongside the
        // superclass data.
        saveTransferState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves the state of this Fragment.
     */
    private void saveTransferState(Bundle outState)
    {
        outState.putInt("mTransferWhat", transferWhat);
    }

    /**
     * Restores the state of this Fragment.
     */
    private void restoreTransferState(Bundle savedInstanceState)
    {
        // A missing key gives 0, meaning no data is selected.
        transferWhat = savedInstanceState.getInt("mTransferWhat", 0 /* default value */);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the running task so it does not keep working after this point.
        if (transferTask != null && !transferTask.isCancelled())
            transferTask.cancel(true);

        // schedule the temporary transfer file in the root folder for deletion
        String state = Environment.getExternalStorageState();
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.TRANSFER_FILE_NAME);
        // The file is only marked for removal at process exit, not deleted now, so a share started
        // by export can still read it.
        if (file.exists())
        {
            file.deleteOnExit();
        }
        super.onDestroy();
    }

    /**
     * This method is called when an Activity started with startActivityForResult()
     * finishes.
     *
     * @param requestCode The code representing the purpose of the activity
     * @param resultCode The code representing if the result of the activity was successful
     * @param data The resulting data returned by the activity (i.e. File selection)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A null intent means the chooser was cancelled, so nothing is shown.
        if (requestCode == 21 && data != null)
        {
            // This is the file selector intent, ensure we have a data Uri and that it has a good extension
            Uri fileUri = data.getData();
            if (fileUri != null)
            {
                String filePath = fileUri.getPath();
                // The lowercase match uses the default locale and only requires "ent" somewhere in
                // the path, so any path containing those letters passes.
                if (!TextUtils.isEmpty(filePath) && filePath.toLowerCase(Locale.getDefault()).contains("ent"))
                {
                    // kick off the import process
                    if (transferTask != null && !transferTask.isCancelled())
                        transferTask.cancel(true);
                    transferTask = new ImportTask(this, fileUri).execute();
                }
                else
                    Messages.showInvalidFile(getActivity());
            }
            else
                Messages.showInvalidFile(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(AppResources.menu.fragment_transfer, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // toggle the encryption switch to match the preference
        final MenuItem optDisableEncryption = menu.findItem(AppResources.id.menu_disable_encryption);
        // Menu check states are re-read from preferences each time so they match any earlier
        // toggle.
        optDisableEncryption.setChecked(prefs.getBoolean("transfer_disable_encryption", false));

        // toggle the auto backup switch to match the preference
        final MenuItem optAutoBackup = menu.findItem(AppResources.id.menu_auto_backup);
        optAutoBackup.setChecked(prefs.getBoolean("transfer_auto_backup", false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == AppResources.id.menu_disable_encryption)
        {
            toggleDisableEncryption(item);
            return true;
        }
        else if (id == AppResources.id.menu_auto_backup)
        {
            toggleAutoBackup(item);
            return true;
        }
        else if (id == android.R.id.home)
        {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleDisableEncryption(MenuItem item)
    {
        // toggle the setting
        boolean toggleValue = !item.isChecked();
        item.setChecked(toggleValue);

        // store the updated value
        prefs.edit().putBoolean("transfer_disable_encryption", toggleValue).apply();
    }

    private void toggleAutoBackup(MenuItem item)
    {
        // toggle the setting
        boolean toggleValue = !item.isChecked();
        item.setChecked(toggleValue);

        // store the updated value
        prefs.edit().putBoolean("transfer_auto_backup", toggleValue).apply();
    }

    private void closeActivity()
    {
        Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    /**
     * Sets up the data options for use with this view.
     */
    private void setupDataOptions()
    {
        adapter.addView(NotificationUtils.ViewRows.inflateHeaderText(getActivity(), getString(AppResources.string.data_transfer_options)));

        // account data
        View view = NotificationUtils.ViewRows.inflateToggleSimple(getActivity(), AppResources.string.account_data);
        view.setId(AppResources.id.account_data);
        adapter.addView(view, true);
        CompoundButton checkBox = (CompoundButton) view.findViewById(AppResources.id.chk);

        // restore the preferences if required.
        if (savedState == null)
        {
            if (prefs.getBoolean("user_pref_transfer_accounts", false))
                transferWhat |= 2;
        }

        // The saved bit is the only source of the checkbox state, so after a restore the checkbox
        // shows the bundle value and the stored preference is ignored.
        checkBox.setChecked((transferWhat & 2) == 2);

        // alert data
        view = NotificationUtils.ViewRows.inflateToggleSimple(getActivity(), AppResources.string.alert_data);
        view.setId(AppResources.id.alert_data);
        adapter.addView(view, true);
        checkBox = (CompoundButton) view.findViewById(AppResources.id.chk);

        // restore the preferences if required.
        if (savedState == null)
        {
            if (prefs.getBoolean("user_pref_transfer_alerts", false))
                transferWhat |= 4;
        }
        checkBox.setChecked((transferWhat & 4) == 4);

        // history data
        view = NotificationUtils.ViewRows.inflateToggleSimple(getActivity(), AppResources.string.history_data);
        view.setId(AppResources.id.history_data);
        adapter.addView(view, true);
        checkBox = (CompoundButton) view.findViewById(AppResources.id.chk);

        // restore the preferences if required.
        if (savedState == null)
        {
            if (prefs.getBoolean("user_pref_transfer_history", false))
                transferWhat |= 8;
        }
        checkBox.setChecked((transferWhat & 8) == 8);

    }

    /**
     * All the various rows in our list can be clicked on, so this method is called
     * when any of them are.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {

        // The row's view id, not the list position, decides which option is toggled, so the header
        // row never matches.
        id = view.getId();
        if (id == AppResources.id.account_data)
        {
            toggleAccounts(view);
        }
        else if (id == AppResources.id.alert_data)
        {
            toggleAlerts(view);
        }
        else if (id == AppResources.id.history_data)
        {
            toggleHistory(view);
        }
        super.onListItemClick(list, view, position, id);
    }

    private void toggleAccounts(View view)
    {
        CompoundButton checkbox = (CompoundButton) view.findViewById(AppResources.id.chk);
        // The new state is the inverse of the current checkbox, and the flag bit and preference
        // are kept in step with it.
        boolean checked = !checkbox.isChecked();
        checkbox.setChecked(checked);
        if (checked)
        {
            transferWhat |= 2;
        }
        else
        {
            // Clearing uses the complement mask so the other two bits are left unchanged.
            transferWhat &= ~2;
        }

        // store the value
        prefs.edit().putBoolean("user_pref_transfer_accounts", checked).apply();
    }

    private void toggleAlerts(View view)
    {
        CompoundButton checkbox = (CompoundButton) view.findViewById(AppResources.id.chk);
        boolean checked = !checkbox.isChecked();
        checkbox.setChecked(checked);
        if (checked)
        {
            transferWhat |= 4;
        }
        else
        {
            transferWhat &= ~4;
        }

        // store the value
        prefs.edit().putBoolean("user_pref_transfer_alerts", checked).apply();
    }

    private void toggleHistory(View view)
    {
        CompoundButton checkbox = (CompoundButton) view.findViewById(AppResources.id.chk);
        boolean checked = !checkbox.isChecked();
        checkbox.setChecked(checked);
        if (checked)
        {
            transferWhat |= 8;
        }
        else
        {
            transferWhat &= ~8;
        }

        // store the value
        prefs.edit().putBoolean("user_pref_transfer_history", checked).apply();
    }

    /**
     * Called when a permission request is returned.
     *
     * @param requestCode   the request code that was supplied in requestPermissions()
     * @param permissions   the permissions requested in requestPermissions()
     * @param grantResults  an array of request results, one for each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes other than 128 and 129 are ignored without a message.
            case 128:
                onExportPermissionResult(grantResults);
                break;

            case 129:
                onImportPermissionResult(grantResults);
                break;
        }
    }

    private void onExportPermissionResult(int[] grantResults)
    {
        // An empty result array is treated as a denial, so export never starts without an explicit
        // grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startExport();
        }
        else
        {
            // show an explanation
            Messages.show(getActivity(), getString(AppResources.string.permission_denied), 0);
        }
    }

    private void onImportPermissionResult(int[] grantResults)
    {
        // Same rule as export: no grant, no file chooser.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startImport();
        }
        else
        {
            // show an explanation
            Messages.show(getActivity(), getString(AppResources.string.disabled), 0);
        }
    }

    /**
     * Runs the export off the main thread and then offers the written file through a share
     * chooser.
     */
    private static class ExportTask extends AsyncTask<Void, Void, Void>
    {
        private int transferWhat;
        private ProgressDialog progressDialog;
        private SharedPreferences prefs;
        /**
         * A weak reference lets the fragment be collected if it goes away while the task runs.
         */
        private WeakReference<TransferFragment> fragmentRef;

        /**
         * Constructor
         */
        ExportTask(TransferFragment fragment, int transferWhat)
        {
            this.transferWhat = transferWhat;

            // determine if we want to use encryption
            prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()
                                                                          .getApplicationContext());
            // store a weak reference to the invoking fragment
            // this will allow closing the progress dialog when done, and
            // prevent memory leaks if the activity dies before async task completes
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Context context = fragmentRef.get().getActivity();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(AppResources.string.transfer_data_title);
            // The message tells the user whether the file will be encrypted, based on the same
            // preference the menu toggles.
            if (!prefs.getBoolean("transfer_disable_encryption", false))
                progressDialog.setMessage(context.getString(AppResources.string.transfer_data_message));
            else
                progressDialog.setMessage(context.getString(AppResources.string.transfer_data_plain_message));
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Activity activity = fragmentRef.get().getActivity();
            try
            {
                // A fixed 2.5 second pause keeps the progress dialog visible; an interrupt only
                // logs and the export still runs.
                Thread.sleep(2500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            BackupTransfer.export(activity, transferWhat);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            Activity activity = fragmentRef.get()
                                           .getActivity();

            // is the activity still running?
            if (activity == null || activity.isFinishing())
            {
                // Activity is dead, bail.
                return;
            }

            // dispose of progress dialog
            progressDialog.dismiss();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.TRANSFER_FILE_NAME);
            // A missing file is only logged; the share intent is still sent with its Uri.
            if (!file.exists())
                Log.w(TAG, "Transfer file does not exist");
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(AppResources.string.app_transfer_file));
            emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(AppResources.string.app_transfer_file));
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(AppResources.string.send_transfer_file)));

            // release task reference
            fragmentRef.get().transferTask = null;
        }
    }

    /**
     * Imports either a chosen Uri or a stored path, then reports the outcome or asks whether to
     * overwrite.
     */
    private static class ImportTask extends AsyncTask<Void, Void, Void>
    {
        private String path;
        private ProgressDialog progressDialog;
        private int result;
        private WeakReference<TransferFragment> fragmentRef;
        private Uri fileUri;

        /**
         * Constructor to facilitate a file system import
         * @param fragment  calling Fragment
         * @param path      the path to the input file to be imported
         */
        private ImportTask(TransferFragment fragment, String path)
        {
            // store a weak reference to the invoking fragment
            // this will allow closing the progress dialog when done, and
            // prevent memory leaks if the activity dies before async task completes
            fragmentRef = new WeakReference<>(fragment);
            this.path = path;
        }

        /**
         * Constructor to facilitate an import resulting from a file selection
         * @param fragment  calling Fragment
         * @param fileUri   the Uri pointing to the file selected for import
         */
        private ImportTask(TransferFragment fragment, Uri fileUri)
        {
            // store a weak reference to the invoking fragment
            // this will allow closing the progress dialog when done, and
            // prevent memory leaks if the activity dies before async task completes
            fragmentRef = new WeakReference<>(fragment);
            this.fileUri = fileUri;
        }

        @Override
        protected void onPreExecute()
        {
            Context context = fragmentRef.get().getActivity();
            // With no context no dialog is shown and the task continues to the background step.
            if (context == null)
                return;

            // A dialog left from an earlier run is dismissed first; failures there are only
            // logged.
            if (progressDialog != null)
            {
                try
                {
                    progressDialog.dismiss();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(AppResources.string.import_data_title);
            progressDialog.setMessage(context.getString(AppResources.string.import_data_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Context context = fragmentRef.get().getActivity();

            // Bail if Context is null
            if (context == null)
            {
                Log.w(TAG, "context null");
                return null;
            }

            // sleep to ensure progress dialog can be seen
            try
            {
                // One second pause so the progress dialog can be seen before the import runs.
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // import the file
            result = BackupTransfer.importBackup(context.getApplicationContext(), fileUri);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Activity activity = fragmentRef.get().getActivity();

            // is the activity still running?
            if (activity == null || activity.isFinishing())
            {
                // Activity is dead, bail.
                return;
            }

            super.onPostExecute(result);
            progressDialog.dismiss();

            // determine the appropriate outcomes
            if (this.result == 0)
            {
                showMessage(activity, activity.getString(AppResources.string.import_success_title),
                            activity.getString(AppResources.string.import_success_message));
            }
            else if (this.result == 3)
            {
                showMessage(activity, activity.getString(AppResources.string.import_fail_title),
                                    activity.getString(AppResources.string.import_fail_load));
            }
            else if (this.result == 2)
            {
                // true selects the older-file warning, false the newer-file warning.
                confirmOverwrite(true, path);
            }
            else if (this.result == 4)
            {
                confirmOverwrite(false, path);
            }
            else
            {
                showMessage(activity, activity.getString(AppResources.string.import_fail_title),
                            activity.getString(AppResources.string.import_fail_message));
            }

            // release task reference
            fragmentRef.get().transferTask = null;
        }

        private void showMessage(Activity activity, String title, String msg)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.yes),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          dialog.dismiss();
                                      }
                                  });
            alertDialog.show();
        }

        private void confirmOverwrite(boolean older, final String path)
        {
            Activity activity = fragmentRef.get().getActivity();

            // is the activity still running?
            if (activity == null || activity.isFinishing())
            {
                // Activity is dead, bail.
                return;
            }

            // The proceed button starts a new import with the stored path and replaces
            // transferTask; close only dismisses.
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(AppResources.string.warning);
            if (older)
                alertDialog.setMessage(activity.getString(AppResources.string.warning_export_file_old));
            else
                alertDialog.setMessage(activity.getString(AppResources.string.warning_export_file_new));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                  activity.getString(AppResources.string.proceed),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          // re-run the import from the stored path
                                          fragmentRef.get().transferTask
                                                  = new ImportTask(fragmentRef.get(), path).execute();
                                          dialog.dismiss();
                                      }
                                  });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(AppResources.string.close),
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          // do nothing
                                          dialog.dismiss();
                                      }
                                  });
            alertDialog.show();
        }
    }
}
