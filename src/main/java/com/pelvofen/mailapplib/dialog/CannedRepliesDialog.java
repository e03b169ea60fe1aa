package com.pelvofen.mailapplib.dialog;

import android.support.v4.app.DialogFragment;

// CORE SKELETON (issue 9 fills it): lists the canned replies.
public class CannedRepliesDialog extends DialogFragment {

    public interface CannedRepliesCallback {
        void onReplyChosen(DialogFragment dialog, String reply);

        void onDialogDismissed(DialogFragment dialog);
    }

    private CannedRepliesCallback callback;

    public static CannedRepliesDialog newInstance(CannedRepliesCallback callback) {
        CannedRepliesDialog dialog = new CannedRepliesDialog();
        dialog.callback = callback;
        return dialog;
    }
}
