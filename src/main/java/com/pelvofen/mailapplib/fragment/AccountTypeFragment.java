/*
 * Shows the account kinds from ProviderUris.AccountCounter.accountTypes as a list between two
 * spacer rows, and turns a tap into a launch of AccountEditActivity. The launch carries a Bundle
 * with "type", "server_type" and, when known, "email_address". onListItemClick routes by type: 0
 * opens an ExchangeDialog, 1 goes through the GET_ACCOUNTS permission to the Google account
 * picker, 5 and 7 open an AccountTypeDialog with different listeners, and other types open the
 * editor at once. currentDialog tracks at most one dialog: each show method dismisses the previous
 * one, and each listener clears the field when done. On recreation, restoreDialogListeners finds
 * restored dialogs by tag and attaches the matching listener.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.dialog.AccountTypeDialog;
import com.pelvofen.mailapplib.dialog.ExchangeDialog;
import com.pelvofen.mailapplib.dialog.FolderDialog;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.google.android.gms.common.AccountPicker;

import java.util.Vector;

public class AccountTypeFragment extends ListFragment {

    private static final String TAG = AccountTypeFragment.class.getCanonicalName();

    /**
     * Each dialog is shown under one of these tags, which is how restoreDialogListeners finds it
     * after recreation.
     */
    private static final String EXCHANGE_DLG_TAG = "exchange_dialog_tag";
    private static final String OTHER_DLG_TAG = "other_dialog_tag";
    private static final String HOTMAIL_DLG_TAG = "hotmail_dialog_tag";
    private static final String FOLDER_DLG_TAG = "dialog_folder";

    /**
     * These request codes route results back to onRequestPermissionsResult and onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCOUNTS = 128;
    private static final int REQUEST_BROWSE_ACCOUNTS = 32;

    private AccountTypeAdapter adapter;

    /**
     * Wraps the type adapter so that non-clickable spacer rows sit above and below it.
     */
    private final MergeAdapter mergeAdapter = new MergeAdapter();

    private DialogFragment currentDialog;

    private final ExchangeListener exchangeListener = new ExchangeListener();
    private final OtherListener otherListener = new OtherListener();
    private final HotmailListener hotmailListener = new HotmailListener();
    /**
     * Handles a path chosen in a FolderDialog. The editor opens with type and server_type both 1,
     * and the path becomes email_address only when it is non-empty and contains '@'.
     */
    private final FolderDialog.Listener folderListener = new FolderDialog.Listener() {
        @Override
        public void onSelected(DialogFragment dialog, String path) {
            Bundle b = new Bundle();
            int accountType = 1;
            b.putInt("type", accountType);
            b.putInt("server_type", accountType);
            if (!TextUtils.isEmpty(path) && path.contains("@")) {
                b.putString("email_address", path);
            }
            AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialogs from an earlier instance can exist only on recreation. The listener fields are
        // set by their initializers before onCreate runs, so they are ready to reattach here.
        if (savedInstanceState != null) {
            restoreDialogListeners();
        }
        // The spacer rows are added with enabled false, so they ignore clicks. setListAdapter runs
        // before the view exists; ListFragment keeps the adapter and attaches it once its list is
        // created.
        mergeAdapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()), false);
        adapter = new AccountTypeAdapter(getActivity(), ProviderUris.AccountCounter.accountTypes.list());
        mergeAdapter.addAdapter(adapter);
        mergeAdapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()), false);
        setListAdapter(mergeAdapter);
        setHasOptionsMenu(true);
    }

    private void restoreDialogListeners() {
        // Each tag is checked in turn and every dialog found gets its listener; if more than one
        // is restored, the last one found becomes currentDialog.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(EXCHANGE_DLG_TAG);
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((ExchangeDialog) currentDialog).setListener(exchangeListener);
        }
        fragment = fm.findFragmentByTag(OTHER_DLG_TAG);
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((AccountTypeDialog) currentDialog).setListener(otherListener);
        }
        fragment = fm.findFragmentByTag(HOTMAIL_DLG_TAG);
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((AccountTypeDialog) currentDialog).setListener(hotmailListener);
        }
        fragment = fm.findFragmentByTag(FOLDER_DLG_TAG);
        if (fragment != null) {
            currentDialog = (DialogFragment) fragment;
            ((FolderDialog) currentDialog).setListener(folderListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(AppResources.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(AppResources.string.select_account_type);
        getListView().setSelector(android.R.color.transparent);
    }

    @Override
    public void onDestroyView() {
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {
        getActivity().finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tag is the row's position inside AccountTypeAdapter, set in its getView, so the
        // spacer above does not shift it. The disabled spacers never reach this method.
        int which = (Integer) v.getTag();
        ProviderUris.AccountCounter.AccountType at = adapter.getItem(which);
        // A missing item falls back to type 1, the Google account picker path.
        int accountType = at != null ? at.type : 1;
        switch (accountType) {
            case 0: {
                Log.d(TAG, "show exchange dialog");
                showExchangeDialog();
                return;
            }

            case 1: {
                ensureAccountsPermission();
                return;
            }

            case 5: {
                showHotmailDialog();
                return;
            }

            case 7: {
                showOtherDialog();
                return;
            }

            // These listed types, and any unknown type after it is logged, fall through and open
            // the editor directly.
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
                break;

            default:
                AppLog.d(TAG, "Unsupported account option: " + which);
                break;
        }
        // Remaining types open the account editor directly
        int serverType = ProviderUris.AccountCounter.ServerTypes.serverTypeFor(accountType);
        // The server type comes from serverTypeFor(accountType). For example, a tap on type 3
        // opens the editor with type 3 and whatever server type that lookup returns for 3.
        Bundle b = new Bundle();
        b.putInt("type", accountType);
        b.putInt("server_type", serverType);
        AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
    }

    private void ensureAccountsPermission() {
        boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
        // With the permission already granted, the picker opens at once; otherwise the answer
        // arrives in onRequestPermissionsResult under code 128.
        if (hasPermission) {
            startGoogleAccountPicker();
        } else {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                    PERMISSIONS_REQUEST_ACCOUNTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == PERMISSIONS_REQUEST_ACCOUNTS) {
            handleAccountsPermission(grantResults);
        }
    }

    private void handleAccountsPermission(int[] grantResults) {
        // An empty result array, as from a cancelled request, counts as a denial and shows the
        // disabled toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted
            startGoogleAccountPicker();
        } else {
            // Permission denied
            AppUtils.showToast(getActivity(), getString(AppResources.string.disabled), Toast.LENGTH_SHORT);
        }
    }

    @SuppressLint("CommitTransaction")
    private void showExchangeDialog() {
        // Dismissing first keeps at most one dialog tracked. show() commits the transaction
        // itself, and a failure such as committing after state is saved is only logged.
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentDialog = ExchangeDialog.newInstance(exchangeListener);
        try {
            currentDialog.show(ft, EXCHANGE_DLG_TAG);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showOtherDialog() {
        // Uses the same pattern as showExchangeDialog, with otherListener under OTHER_DLG_TAG.
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentDialog = AccountTypeDialog.newInstance(otherListener);
        try {
            currentDialog.show(ft, OTHER_DLG_TAG);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showHotmailDialog() {
        dismissDialog();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses the same dialog class as showOtherDialog but with hotmailListener and its own tag,
        // so restoreDialogListeners can tell the two apart.
        currentDialog = AccountTypeDialog.newInstance(hotmailListener);
        try {
            currentDialog.show(ft, HOTMAIL_DLG_TAG);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startGoogleAccountPicker() {
        // Limits the picker to accounts of type "com.google" and always prompts, even when there
        // is only one account. The choice returns to onActivityResult under
        // REQUEST_BROWSE_ACCOUNTS.
        Intent i = AccountPicker.newChooseAccountIntent(null,
                null, new String[]{"com.google"},
                true, null, null, null, null);
        startActivityForResult(i, REQUEST_BROWSE_ACCOUNTS);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == REQUEST_BROWSE_ACCOUNTS) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the account name under "authAccount", which becomes
                // email_address only if it is non-empty and contains '@'. Type and server_type are
                // both 1 here, as in folderListener.
                String accountType = data.getStringExtra("accountType");
                System.out.println(accountType);
                String authAccount = data.getStringExtra("authAccount");
                System.out.println(authAccount);
                int type = 1;
                Bundle b = new Bundle();
                b.putInt("type", type);
                b.putInt("server_type", type);
                if (!TextUtils.isEmpty(authAccount) && authAccount.contains("@")) {
                    b.putString("email_address", authAccount);
                }
                AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelled
                Toast.makeText(getActivity(), AppResources.string.cancel, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Listener for the dialog opened for type 5. A specific package name combined with server type
     * 2 shows a message instead of opening the editor, and the type dialog is dismissed either
     * way.
     */
    private class HotmailListener implements AccountTypeDialog.Listener {
        @Override
        public void onSelected(DialogFragment dialog, int serverType) {
            Bundle b = new Bundle();
            int accountType = 5;
            b.putInt("type", accountType);
            b.putInt("server_type", serverType);
            String packageName = getActivity().getPackageName();
            if (packageName.equals("com.maxlabmobile.emailspamfilter") &&
                    serverType == 2) {

                NotificationUtils.createMessageDialog(getActivity(),
                        getString(AppResources.string.title_pop_spam_not_supported),
                        getString(AppResources.string.message_pop_spam_not_supported));

            } else {
                AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
            }
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Listener for the dialog opened for type 7. It makes the same package and server-type check
     * as HotmailListener, but here the message lets the user continue.
     */
    private class OtherListener implements AccountTypeDialog.Listener {
        @Override
        public void onSelected(DialogFragment dialog, int serverType) {
            Bundle b = new Bundle();
            int accountType = 7;
            b.putInt("type", accountType);
            b.putInt("server_type", serverType);
            String packageName = getActivity().getPackageName();
            if (packageName.equals("com.maxlabmobile.emailspamfilter") &&
                    serverType == 2) {
                String title = getString(AppResources.string.title_pop_spam_not_supported);
                String message = getString(AppResources.string.message_pop_spam_not_supported);
                // The return skips the dismissal below, so the type dialog stays open. Pressing OK
                // on the alert still opens the editor, then dismisses the type dialog.
                showUnsupportedDialog(getActivity(), title, message, b);
                return;
            } else {
                AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
            }

            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        /**
         * The click handler captures b, so the editor opens with type 7 and the server type the
         * user picked. The shown alert is returned to the caller.
         */
        public AlertDialog showUnsupportedDialog(Activity activity,
                                                 String title, String message, Bundle b) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(
                    android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
                    dialog.dismiss();
                    // dismissDialog closes currentDialog, which is still the type dialog because
                    // onSelected returned before clearing it.
                    dismissDialog();
                    currentDialog = null;
                }
            });
            alertDialog.show();
            return alertDialog;
        }
    }

    /**
     * Exchange path: the editor opens with type 0 and the server type chosen in ExchangeDialog.
     */
    private class ExchangeListener implements ExchangeDialog.Listener {
        @Override
        public void onSelected(DialogFragment dialog, int serverType) {
            Bundle b = new Bundle();
            b.putInt("type", 0);
            b.putInt("server_type", serverType);
            AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    }

    class AccountTypeAdapter extends ArrayAdapter<ProviderUris.AccountCounter.AccountType> {
        AccountTypeAdapter(Context context, Vector<ProviderUris.AccountCounter.AccountType> list) {
            // Resource id 0 is never used, because getView inflates its own row layout.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused, and only new rows are inflated.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(AppResources.layout.row_text_icon, null);
            }
            // Converts 10 dp to pixels, rounded to nearest: at density 2.0, 10*2.0+0.5 = 20.5,
            // cast to 20 px; at 1.5 it gives 15 px. The padding is set on every call so recycled
            // rows get it as well.
            int paddingLeft10 = (int) (10 * getActivity().getResources().
                    getDisplayMetrics().density + 0.5f);
            rowView.setPadding(paddingLeft10, 0, 0, 0);
            ProviderUris.AccountCounter.AccountType accountType = getItem(position);
            // A null item leaves a recycled row's previous label and icon in place.
            if (accountType != null) {
                TextView label = (TextView) rowView.findViewById(AppResources.id.txt);
                label.setText(accountType.label);
                ImageView icon = (ImageView) rowView.findViewById(AppResources.id.img_icon);
                icon.setImageResource(accountType.icon);
                icon.setVisibility(View.VISIBLE);
            }
            // onListItemClick reads this position tag to look the type back up.
            rowView.setTag(position);
            return rowView;
        }
    }

}
