package com.pelvofen.mailapplib.command;

import com.pelvofen.mailapplib.AppResources;

/**
 * The command table: what each command id of the notification, watch and settings does, with its
 * label, hint and icon. Ids are stored in the command prefs (command1..5, status_command1..3,
 * commandOnDismiss) and carried as the cmd_id extra to CommandReceiver.
 */
public class Configurator {
    /**
     * Ids 0..9 index LABELS, HINTS and ICONS, so they must stay dense and in this order. NONE and
     * REPLY_TEXT fall outside the tables.
     */
    public static final int NONE = -1;
    public static final int OPEN = 0;
    public static final int REPLY = 1;
    public static final int CANNED_REPLY = 2;
    public static final int MARK_READ = 3;
    public static final int ARCHIVE = 4;
    public static final int MOVE_TO_ARCHIVE = 5;
    public static final int DELETE = 6;
    public static final int VIEW = 7;
    public static final int TEXT_BACK = 8;
    public static final int DISMISS = 9;
    public static final int REPLY_TEXT = 100;

    /**
     * Row order must follow the ids above: LABELS[3] is MARK_READ's label.
     */
    private static final int[] LABELS = {
            AppResources.string.cmd_open, AppResources.string.cmd_reply, AppResources.string.cmd_canned_reply,
            AppResources.string.cmd_mark_read, AppResources.string.cmd_archive, AppResources.string.cmd_move_to_archive,
            AppResources.string.cmd_delete, AppResources.string.cmd_view, AppResources.string.cmd_text_back,
            AppResources.string.cmd_dismiss};
    private static final int[] HINTS = {
            AppResources.string.cmd_open_hint, AppResources.string.cmd_reply_hint, AppResources.string.cmd_canned_reply_hint,
            AppResources.string.cmd_mark_read_hint, AppResources.string.cmd_archive_hint, AppResources.string.cmd_move_to_archive_hint,
            AppResources.string.cmd_delete_hint, AppResources.string.cmd_view_hint, AppResources.string.cmd_text_back_hint,
            AppResources.string.cmd_dismiss_hint};
    private static final int[] ICONS = {
            AppResources.drawable.ic_cmd_open, AppResources.drawable.ic_cmd_reply, AppResources.drawable.ic_cmd_canned_reply,
            AppResources.drawable.ic_cmd_mark_read, AppResources.drawable.ic_cmd_archive, AppResources.drawable.ic_cmd_move,
            AppResources.drawable.ic_cmd_delete, AppResources.drawable.ic_cmd_view, AppResources.drawable.ic_cmd_text_back,
            AppResources.drawable.ic_cmd_dismiss};

    /**
     * False for NONE (-1), REPLY_TEXT (100) and any stored id outside 0..9.
     */
    private static boolean known(int cmd) {
        return cmd >= 0 && cmd < LABELS.length;
    }

    /**
     * REPLY_TEXT reuses REPLY's label. Any other id outside the table gets the none label instead
     * of throwing.
     */
    public static int labelRes(int cmd) {
        if (cmd == REPLY_TEXT) {
            return AppResources.string.cmd_reply;
        }
        return known(cmd) ? LABELS[cmd] : AppResources.string.cmd_none;
    }

    /**
     * Only ids 0..9 have hints. NONE, REPLY_TEXT and any other id get the none hint.
     */
    public static int hintRes(int cmd) {
        return known(cmd) ? HINTS[cmd] : AppResources.string.cmd_none_hint;
    }

    /**
     * REPLY_TEXT reuses REPLY's icon. Unknown ids fall back to the none icon.
     */
    public static int iconRes(int cmd) {
        if (cmd == REPLY_TEXT) {
            return AppResources.drawable.ic_cmd_reply;
        }
        return known(cmd) ? ICONS[cmd] : AppResources.drawable.ic_cmd_none;
    }
}
