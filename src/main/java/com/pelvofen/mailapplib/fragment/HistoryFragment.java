/*
 * Lists the history provider's rows newest first, loaded by a CursorLoader whose cursor goes both
 * into a CursorAdapter and into the cursor field used for tap handling. A long press toggles the
 * row's id in the adapter's selection table and starts a contextual action mode; that mode's
 * delete action removes each selected row through the content resolver, and ending the mode clears
 * the selection. A tap finds the tapped row's id in the loaded cursor, reads its notification id
 * and queries that notification in the background before opening a viewer chosen by its type. The
 * options menu clears all history after a confirmation dialog and flips a stored incognito
 * preference.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.customviews.HistoryRow;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.log.AppLog;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import org.ocpsoft.pretty.time.PrettyTime;

public class HistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = HistoryFragment.class.getName();
    /**
     * The same id is passed to initLoader and destroyLoader, so both calls refer to one loader.
     */
    private static final int LOADER_ID =  HistoryFragment.class.hashCode();

    private HistoryAdapter adapter;
    private TextView emptyView;
    private Cursor cursor;
    /**
     * Non-null only when the fragment was recreated from saved state; setUserVisibleHint then
     * skips the hint.
     */
    private Bundle savedState;
    /**
     * Non-null while the contextual bar is shown, so further long presses update the existing mode
     * instead of starting another.
     */
    private ActionMode actionMode;
    private ActionBar actionBar;
    private AlertDialog dialog = null;
    /**
     * Set when onCreateOptionsMenu runs before the action bar has been fetched; onActivityCreated
     * then applies the title and clears the flag.
     */
    private boolean titlePending;
    /**
     * Non-null while an OpenHistoryItemTask is pending.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    private View rootView;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        adapter = new HistoryAdapter(getActivity());

        // enable options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Kept so onActivityCreated can find the empty text view inside it.
        rootView = inflater.inflate(R.layout.list, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The header is added while no adapter is set and the footers after it, so the spacer sits
        // above the rows and the delete hint text below them.
        setListAdapter(null);

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (titlePending) {
            assert (actionBar != null);
            actionBar.setTitle(R.string.history);
            titlePending = false;
        }

        getListView().setSelector(android.R.color.transparent);

        // Passing false makes these extra views non-selectable, so the click listeners, which read
        // a row id from the view tag, fire only for adapter rows.
        getListView().addHeaderView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);
        setListAdapter(adapter);
        getListView().addFooterView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);
        getListView().addFooterView(NotificationUtils.ViewRows.inflateTextRow(getActivity(), R.string.history_delete), null, false);
        getListView().addFooterView(NotificationUtils.ViewRows.inflateSpace(getActivity()), null, false);

        // setup empty text view
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // Shown until the first load finishes; onLoadFinished then decides between list and empty
        // text.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(R.string.no_history);

        // hide the list while loading data
        getListView().setVisibility(View.GONE);

        // configure detection of selected items
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // bindView stores the row's _id in the tag; the table is used as a set, so only
                // its keys matter and the stored value 1 is never read.
                Integer rowId = (Integer) view.getTag();
                if (adapter.selectedIds.containsKey(rowId)) {
                    Integer value = adapter.selectedIds.remove(rowId);
                    Log.i(TAG, "remove value: " + value);
                } else {
                    adapter.selectedIds.put(rowId, 1);
                }
                adapter.notifyDataSetChanged();
                // Only the first long press starts the mode; later ones reuse it and just refresh
                // its title.
                if (actionMode == null)
                    actionMode = getActivity().startActionMode(actionModeCallback);
                int count = adapter.selectedIds.keySet().size();
                // The count picks the plural form, so selecting two rows passes 2 as both quantity
                // and format argument.
                String title = getResources().getQuantityString(R.plurals.num_selected, count, count);
                actionMode.setTitle(title);
                view.refreshDrawableState();
                return true;
            }
        });

        // configure item select
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap is ignored while an OpenHistoryItemTask is running; loadTask is cleared
                // in that task's onPostExecute, on every path.
                if (loadTask != null)
                    return;
                // Cursor stays null until the loader first delivers data.
                if (cursor == null || cursor.getCount() == 0) {
                    AppLog.info(TAG, "Cannot open history item cursor is empty");
                    return;
                }
                // The lookup also moves the cursor onto the matching row, which openSelectedItem
                // then reads, so the two calls must stay in this order.
                if (!containsHistoryId(((Integer)view.getTag()).intValue())) {
                    AppLog.info(TAG, "Cannot open item removed from history");
                    return;
                }
                openSelectedItem();
            }

            // moves the cursor onto the row with the given id
            private boolean containsHistoryId(int id) {
                // Rewinding to -1 makes the first moveToNext land on row 0; a miss leaves the
                // cursor past the last row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (id == cursor.getInt(cursor.getColumnIndex("_id")))
                        return true;
                }
                return false;
            }

            private void openSelectedItem() {
                int notificationId = cursor.getInt(cursor.getColumnIndex("notification_id"));
                // Negative values mean the history row has no notification to open, so a toast is
                // shown instead.
                if (notificationId > -1) {
                    openHistoryItem(notificationId);
                } else {
                    AppUtils.showToast(getActivity(), getString(R.string.no_history_detail), Toast.LENGTH_SHORT);
                }
            }

            private void openHistoryItem(int notificationId) {
                if (notificationId > -1) {
                    // The running task is kept in loadTask so taps are ignored until it finishes.
                    loadTask = new OpenHistoryItemTask(notificationId).execute();
                }
            }
        });

        // initialize loader
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
        // The hint is shown only when becoming visible, with an attached activity that permits
        // hints, and on a fresh start.
        if (visible) {
            Log.i(TAG, "settings fragment visible");
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && activity.shouldShowHint() && savedState == null)
                activity.showHint(getString(R.string.history), getString(R.string.history_hint));
        }
        // Any visibility change, shown or hidden, ends the action mode; onDestroyActionMode then
        // clears the selection.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        Log.i(TAG, "settings fragment not visible");
    }

    @Override
    public void onDestroy() {
        // Destroying the loader triggers onLoaderReset, which detaches the cursor from the
        // adapter.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroy();
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");

            // Inflate the menu for the CAB
            mode.getMenuInflater().inflate(R.menu.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode()");
            // The field is cleared only if it still refers to this mode, so a newer mode stored
            // there is not lost.
            if (actionMode == mode) {
                actionMode = null;
            }
            // Clearing here covers every way the mode can end: delete, another action, back press
            // or a visibility change.
            adapter.selectedIds.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            Log.d(TAG, "onCreateActionMode(): " + item.getItemId());
            // Any other action ends the mode and reports the item as unhandled.
            if (id == R.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            } else {
                mode.finish();
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode()");
            // Rebinding updates each row's checked state; returning false tells the framework the
            // menu itself was not changed.
            adapter.notifyDataSetChanged();
            return false;
        }

        private void deleteSelected() {
            // Each selected id is deleted with its own call and the row counts are summed; with
            // three selected and one failing, count is 2, the failure is logged and the toast
            // still shows.
            Set<Integer> selected = adapter.selectedIds.keySet();
            if (selected.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            }
            int count = 0;
            for (Integer currentId : selected) {
                int currentCount = getActivity().getContentResolver().delete(ProviderUris.HISTORY_URI, "_id=?",
                        new String[] {Integer.toString(currentId)});
                if (currentCount <= 0) {
                    Log.e(TAG, "delete failed: " + currentId);
                }
                count += currentCount;
            }
            if (count > 0) {
                AppUtils.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
            }
            // Finishing the mode runs onDestroyActionMode, which empties the selection.
            actionMode.finish();
        }
    };

    class HistoryAdapter extends CursorAdapter {

        private final PrettyTime prettyTime;
        /**
         * Keyed by history _id rather than list position, so a selection follows its row across
         * reloads that change the order.
         */
        final Hashtable<Integer, Integer> selectedIds = new Hashtable<Integer, Integer>();

        HistoryAdapter(Context context) {
            // Starts with no cursor, and flags 0 set neither auto-requery nor a content observer;
            // fresh data arrives through the loader instead.
            super(context, null, 0);
            prettyTime = new PrettyTime();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int historyId = cursor.getInt(cursor.getColumnIndex("_id"));
            view.setTag(historyId);
            // icon type
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            // The icon depends on the row type and on whether overrode_silent equals 1.
            imgIcon.setImageResource(ProviderUris.Icons.forType(cursor.getInt(
                    cursor.getColumnIndex("type")), cursor.getInt(cursor.getColumnIndex("overrode_silent")) == 1));
            // profile/alert
            String profile = cursor.getString(cursor.getColumnIndex("profile"));
            String alertName = cursor.getString(cursor.getColumnIndex("alert_name"));
            // Both parts non-empty gives, for example, profile "Work" and alert "Boss" shown as
            // "Work: Boss"; otherwise the profile alone is shown.
            if (!TextUtils.isEmpty(profile) && !TextUtils.isEmpty(alertName))
                profile = profile + ": " + alertName;
            TextView txtProfile = (TextView) view.findViewById(R.id.txt_profile);
            txtProfile.setText(profile);
            // date
            TextView date = (TextView) view.findViewById(R.id.txt_date);
            long time = cursor.getLong(cursor.getColumnIndex("date"));
            // The stored value is taken as milliseconds since the epoch and shown relative to now
            // by PrettyTime.
            date.setText(prettyTime.format(new Date(time)));
            // sender
            TextView sender = (TextView) view.findViewById(R.id.txt_sender);
            sender.setText(cursor.getString(cursor.getColumnIndex("sender")));
            // subject/message
            TextView subject = (TextView) view.findViewById(R.id.txt_subject);
            subject.setText(cursor.getString(cursor.getColumnIndex("subject")));

            // highlight selected
            boolean isSelected = selectedIds.containsKey(Integer.valueOf(historyId));
            ((HistoryRow)view).setChecked(isSelected);

            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list adds the returned view itself.
            return inflater.inflate(R.layout.row_history_layout, parent, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate fragment menu
        inflater.inflate(R.menu.fragment_history, menu);

        // When the action bar is not yet known, the title is deferred to onActivityCreated through
        // titlePending.
        if (actionBar != null) {
            actionBar.setTitle(R.string.history);
        } else {
            titlePending = true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem incognitoMenu = menu.findItem(R.id.menu_incognito);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean incognito = sharedPreferences.getBoolean("icognito", false);
        // The check mark is reloaded from the preference each time the menu is prepared, so it
        // matches the stored value.
        incognitoMenu.setChecked(incognito);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            navigateUp();
            return true;
        } else if (itemId == R.id.menu_clear) {
            clearHistory();
            return true;
        } else if (itemId == R.id.menu_incognito) {
            // This branch falls through to super, unlike the others.
            toggleIncognito(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        getActivity().finish();
    }

    private void clearHistory() {
        int count = countHistory();
        if (count > 0) {
            // show dialog
            showDeleteAllDialog();
        }
    }

    private void toggleIncognito(MenuItem item) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // set new value
        boolean incognito = !item.isChecked();
        // save preference
        sharedPreferences.edit().putBoolean("icognito", incognito).apply();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        // A null projection returns all columns, and rows are sorted newest date first.
        return new CursorLoader(getActivity(),
                ProviderUris.HISTORY_URI, null, null, null,
                "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter");
        // swapCursor leaves the old cursor open; CursorLoader is responsible for closing it.
        adapter.swapCursor(data);
        // Kept for tap handling, which moves this same cursor while searching for a row id.
        cursor = data;
        // getListView throws IllegalStateException when the content view does not exist yet;
        // visibility is then left unchanged.
        try {
            // layout swap for handling an empty history
            if (data == null || data.getCount() <= 0) {
                getListView().setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                getListView().setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "content not yet created: ");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset(): emptying adapter");
        if (adapter != null)
            adapter.swapCursor(null);
    }

    /**
     * Counts by querying every history row; a null cursor counts as 0, and the cursor is closed in
     * finally even if getCount throws.
     */
    private int countHistory() {
        int count;
        Cursor checkCursor = getActivity().getContentResolver().query(ProviderUris.HISTORY_URI, null, null, null, null);
        if (checkCursor != null) {
            try {
                count = checkCursor.getCount();
            } finally {
                checkCursor.close();
            }
        } else {
            count = 0;
        }
        return count;
    }


    private void showDeleteAllDialog() {
        // The field holds the open dialog; both button handlers reset it to null after dismissing.
        dialog = new AlertDialog.Builder(getActivity()).create();
        // set titles
        dialog.setTitle(R.string.delete_all_history);
        dialog.setMessage(getString(R.string.dialog_data_rest_message));
        // set buttons
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // A null selection deletes every history row; a result of 0 is only logged.
                int count = getActivity().getApplicationContext().getContentResolver().delete(ProviderUris.HISTORY_URI, null, null);
                if (count == 0)
                    Log.w(TAG, "delete failed: list empty?");
                try {
                    di.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog = null;
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                try {
                    di.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog = null;
            }
        });

        dialog.show();
    }

    /**
     * Queries one notification row off the main thread, then on the main thread opens a viewer
     * based on that row's type. Every exit path of onPostExecute clears loadTask, and each path
     * that has an open cursor closes it.
     */
    private class OpenHistoryItemTask extends AsyncTask<Void, Void, Void> {

        private final int notificationId;
        /**
         * This cursor is separate from the fragment's cursor field, so closing it leaves the
         * adapter's data untouched.
         */
        private Cursor cursor;

        OpenHistoryItemTask(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If the query throws, the error is logged and cursor stays null; onPostExecute
                // treats that as nothing to open.
                cursor = getActivity().getContentResolver().query(ProviderUris.NOTIFICATIONS_URI, null, "_id=?", new String[]{Integer.toString(notificationId)}, null);
            } catch (Exception e) {
                AppLog.error(TAG, "Could not decode contact photo: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // With no activity or a finishing one, nothing is opened; the flag is cleared and the
            // cursor released.
            if (getActivity() == null || getActivity().isFinishing()) {
                loadTask = null;
                if (cursor != null)
                    cursor.close();
                return;
            }

            if (cursor == null) {
                loadTask = null;
                return;
            }

            if (cursor.getCount() == 0) {
                loadTask = null;
                cursor.close();
                return;
            }
            try {
                cursor.moveToFirst();
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                // Types 0 and 1 each open their own viewer, and any other type shows the no-detail
                // toast.
                if (type == 0) {
                    NotificationUtils.openEmailViewer(getActivity(), notificationId, true);
                    AppLog.info(TAG, "Opening Email Viewer from history");
                } else if (type == 1) {
                    AppLog.info(TAG, "Opening SMS viewer from history");
                    NotificationUtils.replyAsyncForNotification(getActivity(), notificationId);
                } else {
                    AppUtils.showToast(getActivity(), getString(R.string.no_history_detail), Toast.LENGTH_SHORT);
                }
            } finally {
                // In finally, so the flag is cleared and the cursor closed even if opening a
                // viewer throws.
                loadTask = null;
                cursor.close();
            }

        }
    }
}
