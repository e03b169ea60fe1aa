/*
 * Lets the user choose the vibration for one alert: a silent row, an optional section of
 * user-recorded vibrations with a record row, and the built-in patterns, all joined into one list
 * by a MergeAdapter. Two loaders read the same sounds URI, split by user_created, into two
 * SoundAdapter instances. Both adapters draw their check marks from the fragment's shared
 * selectedId and vibrateOnSound fields. A tap plays a pattern or toggles silent, then writes the
 * choice to the alert row named by the "id" argument. Long presses on user rows collect ids for a
 * contextual delete, and the home button returns the choice as an activity result.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.NotificationUtils.ViewRows;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.customviews.SoundRow;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 *<p>
 * Fragment to list and select sounds for vibrations
 *</p><p>
 * Creates current vibrations as a section list, with custom vibrations
 * listed first, then default system vibrations.
 *</p><p>
 * A RecordVibrationActivity is started when the user chooses to record one.
 *</p>
 */

public class SoundPickerFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SoundPickerFragment.class.getName();

    /**
     * Both ids come from the class's identity hash, so their values can change between runs; only
     * their difference of one keeps the two loaders apart.
     */
    private static final int LOADER_SYSTEM = SoundPickerFragment.class.hashCode();
    private static final int LOADER_USER = SoundPickerFragment.class.hashCode() + 1;

    /**
     * Chooses the alerts table URI through ProviderUris.alerts.uriFor when saving.
     */
    private int alertType;

    /**
     * _id of the alert row to update; the value "-1" makes saveVibration write nothing, so the
     * choice only leaves through the activity result.
     */
    private String recordId;
    private String vibrateId;
    /**
     * Single selection shared by both SoundAdapter instances: their constructor and setSelectedId
     * write this outer field, and bindView compares every row's _id against it.
     */
    private String selectedId;
    /**
     * True while a vibration pattern is active, false when silent is chosen; pattern check marks
     * show only while it is true.
     */
    private boolean vibrateOnSound;

    private MergeAdapter sectionAdapter;
    private SoundAdapter systemAdapter;
    private SoundAdapter userAdapter;
    private View silentRow;

    /**
     * 0 writes the vibrateId and vibrateOnSound columns; any other value writes the accessory
     * columns.
     */
    private int vibrationType = 0;

    private final SoundLongClickListener longClickListener = new SoundLongClickListener();
    /**
     * Non-null while the contextual delete bar is showing; the long-click listener starts a new
     * bar only when this is null.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        sectionAdapter = new MergeAdapter();
        systemAdapter = new SoundAdapter(getActivity());
        userAdapter = new SoundAdapter(getActivity());
        userAdapter.enableUserList();

        final Bundle bundleArguments;
        if ((bundleArguments = getArguments()) != null) {
            recordId = bundleArguments.getString("id");
            vibrateId = bundleArguments.getString("vibrate_id");
            // Only an int value of 1 turns vibration on; a missing key reads as 0, which means
            // silent.
            vibrateOnSound = (bundleArguments.getInt("vibrate_on_sound") == 1);
            vibrationType = bundleArguments.getInt("vibration_type", 0);

            // This must follow adapter construction, because the SoundAdapter constructor resets
            // selectedId to an empty string; both calls write the same field.
            systemAdapter.setSelectedId(vibrateId);
            userAdapter.setSelectedId(vibrateId);

            alertType = bundleArguments.getInt("alert_type");
        }

        // Needed so home-button presses reach onOptionsItemSelected, even though
        // onCreateOptionsMenu adds no items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {

        Log.i(TAG, "onCreateView()");
        return layoutInflater.inflate(AppResources.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        getListView().setSelector(android.R.color.transparent);
        // The ListView tracks no choices; check marks come from bindView and from the silent row's
        // own state.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        getListView().setOnItemLongClickListener(longClickListener);

        // The sections must be in the merge adapter before setListAdapter. The loaders then fill
        // the two adapters already in place, and their rows stay empty until onLoadFinished.
        configureList();

        setListAdapter(sectionAdapter);
        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        loaderManager.initLoader(LOADER_SYSTEM, null, this);
        loaderManager.initLoader(LOADER_USER, null, this);
    }

    /**
     * Add the silent row, then, when custom vibrations are enabled, the section of "my own vibrations",
     * then the vibration patterns
     */
    private void configureList() {
        // Headers are added disabled so they take no taps; the silent and record rows are added
        // enabled, so onListItemClick can tell them apart by view id.
        sectionAdapter.addView(ViewRows.inflateSpace(getActivity()));
        addSilentRow();

        if (AppConstants.AccessoryType.Config.customVibrations) {
            sectionAdapter.addView(ViewRows.inflateHeaderText(getActivity(), getString(AppResources.string.user_custom_vibrations)), false);
            addRecordRow();
            sectionAdapter.addAdapter(userAdapter);
            sectionAdapter.addView(ViewRows.inflateSpace(getActivity()));
        }

        sectionAdapter.addView(ViewRows.inflateHeaderText(getActivity(), getString(AppResources.string.vibration_patterns)), false);
        sectionAdapter.addAdapter(systemAdapter);
        sectionAdapter.addView(ViewRows.inflateSpace(getActivity()));
        sectionAdapter.addView(ViewRows.inflateSpace(getActivity()));

    }

    /**
     *<p>
     * No (silent) tone choice; Checked or not passed in by caller. This SilentTone is not in the list of tones.
     *</p>
     */
    private void addSilentRow() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.
                        LAYOUT_INFLATER_SERVICE);

        //inflate the silent row
        View rowView = layoutInflater.inflate(AppResources.layout.row_sound_layout, null);
        rowView.findViewById(AppResources.id.img_icon).setVisibility(View.INVISIBLE);
        ((TextView) rowView.findViewById(AppResources.id.txt)).setText(AppResources.string.none);
        final ImageView imgCheck = (ImageView) rowView.findViewById(AppResources.id.img_check);
        // The silent row's check mark shows when vibration is off, that is, when silent is the
        // current choice.
        if (!vibrateOnSound) {
            imgCheck.setVisibility(View.VISIBLE);
        } else {
            imgCheck.setVisibility(View.INVISIBLE);
        }

        rowView.setId(AppResources.id.silent);
        silentRow = rowView;
        sectionAdapter.addView(rowView, true);
    }

    private void addRecordRow() {
        View recordRow;
        (recordRow = ViewRows.inflateTextRow(getActivity(), AppResources.string.record_my_own))
                .setId(AppResources.id.record_my_own);
        ViewRows.inflateTextRow(getActivity(), AppResources.string.record_my_own);
        sectionAdapter.addView(recordRow, true);
    }

    /**
     * On user tap, toggle silent, start recording, or select and play a pattern
     *
     * @param list     ListView
     * @param listItemView View selected
     * @param position Position in the list
     * @param id       Not used; the row's tag holds the cursor position
     */

    @Override
    public void onListItemClick(ListView list, View listItemView, int position, long id) {
        super.onListItemClick(list, listItemView, position, id);

        final int viewId;
        // The two fixed rows are matched by view id; any other tapped row is treated as a pattern
        // row carrying a ViewTag.
        if ((viewId = listItemView.getId()) == AppResources.id.silent) {
            onSilentTapped();
        } else if (viewId == AppResources.id.record_my_own) {
            startRecording();
        } else {
            selectRow(listItemView);
            // Choosing a pattern also turns vibration on: true hides the silent check and saves
            // again, this time with vibrateOnSound true, so the alert row is written twice.
            setSilentChecked(true);
        }
    }

    private void onSilentTapped() {
        // Silent toggles only while something else is active: vibration is on, or a row is
        // multi-selected, where toggleSelection stores the value 1. Tapping silent when it is
        // already chosen only logs.
        if ((vibrateOnSound)
                || (systemAdapter.selectedKeys.containsValue(1))
                || (userAdapter.selectedKeys.containsValue(1))) {
            toggleSilent();
            systemAdapter.selectedKeys.clear();
        } else {
            Log.i(TAG, "double tap on silent row");
        }
    }

    private void startRecording() {
        AppUtils.startActivity(getActivity(), RecordVibrationActivity.class);
    }

    /**
     * @param isChecked State of the silent row check mark: false shows it
     */
    private void setSilentChecked(boolean isChecked) {
        // The naming is inverted: true hides the silent check and turns vibration on, while false
        // clears the pattern selection.
        ImageView checkView = (ImageView) silentRow.findViewById(AppResources.id.img_check);

        if (!isChecked) {
            checkView.setVisibility(View.VISIBLE);
            // "-1" matches no row _id, so bindView hides every pattern check mark.
            systemAdapter.setSelectedId("-1");
            vibrateOnSound = false;
        } else {
            checkView.setVisibility(View.INVISIBLE);
            vibrateOnSound = true;
        }
        saveVibration();
    }

    /**
     * user tap toggles the checkmark; no need to check against system state
     */
    private void toggleSilent() {
        boolean isChecked = false;
        ImageView checkView = (ImageView) silentRow.findViewById(AppResources.id.img_check);
        // The check mark's visibility, not vibrateOnSound, decides the direction: if it is hidden,
        // silent is chosen now.
        if (checkView.getVisibility() != View.VISIBLE) {
            isChecked = true;
        }
        if (isChecked) {
            checkView.setVisibility(View.VISIBLE);
            systemAdapter.setSelectedId("-1");
            vibrateOnSound = false;
        } else {
            checkView.setVisibility(View.INVISIBLE);
            vibrateOnSound = true;
        }
        saveVibration();
    }
 
    /**
     * Handle user-created and default system vibrations
     * 
     * @param listItemView View selected
     */
    private void selectRow(View listItemView) {

        userAdapter.setSelectedId("-1");
        systemAdapter.setSelectedId("-1");

        /*
         * find the row's cursor by the viewTag set in SoundAdapter.bindView(), then
         * make it selected
         */
        SoundAdapter.ViewTag viewTag = (SoundAdapter.ViewTag) listItemView.getTag();
        // The tag set in bindView holds the row's cursor position. For example, the third user row
        // has the tag {position 2, isUser true}, so userAdapter's cursor moves to 2 and reads the
        // row that was drawn.
        Cursor cursor;
        if (viewTag.isUser) {
            cursor = userAdapter.getCursor();

        } else {
            cursor = systemAdapter.getCursor();
        }
        cursor.moveToPosition(viewTag.position);
        String patternString = cursor.getString(cursor
                .getColumnIndex("pattern"));
        playPattern(patternString);

        /*
         * final selection, a single item
         */

        String idString = cursor.getString(cursor
                .getColumnIndex("_id"));
        if (viewTag.isUser) {
            userAdapter.setSelectedId(idString);
        } else {
            systemAdapter.setSelectedId(idString);
        }
        // vibrateId keeps the row's _id for saving and for the activity result; vibrateOnSound is
        // left unchanged here, and onListItemClick sets it afterwards.
        vibrateId = idString;

        saveVibration();
    }

    /**
     * Write the vibration choice to the alert record
     */
    private void saveVibration() {

        if (recordId.equals("-1")) {
            return;
        }

        Uri uri = ProviderUris.alerts.uriFor(alertType);
        ContentResolver contentResolver = getActivity().getContentResolver();
        ContentValues contentValues = new ContentValues();

        // The flag is stored as 1 or 0.
        if (vibrationType == 0) {
            contentValues.put("vibrateId", vibrateId);
            contentValues.put("vibrateOnSound", vibrateOnSound ? 1 : 0);
        } else {
            contentValues.put("accessoryVibrateId", vibrateId);
            contentValues.put("accessoryIsVibrate", vibrateOnSound ? 1 : 0);
        }

        if (uri != null) {
            // Exactly one updated row counts as success. Only then, and only when sync is enabled,
            // is the choice copied to every row.
            if (contentResolver.update(uri, contentValues,
                    "_id=?", new String[] { recordId }) != 1) {
                Log.e(TAG, "problem");
            } else if (AppConstants.vibrateSyncEnabled) {
                syncRecordVibration();
            }
        }
    }

    /*
     * Write the vibration choice to all records of the alert type
     */
    private void syncRecordVibration() {

        ContentResolver contentResolver = getActivity()
                .getContentResolver();

        ContentValues contentValues = new ContentValues();

        if (vibrationType == 0) {
            contentValues.put("vibrateId", vibrateId);
            contentValues.put("vibrateOnSound", vibrateOnSound);
        } else {
            contentValues.put("accessoryVibrateId", vibrateId);
            contentValues.put("accessoryIsVibrate", vibrateOnSound);
        }
        Uri uri = ProviderUris.alerts.uriFor(alertType);

        // The null selection updates all rows at this alert type's URI; an update that changes
        // zero rows is logged.
        if (uri != null && contentResolver.update(uri, contentValues, null, null) <= 0) {
            Log.i(TAG, "update error: " + contentValues);
        }

    }

    private void playPattern(String patternString) {

        NotificationUtils.vibratePattern(getActivity().getApplicationContext(),
                ProviderUris.VibrationStore.patternFor(patternString), -1);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        Log.i(TAG, "onCreateLoader: Loading");

        Loader<Cursor> loader = null;
        // Both loaders query the same sounds URI with every column and differ only in
        // user_created, so the rows carry the _id, name and pattern columns that the adapters
        // read.
        if (id == LOADER_SYSTEM) { //load vibration patterns
            loader = new CursorLoader(getActivity(), ProviderUris.sounds,
                    null, "user_created=0", null, null);
        } else if (id == LOADER_USER) { //load user-created vibrations
            loader = new CursorLoader(getActivity(), ProviderUris.sounds,
                    null, "user_created=1", null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        Log.i(TAG, "onLoadFinished(): Finishing");

        int loaderId = loader.getId();
        if (loaderId == LOADER_SYSTEM) {
            // swapCursor hands over the new cursor without closing the old one, which the loader
            // owns.
            systemAdapter.swapCursor(data);
        } else if (loaderId == LOADER_USER) {
            userAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        Log.i(TAG, "onLoadFinished(): reset");

        int loaderId = loader.getId();

        if (loaderId == LOADER_SYSTEM) {
            // Releasing the cursors here stops the adapters from reading cursors the loader is
            // about to close.
            systemAdapter.swapCursor(null);
        } else if (loaderId == LOADER_USER) {
            userAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                // The result must be set before finish() for it to reach the calling activity.
                finishWithResult();
                getActivity().finish();
                return true;
            }
            default: {
                Log.w(TAG, "Unknown command: " + menuItem.getItemId());
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Returns the chosen vibration to the calling activity
     */
    public void finishWithResult() {

        Intent intent = new Intent();

        // The on/off flag goes back as a boolean extra, although the incoming argument was an int.
        intent.putExtra("vibrate_id", vibrateId);
        intent.putExtra("vibrate_on_sound", vibrateOnSound);

        getActivity().setResult(Activity.RESULT_OK, intent);

    }
    
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    /**
     * Manage ContextActionMode "delete" for multiple selections
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(AppResources.menu.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only if it still refers to this mode. All multi-selections are
            // then dropped, and the list is redrawn so SoundRow check states reset.
            if (actionMode == mode) {
                actionMode = null;
            }
            userAdapter.selectedKeys.clear();
            sectionAdapter.notifyDataSetChanged();
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Delete finishes the mode inside deleteSelected; any other item finishes it here and
            // is reported as unhandled.
            if (menuItem.getItemId() == AppResources.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            mode.finish();
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            sectionAdapter.notifyDataSetChanged();
            // Returns false because the menu is unchanged, but redraws the list first so the
            // selection marks match.
            return false;
        }

        private void deleteSelected() {
            //loop through the selected ids for deletion
            Set<String> userVibrations = userAdapter.selectedKeys.keySet();
            // With nothing selected it returns early, and the bar stays open.
            if (userVibrations.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
                return;
            } else {
                Iterator<String> iterator = userVibrations.iterator();
                while(iterator.hasNext()) {
                    // The keys are _id strings collected by the long-click listener, and one
                    // provider delete runs per id.
                    String userId = iterator.next();
                    getActivity().getContentResolver().delete(
                            ProviderUris.sounds,
                            "_id=?",
                            new String[] {userId});
                    userAdapter.notifyDataSetChanged();
                }

                String message = getString(AppResources.string.deleted);
                AppUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
            }
            // Finishing the mode runs onDestroyActionMode, which clears the selected keys.
            actionMode.finish();
        }
    };

    /**
     * Long press will select the record for Contextual Action Mode Delete.
     */
    private class SoundLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            SoundAdapter.ViewTag viewTag;
            // Rows without a tag, such as the silent and record rows, and built-in pattern rows
            // are ignored. The press is still consumed by returning true.
            if (((viewTag = (SoundAdapter.ViewTag) view.getTag()) == null) || !viewTag.isUser) {
                return true;
            }
            // getItem moves the user cursor to the tagged position and returns that cursor.
            Cursor cursor = (Cursor) userAdapter.getItem(viewTag.position);
            int selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
            // The int _id is turned back into a string, the key type of selectedKeys.
            userAdapter.toggleSelection(Integer.toString(selectedId));
            if (actionMode == null) {
                //start ContextualActionBar
                actionMode = getActivity().startActionMode(actionModeCallback);
            }
            // The title shows the number of selected rows, for example "2 selected" after two
            // different rows are long-pressed. Long-pressing the same row twice removes it again.
            int quantity = (userAdapter.selectedKeys.keySet()).size();
            String titleString = getResources().getQuantityString(
                    AppResources.plurals.num_selected, quantity, quantity);
            actionMode.setTitle(titleString);
            return true;
        }
    }

    /**
     * Adapter for one section of vibrations; one instance lists the patterns, another the user-created ones.
     */
    class SoundAdapter extends CursorAdapter {

        /**
         * Maps a row _id to the value 1. Only the user adapter's table is filled, because
         * toggleSelection and bindView always use userAdapter.selectedKeys.
         */
        final Hashtable<String, Integer> selectedKeys = new Hashtable<>();
        private boolean userList;

        private final LayoutInflater inflater;

        SoundAdapter(Context context) {
            // Starts with no cursor and no flags, so the adapter waits for the loader's
            // swapCursor. It also resets the fragment's shared selectedId.
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
            selectedId = "";
        }

        private void enableUserList() {
            userList = true;
        }

        /**
         * Writes the fragment-level field shared with the other adapter, then redraws this
         * adapter.
         */
        void setSelectedId(String id) {
            selectedId = id;
            notifyDataSetChanged();
        }

        /**
         * Individualize rows and checked states in the SectionedListView
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            //tag the row with its cursor position and list for click handling
            ViewTag viewTag = new ViewTag();
            viewTag.position = cursor.getPosition();
            viewTag.isUser = userList;

            view.setTag(viewTag);

            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));

            ((TextView) view.findViewById(AppResources.id.txt)).setText(name);
            ImageView checkLeftView = (ImageView) view.findViewById(AppResources.id.img_check);

            // A row is checked only if its _id equals selectedId and vibration is on; for example,
            // selectedId "7" with vibrateOnSound false shows no check.
            if (selectedId.equals(id) && vibrateOnSound) {
                checkLeftView.setVisibility(View.VISIBLE);
            } else {
                checkLeftView.setVisibility(View.INVISIBLE);
            }

            // The multi-select state comes from the user table, so built-in rows, whose ids are
            // never long-pressed into it, stay unchecked.
            boolean isChecked = userAdapter.selectedKeys.containsKey(id);
            ((SoundRow) view).setChecked(isChecked);
            view.refreshDrawableState();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // Inflating against the parent without attaching gives the row the list's layout
            // params; bindView casts the root to SoundRow.
            return inflater.inflate(AppResources.layout.row_sound_layout, parent, false);

        }

        /**
         * This method is called when any selection action is performed. If the key does not exist
         * in the HashTable, add it, otherwise remove it.
         *
         * @param key For an incoming request.
         */
        void toggleSelection(String key) {
            // Edits userAdapter's table whichever instance is called.
            if (!userAdapter.selectedKeys.containsKey(key)) {
                userAdapter.selectedKeys.put(key, 1);
            } else {
                userAdapter.selectedKeys.remove(key);
            }

            notifyDataSetChanged();
        }

        /**
         * Cursor position of a row and whether it belongs to the user-created list.
         */
        class ViewTag {
            /**
             * Cursor position at bind time, used to move the matching cursor back to this row.
             */
            int position;
            boolean isUser;
        }
    }
}
