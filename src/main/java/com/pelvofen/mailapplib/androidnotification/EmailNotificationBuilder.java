/*
 * Wraps a NotificationCompat.Builder to assemble one email notification from the default shared
 * preferences, the notification-info and account rows found through notificationInfoId, and values
 * the caller passes in. The constructor creates the channel on Android O and up, and reads the
 * message's replyTo address, which is later used to look up a contact photo for the wearable
 * background. Setters and apply methods return this, so calls can be chained. Each tap target
 * (content, actions and dismiss) is a broadcast PendingIntent to CommandReceiver that carries
 * notification_id, notification_info_id and cmd_id. show() builds and posts under notificationId,
 * so every configuring call must come before it.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.util.DisplayMetrics;

import com.pelvofen.mailapplib.IconResolver;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.command.CommandMapping;
import com.pelvofen.mailapplib.command.Configurator;
import com.pelvofen.mailapplib.command.broadcast.BroadcastActions;
import com.pelvofen.mailapplib.image.ImageUtil;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.pelvofen.mailapplib.service.NotificationHelper;

/**
 * A builder for notification specific to email.
 */

public class EmailNotificationBuilder {
    private static final String TAG = EmailNotificationBuilder.class.getName();

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Every setter and apply method writes into this one builder, and show() builds from it, so
     * settings applied after show() are not posted.
     */
    private final NotificationCompat.Builder builder;
    private final int notificationId;
    private final int notificationInfoId;
    /**
     * Collects the wear actions and background. They only reach the notification when
     * addAccessoryActions calls builder.extend, so calling only addCommandActions leaves the
     * wearable side unset.
     */
    private final NotificationCompat.WearableExtender wearableExtender;
    /**
     * Starts as an empty string and stays that way when the info row is missing or the lookup
     * throws. addAccessoryActions passes it to getContactPhotoUri.
     */
    private String replyTo = "";

    public EmailNotificationBuilder(final Context context, final int notificationId, final int notificationInfoId) {
        // On API 26 and up a notification is posted to a channel, so the channel is created before
        // the builder is bound to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(context);
        }

        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        builder = new NotificationCompat.Builder(context, NotificationHelper.channelId(context));
        // Default category for every notification. setCategory can replace it later, as
        // EmailNotifier does for message-type posts.
        builder.setCategory("email");
        this.notificationId = notificationId;
        this.notificationInfoId = notificationInfoId;
        wearableExtender = new NotificationCompat.WearableExtender();

        // find out who we are replying to
        ContentValues msg = null;
        // A lookup failure is only logged and leaves msg null, so the constructor does not fail
        // here and replyTo keeps its empty default.
        try {
            msg = ProviderUris.NotificationInfo.get(context, notificationInfoId);
        } catch (Exception e) {
            AppLog.warn(TAG, "Issue 1: " + e.getMessage());
        }

        if (msg != null) {
            try {
                replyTo = msg.getAsString("replyTo");
            } catch (Exception e) {
                AppLog.warn(TAG, "Issue 2: " + e.getMessage());
            }
            // The row is read only for replyTo, so its values are dropped right after.
            msg.clear();
        }
    }

    public EmailNotificationBuilder setColor(final int color) {
        builder.setColor(color);
        return this;
    }

    public EmailNotificationBuilder setCategory(final String category) {
        builder.setCategory(category);
        return this;
    }

    public EmailNotificationBuilder setOnlyAlertOnce() {
        builder.setOnlyAlertOnce(true);
        return this;
    }

    public EmailNotificationBuilder setAutoCancel(final boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public EmailNotificationBuilder setContentTitle(final String contentTitle) {
        builder.setContentTitle(contentTitle);
        return this;
    }

    public EmailNotificationBuilder setContentText(final String contentText) {
        builder.setContentText(contentText);
        return this;
    }

    public EmailNotificationBuilder setGroup(final String groupKey) {
        builder.setGroup(groupKey);
        return this;
    }

    /**
     * Starts from the global icon in not_icon_id (default 12), mapped to a drawable. An account
     * icon other than -1 on the message's account row replaces it. Unlike the constructor, these
     * lookups are not wrapped in try/catch, so an exception from them reaches the caller.
     */
    public EmailNotificationBuilder applyIcon() {
        int icon = prefs.getInt("not_icon_id", 12);
        icon = IconResolver.getIconResource(icon);

        // account overrides the notification icon if set
        ContentValues msg = ProviderUris.NotificationInfo.get(context, notificationInfoId);
        if (msg != null) {
            int accountId = msg.getAsInteger("accountId");
            ContentValues account = ProviderUris.AccountCounter.get(context, accountId);
            if (account != null) {
                int accIcon = account.getAsInteger("icon");
                if (accIcon != -1) {
                    icon = IconResolver.getIconResource(accIcon);
                }
            }
        }
        builder.setSmallIcon(icon);
        return this;
    }

    /**
     * With led off, lights are set to 0,0,0. With led on and flashing, on and off times come from
     * led_on and led_off in milliseconds (defaults 1000 and 300). With flashing off, an on-time of
     * Integer.MAX_VALUE and an off-time of 0 keep the light lit steadily. The default colour is
     * 0xff0000cc.
     */
    public EmailNotificationBuilder applyLedSettings() {
        if (prefs.getBoolean("led", false)) {
            boolean flash = prefs.getBoolean("led_flash", true);
            int color = prefs.getInt("led_color", 0xff0000cc);

            if (flash) {
                int ledOn = prefs.getInt("led_on", 1000);
                int ledOff = prefs.getInt("led_off", 300);
                builder.setLights(color, ledOn, ledOff);
            } else {
                builder.setLights(color, Integer.MAX_VALUE, 0);
            }
        } else {
            builder.setLights(0, 0, 0);
        }
        return this;
    }

    /**
     * The stored int is passed straight through, so the preference must hold one of the
     * Notification.PRIORITY_ values.
     */
    public EmailNotificationBuilder applyPriorityFromPreferences() {
        int priority = prefs.getInt("notification_priority", Notification.PRIORITY_DEFAULT);
        builder.setPriority(priority);

        return this;
    }

    /**
     * As with priority, the stored value must be one of the Notification.VISIBILITY_ values. The
     * default is public.
     */
    public EmailNotificationBuilder applyVisibilityFromPreferences() {
        int visibility = prefs.getInt("notification_visibility", Notification.VISIBILITY_PUBLIC);
        builder.setVisibility(visibility);

        return this;
    }

    public EmailNotificationBuilder setPriority(final int priority) {
        builder.setPriority(priority);
        return this;
    }

    public EmailNotificationBuilder setOngoing(final boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    public EmailNotificationBuilder setSound(final Uri sound) {
        builder.setSound(sound);
        return this;
    }

    public EmailNotificationBuilder setVibrate(final long[] pattern) {
        builder.setVibrate(pattern);
        return this;
    }

    /**
     * notice_action 0 maps to Configurator.NONE; any other value, including the default 1, keeps
     * OPEN. The tap is sent to CommandReceiver under the content action, with request code
     * notificationId * 1000 + cmdId.
     */
    public EmailNotificationBuilder applyContentIntent() {
        int noticeAction = prefs.getInt("notice_action", 1);
        int cmdId = Configurator.OPEN;
        switch (noticeAction) {
            case 0:
                cmdId = Configurator.NONE;
                break;
        }

        PendingIntent pi = createCommandIntent(context, BroadcastActions.getContentAction(context),
                notificationId, cmdId, notificationInfoId);
        builder.setContentIntent(pi);

        return this;
    }

    public EmailNotificationBuilder setStyle(final NotificationCompat.Style style) {
        builder.setStyle(style);
        return this;
    }

    /**
     * Adds three shade actions from status_command1..3 (defaults OPEN, DISMISS, TEXT_BACK), but
     * only when notificationInfoId is positive. Each call appends three more actions to the
     * builder, so it should run once per notification. Labels and icons are resolved with the
     * context argument, while the broadcast action strings use the constructor's context.
     */
    public EmailNotificationBuilder addCommandActions(final Context context) {
        if (notificationInfoId > 0) {
            int command1 = prefs.getInt("status_command1", Configurator.OPEN);
            int command2 = prefs.getInt("status_command2", Configurator.DISMISS);
            int command3 = prefs.getInt("status_command3", Configurator.TEXT_BACK);

            int command_drawable_1 = CommandMapping.getIcon(command1);
            int command_drawable_2 = CommandMapping.getIcon(command2);
            int command_drawable_3 = CommandMapping.getIcon(command3);

            String command_label_1 = context.getString(CommandMapping.getStatusLabel(command1));
            String command_label_2 = context.getString(CommandMapping.getStatusLabel(command2));
            String command_label_3 = context.getString(CommandMapping.getStatusLabel(command3));

            // Each slot has its own broadcast action, so two slots set to the same command still
            // produce distinct PendingIntents rather than one updating the other.
            PendingIntent pi1 = createCommandIntent(context, BroadcastActions.getCommand1Action(this.context), notificationId, command1, notificationInfoId);
            PendingIntent pi2 = createCommandIntent(context, BroadcastActions.getCommand2Action(this.context), notificationId, command2, notificationInfoId);
            PendingIntent pi3 = createCommandIntent(context, BroadcastActions.getCommand3Action(this.context), notificationId, command3, notificationInfoId);

            builder.addAction(command_drawable_1, command_label_1, pi1);
            builder.addAction(command_drawable_2, command_label_2, pi2);
            builder.addAction(command_drawable_3, command_label_3, pi3);
        }
        return this;
    }

    /**
     * Adds the dismiss intent, which carries command id -1.
     */
    public EmailNotificationBuilder setDismissIntent() {
        Intent dismissIntent = new Intent();
        dismissIntent.setComponent(new ComponentName(context, CommandReceiver.class));

        dismissIntent.setAction(BroadcastActions.getDismissAction(context));
        dismissIntent.putExtra("notification_id", notificationId);
        dismissIntent.putExtra("cmd_id", Configurator.NONE);
        dismissIntent.putExtra("notification_info_id", notificationInfoId);

        // A request code of its own for each notification and command, as in createCommandIntent,
        // so the dismiss intent set by addAccessoryActions does not take this one's extras.
        PendingIntent pd = PendingIntent.getBroadcast(context, notificationId * 1000 - 1,
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // For notificationId 8193 the request code is 8193 * 1000 - 1 = 8192999, kept apart from
        // the notificationId * 1000 + command codes. If addAccessoryActions runs later, its own
        // delete intent replaces this one.
        builder.setDeleteIntent(pd);
        return this;
    }

    /**
     * Adds the wearable actions, the wearable background image and the dismiss intent.
     */
    public EmailNotificationBuilder addAccessoryActions(final Context context) {
        // accessory_num_commands sets how many of the five wear slots are filled. The checks are
        // cumulative: 4 adds commands 1 to 4, values below 1 add none, and values above 5 still
        // add only five. The background and dismiss intent below are set whatever this count or
        // notificationInfoId is.
        int num_commands = prefs.getInt("accessory_num_commands", 3);
        if (notificationInfoId > 0) {
            // Cleared first so that a repeated call rebuilds the wear actions instead of stacking
            // duplicates.
            wearableExtender.clearActions();
            if (num_commands >= 1) {
                int command1 = prefs.getInt("command1", Configurator.OPEN);
                int command_drawable_1 = CommandMapping.getIcon(command1);
                String command_label_1 = context.getString(CommandMapping.getWearLabel(command1));
                PendingIntent pi1 = createCommandIntent(context, BroadcastActions.getCommand1Action(this.context), notificationId, command1, notificationInfoId);
                wearableExtender.addAction(createWearAction(context, notificationId, notificationInfoId, command1, command_drawable_1, command_label_1, pi1));
            }
            if (num_commands >= 2) {
                int command2 = prefs.getInt("command2", Configurator.DISMISS);
                int command_drawable_2 = CommandMapping.getIcon(command2);
                String command_label_2 = context.getString(CommandMapping.getWearLabel(command2));
                PendingIntent pi2 = createCommandIntent(context, BroadcastActions.getCommand2Action(this.context),
                        notificationId, command2, notificationInfoId);
                wearableExtender.addAction(createWearAction(context, notificationId, notificationInfoId,
                        command2, command_drawable_2, command_label_2, pi2));
            }
            if (num_commands >= 3) {
                // The default third wear command is CANNED_REPLY, which createWearAction turns
                // into an activity action with preset reply choices instead of a broadcast.
                int command3 = prefs.getInt("command3", Configurator.CANNED_REPLY);
                int command_drawable_3 = CommandMapping.getIcon(command3);
                String command_label_3 = context.getString(CommandMapping.getWearLabel(command3));
                PendingIntent pi3 = createCommandIntent(context, BroadcastActions.getCommand3Action(this.context),
                        notificationId, command3, notificationInfoId);
                wearableExtender.addAction(createWearAction(context, notificationId, notificationInfoId,
                        command3, command_drawable_3, command_label_3, pi3));
            }
            if (num_commands >= 4) {
                int command4 = prefs.getInt("command4", Configurator.MARK_READ);
                int command_drawable_4 = CommandMapping.getIcon(command4);
                String command_label_4 = context.getString(CommandMapping.getWearLabel(command4));
                PendingIntent pi4 = createCommandIntent(context, BroadcastActions.getCommand4Action(this.context),
                        notificationId, command4, notificationInfoId);
                wearableExtender.addAction(createWearAction(context, notificationId, notificationInfoId,
                        command4, command_drawable_4, command_label_4, pi4));
            }
            if (num_commands >= 5) {
                int command5 = prefs.getInt("command5", Configurator.DELETE);
                int command_drawable_5 = CommandMapping.getIcon(command5);
                String command_label_5 = context.getString(CommandMapping.getWearLabel(command5));
                PendingIntent pi5 = createCommandIntent(context, BroadcastActions.getCommand5Action(this.context),
                        notificationId, command5, notificationInfoId);
                wearableExtender.addAction(createWearAction(context, notificationId, notificationInfoId,
                        command5, command_drawable_5, command_label_5, pi5));
            }
        }

        // add contact photo if we have it and the user wants it
        boolean contactPhoto = false;
        // The contact photo is tried first. Any failure while loading the bitmap is printed and
        // leaves contactPhoto false, so the preference image is used instead.
        if (prefs.getBoolean("show_contact_photo", true)) {
            Uri uri = NotificationUtils.getContactPhotoUri(context, replyTo);

            if (uri != null) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                    wearableExtender.setBackground(bitmap);
                    contactPhoto = true;
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        // choose background image if we could not find matching contact photo
        if (!contactPhoto) {
            String name = prefs.getString("background_image", "None");
            // The literal "None", which is also the default, means no background image.
            if (!name.equals("None")) {
                try {
                    float desiredResolution = 256f;
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    float density = dm.density;
                    // The target size is 256 divided by the screen density. For example, density
                    // 2.0 gives 128, and density 1.5 gives 170 after the int cast truncates
                    // 170.67.
                    int scaledResolution = (int) (desiredResolution / density);
                    Bitmap background = ImageUtil.decodeSampledBitmap(name, scaledResolution, scaledResolution);
                    wearableExtender.setBackground(background);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The dismiss intent - command taken from the commandOnDismiss preference
        int dismissCommand = prefs.getInt("commandOnDismiss", Configurator.NONE);
        Intent dismissIntent = new Intent();
        dismissIntent.setComponent(new ComponentName(context, CommandReceiver.class));
        dismissIntent.setAction(BroadcastActions.getDismissAction(this.context));
        dismissIntent.putExtra("notification_id", notificationId);
        dismissIntent.putExtra("cmd_id", dismissCommand);
        dismissIntent.putExtra("notification_info_id", notificationInfoId);
        PendingIntent pd = PendingIntent.getBroadcast(context, notificationId * 1000 + dismissCommand,
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses the same notificationId * 1000 + command request code as createCommandIntent, with
        // the commandOnDismiss command (default NONE). It replaces any delete intent set earlier
        // by setDismissIntent.
        builder.setDeleteIntent(pd);

        // complete the notification
        builder.extend(wearableExtender);

        return this;
    }

    /**
     * A command other than CANNED_REPLY keeps the broadcast PendingIntent it was given. For
     * CANNED_REPLY the action is rebuilt around an activity PendingIntent to WearReplyActivity,
     * with request code notificationId and extra_type 1. It also gets a RemoteInput keyed
     * extra_reply whose choices are the canned reply names. Since setLabel is called twice, the
     * label that stays is "Preset Choices".
     */
    private static NotificationCompat.Action createWearAction(Context context, int notificationId, int notificationInfoId, int command, int drawable, String name, PendingIntent pendingIntent) {
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(drawable, name, pendingIntent);

        // command 2 replies through WearReplyActivity with preset choices
        if (command == Configurator.CANNED_REPLY) {
            Intent canned = new Intent(context, WearReplyActivity.class);
            canned.putExtra("notification_id", notificationId);
            canned.putExtra("notification_info_id", notificationInfoId);
            canned.putExtra("extra_type", 1);
            PendingIntent cannedPi = PendingIntent.getActivity(context, notificationId, canned, PendingIntent.FLAG_UPDATE_CURRENT);
            actionBuilder = new NotificationCompat.Action.Builder(drawable, name, cannedPi);

            Bundle extras = new Bundle();
            RemoteInput.Builder remoteBuilder = new RemoteInput.Builder("extra_reply");
            remoteBuilder.setLabel("Preset Replies");
            remoteBuilder.setLabel("Preset Choices");
            remoteBuilder.setChoices(NotificationUtils.getCannedReplyNames(context));
            remoteBuilder.addExtras(extras);

            actionBuilder.addRemoteInput(remoteBuilder.build());
        }

        return actionBuilder.build();
    }

    /**
     * Each command is sent as a broadcast to CommandReceiver, carrying notification_id,
     * notification_info_id and cmd_id. A request code of its own for each notification and command
     * keeps FLAG_UPDATE_CURRENT from overwriting a sibling action's extras.
     */
    private static PendingIntent createCommandIntent(Context context, String action,
                                                     int notificationId, int command, int notificationInfoId) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, CommandReceiver.class));

        intent.setAction(action);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("cmd_id", command);

        // Example: notificationId 8193 and command 3 give request code 8193003. With the per-slot
        // action string, this keeps one PendingIntent per notification, slot and command.
        return PendingIntent.getBroadcast(context, notificationId * 1000 + command, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the notification to the system
     */
    public void show(Context context) {
        // Posting again with the same notificationId replaces the notification already shown under
        // that id.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
