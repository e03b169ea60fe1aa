package com.pelvofen.mailapplib.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.log.AppLog;

/**
 * The popup's content: sender, subject and body of one alert, with buttons to reply, to open the
 * message in the mail client (or the SMS conversation) and to dismiss the popup. Its argument
 * "model" is the alert shown.
 */
public class PopupFragment extends Fragment {

    private static final String TAG = PopupFragment.class.getName();

    private Model model;
    private View root;

    public static PopupFragment newInstance(Model model) {
        PopupFragment fragment = new PopupFragment();
        Bundle args = new Bundle();
        args.putParcelable("model", model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is read back from the arguments, so after recreation the popup shows the last
        // alert passed to setModel.
        model = getArguments().getParcelable("model");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(AppResources.layout.fragment_popup, container, false);
        root.findViewById(AppResources.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply();
            }
        });
        root.findViewById(AppResources.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        root.findViewById(AppResources.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss finishes the whole activity, not only this fragment.
                getActivity().finish();
            }
        });
        bind();
        return root;
    }

    /** Shows another alert in the open popup. */
    public void setModel(Model model) {
        this.model = model;
        // This writes into the arguments bundle, so the fragment must come from newInstance;
        // otherwise getArguments is null.
        getArguments().putParcelable("model", model);
        // Before onCreateView there is no view yet; bind runs there later.
        if (root != null) {
            bind();
        }
    }

    private void bind() {
        ((TextView) root.findViewById(AppResources.id.txt_sender)).setText(model.sender);
        ((TextView) root.findViewById(AppResources.id.txt_subject)).setText(model.subject);
        TextView body = (TextView) root.findViewById(AppResources.id.txt_body);
        body.setText(model.body);
        body.setVisibility(TextUtils.isEmpty(model.body) ? View.GONE : View.VISIBLE);
        // only a stored message (email or SMS) can be answered or opened
        int actions = model.isMessage() ? View.VISIBLE : View.GONE;
        root.findViewById(AppResources.id.btn_reply).setVisibility(actions);
        root.findViewById(AppResources.id.btn_open).setVisibility(actions);
    }

    private void reply() {
        // the popup stays below the reply window, which brings it back when it closes
        Intent intent = new Intent(getActivity(), ReplyActivity.class);
        // ReplyActivity looks the message up by this id. The button is shown only when isMessage
        // holds, so the id is above 0.
        intent.putExtra("notification_info_id", model.notificationInfoId);
        getActivity().startActivity(intent);
    }

    private void open() {
        try {
            // For SMS, replyTo is used as the conversation address; every other type goes to the
            // email client. Only types 0 and 1 get here, because the button is hidden otherwise.
            if (model.type == 1) {
                AppUtils.openSmsConversation(getActivity(), model.replyTo);
            } else {
                NotificationUtils.launchEmailClient(getActivity(), model.accountId, model.clientPackage,
                        model.notificationInfoId);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot open the message: " + e.getMessage());
        }
        // The popup finishes even when opening failed.
        getActivity().finish();
    }

    /**
     * One alert as the popup shows it, read from the popup extras of NotificationUtils
     * (notification_info_id -1 for an alert that is no stored message, type 0 email, 1 SMS, 3 data).
     */
    public static class Model implements Parcelable {
        public int notificationInfoId;
        public int accountId;
        public int type;
        public String sender;
        public String replyTo;
        public String subject;
        public String body;
        public String clientPackage;

        public Model() {
            // -1 marks "no stored message" and "no account", so a default Model is never a
            // message.
            notificationInfoId = -1;
            accountId = -1;
        }

        public Model(Bundle extras) {
            notificationInfoId = extras.getInt("notification_info_id", -1);
            accountId = extras.getInt("account_id", -1);
            type = extras.getInt("type", 0);
            sender = extras.getString("sender");
            replyTo = extras.getString("reply_to");
            subject = extras.getString("subject");
            body = extras.getString("body");
            clientPackage = extras.getString("email_client_package");
        }

        public boolean isMessage() {
            // An id of 0 also counts as no stored message. Type 3 is never a message.
            return notificationInfoId > 0 && (type == 0 || type == 1);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match the read order in createFromParcel.
            dest.writeInt(notificationInfoId);
            dest.writeInt(accountId);
            dest.writeInt(type);
            dest.writeString(sender);
            dest.writeString(replyTo);
            dest.writeString(subject);
            dest.writeString(body);
            dest.writeString(clientPackage);
        }

        public static final Creator<Model> CREATOR = new Creator<Model>() {
            @Override
            public Model createFromParcel(Parcel in) {
                Model model = new Model();
                model.notificationInfoId = in.readInt();
                model.accountId = in.readInt();
                model.type = in.readInt();
                model.sender = in.readString();
                model.replyTo = in.readString();
                model.subject = in.readString();
                model.body = in.readString();
                model.clientPackage = in.readString();
                return model;
            }

            @Override
            public Model[] newArray(int size) {
                return new Model[size];
            }
        };
    }
}
