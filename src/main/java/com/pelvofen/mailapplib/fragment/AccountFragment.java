/*
 * Lists the user's visible accounts (rows with hidden=0 from ProviderUris.ACCOUNTS_URI) through a
 * CursorLoader and an AccountCursorAdapter, and lets the user open, add or delete them. The loader
 * hands each cursor to onLoadFinished, which swaps it into the adapter and switches between the
 * list and the empty-text view. A tap opens AccountEditActivity with the row's _id. A long press
 * toggles that _id in the adapter's selectedIds and starts an action mode whose delete item
 * removes every selected account. The selection set is shared by the long-click listener, the
 * action-mode callback and bindView, which draws each row's checked state from it.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.Entitlements;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.util.Hashtable;
import java.util.Set;

public class AccountFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AccountFragment.class.getCanonicalName();

    /**
     * The loader id is the Class object's hash, so it stays the same for the life of the process;
     * initLoader with the same id reattaches to the existing loader instead of creating a new one.
     */
    private static final int LOADER_ID = AccountFragment.class.hashCode();

    private View rootView;
    private TextView emptyView;
    private AccountCursorAdapter adapter;
    private AlertDialog dialog;
    private ActionMode actionMode;
    /**
     * Drives the contextual delete bar started by the long-click listener. It reads and clears
     * adapter.selectedIds, so the adapter must exist before any long press, which onCreate
     * ensures.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(AppResources.menu.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only when the ending mode is the current one, so a newer mode
            // keeps its reference and the next long press does not start a second mode.
            if (actionMode == mode) {
                actionMode = null;
            }
            // However the mode ends (back, done, or after a delete), the whole selection is
            // dropped and the list redrawn, so no row stays checked.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == AppResources.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            } else {
                // Any other item just ends the mode, and returning false reports that the item was
                // not handled.
                mode.finish();
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            adapter.notifyDataSetChanged();
            // Returning false tells the framework the menu was not changed; the redraw refreshes
            // the checkmarks each time the mode is prepared.
            return false;
        }

        private void deleteSelected() {
            // keySet() is a live view of selectedIds. It must be fully iterated before
            // actionMode.finish() below, because finishing clears the table through
            // onDestroyActionMode.
            Set<Integer> ids = adapter.selectedIds.keySet();
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            // Each selected id is removed from three tables: the account row, its children by
            // account_id, and its details row with the same _id. Only the first two log when no
            // row was deleted; the details delete ignores its count.
            for (Integer id : ids) {
                ContentResolver r = getActivity().getContentResolver();

                if (r.delete(ProviderUris.ACCOUNTS_URI, "_id=?", new String[]{Integer.toString(id)}) <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                if (r.delete(ProviderUris.ACCOUNT_CHILDREN_URI, "account_id=?", new String[]{Integer.toString(id)}) <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                r.delete(ProviderUris.ACCOUNT_DETAILS_URI, "_id=?", new String[]{Integer.toString(id)});
            }

            String message = getString(AppResources.string.deleted);
            AppUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
            // Finishing the mode clears the selection. The refresh broadcast is explicit,
            // addressed only to MailAppServiceStarter by component.
            actionMode.finish();
            Intent i = new Intent();
            i.setAction(AppConstants.ACTION_REFRESH_ACCOUNTS);
            i.setComponent(new ComponentName(getActivity(), MailAppServiceStarter.class));
            getActivity().sendBroadcast(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor; rows appear only after the loader swaps one in.
        adapter = new AccountCursorAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        rootView = inflater.inflate(AppResources.layout.list, null);
        // Asks for GET_ACCOUNTS with request code 1 whenever it is not yet granted; the view is
        // returned either way.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(AppResources.string.accounts);
        getListView().setSelector(android.R.color.transparent);
        // The header and footers are added before setListAdapter, which older platform versions
        // require, and are not selectable. The single header makes every list position one higher
        // than its cursor position.
        getListView().addHeaderView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);
        getListView().addFooterView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);
        getListView().addFooterView(NotificationUtils.ViewRows.inflateFooter(getActivity(), AppResources.string.account_delete), null, false);
        setListAdapter(adapter);
        // Until the first load finishes, the empty text is shown and the list is hidden;
        // onLoadFinished flips them.
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(AppResources.string.no_accounts);
        getListView().setVisibility(View.GONE);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           int position, long l) {
                // Removes the header row from the position: with one header, long-pressing list
                // position 3 reads cursor row 2.
                position -= getListView().getHeaderViewsCount();
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToPosition(position);
                    int idColumn = cursor.getColumnIndex(BaseColumns._ID);
                    int id = cursor.getInt(idColumn);
                    adapter.toggleSelection(id);
                    // Only the first long press starts the action mode; later ones just retitle
                    // it. For example, two selected ids give size 2, which is passed both to pick
                    // the plural form and as the format argument.
                    if (actionMode == null) {
                        actionMode = getActivity().startActionMode(actionModeCallback);
                    }
                    int size = adapter.selectedIds.keySet().size();
                    String title = getResources().
                            getQuantityString(AppResources.plurals.num_selected, size, size);
                    actionMode.setTitle(title);
                    return true;
                }
                return false;
            }
        });

        LoaderManager lm = getActivity().getSupportLoaderManager();
        // Uses the activity's loader manager, so the loader is keyed by LOADER_ID in the host
        // activity, while the callbacks come back to this fragment.
        lm.initLoader(LOADER_ID, null, this);

    }

    @Override
    public void onDestroyView() {
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.menu.fragment_account, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finishActivity();
            return true;
        }
        // Add account
        if (id == AppResources.id.menu_add) {
            addAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    private void addAccount() {
        int numAccounts = ProviderUris.AccountCounter.countAccounts(getActivity());
        Entitlements entitlements = new Entitlements(getActivity().getApplicationContext());
        // The first account can always be added: with 0 accounts the type picker opens. With 1 or
        // more, entitlement 1 is required, and without it the upgrade prompt is shown instead.
        if (numAccounts >= 1 && !entitlements.hasEntitlement(1)) {
            entitlements.promptUpgrade(getActivity(), Entitlements.UPGRADE_PROMPT);
        } else {
            AppUtils.startActivity(getActivity(), AccountTypeActivity.class);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the same header adjustment as the long-click path: clicked position 1 is cursor row
        // 0. The row's _id is passed to the editor as "account_id".
        position -= l.getHeaderViewsCount();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        int idColumn = cursor.getColumnIndex(BaseColumns._ID);
        int _id = cursor.getInt(idColumn);
        Bundle b = new Bundle();
        b.putInt("account_id", _id);
        AppUtils.startActivity(getActivity(), AccountEditActivity.class, b);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Queries all columns of visible accounts only, with no sort order; bindView needs at
        // least _id and description.
        return new CursorLoader(getActivity(),
                ProviderUris.ACCOUNTS_URI,
                null,
                "hidden=0",
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // The loader owns both the new and the old cursor; swapCursor replaces the old one without
        // closing it. A null or empty result shows the empty text instead of the list.
        adapter.swapCursor(data);
        if (data != null && data.getCount() > 0) {
            getListView().setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // Drops the cursor before the loader closes it, so the adapter stops reading it.
        adapter.swapCursor(null);
    }

    private void dismissDialog() {
        if (dialog != null) {
            // Exceptions from dismiss are printed and swallowed, so view teardown goes on.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cursor-backed rows with a checkmark. selectedIds holds each long-pressed account's _id as a
     * key, and the value is always 1, so it works as a set. Because it is keyed by id and not by
     * position, it stays valid across cursor swaps.
     */
    class AccountCursorAdapter extends CursorAdapter {

        final Hashtable<Integer, Integer> selectedIds = new Hashtable<>();

        AccountCursorAdapter(Context context) {
            // With flags 0 there is no auto-requery or content observer; new data arrives only
            // through swapCursor.
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView label = (TextView) view.findViewById(AppResources.id.txt);
            label.setText(cursor.getString(cursor.getColumnIndex("description")));
            int idColumn = cursor.getColumnIndex(BaseColumns._ID);
            int id = cursor.getInt(idColumn);
            // The checked state is recomputed from selectedIds on every bind, so a recycled row
            // never keeps a stale check. refreshDrawableState applies the state to the row's
            // drawables.
            boolean bChecked = selectedIds.containsKey(id);
            CheckedTextRow row = (CheckedTextRow) view;
            row.setChecked(bChecked);
            row.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot false lets the ListView add the row itself while the parent's layout
            // params still apply.
            return inflater.inflate(AppResources.layout.row_text_checked, parent, false);
        }

        /**
         * Adds the id if absent and removes it if present, then redraws so bindView shows the
         * change.
         */
        void toggleSelection(int id) {
            if (!selectedIds.containsKey(id)) {
                selectedIds.put(id, 1);
            } else {
                selectedIds.remove(id);
            }
            AccountCursorAdapter.this.notifyDataSetChanged();
        }
    }

}
