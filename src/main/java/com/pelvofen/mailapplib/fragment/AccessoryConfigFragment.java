/*
 * Builds and runs a settings screen, shown as one scrolling list, for the notification accessory
 * picked in shared preferences. refreshRows puts the rows together in a MergeAdapter. It adds
 * fixed views for single settings and small inner adapters for sections that open and close, such
 * as the body options, the split options, the canned replies and the command result rows. Which
 * rows appear depends on the accessory type's catalog feature flags, FeatureConfig switches and a
 * few literal type numbers. onListItemClick routes each tap by the row's view id to a toggle, a
 * dialog or an activity. Dialog listeners and onActivityResult write the new value to preferences
 * and update the matching row in place, while four cursor loaders fill the vibration preview
 * texts. Picking another accessory or changing the command count clears built, makes a new
 * MergeAdapter and runs refreshRows again.
 */
package com.pelvofen.mailapplib.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.commonsware.cwac.richedit.RichEditText;
import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.Entitlements;
import com.pelvofen.mailapplib.FeatureConfig;
import com.pelvofen.mailapplib.IconResolver;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.adapter.SelectableAdapter;
import com.pelvofen.mailapplib.command.Configurator;
import com.pelvofen.mailapplib.data.AppConstants;
import com.pelvofen.mailapplib.dialog.AccessoryPickerDialog;
import com.pelvofen.mailapplib.dialog.BackgroundDialog;
import com.pelvofen.mailapplib.dialog.CommandDialog;
import com.pelvofen.mailapplib.dialog.CommandOnDismissDialog;
import com.pelvofen.mailapplib.dialog.PebbleVibrationDialog;
import com.pelvofen.mailapplib.dialog.RepeatCountDialog;
import com.pelvofen.mailapplib.dialog.SliderDialog;
import com.pelvofen.mailapplib.dialog.TextInputDialog;
import com.pelvofen.mailapplib.image.ImageUtil;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.toq.AccessoryManager;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Implements the cursor loader callbacks itself, so every initLoader and restartLoader call passes
 * this, and onCreateLoader picks the query by loader id.
 */
public class AccessoryConfigFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String logTag = AccessoryConfigFragment.class.getName();
    /**
     * The four loader ids are the class hash code plus 0 to 3, so they differ from each other.
     * They are registered with the activity's loader manager, not the fragment's, so they share
     * one id space with any other loaders in that activity.
     */
    private static final int successLoaderId = AccessoryConfigFragment.class.hashCode();
    private static final int failureLoaderId = AccessoryConfigFragment.class.hashCode() + 1;
    private static final int accessoryLoaderId = AccessoryConfigFragment.class.hashCode() + 2;
    private static final int vibrateLoaderId = AccessoryConfigFragment.class.hashCode() + 3;
    /**
     * Static, and assigned in onCreate from the application context. Every inner adapter and
     * listener reads and writes through it, so nothing that uses it may run before onCreate.
     */
    private static SharedPreferences prefs;
    /**
     * The root list adapter. addCommand, removeCommand and the accessory picker each replace it
     * with a new instance before rebuilding, so rows found through findRowById belong only to the
     * current build.
     */
    private MergeAdapter adapter = new MergeAdapter();
    /**
     * Set only from the show_current_accessory argument. Together with a FeatureConfig switch, it
     * decides whether the accessory picker row is added.
     */
    private boolean showCurrentAccessory = false;
    /**
     * The five command slots and the five reply adapters are created by refreshRows only when the
     * accessory's features include commands, and stay null otherwise. restoreDialogListeners hands
     * the slots to restored command dialogs, so it has to run after refreshRows.
     */
    private CommandSlot command1Slot;
    private CommandOneAdapter cannedReply1Adapter;
    private final CannedReply1NameListener cannedReply1Listener = new CannedReply1NameListener();
    private CommandTwoAdapter cannedReply2Adapter;
    private final CannedReply2NameListener cannedReply2Listener = new CannedReply2NameListener();
    private CommandSlot command2Slot;
    private CommandThreeAdapter cannedReply3Adapter;
    private final CannedReply3NameListener cannedReply3Listener = new CannedReply3NameListener();
    private CommandSlot command3Slot;
    private CommandFourAdapter cannedReply4Adapter;
    private final CannedReply4NameListener cannedReply4Listener = new CannedReply4NameListener();
    private CommandSlot command4Slot;
    private CommandFiveAdapter cannedReply5Adapter;
    private final CannedReply5NameListener cannedReply5Listener = new CannedReply5NameListener();
    private CommandSlot command5Slot;
    private final BodyNListener bodyNListener = new BodyNListener();
    private final MaxNotificationsListener maxNotificationsListener = new MaxNotificationsListener();
    private final NotificationSizeListener notificationSizeListener = new NotificationSizeListener();
    private final AccessoryPickListener accessoryListener = new AccessoryPickListener();
    private final DelayListener delayListener = new DelayListener();
    private final VibrateLengthListener vibrateLengthListener = new VibrateLengthListener();
    private final PauseListener pauseListener = new PauseListener();
    private final BackgroundImageListener backgroundListener = new BackgroundImageListener();
    /**
     * The one dialog fragment this screen tracks at a time. Each listener callback dismisses its
     * dialog and sets this to null, and most show methods call dismissDialogs first so an older
     * dialog is closed before a new one opens.
     */
    private DialogFragment activeDialog;
    /**
     * Holds only the message dialog opened by openCommandNotesDialog, so that dismissDialogs can
     * close it when the fragment is destroyed.
     */
    private AlertDialog alertDialog;
    private final String backgroundDialogTag = "dialog_background";
    private Menu menu;
    private Cursor accessoryCursor; // accessory settings row
    /**
     * Read from the accessoryVibrateId column of the accessory row. It becomes the selection
     * argument of the vibrate loader, which is why that loader is started only after the accessory
     * loader has delivered.
     */
    private int accessoryVibrateId;
    private Cursor vibrateCursor; // vibration chosen for the accessory
    private Cursor successCursor;
    private Cursor failureCursor;
    /**
     * An index into AccessoryCatalog.entries, and also compared against literal type numbers such
     * as 0, 1, 3 and 7. It must stay within the bounds of the entries array, because refreshRows,
     * addCommand and removeCommand index that array with it.
     */
    private int accessoryType;
    /**
     * Kept as strings because they go straight into the loaders' selection arguments. The defaults
     * "2" and "4" are the same fallbacks used for the preference reads in onCreate,
     * editCommandSuccess and editCommandFailure. onActivityResult stores "-1" when the picker
     * returns vibrate_on_sound false.
     */
    private String successVibrateId = "2";
    private String failureVibrateId = "4";
    private final PebbleVibrationListener pebbleListener = new PebbleVibrationListener();
    private final String pebbleDialogTag = "dialog_pebble_vibration";
    private final CommandOnDismissListener commandOnDismissListener = new CommandOnDismissListener();
    private final CyclesListener cyclesListener = new CyclesListener();

    /**
     * Guards refreshRows so it adds rows only once per MergeAdapter. Every rebuild path sets this
     * to false and makes a new adapter first, otherwise rows would be added twice to the old
     * adapter.
     */
    private boolean built;
    /**
     * Kept so that onActivityCreated can tell a fresh start from a recreation. Only after a
     * recreation can dialog fragments be left over that need their listeners again.
     */
    private Bundle savedState;

    // rows that need updating as the user changes them
    private View toView;
    private View ccView;
    private View bodyView;
    /**
     * bodyAdapter and splitAdapter hold placeholder items whose count alone decides how many
     * option rows they show. Their getView methods build each row from preferences.
     */
    private BodyAdapter bodyAdapter;
    private NotificationOptionsAdapter splitAdapter;
    private View bodyNView;
    private View vibrateView;
    private View delayView;
    private View vibrateLengthView;
    private View pauseView;
    private View cyclesView;
    private View pebblePatternView;
    private View splitLongEmailsView;
    private View commandOnDismissView;
    private CommandResultAdapter commandResultAdapter;
    private View vibrateOnCommandView;
    private View backgroundImageView;
    private View notificationSizeView;
    private View stackCommandsView;
    private View contactPhotoView;

    public AccessoryConfigFragment() {
    }

    /**
     * The order matters here, because prefs must be assigned before accessoryType and the
     * vibration ids are read from it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("show_current_accessory")) {
            showCurrentAccessory = bundle.getBoolean("show_current_accessory");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The type falls back in three steps. First comes the stored current_accessory value, then
        // the detected watch type, and finally 1 if both give -1. For example, with nothing stored
        // and no watch detected, the type becomes 1.
        accessoryType = prefs.getInt("current_accessory",-1);
        if (accessoryType == -1) {
            accessoryType = NotificationUtils.getSmartWatchType(getActivity());
            if (accessoryType == -1) {
                accessoryType = 1; // default to GEN2
            }
        }
        // These ids seed the success and failure loaders that onActivityCreated starts. The
        // defaults must match the fallbacks used when the pickers are opened.
        successVibrateId = prefs.getString("accessory_send_success", "2");
        failureVibrateId = prefs.getString("accessory_send_failure", "4");
        // Without this, the menu callbacks that show or hide the add and remove items are never
        // called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Open dialogs are dismissed before the fragment is torn down, so they do not outlive it
        // while still pointing at this instance's listeners.
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * After a recreation, looks up each tag used by the show methods and gives any dialog it finds
     * this new instance's listener object. Each cast depends on the tag being paired with the
     * dialog class that the matching show method creates under that tag. If several dialogs are
     * present, activeDialog ends up as the last one found in this order.
     */
    private void restoreDialogListeners() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Fragment fragment = fm.findFragmentByTag("DIALOG_TAG_accessory");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((AccessoryPickerDialog) activeDialog).setListener(accessoryListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(cannedReply1Listener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply2");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(cannedReply2Listener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply3");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(cannedReply3Listener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply4");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(cannedReply4Listener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply5");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(cannedReply5Listener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_repeat_count");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((RepeatCountDialog) activeDialog).setListener(cyclesListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_delay");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((SliderDialog) activeDialog).setListener(delayListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_vibrate_length");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((SliderDialog) activeDialog).setListener(vibrateLengthListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_pause");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((SliderDialog) activeDialog).setListener(pauseListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_body_n");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(bodyNListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_max_notifications");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(maxNotificationsListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_notification_size");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextInputDialog) activeDialog).setListener(notificationSizeListener);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_command_on_dismiss");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandOnDismissDialog) activeDialog).setListener(commandOnDismissListener);
        }
        // The five command tags get the CommandSlot objects, which must already exist. That is why
        // onActivityCreated calls refreshRows before this method.
        fragment = fm.findFragmentByTag("DIALOG_TAG_command_1");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command1Slot);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_command_2");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command2Slot);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_command_3");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command3Slot);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_command_4");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command4Slot);
        }
        fragment = fm.findFragmentByTag("DIALOG_TAG_command_5");
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command5Slot);
        }

        // The vibration pattern dialog and the background dialog use the tag fields instead of
        // literal strings, so these lookups stay in step with showPebbleVibrationDialog and
        // showBackgroundDialog.
        fragment = fm.findFragmentByTag(pebbleDialogTag);
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((PebbleVibrationDialog) activeDialog).setListener(pebbleListener);
        }
        fragment = fm.findFragmentByTag(backgroundDialogTag);
        if (fragment != null) {
            activeDialog = (DialogFragment) fragment;
            ((BackgroundDialog) activeDialog).setListener(backgroundListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Log.d(logTag,"onCreateView()");
        // Inflated without a parent, so the layout's root keeps no layout params from the
        // container it is later added to.
        return inflater.inflate(AppResources.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The steps below run in this order on purpose. refreshRows builds the adapter before it
        // is set, dialog listeners are restored only after the command slots exist, and the
        // loaders start last so their results find the preview rows already built.
        super.onActivityCreated(bundle);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(AppResources.string.settings);

        refreshRows();

        setListAdapter(adapter);
        if (savedState != null) {
            restoreDialogListeners();
        }
        // A transparent selector means a tapped row shows no highlight, even though the rows are
        // enabled so that they can receive clicks.
        getListView().setSelector(android.R.color.transparent);
        LoaderManager lm = getActivity().getSupportLoaderManager();
        // initLoader reuses a loader that already exists under the same id and hands back its last
        // cursor. After a rotation, the previews fill in without a new query.
        lm.initLoader(successLoaderId, null, this);
        lm.initLoader(failureLoaderId, null, this);
        lm.initLoader(accessoryLoaderId, null, this);
    }

    /**
     * Adds every row for the current accessoryType in a fixed order: spacers, the optional
     * accessory row, clear alerts, delay, vibration, email, background, commands or canned
     * replies, vibrate on command and confirmation. The built flag makes a second call do nothing
     * until a rebuild path clears it.
     */
    private void refreshRows() {
        if (built) return;
        built = true;

        // Feature flags come from the catalog entry at index accessoryType. A type outside the
        // array's range fails here, before any row is added.
        AppConstants.AccessoryCatalog.AccessoryEntry info = AppConstants.AccessoryCatalog.entries[accessoryType];

        adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));

        // The accessory picker row appears only when the caller asked for it through the arguments
        // and the FeatureConfig switch is also on.
        if (showCurrentAccessory && FeatureConfig.Accessory.Options.showAccessoryRow) {
            addAccessoryRow();
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
        }

        if (info.features.clearAlerts) {
            addClearAlertsRow();
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
        }

        if (FeatureConfig.Accessory.Options.showDelay) {
            addDelayRow();
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
        }

        // When the FeatureConfig vibration switch is on, the single vibration row is used instead
        // of the per-type rows. In that case no spacer follows it here.
        if (FeatureConfig.Accessory.Wear.showVibration) {
            addVibrationRow();
        } else if (info.features.vibrationSettings) {
            addVibrationRows();
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
        }

        adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));

        addEmailRows();
        if (info.features.backgroundOptions) {
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
            // Headers are added with enabled set to false, so they cannot be clicked and never
            // reach onListItemClick and its Assert.fail branch.
            adapter.addView(NotificationUtils.ViewRows.inflateHeaderById(getActivity(),AppResources.string.background_options), false);
            addNotificationRows();
        }
        if (info.features.commands) {
            // Two is only the starting capacity of each list. Every reply adapter starts with no
            // items until addCommandRow or a CommandSlot calls setExpanded on it.
            final int DEFAULT_NUM_TO_DISPLAY = 2;
            // The stored command count falls back to the catalog's default for this type. Each
            // threshold below adds one more command row, so a count of 2 gives command1 (default
            // OPEN) and command2 (default DISMISS).
            int numCommands = prefs.getInt("accessory_num_commands",info.features.defaultNumCommands);
            cannedReply1Adapter = new CommandOneAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_NUM_TO_DISPLAY));
            cannedReply2Adapter = new CommandTwoAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_NUM_TO_DISPLAY));
            cannedReply3Adapter = new CommandThreeAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_NUM_TO_DISPLAY));
            cannedReply4Adapter = new CommandFourAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_NUM_TO_DISPLAY));
            cannedReply5Adapter = new CommandFiveAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_NUM_TO_DISPLAY));

            // Each CannedReplyAdapter can show all ten reply rows, meaning the name and text for
            // each of five replies. Its items also start empty.
            final int DEFAULT_CAPACITY = 10;
            CannedReplyAdapter command1Adapter = new CannedReplyAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_CAPACITY));
            CannedReplyAdapter command2Adapter = new CannedReplyAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_CAPACITY));
            CannedReplyAdapter command3Adapter = new CannedReplyAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_CAPACITY));
            CannedReplyAdapter command4Adapter = new CannedReplyAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_CAPACITY));
            CannedReplyAdapter command5Adapter = new CannedReplyAdapter(getActivity(),new ArrayList<Integer>(DEFAULT_CAPACITY));
            // Each slot ties together a row id, the preference key holding that command's value,
            // and both reply adapters. That lets one dialog result update the right row and open
            // the right reply rows.
            command1Slot = new CommandSlot(AppResources.id.command_1, "command1", cannedReply1Adapter, command1Adapter);
            command2Slot = new CommandSlot(AppResources.id.command_2, "command2", cannedReply2Adapter, command2Adapter);
            command3Slot = new CommandSlot(AppResources.id.command_3, "command3", cannedReply3Adapter, command3Adapter);
            command4Slot = new CommandSlot(AppResources.id.command_4, "command4", cannedReply4Adapter, command4Adapter);
            command5Slot = new CommandSlot(AppResources.id.command_5, "command5", cannedReply5Adapter, command5Adapter);

            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
            adapter.addView(NotificationUtils.ViewRows.inflateHeaderById(getActivity(),AppResources.string.watch_commands), false);

            if (FeatureConfig.Accessory.Options.showCommandNotes) {
                addCommandNotesRow();
            }

            addCommandOnDismissRow();

            // The checks add up, so a count of 4 adds command rows 1 through 4, each with its own
            // spacer, preset default and reply adapters. A count of 0 leaves only the notes and
            // on-dismiss rows.
            if (numCommands >= 1) {
                adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
                addCommandRow(cannedReply1Adapter,command1Adapter, "command1", Configurator.OPEN, AppResources.string.command_1, AppResources.id.command_1);
            }
            if (numCommands >= 2) {
                adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
                addCommandRow(cannedReply2Adapter,command2Adapter, "command2", Configurator.DISMISS, AppResources.string.command_2, AppResources.id.command_2);
            }
            if (numCommands >= 3) {
                adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
                addCommandRow(cannedReply3Adapter,command3Adapter, "command3", Configurator.CANNED_REPLY, AppResources.string.command_3, AppResources.id.command_3);
            }
            if (numCommands >= 4) {
                adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
                addCommandRow(cannedReply4Adapter,command4Adapter, "command4", Configurator.MARK_READ, AppResources.string.command_4, AppResources.id.command_4);
            }
            if (numCommands >= 5) {
                adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
                addCommandRow(cannedReply5Adapter,command5Adapter, "command5", Configurator.DELETE, AppResources.string.command_5, AppResources.id.command_5);
            }

            // The footer text comes from the catalog entry and is added disabled, like the
            // headers.
            adapter.addView(NotificationUtils.ViewRows.inflateFooter(getActivity(),info.footerRes), false);
        } else if (accessoryType == 3) { // pebble
            // The request codes 128 and 129 here match the first two reply text rows elsewhere.
            // onActivityResult uses them to decide which preference the edited text is stored
            // under.
            View cannedReply1 = createCannedReplyRow(AppResources.id.canned_reply1, "accessory_action1_data", 128);
            adapter.addView(cannedReply1);
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
            View cannedReply2 = createCannedReplyRow(AppResources.id.canned_reply2, "accessory_action2_data", 129);
            adapter.addView(cannedReply2);
        }
        adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
        if (info.features.vibrateOnCommand) {
            addVibrateOnCommandRow();
        }
        if (info.features.confirmation) {
            adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()));
            addConfirmationRow();
        }
        adapter.addView(NotificationUtils.ViewRows.inflateBigSpace(getActivity()));

        // On the first build this happens before onActivityCreated sets the adapter again. On
        // rebuilds, the callers also call setAdapter on the list view directly.
        setListAdapter(adapter);
    }

    /**
     * Shows the current accessory's name and icon, both taken from the catalog's label tables for
     * accessoryType. The row is enabled so a tap opens the accessory picker.
     */
    private void addAccessoryRow() {
        final int labelResId = AppConstants.AccessoryCatalog.AccessoryLabels.nameRes(accessoryType);
        View row = getActivity().getLayoutInflater().inflate(AppResources.layout.row_icon_text3, null);
        row.setId(AppResources.id.accessory);
        ImageView img = (ImageView) row.findViewById(AppResources.id.img_icon);
        img.setImageResource(AppConstants.AccessoryCatalog.AccessoryLabels.iconRes(accessoryType));
        TextView text = (TextView) row.findViewById(AppResources.id.txt1);
        text.setText(AppResources.string.accessory);
        text = (TextView) row.findViewById(AppResources.id.txt2);
        text.setText(labelResId);
        NotificationUtils.ViewRows.inflateHeaderById(getActivity(),AppResources.string.email);
        adapter.addView(row, true);
    }

    private void addClearAlertsRow() {
        NotificationUtils.ViewRows.inflateHeaderById(getActivity(),AppResources.string.email);
        // The clear alerts row only triggers an action when tapped, and stores no preference of
        // its own.
        View clearRow = NotificationUtils.ViewRows.inflateTextRowWithHint(getActivity(), AppResources.string.clear_alerts, AppResources.string.hint_clear_alerts);
        clearRow.setId(AppResources.id.clear_alerts);
        adapter.addView(clearRow, true);
    }

    private void addVibrationRow() {
        vibrateView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.vibration,"",AppResources.string.hint_vibration);
        vibrateView.setId(AppResources.id.vibrate);
        adapter.addView(vibrateView, true);
    }

    /**
     * The delay is stored in milliseconds and shown in whole seconds with integer division. For
     * example, 2500 ms shows as the plural for 2 seconds, and anything under 1000 ms shows as
     * None.
     */
    private void addDelayRow() {
        int delay = prefs.getInt("delay",0);
        int secs = delay/1000;
        String title;
        if (secs > 0) {
            title = getResources().getQuantityString(AppResources.plurals.secs, secs, secs);
        } else {
            title = "None";
        }
        delayView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.delay,title,AppResources.string.hint_delay);
        delayView.setId(AppResources.id.delay);
        adapter.addView(delayView, true);
    }

    /**
     * The header inflated here is not added to the adapter. The to, cc and body rows follow each
     * other directly.
     */
    private void addEmailRows() {
        NotificationUtils.ViewRows.inflateHeaderById(getActivity(),AppResources.string.email);
        addToRow();
        addCcRow();
        addBodyRows();
    }

    private void addToRow() {
        // The row is kept in a field because toggleTo flips the check box on this exact view.
        toView = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.include_to, AppResources.string.hint_include_to);
        toView.setId(AppResources.id.to);
        CompoundButton btn = (CompoundButton) toView.findViewById(AppResources.id.chk);
        btn.setChecked(prefs.getBoolean("to", false));
        adapter.addView(toView, true);
    }

    private void addCcRow() {
        ccView = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.include_cc, AppResources.string.hint_include_cc);
        ccView.setId(AppResources.id.cc);
        CompoundButton btn = (CompoundButton) ccView.findViewById(AppResources.id.chk);
        btn.setChecked(prefs.getBoolean("cc", false));
        adapter.addView(ccView, true);
    }

    /**
     * The body toggle defaults to on. When it is on, the body adapter shows the character-count
     * row, plus the split row if splitting is allowed for this type. The split options adapter is
     * added only for types other than 3 and 7. Its rows show only when both body and
     * split_long_emails are on.
     */
    private void addBodyRows() {
        boolean checked = prefs.getBoolean("body", true);
        bodyView = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.include_body, AppResources.string.hint_include_body);
        bodyView.setId(AppResources.id.body);
        CompoundButton cb = (CompoundButton) bodyView.findViewById(AppResources.id.chk);
        // This reads the same key again with the value just read as its default, so the check box
        // shows the same value that decides whether the body rows are visible.
        cb.setChecked(prefs.getBoolean("body", checked));
        adapter.addView(bodyView, true);
        if (accessoryType != 3) {
            // Both capacities only size the list in advance. The number of rows is set by
            // setBodyRowsVisible, through the splitAllowed flag.
            bodyAdapter = new BodyAdapter(getActivity(), new ArrayList<Integer>(2));
        } else {
            bodyAdapter = new BodyAdapter(getActivity(), new ArrayList<Integer>(1));
        }
        // The false argument means the rows appear without the slide-in animation while the list
        // is first built.
        bodyAdapter.setBodyRowsVisible(checked,false);
        adapter.addAdapter(bodyAdapter);

        if (accessoryType != 3 && accessoryType != 7) {
            boolean split = prefs.getBoolean("split_long_emails", false);
            splitAdapter = new NotificationOptionsAdapter(getActivity(), new ArrayList<Integer>(2));
            // attachSplitAdapter sets the fragment's splitAdapter field, so this call and the
            // assignment on the line before it store the same object.
            bodyAdapter.attachSplitAdapter(splitAdapter);
            splitAdapter.setRowsVisible(checked && split, false);
            adapter.addAdapter(splitAdapter);
        }
    }

    /**
     * Type 3 gets a single pattern row. Every other type gets separate length, pause and
     * repeat-count rows, each read from its own preference with its own default.
     */
    private void addVibrationRows() {
        if (accessoryType == 3) { // pebble
            addPebblePatternRow();
        } else {
            addVibrateLengthRow();
            addPauseRow();
            addCyclesRow();
        }
    }

    private void addVibrateLengthRow() {
        int vibrateLength = prefs.getInt("vibrate", 500);
        float secs = vibrateLength/1000.0f;
        // The quantity 2 only picks the plural form of the string, while the float fills the
        // number. With the default of 500 ms, the row shows 0.5 seconds.
        String secsString = getResources().getQuantityString(AppResources.plurals.secs_float, 2, secs);
        vibrateLengthView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.vibrate_length,secsString,AppResources.string.hint_vibrate_length);
        vibrateLengthView.setId(AppResources.id.vibrate_on);
        adapter.addView(vibrateLengthView, true);
    }

    private void addPauseRow() {
        int pause = prefs.getInt("pause", 500);
        // Like the length row, the pause is stored in milliseconds and shown in seconds, so the
        // default of 500 shows as 0.5.
        String secsMsg = String.format(getString(AppResources.string.format_secs), pause/1000.0f);
        pauseView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.vibrate_pause,secsMsg,AppResources.string.hint_vibrate_pause);
        pauseView.setId(AppResources.id.vibrate_pause);
        adapter.addView(pauseView, true);
    }

    private void addCyclesRow() {
        // A stored value of -1 is shown with the infinite string instead of a number. Any other
        // value is shown as it is, starting from a default of 3.
        int cycles = prefs.getInt("cycles", 3);
        String cyclesMsg = ""+cycles;
        if (cycles == -1) {
            cyclesMsg = getString(AppResources.string.infinite);
        }

        cyclesView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.vibrate_cycles,cyclesMsg,AppResources.string.hint_vibrate_cycles);
        cyclesView.setId(AppResources.id.vibrate_repeat_count);
        adapter.addView(cyclesView, true);
    }

    private void addPebblePatternRow() {
        int vibrationsPatternId = prefs.getInt("accessory_pebble_vibration_pattern", 0);
        // The stored pattern index, which defaults to 0, is turned into a string resource by
        // IconResolver. The picker listener uses the same mapping to update the preview later.
        int nameId = IconResolver.patternNameRes(vibrationsPatternId);
        pebblePatternView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.vibration_pattern,getString(nameId),AppResources.string.hint_vibration_pattern);
        pebblePatternView.setId(AppResources.id.pebble_vibration_pattern);
        adapter.addView(pebblePatternView, true);
    }

    /**
     * Adds one command row and its two reply adapters right after it. The stored command value, or
     * the slot's preset default, decides the label, hint and icon. If the value is CANNED_REPLY,
     * type 7 opens the ten-row compound adapter and every other type opens its two-row reply
     * adapter. Any other value closes only the two-row adapter.
     */
    private void addCommandRow(SelectableAdapter<Integer> replyAdapter, SelectableAdapter<Integer> wearReplyAdapter, String settingsKey, int defaultValue, int labelId, int viewId) {
        int settingsValue = prefs.getInt(settingsKey,defaultValue);
        int resId = Configurator.labelRes(settingsValue);
        String cmdLabel = getString(resId);
        int hintRes = Configurator.hintRes(settingsValue);
        int iconRes = Configurator.iconRes(settingsValue);

        // Inflating with the list as parent but attachToRoot false gives the row proper layout
        // params without adding it to the list, since the merge adapter takes it over.
        View row = getActivity().getLayoutInflater().inflate(AppResources.layout.row_text_preview_icon, getListView(), false);
        TextView txt = (TextView) row.findViewById(AppResources.id.txt);
        txt.setText(labelId);
        txt = (TextView) row.findViewById(AppResources.id.txt_preview);
        txt.setText(cmdLabel);
        txt = (TextView) row.findViewById(AppResources.id.txt_hint);
        txt.setVisibility(View.VISIBLE);
        txt.setText(hintRes);
        ImageView icon = (ImageView) row.findViewById(AppResources.id.img_icon);
        icon.setBackgroundResource(AppResources.drawable.bg_image);
        icon.setImageResource(iconRes);
        icon.setVisibility(View.VISIBLE);
        row.setId(viewId);
        adapter.addView(row, true);
        adapter.addAdapter(replyAdapter);
        adapter.addAdapter(wearReplyAdapter);
        // The reply rows start open, without animation, when the saved command is already a canned
        // reply. The CommandSlot then opens or closes them as the user changes the command.
        if (settingsValue == Configurator.CANNED_REPLY) {
            if (accessoryType != 7) {
                replyAdapter.setExpanded(true, false);
            } else {
                wearReplyAdapter.setExpanded(true, false);
            }
        } else {
            replyAdapter.setExpanded(false, false);
        }
    }

    private void addCommandNotesRow() {
        // The header inflated here is never added. Only the notes row goes into the list, and a
        // tap on it opens the notes message dialog.
        NotificationUtils.ViewRows.inflateHeaderById(getActivity(),AppResources.string.command_notes);
        View row = NotificationUtils.ViewRows.inflateTextRowWithHint(getActivity(), AppResources.string.command_notes, AppResources.string.hint_command_notes);
        row.setId(AppResources.id.command_notes);
        adapter.addView(row, true);
    }

    /**
     * The name comes from preferences, with the resource default passed in by the caller. The row
     * id routes a tap on it to the matching editCannedReplyName method.
     */
    private View createReplyNameRow(String keyActionName, String defaultValue, int rowId) {
        final String name = prefs.getString(keyActionName, defaultValue);
        View nameRow = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.reply_name,name,AppResources.string.hint_reply_name);
        nameRow.setId(rowId);
        return nameRow;
    }

    /**
     * Builds a reply text row whose rich text field can't take focus. A tap on it opens the editor
     * activity instead of the keyboard. The request code tells onActivityResult which preference
     * key gets the edited text.
     */
    private View createCannedReplyRow(int rowId, final String prefsKey, final int requestCode) {
        View row = getActivity().getLayoutInflater().inflate(AppResources.layout.row_body, null);
        row.setId(rowId);
        TextView txt = (TextView) row.findViewById(AppResources.id.txt);
        txt.setText(AppResources.string.canned_reply);
        txt = (TextView) row.findViewById(AppResources.id.txt_hint);
        txt.setText(AppResources.string.hint_canned_reply);
        RichEditText text = (RichEditText) row.findViewById(AppResources.id.edt);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the field is tapped, not when the row is built, so the
                // editor always gets the last saved value.
                final String data = prefs.getString(prefsKey,"");
                final Bundle extras = new Bundle();
                extras.putString("text",data);

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getActivity(), EditorActivity.class));
                intent.putExtras(extras);
                startActivityForResult(intent,requestCode);
            }
        });
        text.setFocusable(false);
        text.setFocusableInTouchMode(false);
        // The stored reply is HTML and is converted for display here. The editor receives the raw
        // stored string.
        text.setText(NotificationUtils.fromHtmlText(prefs.getString(prefsKey, "")));
        return row;
    }

    private void addVibrateOnCommandRow() {
        // The success and failure result rows are filled only when this preference is on, which it
        // is by default. toggleVibrateOnCommand adds or removes them later with animation.
        boolean vibrateOnSend = prefs.getBoolean("accessory_vibrate_on_send", true);
        vibrateOnCommandView = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.vibrate_on_command, AppResources.string.hint_vibrate_on_command);
        CompoundButton cb = (CompoundButton) vibrateOnCommandView.findViewById(AppResources.id.chk);
        cb.setChecked(vibrateOnSend);
        vibrateOnCommandView.setId(AppResources.id.vibrate_on_command);
        adapter.addView(vibrateOnCommandView, true);
        commandResultAdapter = new CommandResultAdapter(getActivity(), new ArrayList<Integer>(2));
        if (vibrateOnSend) commandResultAdapter.setResultRows(true,false);
        adapter.addAdapter(commandResultAdapter);
    }

    private void addConfirmationRow() {
        // The confirmation toggle defaults to on. Its view is not kept in a field, so
        // toggleConfirmation works on the clicked row that it is given.
        boolean value = prefs.getBoolean("confirmation_notification", true);
        View row = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.confirmation_notification, AppResources.string.hint_confirmation_notification);
        CompoundButton cb = (CompoundButton) row.findViewById(AppResources.id.chk);
        cb.setChecked(value);
        row.setId(AppResources.id.confirmation_notification);
        adapter.addView(row, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(AppResources.menu.fragment_configure_accessories, menu);
    }

    /**
     * Keeps the menu so the accessory picker listener can show or hide items later. The add and
     * remove command items are shown only when the stored accessory is type 7. This check reads
     * the preference, not the accessoryType field.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        final int currentAccessory = prefs.getInt("current_accessory",-1);
        if (currentAccessory == 7) { // wear
            showCommandMenuItems(menu);
        } else {
            hideCommandMenuItems(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home item closes the hosting activity. Any item not handled here returns false, so
        // other handlers can take it.
        if (id == android.R.id.home) {
            closeScreen();
            return true;
        }
        if (id == AppResources.id.menu_add) {
            addCommand();
            return true;
        }
        if (id == AppResources.id.menu_sub) {
            removeCommand();
            return true;
        }
        return false;
    }

    private void showCommandMenuItems(Menu menu) {
        MenuItem item = menu.findItem(AppResources.id.menu_add);
        item.setVisible(true);
        item = menu.findItem(AppResources.id.menu_sub);
        item.setVisible(true);
    }

    private void hideCommandMenuItems(Menu menu) {
        MenuItem item = menu.findItem(AppResources.id.menu_add);
        item.setVisible(false);
        item = menu.findItem(AppResources.id.menu_sub);
        item.setVisible(false);
    }

    private void closeScreen() {
        getActivity().finish();
    }

    /**
     * Raises the stored command count by one, up to a limit of 5, then rebuilds the whole list so
     * the new command row appears. For example, a count of 4 becomes 5, and a further tap at 5
     * does nothing and shows no toast.
     */
    private void addCommand() {
        AppConstants.AccessoryCatalog.AccessoryEntry info = AppConstants.AccessoryCatalog.entries[accessoryType];
        int numCommands = prefs.getInt("accessory_num_commands",info.features.defaultNumCommands);
        if (numCommands < 5) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("accessory_num_commands",(numCommands+1)).apply();
            built = false;
            // A new merge adapter is needed because refreshRows only ever adds rows. Reusing the
            // old one would list every row twice.
            adapter = new MergeAdapter();
            refreshRows();
            getListView().setAdapter(adapter);
            AppUtils.showToast(getActivity(),"Added command",Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lowers the stored count by one, down to 0, and rebuilds the list in the same way as
     * addCommand. At 0 nothing changes and no toast is shown.
     */
    private void removeCommand() {
        AppConstants.AccessoryCatalog.AccessoryEntry info = AppConstants.AccessoryCatalog.entries[accessoryType];
        int numCommands = prefs.getInt("accessory_num_commands",info.features.defaultNumCommands);
        if (numCommands >= 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("accessory_num_commands",(numCommands-1)).apply();
            built = false;
            adapter = new MergeAdapter();
            refreshRows();
            getListView().setAdapter(adapter);
            AppUtils.showToast(getActivity(),"Removed command",Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Routes taps by the clicked row's view id, because positions shift whenever a section opens
     * or closes. The id parameter is overwritten for that reason. Headers and spacers are added
     * disabled. An enabled row whose id is not listed reaches Assert.fail, which throws.
     */
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        id = v.getId();
        if (id == AppResources.id.accessory) {
            onAccessoryRowClick();
        } else if (id == AppResources.id.clear_alerts) {
            onClearAlertsClick();
        } else if (id == AppResources.id.command_notes) {
            openCommandNotesDialog();
        } else if (id == AppResources.id.command_on_dismiss) {
            openCommandOnDismissDialog();
        } else if (id == AppResources.id.command_1) {
            openCommandDialog1();
        } else if (id == AppResources.id.command_2) {
            openCommandDialog2();
        } else if (id == AppResources.id.command_3) {
            openCommandDialog3();
        } else if (id == AppResources.id.command_4) {
            openCommandDialog4();
        } else if (id == AppResources.id.command_5) {
            openCommandDialog5();
        } else if (id == AppResources.id.delay) {
            openDelayDialog();
        } else if (id == AppResources.id.vibrate) {
            openWatchVibrationPicker();
        } else if (id == AppResources.id.to) {
            toggleTo();
        } else if (id == AppResources.id.cc) {
            toggleCc();
        } else if (id == AppResources.id.body) {
            toggleBody();
        } else if (id == AppResources.id.body_n) {
            openBodyNDialog();
        } else if (id == AppResources.id.show_contact_photo) {
            toggleContactPhoto();
        } else if (id == AppResources.id.background_image) {
            openBackgroundDialog();
        } else if (id == AppResources.id.split_long_emails) {
            toggleSplitLongEmails();
        } else if (id == AppResources.id.max_notifications) {
            openMaxNotificationsDialog();
        } else if (id == AppResources.id.notification_size) {
            openNotificationSizeDialog();
        } else if (id == AppResources.id.notification_reverse) {
            toggleNotificationReverse(v);
        } else if (id == AppResources.id.notification_annotate) {
            toggleNotificationAnnotate(v);
        } else if (id == AppResources.id.vibrate_on) {
            openVibrateLengthDialog();
        } else if (id == AppResources.id.vibrate_pause) {
            openPauseDialog();
        } else if (id == AppResources.id.pebble_vibration_pattern) {
            openPebblePatternDialog();
        } else if (id == AppResources.id.confirmation_notification) {
            toggleConfirmation(v);
        } else if (id == AppResources.id.vibrate_repeat_count) {
            openCyclesDialog();
        } else if (id == AppResources.id.canned_reply_name1) {
            editCannedReplyName1();
        } else if (id == AppResources.id.canned_reply_name2) {
            editCannedReplyName2();
        } else if (id == AppResources.id.canned_reply_name3) {
            editCannedReplyName3();
        } else if (id == AppResources.id.canned_reply_name4) {
            editCannedReplyName4();
        } else if (id == AppResources.id.canned_reply_name5) {
            editCannedReplyName5();
        } else if (id == AppResources.id.vibrate_on_command) {
            toggleVibrateOnCommand();
        } else if (id == AppResources.id.command_success) {
            editCommandSuccess();
        } else if (id == AppResources.id.command_failure) {
            editCommandFailure();
        } else if (id == AppResources.id.stack_commands) {
            toggleStackCommands();
        } else if (id == AppResources.id.canned_reply1 || id == AppResources.id.canned_reply2
                || id == AppResources.id.canned_reply3 || id == AppResources.id.canned_reply4
                || id == AppResources.id.canned_reply5) {
            // A tap beside the reply's text field opens the editor as a tap on the field does.
            v.findViewById(AppResources.id.edt).performClick();
        } else {
            Assert.fail();
        }
    }

    /**
     * The reply name defaults to a per-reply string resource. Input type 0 and no check box are
     * passed, and the dialog tag matches the one restoreDialogListeners looks for.
     */
    private void editCannedReplyName1() {
        final String initialValue = prefs.getString("accessory_action1_name", getString(AppResources.string.canned_reply_name1));
        showTextDialog("DIALOG_TAG_canned_reply", getString(AppResources.string.reply_name), initialValue, "", 0, false, cannedReply1Listener);
    }

    private void editCannedReplyName2() {
        final String initialValue = prefs.getString("accessory_action2_name", getString(AppResources.string.canned_reply_name2));
        showTextDialog("DIALOG_TAG_canned_reply2", getString(AppResources.string.reply_name), initialValue, "", 0, false, cannedReply2Listener);
    }

    private void editCannedReplyName3() {
        final String initialValue = prefs.getString("accessory_action3_name", getString(AppResources.string.canned_reply_name3));
        showTextDialog("DIALOG_TAG_canned_reply3", getString(AppResources.string.reply_name), initialValue, "", 0, false, cannedReply3Listener);
    }

    private void editCannedReplyName4() {
        final String initialValue = prefs.getString("accessory_action4_name", getString(AppResources.string.canned_reply_name4));
        showTextDialog("DIALOG_TAG_canned_reply4", getString(AppResources.string.reply_name), initialValue, "", 0, false, cannedReply4Listener);
    }

    private void editCannedReplyName5() {
        final String initialValue = prefs.getString("accessory_action5_name", getString(AppResources.string.canned_reply_name5));
        showTextDialog("DIALOG_TAG_canned_reply5", getString(AppResources.string.reply_name), initialValue, "", 0, false, cannedReply5Listener);
    }

    private void editCommandSuccess() {
        // Request codes 256 and 257 send the picked vibration back to onActivityResult as the
        // success or failure id. Each picker opens with the currently stored id.
        startVibrationPicker(256, prefs.getString("accessory_send_success","2"));
    }

    private void editCommandFailure() {
        startVibrationPicker(257, prefs.getString("accessory_send_failure","4"));
    }

    private void toggleStackCommands() {
        // Follows the same toggle pattern as the other rows. The check box on the row holds the
        // current value, the flipped value is stored, and then the box is updated to match.
        CompoundButton chk = (CompoundButton) stackCommandsView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("stack_commands",checked).apply();
        chk.setChecked(checked);
    }

    /**
     * The picker receives the current vibration id, along with -1 for both the item id and the
     * alert type, and 1 for vibrate_on_sound. Its result comes back to onActivityResult under the
     * request code given here.
     */
    private void startVibrationPicker(int requestCode, String vibrateId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
        Bundle extras = new Bundle();
        extras.putString("vibrate_id", vibrateId);
        extras.putString("id", "-1");
        extras.putInt("alert_type",-1);
        extras.putInt("vibrate_on_sound", 1);
        intent.putExtras(extras);
        startActivityForResult(intent,requestCode);
    }
    
    /**
     * Slider steps are tenths of a second, and the value is stored in milliseconds. For example,
     * progress 7 gives 0.7 seconds, which is stored as 700.
     */
    private class PauseListener implements SliderDialog.SliderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueSet(DialogFragment dialog, int progress) {
            double secs = progress/10.0;
            SharedPreferences.Editor editor = prefs.edit();
            // Going back to an int here gives back the slider scale that openPauseDialog reads.
            // For example, 700 ms becomes progress 7 again.
            editor.putInt("pause", (int) (1000.0 * secs));
            editor.apply();
            String desc = String.format(getString(AppResources.string.delay_format), secs);
            TextView txt = (TextView) pauseView.findViewById(AppResources.id.txt_preview);
            txt.setText(desc);
            dialog.dismiss();
            activeDialog = null;
        }
    }

    private void onAccessoryRowClick() {
        showAccessoryPicker();
    }

    /**
     * Type 1 clears its events on a background task. Type 0 clears through the accessory manager
     * right away. Any other type does nothing when the row is tapped.
     */
    private void onClearAlertsClick() {
        if (accessoryType == 1) { // Gen2
            new ClearAlertsTask().execute();
        } else if (accessoryType == 0) { // Toq
            clearAlerts();
        }
    }

    private void clearAlerts() {
        AccessoryManager.getInstance(getActivity().getApplicationContext()).clearAlerts();
        Toast.makeText(getActivity(), AppResources.string.cleared,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes all events for the current activity off the main thread, then shows a toast on the
     * main thread. A result of -1 gives the no_events_cleared message, and any other value gives
     * cleared.
     */
    private class ClearAlertsTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return clearEvents(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showClearResult(result);
        }

        protected Integer clearEvents(Void... params) {
            return NotificationUtil.deleteAllEvents(getActivity());
        }

        protected void showClearResult(Integer result) {
            // The task can finish after the screen has closed or left its host, so no toast is
            // shown then.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (result != -1) {
                Toast.makeText(getActivity(), AppResources.string.cleared,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), AppResources.string.no_events_cleared,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openCommandNotesDialog() {
        // The notes text comes from this accessory's catalog entry. The dialog is kept in
        // alertDialog so dismissDialogs can close it later.
        int notesResId = AppConstants.AccessoryCatalog.entries[accessoryType].notesRes;
        alertDialog = NotificationUtils.createMessageDialog(getActivity(),
                getString(AppResources.string.sony_notes_title),
                getString(notesResId));
    }

    /**
     * The delay slider works in whole seconds from 0 to 10. The stored milliseconds are divided
     * down first, so 3000 ms opens at 3.
     */
    private void openDelayDialog() {
        int delay = prefs.getInt("delay",0);
        delay = delay/1000;
        showSliderDialog("DIALOG_TAG_delay", getString(AppResources.string.delay), 10, delay, delayListener);
    }

    /**
     * progress is in whole seconds, and it is stored multiplied by 1000 to keep the millisecond
     * scale that addDelayRow reads. For example, 3 becomes 3000, and 0 shows as None.
     */
    private class DelayListener implements SliderDialog.SliderListener {
        @Override
        public void onValueSet(DialogFragment dialog, int progress) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("delay", progress*1000);
            editor.apply();
            TextView txtDelay = (TextView) delayView.findViewById(AppResources.id.txt_preview);
            String desc;
            if (progress > 0) {
                desc = getResources().getQuantityString(AppResources.plurals.secs, progress, progress);
            } else {
                desc = "None";
            }
            txtDelay.setText(desc);
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    private void toggleTo() {
        // toView is set in addToRow on every build, so this always finds the check box that the
        // current list is showing.
        CompoundButton chk = (CompoundButton) toView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("to",checked).apply();
        chk.setChecked(checked);
    }

    private void toggleCc() {
        CompoundButton chk = (CompoundButton) ccView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("cc", checked).apply();
        chk.setChecked(checked);
    }

    /**
     * Shows or hides the body options with the slide-in animation. The split options are shown
     * only when both body and split_long_emails are on. splitAdapter is null for types 3 and 7, so
     * that step is skipped for them.
     */
    private void toggleBody() {
        CompoundButton chk = (CompoundButton) bodyView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("body", checked).apply();
        bodyAdapter.setBodyRowsVisible(checked,true);
        boolean split = prefs.getBoolean("split_long_emails",false);
        if (splitAdapter != null) {
            splitAdapter.setRowsVisible(split && checked, true);
        }
        chk.setChecked(checked);
    }

    private void openBodyNDialog() {
        // The stored count, with -1 meaning the whole message, goes into the dialog as plain text.
        // For example, -1 shows as "-1". Input type 2 and the show_entire_message check box are
        // requested.
        int bodyN = prefs.getInt("body_n",-1);
        String desc = Integer.toString(bodyN);
        showTextDialog("DIALOG_TAG_body_n",
                getString(AppResources.string.number_characters_preview), desc, "",
                2, true,
                bodyNListener);
    }

    /**
     * This dialog and the notification size dialog open with an empty field, not the stored value.
     * Their listeners write back only input that passes their checks.
     */
    private void openMaxNotificationsDialog() {
        showTextDialog("DIALOG_TAG_max_notifications",
                getString(AppResources.string.number_of_notifications), "", "",
                2, false,
                maxNotificationsListener);
    }

    private void openNotificationSizeDialog() {
        showTextDialog("DIALOG_TAG_notification_size",
                getString(AppResources.string.number_of_characters), "", "",
                2, false,
                notificationSizeListener);
    }

    /**
     * Flips the split preference and slides the split options in or out. It also calls
     * setBodyRowsVisible(true), which clears and re-adds the body rows and refreshes them without
     * animation.
     */
    private void toggleSplitLongEmails() {
        CompoundButton chk = (CompoundButton) splitLongEmailsView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("split_long_emails",checked).apply();
        splitAdapter.setRowsVisible(checked,true);
        bodyAdapter.setBodyRowsVisible(true,false);
        chk.setChecked(checked);
    }

    private void toggleNotificationReverse(View row) {
        // This row and the annotate row are built inside an inner adapter and not kept in fields,
        // so both toggles work on the clicked row passed in.
        CompoundButton chk = (CompoundButton) row.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("notification_reverse", checked).apply();
        chk.setChecked(checked);
    }

    private void toggleNotificationAnnotate(View row) {
        CompoundButton chk = (CompoundButton) row.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("notification_annotate", checked).apply();
        chk.setChecked(checked);
    }

    /**
     * The length slider works in tenths of a second, from 0 to 100. For example, the default of
     * 500 ms opens at 5 and 1200 ms opens at 12. The int cast drops any leftover milliseconds.
     */
    private void openVibrateLengthDialog() {
        int ms = prefs.getInt("vibrate",500);
        int sliderVal = (int)(ms/1000.0 * 10);
        showSliderDialog("DIALOG_TAG_vibrate_length", getString(AppResources.string.vibrate_length),100, sliderVal, vibrateLengthListener);
    }

    private void openPauseDialog() {
        int pause = prefs.getInt("pause",500);
        showSliderDialog("DIALOG_TAG_pause", getString(AppResources.string.vibrate_pause),100, (int) (pause/1000.0 * 10), pauseListener);
    }

    private void openPebblePatternDialog() {
        showPebbleVibrationDialog();
    }

    private void openCyclesDialog() {
        showRepeatCountDialog(cyclesListener);
    }

    private void toggleConfirmation(View row) {
        CompoundButton chk = (CompoundButton) row.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("confirmation_notification", checked).apply();
        chk.setChecked(checked);
    }

    /**
     * which is a Configurator command value. It picks the label and hint shown in the on-dismiss
     * row and is stored as commandOnDismiss, which addCommandOnDismissRow reads on the next build.
     */
    private class CommandOnDismissListener implements CommandOnDismissDialog.CommandOnDismissListener {
        @Override
        public void onSelected(DialogFragment dialog, int which) {
            dialog.dismiss();
            activeDialog = null;
            View row = commandOnDismissView;
            int nameResId = Configurator.labelRes(which);
            String cmdLabel = getString(nameResId);
            TextView txt = (TextView) row.findViewById(AppResources.id.txt_preview);
            txt.setText(cmdLabel);
            int hintRes = Configurator.hintRes(which);
            txt = (TextView) row.findViewById(AppResources.id.txt_hint);
            txt.setText(hintRes);
            prefs.edit().putInt("commandOnDismiss",which).apply();
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    private void openCommandOnDismissDialog() {
        showCommandOnDismissDialog(commandOnDismissListener);
    }

    private void openCommandDialog1() {
        showCommandDialog("DIALOG_TAG_command_1",command1Slot);
    }

    private void openCommandDialog2() {
        showCommandDialog("DIALOG_TAG_command_2",command2Slot);
    }

    private void openCommandDialog3() {
        showCommandDialog("DIALOG_TAG_command_3",command3Slot);
    }

    private void openCommandDialog4() {
        showCommandDialog("DIALOG_TAG_command_4", command4Slot);
    }

    private void openCommandDialog5() {
        showCommandDialog("DIALOG_TAG_command_5", command5Slot);
    }

    /**
     * The success and failure rows follow the toggle. When on, result rows are added with a
     * slide-in, and when off the adapter is cleared.
     */
    private void toggleVibrateOnCommand() {
        CompoundButton chk = (CompoundButton) vibrateOnCommandView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("accessory_vibrate_on_send", checked).apply();
        commandResultAdapter.setResultRows(checked, true);
        chk.setChecked(checked);
    }

    /**
     * selected is the index returned by the accessory picker. Indexes 2, 5, 6 and 3 each show
     * their own information message. Index 0 sends a test alert, but only when the accessory
     * manager reports it is running, and any exception there is just logged. Other indexes show
     * nothing.
     */
    private void showAccessoryWarning(int selected) {
        if (selected == 2) { // pebble
            NotificationUtils.createMessageDialog(getActivity(),getString(AppResources.string.information), getString(AppResources.string.accessory_warning_pebble));
        } else if (selected == 5) { // Metawatch
            NotificationUtils.createMessageDialog(getActivity(),getString(AppResources.string.information), getString(AppResources.string.accessory_warning_metawatch));
        } else if (selected == 6) { // MotoACTV
            NotificationUtils.createMessageDialog(getActivity(),getString(AppResources.string.information), getString(AppResources.string.accessory_warning_motoactv));
        } else if (selected == 3) { // pebble app
            NotificationUtils.createMessageDialog(getActivity(),getString(AppResources.string.information), getString(AppResources.string.accessory_warning_pebble_app));
        } else if (selected == 0) { // Toq
            try {
                AccessoryManager accMgr = AccessoryManager.getInstance(getActivity().getApplicationContext());
                boolean isRunning = accMgr.isRunning();
                if (isRunning) {
                    accMgr.sendAlert(getActivity().getApplicationContext());
                }
            } catch (Exception e) {
                Log.i(logTag,"Not sending Toq alert: "+e.getMessage());
            }
        } else {
            Log.d(logTag,"accessory does not require a warning");
        }
    }

    /**
     * Each dismissal is wrapped in a try block because dismissing a fragment dialog after the host
     * has saved its state throws. A field is cleared only when its dismissal succeeds.
     */
    private void dismissDialogs() {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
                activeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment has lost its host, and every branch below needs
        // getActivity().
        if (getActivity() == null) return;
        super.onActivityResult(requestCode, resultCode, data);
        // The image picker result is handled before the null-data check, because null data with
        // an OK result means clearing the stored background image; a cancelled pick keeps it.
        if (requestCode == 133 && resultCode == android.app.Activity.RESULT_OK) {
            ImageView img = (ImageView) backgroundImageView.findViewById(AppResources.id.img_icon);
            if (data == null) {
                prefs.edit().remove("background_image").apply();
                img.setImageResource(AppResources.drawable.no_image);
            } else {
                String imagePath = ImageUtil.getFilePathFromUri(data.getData(), getActivity());
                prefs.edit().putString("background_image", imagePath).apply();
                img.setImageBitmap(ImageUtil.decodeSampledBitmap(imagePath,img.getWidth(),img.getHeight()));
            }
        }
        if (data == null) return;
        Bundle extras = data.getExtras();
        if (extras == null) return;
        // Request codes 128 to 132 carry reply text from the editor. The text is stored under the
        // matching accessory_actionN_data key, then the owning reply adapter is refreshed so its
        // getView rebuilds the row from preferences.
        if (requestCode == 128) {
            try {
                final String text = extras.getString("text");
                prefs.edit().putString("accessory_action1_data",text).apply();
                // The adapter is null when the accessory has no command support. The reply row
                // then sits directly in the merge adapter, so its text field is updated in place
                // by row id.
                if (cannedReply1Adapter != null) {
                    cannedReply1Adapter.notifyDataSetChanged();
                } else {
                    View row = adapter.findRowById(AppResources.id.canned_reply1);
                    RichEditText txt = (RichEditText) row.findViewById(AppResources.id.edt);
                    txt.setText(NotificationUtils.fromHtmlText(text));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 129) {
            try {
                final String text = extras.getString("text");
                prefs.edit().putString("accessory_action2_data",text).apply();
                if (cannedReply2Adapter != null) {
                    cannedReply2Adapter.notifyDataSetChanged();
                } else {
                    View row = adapter.findRowById(AppResources.id.canned_reply2);
                    RichEditText txt = (RichEditText) row.findViewById(AppResources.id.edt);
                    txt.setText(NotificationUtils.fromHtmlText(text));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 130) {
            try {
                final String text = extras.getString("text");
                prefs.edit().putString("accessory_action3_data",text).apply();
                cannedReply3Adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 131) {
            try {
                final String text = extras.getString("text");
                prefs.edit().putString("accessory_action4_data",text).apply();
                cannedReply4Adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 132) {
            try {
                final String text = extras.getString("text");
                prefs.edit().putString("accessory_action5_data",text).apply();
                cannedReply5Adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 256) {
            // When the picker turns vibration off, the id becomes "-1". The stored id is updated,
            // and the loader is restarted so its query uses the new id. onLoadFinished then
            // refreshes the success row.
            successVibrateId = extras.getString("vibrate_id", "2");
            if (!extras.getBoolean("vibrate_on_sound", true)) {
                successVibrateId = "-1";
            }
            prefs.edit().putString("accessory_send_success",successVibrateId).apply();

            LoaderManager lm = getActivity().getSupportLoaderManager();
            lm.restartLoader(successLoaderId, null, this);
        }
        else if (requestCode == 257) {
            failureVibrateId = extras.getString("vibrate_id", "4");
            if (!extras.getBoolean("vibrate_on_sound", true)) {
                failureVibrateId = "-1";
            }
            prefs.edit().putString("accessory_send_failure",failureVibrateId).apply();

            LoaderManager lm = getActivity().getSupportLoaderManager();
            lm.restartLoader(failureLoaderId, null, this);
        }
    }

    /**
     * The dialog gets the resource id of the infinite label and a title. The chosen count comes
     * back to CyclesListener, and -1 means infinite.
     */
    @SuppressLint("CommitTransaction")
    private void showRepeatCountDialog(RepeatCountDialog.RepeatCountListener listener) {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = RepeatCountDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("infinite", AppResources.string.infinite);
            args.putString("title", getString(AppResources.string.cycles));
            activeDialog.setArguments(args);
            activeDialog.show(fragmentTransaction, "DIALOG_TAG_repeat_count");
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    /**
     * Each loader selects one row by _id. The success and failure loaders use the stored vibration
     * ids, and the accessory loader always asks for row "1". The vibrate loader uses
     * accessoryVibrateId, which is only known after the accessory row has loaded. An id not listed
     * here returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        if (id == successLoaderId) {
            cl = new CursorLoader(getActivity(), AppConstants.VIBRATIONS_URI,
                    null, "_id=?",
                    new String[]{successVibrateId}, null);
        } else if (id == failureLoaderId) {
            cl = new CursorLoader(getActivity(), AppConstants.VIBRATIONS_URI,
                    null, "_id=?",
                    new String[]{failureVibrateId}, null);
        } else if (id == accessoryLoaderId) {
            cl = new CursorLoader(getActivity(), AppConstants.ACCESSORIES_URI,
                    null, "_id=?",
                    new String[]{"1"}, null);
        } else if (id == vibrateLoaderId) {
            cl = new CursorLoader(getActivity(), AppConstants.VIBRATIONS_URI,
                    null, "_id=?",
                    new String[]{Integer.toString(accessoryVibrateId)}, null);
        }

        return cl;
    }

    /**
     * Keeps each cursor in its field, moved to the first row. A loaded accessory row starts or
     * restarts the vibrate loader with the id it holds. A loaded vibration row sets the vibration
     * preview to its name, or to none when the accessory's vibrate flag is off. In every case the
     * result rows are then refreshed, if they exist.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        if (cursor != null) cursor.moveToFirst();
        if (loaderId == successLoaderId) {
            successCursor = cursor;
            if (successCursor != null) successCursor.moveToFirst();
        } else if (loaderId == failureLoaderId) {
            failureCursor = cursor;
            if (failureCursor != null) failureCursor.moveToFirst();
        } else if (loaderId == accessoryLoaderId) {
            accessoryCursor = cursor;
            if (cursor != null && cursor.getCount() > 0) {
                accessoryCursor.moveToFirst();
                accessoryVibrateId = accessoryCursor.getInt(accessoryCursor.getColumnIndex("accessoryVibrateId"));
                LoaderManager lm = getActivity().getSupportLoaderManager();
                // initLoader is used the first time. Later, restartLoader is used, because
                // initLoader on an existing id would keep the old query and its old vibration id.
                if (vibrateCursor == null) {
                    lm.initLoader(vibrateLoaderId, null, this);
                } else {
                    lm.restartLoader(vibrateLoaderId, null, this);
                }
            }
        } else if (loaderId == vibrateLoaderId) {
            vibrateCursor = cursor;
            if (cursor != null && cursor.getCount() > 0) {
                vibrateCursor.moveToFirst();
                // The on or off flag comes from the accessory row, while the name comes from the
                // vibration row. A value of 1 means vibration is on.
                boolean isVibrate = accessoryCursor.getInt(accessoryCursor.getColumnIndex("accessoryIsVibrate")) == 1;
                if (vibrateView != null) {
                    TextView txt = ((TextView) vibrateView.findViewById(AppResources.id.txt_preview));
                    if (isVibrate) {
                        String name = vibrateCursor.getString(vibrateCursor.getColumnIndex("name"));
                        txt.setText(name);
                    } else {
                        txt.setText(AppResources.string.none);
                    }
                }
            }
        }
        // The success and failure rows read the cursors only when getView runs. Notifying both
        // adapters makes them show the newly loaded names.
        if (commandResultAdapter != null) {
            commandResultAdapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown from the background row and again after storage permission is granted. The listener
     * gets a which value where 0 means no image and 2 means choose from the gallery.
     */
    @SuppressLint("CommitTransaction")
    private void showBackgroundDialog() {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = BackgroundDialog.newInstance(backgroundListener);
        try {
            activeDialog.show(fragmentTransaction, backgroundDialogTag);
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    /**
     * Type 7 dialogs get the compound_reply flag. The chosen command goes to the CommandSlot
     * passed in, which updates the row with the matching id.
     */
    @SuppressLint("CommitTransaction")
    private void showCommandDialog(String dialogTag, CommandDialog.CommandDialogListener listener) {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = CommandDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            if (accessoryType == 7) {
                args.putBoolean("compound_reply",true);
            }
            activeDialog.setArguments(args);
            activeDialog.show(fragmentTransaction, dialogTag);
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showCommandOnDismissDialog(CommandOnDismissDialog.CommandOnDismissListener listener) {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = CommandOnDismissDialog.newInstance(listener);
        try {
            activeDialog.show(fragmentTransaction, "DIALOG_TAG_command_on_dismiss");
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    /**
     * Every text dialog goes through this method with its own tag. The initial text, hint and
     * input type are passed as arguments. The check box label is added only when
     * showEntireMessageChk is set, and the body count dialog is the only caller that sets it.
     */
    @SuppressLint("CommitTransaction")
    private void showTextDialog(String tag, String title, String initialValue, String hint, int inputType, boolean showEntireMessageChk, TextInputDialog.TextInputListener listener) {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = TextInputDialog.newInstance(listener);

        Bundle extras = new Bundle();
        extras.putString("title",title);
        extras.putString("text",initialValue);
        extras.putString("hint",hint);
        extras.putInt("type",inputType);
        if (showEntireMessageChk) {
            extras.putInt("check_string_id", AppResources.string.show_entire_message);
        }
        activeDialog.setArguments(extras);

        try {
            activeDialog.show(fragmentTransaction, tag);
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    /**
     * Unlike most show methods, this one does not call dismissDialogs first. It only replaces the
     * activeDialog reference.
     */
    private void showAccessoryPicker() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = AccessoryPickerDialog.newInstance(accessoryListener);
        try {
            activeDialog.show(fragmentTransaction, "DIALOG_TAG_accessory");
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    /**
     * Handles a new accessory choice. It stores the choice, sets the command menu items for type
     * 7, rebuilds every row for the new type, and closes the dialog. For type 7 it also turns
     * master_switch off, and finally it shows any warning for the chosen type.
     */
    private class AccessoryPickListener implements AccessoryPickerDialog.AccessoryPickListener {
        @Override
        public void onSelected(DialogFragment dialog, int which) {
            prefs.edit().putInt("current_accessory",which).apply();
            if (which == 7) {
                showCommandMenuItems(menu);
            } else {
                hideCommandMenuItems(menu);
            }
            // accessoryType has to change before refreshRows runs, because refreshRows looks up
            // the catalog entry and the type checks with this field.
            accessoryType = which;
            built = false;
            adapter = new MergeAdapter();
            refreshRows();
            getListView().setAdapter(adapter);
            dialog.dismiss();
            activeDialog = null;
            if (which == 7) {
                AppLog.log(logTag,"Android Wear Selected: Ensuring master switch disabled");
                prefs.edit().putBoolean("master_switch",false).apply();
            }
            showAccessoryWarning(which);
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * The slider starts at initialProgress with totalProgress as its maximum, for example 10 for
     * the delay and 100 for the vibration sliders.
     */
    private void showSliderDialog(String tag, String title, int totalProgress, int initialProgress, SliderDialog.SliderListener listener) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = SliderDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("Slider", initialProgress);
            args.putInt("totalProgress", totalProgress);
            activeDialog.setArguments(args);

            // Each slider has its own tag, so a restored slider gets the listener of the value it
            // was editing.
            activeDialog.show(fragmentTransaction, tag);
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    /**
     * The chosen pattern index is stored and shown through PebbleVibrationListener, using the same
     * IconResolver mapping as addPebblePatternRow.
     */
    private void showPebbleVibrationDialog() {
        dismissDialogs();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        activeDialog = PebbleVibrationDialog.newInstance(pebbleListener);
        try {
            activeDialog.show(fragmentTransaction, pebbleDialogTag);
        } catch(Exception e) {
            Log.e(logTag,e.toString());
        }
    }

    private class PebbleVibrationListener implements PebbleVibrationDialog.PebbleVibrationListener {
        @Override
        public void onSelected(DialogFragment dialog, int which) {
            prefs.edit().putInt("accessory_pebble_vibration_pattern", which).apply();
            TextView txt = (TextView) pebblePatternView.findViewById(AppResources.id.txt_preview);
            txt.setText(IconResolver.patternNameRes(which));
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Shows all five replies as ten alternating rows. An even position 2k is the name row of reply
     * k+1, and an odd position 2k+1 is its text row with request code 128+k. For example, position
     * 5 is the third reply's text, with code 130. Rows are built fresh from preferences on every
     * call, and any position above 9 fails the assertion.
     */
    private class CannedReplyAdapter extends SelectableAdapter<Integer> {
        CannedReplyAdapter(Context context, List<Integer> items) {
            super(context, items,10);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row;
            if (pos == 0) {
                row = createReplyNameRow("accessory_action1_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name1), AppResources.id.canned_reply_name1);
            } else if (pos == 1) {
                row = createCannedReplyRow(AppResources.id.canned_reply1, "accessory_action1_data", 128);
            } else if (pos == 2) {
                row = createReplyNameRow("accessory_action2_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name2), AppResources.id.canned_reply_name2);
            } else if (pos == 3) {
                row = createCannedReplyRow(AppResources.id.canned_reply2, "accessory_action2_data", 129);
            } else if (pos == 4) {
                row = createReplyNameRow("accessory_action3_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name3), AppResources.id.canned_reply_name3);
            } else if (pos == 5) {
                row = createCannedReplyRow(AppResources.id.canned_reply3, "accessory_action3_data", 130);
            } else if (pos == 6) {
                row = createReplyNameRow("accessory_action4_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name4), AppResources.id.canned_reply_name4);
            } else if (pos == 7) {
                row = createCannedReplyRow(AppResources.id.canned_reply4, "accessory_action4_data", 131);
            } else if (pos == 8) {
                row = createReplyNameRow("accessory_action5_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name5), AppResources.id.canned_reply_name5);
            } else if (pos == 9) {
                row = createCannedReplyRow(AppResources.id.canned_reply5, "accessory_action5_data", 132);
            } else {
                row=null;
                Assert.fail();
            }
            return row;
        }
    }

    /**
     * Shows the name row and then the text row for the first reply, with request code 128. The
     * next four adapters do the same for replies 2 to 5, with codes 129 to 132.
     */
    private class CommandOneAdapter extends SelectableAdapter<Integer> {
        CommandOneAdapter(Context context, List<Integer> items) {
            super(context, items,2);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row;
            if (pos == 0) {
                row = createReplyNameRow("accessory_action1_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name1), AppResources.id.canned_reply_name1);
            } else if (pos == 1) {
                row = createCannedReplyRow(AppResources.id.canned_reply1, "accessory_action1_data", 128);
            } else {
                row=null;
                Assert.fail();
            }
            return row;
        }
    }

    /**
     * The second reply's rows, using the accessory_action2 keys and request code 129.
     */
    private class CommandTwoAdapter extends SelectableAdapter<Integer> {
        CommandTwoAdapter(Context context, List<Integer> items) {
            super(context, items,2);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row;
            if (pos == 0) {
                row = createReplyNameRow("accessory_action2_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name2), AppResources.id.canned_reply_name2);
            } else if (pos == 1) {
                row = createCannedReplyRow(AppResources.id.canned_reply2, "accessory_action2_data", 129);
            } else {
                row=null;
                Assert.fail();
            }
            return row;
        }
    }

    /**
     * The third reply's rows, using the accessory_action3 keys and request code 130.
     * onActivityResult refreshes this adapter directly, without a null check.
     */
    private class CommandThreeAdapter extends SelectableAdapter<Integer> {
        CommandThreeAdapter(Context context, List<Integer> items) {
            super(context, items,2);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row;
            if (pos == 0) {
                row = createReplyNameRow("accessory_action3_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name3), AppResources.id.canned_reply_name3);
            } else if (pos == 1) {
                row = createCannedReplyRow(AppResources.id.canned_reply3, "accessory_action3_data", 130);
            } else {
                row=null;
                Assert.fail();
            }
            return row;
        }
    }

    /**
     * The fourth reply's rows, using the accessory_action4 keys and request code 131.
     */
    private class CommandFourAdapter extends SelectableAdapter<Integer> {
        CommandFourAdapter(Context context, List<Integer> items) {
            super(context, items,2);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row;
            if (pos == 0) {
                row = createReplyNameRow("accessory_action4_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name4), AppResources.id.canned_reply_name4);
            } else if (pos == 1) {
                row = createCannedReplyRow(AppResources.id.canned_reply4, "accessory_action4_data", 131);
            } else {
                row=null;
                Assert.fail();
            }
            return row;
        }
    }

    /**
     * The fifth reply's rows, using the accessory_action5 keys and request code 132.
     */
    private class CommandFiveAdapter extends SelectableAdapter<Integer> {
        CommandFiveAdapter(Context context, List<Integer> items) {
            super(context, items,2);
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row;
            if (pos == 0) {
                row = createReplyNameRow("accessory_action5_name", AccessoryConfigFragment.this.getString(AppResources.string.canned_reply_name5), AppResources.id.canned_reply_name5);
            } else if (pos == 1) {
                row = createCannedReplyRow(AppResources.id.canned_reply5, "accessory_action5_data", 132);
            } else {
                row=null;
                Assert.fail();
            }
            return row;
        }
    }

    /**
     * Holds one or two placeholder items. Position 0 is the body character-count row and position
     * 1 is the split toggle. splitAllowed is false for types 3 and 7, so those types only ever get
     * the first row.
     */
    private class BodyAdapter extends ArrayAdapter<Integer> {
        private boolean animateIn;
        private boolean splitAllowed = true;

        BodyAdapter(Context context, List<Integer> notifRows) {
            super(context,0,notifRows);
            if (accessoryType == 3 || accessoryType == 7) splitAllowed = false;
        }

        void attachSplitAdapter(NotificationOptionsAdapter adapter) {
            splitAdapter = adapter;
            notifyDataSetChanged();
        }

        /**
         * The list is always cleared first, so calling this again cannot add duplicate rows. The
         * animateIn flag applies to every getView call until an animation ends.
         */
        void setBodyRowsVisible(boolean enabled, boolean animateIn) {
            this.animateIn = animateIn;
            if (enabled) {
                clear();
                add(1);
                if (splitAllowed) add(2);
            } else {
                clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            if (position == 0) {
                row = createBodyNRow();
            } else if (position == 1) {
                row = createSplitRow();
            }
            // Rows are built new on every call, ignoring convertView. Each call also resets
            // bodyNView and splitLongEmailsView, so the toggles and listeners reach the rows being
            // shown.
            if (animateIn) animateSlideIn((ViewGroup)row);
            return row;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void animateSlideIn(final ViewGroup row) {
            // The row slides from 600 pixels to the right back into place over 250 ms. When it
            // ends, animateIn is cleared, so rows drawn again later, for example while scrolling,
            // do not slide again.
            Animator anim = ObjectAnimator.ofFloat(row,"translationX",new float[]{600,0});
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateIn = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setDuration(250);
            anim.start();
        }

        private View createBodyNRow() {
            // A value of -1 means the whole message and shows the all label. Any other value shows
            // as a count, so 200 becomes "200 characters".
            int bodyN = prefs.getInt("body_n", -1);
            String desc = getString(AppResources.string.all);
            if (bodyN > -1) {
                desc = bodyN +" "+ getString(AppResources.string.characters);
            }
            bodyNView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.body_n,desc,AppResources.string.hint_body_n);
            bodyNView.setId(AppResources.id.body_n);
            return bodyNView;
        }

        private View createSplitRow() {
            boolean split = prefs.getBoolean("split_long_emails",false);
            splitLongEmailsView = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.split_long_emails, AppResources.string.hint_split_long_emails);
            splitLongEmailsView.setId(AppResources.id.split_long_emails);
            CompoundButton cb = (CompoundButton) splitLongEmailsView.findViewById(AppResources.id.chk);
            cb.setChecked(split);
            return splitLongEmailsView;
        }
    }

    /**
     * Holds four placeholder items when visible, for max notifications, notification size, reverse
     * order and annotate, in that order. Each getView builds its row from preferences, and any
     * position above 3 fails the assertion.
     */
    private class NotificationOptionsAdapter extends ArrayAdapter<Integer> {
        private boolean animateIn;

        NotificationOptionsAdapter(Context context, List<Integer> notifRows) {
            super(context,0,notifRows);
        }

        void setRowsVisible(boolean enabled, boolean animateIn) {
            this.animateIn = animateIn;
            if (enabled) {
                clear();
                add(1); // max notifications
                add(1); // notification size
                add(1); // reverse order
                add(1); // annotate
            } else {
                clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            if (position == 0) {
                row = createMaxNotificationsRow();
            } else if (position == 1) {
                row = createNotificationSizeRow();
            } else if (position == 2) {
                row = createReverseRow();
            } else if (position == 3) {
                row = createAnnotateRow();
            } else {
                Assert.fail();
            }
            if (animateIn) animateSlideIn((ViewGroup)row);
            return row;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void animateSlideIn(final ViewGroup row) {
            Animator anim = ObjectAnimator.ofFloat(row,"translationX",new float[]{600,0});
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateIn = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setDuration(250);
            anim.start();
        }

        private View createMaxNotificationsRow() {
            // This row is not kept in a field. MaxNotificationsListener finds it by id through the
            // merge adapter. The default shown is 3.
            int value = prefs.getInt("max_notifications",3);
            View row = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.max_notifications,Integer.toString(value),AppResources.string.max_notifications_hint);
            row.setId(AppResources.id.max_notifications);
            return row;
        }

        private View createNotificationSizeRow() {
            // notificationSizeView is set on every build of this row, so NotificationSizeListener
            // updates the one that is currently shown. The default is 160.
            int value = prefs.getInt("notification_size", 160);
            notificationSizeView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.notification_size,Integer.toString(value),AppResources.string.notification_size_hint);
            notificationSizeView.setId(AppResources.id.notification_size);
            return notificationSizeView;
        }

        private View createReverseRow() {
            View row = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.notification_reverse, AppResources.string.notification_reverse_hint);
            row.setId(AppResources.id.notification_reverse);
            // Reverse order and annotate both default to on. Their rows are passed to the toggles
            // through onListItemClick, not kept in fields.
            boolean reverse = prefs.getBoolean("notification_reverse", true);
            CompoundButton cb = (CompoundButton) row.findViewById(AppResources.id.chk);
            cb.setChecked(reverse);
            return row;
        }

        private View createAnnotateRow() {
            View row = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.notification_annotate, AppResources.string.notification_annotate_hint);
            row.setId(AppResources.id.notification_annotate);
            boolean annotate = prefs.getBoolean("notification_annotate", true);
            CompoundButton cb = (CompoundButton) row.findViewById(AppResources.id.chk);
            cb.setChecked(annotate);
            return row;
        }
    }

    /**
     * An empty name is rejected with a toast, and the dialog closes either way. A valid name is
     * stored, and the first reply adapter is refreshed so its name row is rebuilt from the new
     * preference. The next four listeners do the same for replies 2 to 5.
     */
    private class CannedReply1NameListener implements TextInputDialog.TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                AppUtils.showToast(getActivity(), getString(AppResources.string.bad_input),Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action1_name",text).apply();
                cannedReply1Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first name listener, using the second reply's key and adapter.
     */
    private class CannedReply2NameListener implements TextInputDialog.TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                AppUtils.showToast(getActivity(), getString(AppResources.string.bad_input),Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action2_name",text).apply();
                cannedReply2Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first name listener, using the third reply's key and adapter.
     */
    private class CannedReply3NameListener implements TextInputDialog.TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                AppUtils.showToast(getActivity(), getString(AppResources.string.bad_input),Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action3_name",text).apply();
                cannedReply3Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first name listener, using the fourth reply's key and adapter.
     */
    private class CannedReply4NameListener implements TextInputDialog.TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                AppUtils.showToast(getActivity(), getString(AppResources.string.bad_input),Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action4_name",text).apply();
                cannedReply4Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first name listener, using the fifth reply's key and adapter.
     */
    private class CannedReply5NameListener implements TextInputDialog.TextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                AppUtils.showToast(getActivity(), getString(AppResources.string.bad_input),Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action5_name",text).apply();
                cannedReply5Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }
    }

    private class BodyNListener implements TextInputDialog.CheckedTextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueEntered(DialogFragment dialog, String text, boolean checked) {
            // the check box means the whole message
            if (checked) {
                text = "-1";
            }
            // Only digit strings that fit an int, or exactly -1, are stored; anything else leaves
            // the pref and preview as they were but still closes the dialog.
            if (!TextUtils.isEmpty(text) && (TextUtils.isDigitsOnly(text) || text.equals("-1"))) {
                try {
                    int num = Integer.parseInt(text);
                    prefs.edit().putInt("body_n", num).apply();
                    TextView txt = (TextView) bodyNView.findViewById(AppResources.id.txt_preview);
                    String desc = getString(AppResources.string.all);
                    // Uses the same format as createBodyNRow. For example, 250 shows as "250
                    // characters" and -1 shows the all label.
                    txt.setText(num > -1 ? num +" "+ getString(AppResources.string.characters) : desc);
                } catch (NumberFormatException e) {
                    Log.e(logTag,e.toString());
                }
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
        }
    }

    private class MaxNotificationsListener implements TextInputDialog.CheckedTextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueEntered(DialogFragment dialog, String text, boolean checked) {
            // Accepts digit strings or exactly -1. For example, "5" is stored as 5 and the preview
            // shows it through the x format string, while "-2" or "abc" change nothing.
            if (!TextUtils.isEmpty(text) && (TextUtils.isDigitsOnly(text) || text.equals("-1"))) {
                try {
                    int max = Integer.parseInt(text);
                    prefs.edit().putInt("max_notifications", max).apply();
                    // The max notifications row is found by id in the current merge adapter,
                    // because no field holds it.
                    TextView txt = (TextView) adapter.findRowById(AppResources.id.max_notifications).findViewById(AppResources.id.txt_preview);
                    txt.setText(String.format(getString(AppResources.string.x), Integer.toString(max)));
                } catch (NumberFormatException e) {
                    Log.e(logTag,e.toString());
                }
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
        }
    }

    private class NotificationSizeListener implements TextInputDialog.CheckedTextInputListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueEntered(DialogFragment dialog, String text, boolean checked) {
            // Only digit strings are accepted, so unlike the max notifications listener, -1 is
            // rejected here.
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                try {
                    int notificationSize = Integer.parseInt(text);
                    prefs.edit().putInt("notification_size", notificationSize).apply();
                    TextView txt = (TextView) notificationSizeView.findViewById(AppResources.id.txt_preview);
                    txt.setText(String.format(getString(AppResources.string.x), Integer.toString(notificationSize)));
                } catch (NumberFormatException e) {
                    Log.e(logTag,e.toString());
                }
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
        }
    }

    /**
     * Uses the same tenths scale as the pause slider. For example, progress 12 gives 1.2 seconds,
     * which is stored as 1200 under the vibrate key.
     */
    private class VibrateLengthListener implements SliderDialog.SliderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueSet(DialogFragment dialog, int progress) {
            double secs = progress/10.0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("vibrate", (int) (1000.0 * secs));
            editor.apply();
            String desc = String.format(getString(AppResources.string.delay_format), secs);
            TextView txt = (TextView) vibrateLengthView.findViewById(AppResources.id.txt_preview);
            txt.setText(desc);
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Shows the success row at position 0 and the failure row at position 1. Each row takes its
     * name from the matching loader cursor, or shows none until that cursor has a row.
     */
    private class CommandResultAdapter extends ArrayAdapter<Integer> {
        private boolean animateIn;

        CommandResultAdapter(Context context, List<Integer> prefRows) {
            super(context,0,prefRows);
        }

        void setResultRows(boolean enabled, boolean animateIn) {
            this.animateIn = animateIn;
            if (enabled) {
                add(1);
                add(1);
            } else {
                clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View row=null;
            if (pos == 0) {
                row = createSuccessRow();
            } else if (pos == 1) {
                row = createFailureRow();
            } else {
                Assert.fail();
            }
            if (animateIn) animateSlideIn((ViewGroup) row);
            return row;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void animateSlideIn(final ViewGroup row) {
            Animator anim = ObjectAnimator.ofFloat(row,"translationX",new float[]{600,0});
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateIn = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setDuration(250);
            anim.start();
        }

        private View createSuccessRow() {
            String msg;
            // The cursor is checked for null and empty because this row can be built before the
            // success loader has delivered, or after it found no matching vibration.
            if (successCursor != null && successCursor.getCount() > 0) {
                successCursor.moveToFirst();
                msg = successCursor.getString(successCursor.getColumnIndex("name"));
            } else {
                msg = getString(AppResources.string.none);
            }
            View row = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getContext(),AppResources.string.command_success,msg,AppResources.string.hint_command_success);
            row.setId(AppResources.id.command_success);
            return row;
        }

        private View createFailureRow() {
            String msg;
            if (failureCursor != null && failureCursor.getCount() > 0) {
                failureCursor.moveToFirst();
                msg = failureCursor.getString(failureCursor.getColumnIndex("name"));
            } else {
                msg = getString(AppResources.string.none);
            }
            View row = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getContext(),AppResources.string.command_failure,msg,AppResources.string.hint_command_failure);
            row.setId(AppResources.id.command_failure);
            return row;
        }
    }

    /**
     * Listens to one command dialog for one command row. It shows the chosen command's label, hint
     * and icon, stores the value under the slot's key, and opens or closes the reply rows. For
     * type 7 those are the ten-row compound adapter, and for every other type the two-row adapter.
     */
    class CommandSlot implements CommandDialog.CommandDialogListener {
        private final SelectableAdapter<Integer> adapter;
        private final SelectableAdapter<Integer> secondAdapter;
        private final int viewId;
        private final String prefKey;

        CommandSlot(int viewId, String prefKey, SelectableAdapter<Integer> adapter, SelectableAdapter<Integer> secondAdapter) {
            this.viewId = viewId;
            this.prefKey = prefKey;
            this.adapter = adapter;
            this.secondAdapter = secondAdapter;
        }

        @Override
        public void onSelected(DialogFragment dialog, int which) {
            dialog.dismiss();
            activeDialog = null;
            // The outer class has to be named here because this slot's own field called adapter is
            // a reply adapter, not the merge adapter that holds the row.
            View row = AccessoryConfigFragment.this.adapter.findRowById(viewId);
            int nameResId = Configurator.labelRes(which);
            String cmdLabel = getString(nameResId);
            TextView txt = (TextView) row.findViewById(AppResources.id.txt_preview);
            txt.setText(cmdLabel);
            int hintRes = Configurator.hintRes(which);
            txt = (TextView) row.findViewById(AppResources.id.txt_hint);
            txt.setText(hintRes);

            int iconRes = Configurator.iconRes(which);
            ImageView icon = (ImageView) row.findViewById(AppResources.id.img_icon);
            icon.setBackgroundResource(AppResources.drawable.bg_image);
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);

            prefs.edit().putInt(prefKey,which).apply();
            // Choosing CANNED_REPLY opens the reply rows with animation, and any other command
            // closes them. Which adapter is affected depends on whether the type is 7.
            if (which == Configurator.CANNED_REPLY) {
                if (accessoryType != 7) {
                    adapter.setExpanded(true, true);
                } else {
                    secondAdapter.setExpanded(true, true);
                }
            } else {
                if (accessoryType != 7) {
                    adapter.setExpanded(false, true);
                } else {
                    secondAdapter.setExpanded(false, true);
                }
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Stores the chosen count, where -1 means infinite. The preview follows the same rule as
     * addCyclesRow.
     */
    class CyclesListener implements RepeatCountDialog.RepeatCountListener {
        @Override
        public void onSelected(DialogFragment dialog, int which) {
            prefs.edit().putInt("cycles", which).apply();
            TextView txt = (TextView) cyclesView.findViewById(AppResources.id.txt_preview);
            String cyclesMsg = ""+which;
            if (which == -1) {
                cyclesMsg = getString(AppResources.string.infinite);
            }
            txt.setText(cyclesMsg);
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 128 here comes from the background listener's storage permission request.
        // Permission results arrive separately from activity results, so this does not mix with
        // the reply editor's use of 128 in onActivityResult.
        switch (requestCode) {
            case 128:
                onStoragePermissionResult(grantResults);
                break;
        }
    }

    private void onStoragePermissionResult(int[] grantResults) {
        // An empty grantResults array, which means the request was interrupted, counts as a denial
        // and shows the failed toast.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showBackgroundDialog();
        } else {
            AppUtils.showToast(getActivity(),getString(AppResources.string.failed),Toast.LENGTH_SHORT);
        }
    }

    /**
     * which 0 removes the stored image and shows the placeholder. which 2 opens the gallery picker
     * if storage permission is granted, and asks for permission otherwise. Any other value only
     * closes the dialog.
     */
    private class BackgroundImageListener implements BackgroundDialog.BackgroundListener {
        @Override
        public void onSelected(DialogFragment dialog, int which) {
            if (which == 0) { // none
                prefs.edit().remove("background_image").apply();
                ImageView img = (ImageView) backgroundImageView.findViewById(AppResources.id.img_icon);
                img.setImageResource(AppResources.drawable.no_image);
            } else if (which == 2) { // gallery
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    pickBackgroundImage();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},128);
                }
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    private void addCommandOnDismissRow() {
        // The preview first gets the all label and is then set to the saved command's label. The
        // saved value defaults to Configurator.NONE.
        int settingsValue = prefs.getInt("commandOnDismiss",Configurator.NONE);
        String allLabel = getString(AppResources.string.all);
        int resId = Configurator.labelRes(settingsValue);
        String cmdLabel = getString(resId);
        int hintRes = AppResources.string.hint_command_on_dismiss;

        commandOnDismissView = NotificationUtils.ViewRows.inflateTextPreviewWithHint(getActivity(),AppResources.string.command_on_dismiss,allLabel,hintRes);
        commandOnDismissView.setId(AppResources.id.command_on_dismiss);
        // The spacer is added disabled, so it cannot be clicked.
        adapter.addView(NotificationUtils.ViewRows.inflateSpace(getActivity()), false);
        adapter.addView(commandOnDismissView, true);

        TextView txt = (TextView) commandOnDismissView.findViewById(AppResources.id.txt_preview);
        txt.setText(cmdLabel);
    }

    private void openBackgroundDialog() {
        showBackgroundDialog();
    }

    private void pickBackgroundImage() {
        // The picked image comes back under request code 133. onActivityResult stores its file
        // path, and a null result clears the stored image.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent,133);
    }

    /**
     * Both rows are added only when the catalog entry has background options.
     */
    private void addNotificationRows() {
        addContactPhotoRow();
        addBackgroundRow();
    }

    private void addContactPhotoRow() {
        contactPhotoView = NotificationUtils.ViewRows.inflateToggleRow(getActivity(), AppResources.string.show_contact_photo, AppResources.string.hint_show_contact_photo);
        contactPhotoView.setId(AppResources.id.show_contact_photo);
        CompoundButton cb = (CompoundButton) contactPhotoView.findViewById(AppResources.id.chk);
        cb.setChecked(prefs.getBoolean("show_contact_photo", true));
        adapter.addView(contactPhotoView, true);
    }

    /**
     * Shows the stored background image as a thumbnail, or the placeholder when no path is stored.
     */
    private void addBackgroundRow() {
        backgroundImageView = getActivity().getLayoutInflater().inflate(AppResources.layout.row_text_image, null);
        backgroundImageView.setId(AppResources.id.background_image);
        TextView txt = (TextView) backgroundImageView.findViewById(AppResources.id.txt);
        txt.setText(AppResources.string.background_image);
        txt = (TextView) backgroundImageView.findViewById(AppResources.id.txt_hint);
        txt.setText(AppResources.string.hint_background_image);
        txt.setVisibility(View.VISIBLE);
        final String imagePath = prefs.getString("background_image", "");
        ImageView img = (ImageView) backgroundImageView.findViewById(AppResources.id.img_icon);
        img.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(imagePath)) {
            final int MAX_IMAGE_SIZE_DP = 256;
            // The 256 dp figure is multiplied by screen density, so a density of 2 decodes the
            // image at 512 pixels square.
            int size = (int)(MAX_IMAGE_SIZE_DP*getActivity().getResources().getDisplayMetrics().density);
            Bitmap bmp = ImageUtil.decodeSampledBitmap(imagePath,size,size);
            img.setImageBitmap(null); // clear the old one
            img.setImageBitmap(bmp);
        } else {
            img.setImageResource(AppResources.drawable.no_image);
        }
        adapter.addView(backgroundImageView, true);
    }

    private void toggleContactPhoto() {
        CompoundButton chk = (CompoundButton) contactPhotoView.findViewById(AppResources.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("show_contact_photo",checked).apply();
        chk.setChecked(checked);
    }

    private void openWatchVibrationPicker() {
        // When the app setting enable_watch_app is off, only a message dialog is shown. When it is
        // on, entitlement 3 is needed to open the picker, otherwise the purchase screen is shown.
        // The picker is filled from the loaded accessory row.
        final boolean enableWatch = prefs.getBoolean("enable_watch_app", false);
        if (!enableWatch) {
            NotificationUtils
                    .createMessageDialog(getActivity(), "Info",
                            "'Use Wear App' is set to OFF. In this scenario, the watch notification uses the same vibration pattern specified under 'Personalize Phone Notifications'");
            return;
        }

        Entitlements e = new Entitlements(getActivity().getApplicationContext());

        if (e.isEntitled(3)) {
            accessoryCursor.moveToFirst();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));
            Bundle extras = new Bundle();
            extras.putString("id", accessoryCursor.getString(accessoryCursor.getColumnIndex("_id")));
            extras.putString("vibrate_id", accessoryCursor.getString(accessoryCursor.getColumnIndex("accessoryVibrateId")));
            extras.putInt("vibrate_on_sound", accessoryCursor.getInt(accessoryCursor.getColumnIndex("accessoryIsVibrate")));
            extras.putInt("alert_type", accessoryCursor.getInt(accessoryCursor.getColumnIndex("messageType")));
            extras.putInt("vibration_type", 1);
            intent.putExtras(extras);
            // A negative request code means no result is delivered to onActivityResult, so nothing
            // on this screen handles the return from the picker.
            startActivityForResult(intent,-1);
        } else {
            e.showPurchase(getActivity(), Entitlements.APPNAV_ACCESSORY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
