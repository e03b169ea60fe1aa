package com.pelvofen.mailapplib.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.command.Configurator;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

/**
 * Runs the commands of the message notifications and the watches: the content tap, the command
 * buttons, the dismiss (carrying the commandOnDismiss command) and a reply text (command 100).
 * Extras: notification_id, notification_info_id (the messages row), cmd_id (an id of
 * command.Configurator) and string_data (the reply text). A command clears the notification; the
 * commands on the mail server and the replies run off the main thread and end with the result
 * vibration.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String TAG = CommandReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras give -1. A missing cmd_id gives NONE, which returns below and leaves the
        // notification alone.
        int notificationId = intent.getIntExtra("notification_id", -1);
        int notificationInfoId = intent.getIntExtra("notification_info_id", -1);
        int cmd = intent.getIntExtra("cmd_id", Configurator.NONE);
        AppLog.debug(TAG, "Command " + cmd + " for message " + notificationInfoId + ": " + intent.getAction());
        if (cmd == Configurator.NONE) {
            return;
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        // The notification is cancelled before the command runs, so it is cleared even when the
        // command fails or is unknown.
        try {
            switch (cmd) {
                case Configurator.OPEN:
                    ContentValues message = ProviderUris.NotificationInfo.get(context, notificationInfoId);
                    // The messages row may be gone by now. The action then gets type -1.
                    int type = message != null ? message.getAsInteger("type") : -1;
                    NotificationUtils.performNoticeAction(context, notificationInfoId, type);
                    break;
                case Configurator.REPLY:
                    Intent reply = new Intent(context, ReplyActivity.class);
                    reply.putExtra("notification_info_id", notificationInfoId);
                    // Needed because a receiver's context is not an Activity, so the activity must
                    // start in a task of its own.
                    reply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(reply);
                    break;
                case Configurator.VIEW:
                    NotificationUtils.openEmailViewer(context, notificationInfoId, false);
                    break;
                case Configurator.TEXT_BACK:
                    NotificationUtils.replyToNotificationId(context, notificationInfoId);
                    break;
                // The cancel above is all a dismiss does.
                case Configurator.DISMISS:
                    break;
                case Configurator.CANNED_REPLY:
                case Configurator.REPLY_TEXT:
                case Configurator.MARK_READ:
                case Configurator.ARCHIVE:
                case Configurator.MOVE_TO_ARCHIVE:
                case Configurator.DELETE:
                    // goAsync keeps the broadcast alive until ServerCommand calls finish. The
                    // application context outlives this receiver's context, which is only valid
                    // during onReceive.
                    new ServerCommand(context.getApplicationContext(), goAsync(), cmd,
                            Integer.toString(notificationInfoId), intent.getStringExtra("string_data")).execute();
                    break;
                default:
                    AppLog.warn(TAG, "Unknown command: " + cmd);
            }
        } catch (Exception e) {
            // Every failure is logged here, so a bad command never escapes onReceive.
            AppLog.error(TAG, "Command " + cmd + " failed: " + e);
        }
    }

    /** A command on the mail server, or a reply, then the vibration that tells its result. */
    private static class ServerCommand extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final PendingResult pendingResult;
        private final int cmd;
        private final String notificationInfoId;
        private final String text;

        ServerCommand(Context context, PendingResult pendingResult, int cmd, String notificationInfoId, String text) {
            this.context = context;
            this.pendingResult = pendingResult;
            this.cmd = cmd;
            this.notificationInfoId = notificationInfoId;
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The outer try makes sure that finish runs even when the vibration itself fails.
            try {
                boolean done = false;
                try {
                    // An exception counts as a failed command, so the user still feels the failure
                    // vibration.
                    done = run();
                } catch (Exception e) {
                    AppLog.error(TAG, "Command " + cmd + " failed: " + e);
                }
                AppLog.info(TAG, "Command " + cmd + " for message " + notificationInfoId + (done ? " done" : " failed"));
                NotificationUtils.vibrateOnSend(context, done);
            } catch (Exception e) {
                AppLog.error(TAG, "Result vibration failed: " + e);
            } finally {
                // finish must run exactly once; without it the broadcast is held until the system
                // times it out.
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
            return null;
        }

        private boolean run() {
            switch (cmd) {
                case Configurator.MARK_READ:
                    return NotificationUtils.markEventAsRead(context, notificationInfoId);
                case Configurator.ARCHIVE:
                    return NotificationUtils.archiveEventMessage(context, notificationInfoId);
                case Configurator.MOVE_TO_ARCHIVE:
                    return NotificationUtils.moveToArchive(context, notificationInfoId);
                case Configurator.DELETE:
                    return NotificationUtils.deleteNotificationMessage(context, notificationInfoId);
                // CANNED_REPLY and REPLY_TEXT end here; text is the reply text from string_data.
                default:
                    // a canned reply without its text (a status-bar button) sends the first one
                    String reply = text;
                    if (reply == null) {
                        // With no canned replies the index throws, which is caught above and
                        // reported as a failure.
                        reply = NotificationUtils.getCannedReplyData(context, NotificationUtils.getCannedReplyNames(context)[0]);
                    }
                    return NotificationUtils.sendEventReply(context, null, notificationInfoId, reply);
            }
        }
    }
}
