package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;

/**
 * Lists the canned replies by name; a tap hands the chosen reply's text (which may be HTML) to the
 * callback, Cancel reports the dismissal. The caller dismisses the dialog; a dialog recreated
 * without its callback closes itself.
 */
public class CannedRepliesDialog extends DialogFragment {

    public interface CannedRepliesCallback {
        void onReplyChosen(DialogFragment dialog, String reply);

        void onDialogDismissed(DialogFragment dialog);
    }

    /**
     * A plain field, so it is lost on recreation. The dialog then only closes itself.
     */
    private CannedRepliesCallback callback;

    public static CannedRepliesDialog newInstance(CannedRepliesCallback callback) {
        CannedRepliesDialog dialog = new CannedRepliesDialog();
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // Read once when the view is built. A tap's position indexes this same array.
        final String[] names = NotificationUtils.getCannedReplyNames(context);
        View view = inflater.inflate(AppResources.layout.dialog_canned_replies, container, false);

        // The layout must contain android.R.id.list and btn_cancel, or these lookups return null.
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The reply text is looked up by name at tap time, not when the list is built.
                if (callback != null) {
                    callback.onReplyChosen(CannedRepliesDialog.this,
                            NotificationUtils.getCannedReplyData(context, names[position]));
                } else {
                    // No callback is left to hand the choice to, so the dialog just closes.
                    dismiss();
                }
            }
        });
        view.findViewById(AppResources.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is reported to the callback, which dismisses. Without a callback, the
                // dialog closes itself.
                if (callback != null) {
                    callback.onDialogDismissed(CannedRepliesDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        return view;
    }
}
