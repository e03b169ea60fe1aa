/*
 * Shows a dialog-styled screen where the user types or dictates a reply to a stored notification
 * event, then sends it in the background. onCreate looks up the event's reply-to name to title the
 * screen and wires the send, cancel, microphone and canned-reply buttons. Text reaches the editor
 * by typing, from the speech recognizer through onActivityResult, or from the canned-replies
 * dialog through CannedListener. Sending hands the text to SendReplyTask and finishes at once, so
 * the outcome is reported later by a toast on the application context.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ewhiz.util.AppUtils;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.dialog.CannedRepliesDialog;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public class ReplyActivity extends AppCompatActivity {

    private static final String TAG = ReplyActivity.class.getName();
    /**
     * Static, so shared by all instances: true only between onStart and onStop, letting other code
     * check whether a reply screen is showing.
     */
    public static boolean isVisible = false;
    private DialogFragment cannedDialog;
    private final CannedListener cannedListener = new CannedListener();
    /**
     * Row id of the notification event from the launching intent, -1 when the extra is absent;
     * used for the title lookup and by SendReplyTask.
     */
    private int notificationInfoId;
    private EditText replyText;

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Result of the speech recognizer started from the mic button
        if( (requestCode == 34) && (resultCode == RESULT_OK) ) {
            if( data != null ) {
                ArrayList<String> textMatchList =
                      data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
                // The recognizer lists candidate transcriptions in order; only the first is used,
                // and it replaces anything typed before.
                replyText.setText( textMatchList.get( 0 ) );
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The no-title feature has to be requested before the content view is set.
        supportRequestWindowFeature( Window.FEATURE_NO_TITLE );

        super.onCreate( savedInstanceState );

        this.getWindow().setBackgroundDrawableResource( AppResources.drawable.dark_bg );
        setContentView( AppResources.layout.dialog_reply );

        notificationInfoId = getIntent().getIntExtra( "notification_info_id", -1 );
        // An empty result covers a missing row, a failed query and an id of -1; the fallback
        // string keeps the title from being blank.
        String title = loadReplyTo( this, notificationInfoId );
        if( TextUtils.isEmpty( title ) ) {
            title = getString( AppResources.string.recipient );
        }
        setTitle( title );

        replyText = (EditText) findViewById( AppResources.id.edt );

        ImageView v = (ImageView)findViewById(AppResources.id.btn_send);
        v.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                sendReply( replyText.getText().toString() );
            }
        } );

        Button b = (Button)findViewById(AppResources.id.btn_cancel);
        b.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                cancelReply();
            }
        } );

        v = (ImageView) findViewById( AppResources.id.img_mic );
        v.setOnClickListener( new View.OnClickListener() {
                  @Override
                  public void onClick( View view ) {
                        try {
                              Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
                              intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
                              startActivityForResult( intent, 34 );
                        } catch( ActivityNotFoundException e1 ) {
                              try {
                                    AppLog.warn( TAG, "warning abnormal device: voice search app not installed: launching installer" );
                                    AppUtils.showToast( ReplyActivity.this,
                                          "error no voice search app",
                                          Toast.LENGTH_LONG );

                                    Intent launchIntent =
                                          new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                      "https://market.android.com/details?id=com" +
                                                            ".google.android.voicesearch" ) );
                                    startActivity( launchIntent );
                              } catch( Exception e2 ) {
                                    AppLog.error( TAG, "Opening android market failed" + e2.getMessage() );
                              }
                        }
                  }
            } );

        b = (Button)findViewById( AppResources.id.btn_canned );
        b.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                showCannedReplies();
            }
        } );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        isVisible = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction of this activity, including after send or cancel, so
        // PopupActivity is started each time.
        AppUtils.launchActivity(this, PopupActivity.class);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right );
    }

    @Override
    public void startActivity( Intent intent )
    {
        super.startActivity( intent );
        // Applies the slide to every intent passed to startActivity here, including the store
        // page.
        overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right );
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.slide_out_right );
    }

    private void cancelReply()
    {
        finish();
    }
    private void sendReply( String replyMessage )
    {
        // The task receives the text itself, so it never reads the editor after the activity is
        // gone; setResult comes before finish so the caller gets RESULT_OK.
        new SendReplyTask( replyMessage ).execute();
        setResult( RESULT_OK );
        finish();
    }

    /**
     * Queries the notification-info provider for the row whose _ID equals the id and returns its
     * replyTo column. A missing row returns "", and an exception is printed and leaves replyTo at
     * "". The cursor is closed on every path by try-with-resources.
     */
    private String loadReplyTo( Context context, int notificationInfoId ) {
        String replyTo = "";
        ContentResolver resolver = context.getContentResolver();
        try (
              Cursor cursor = resolver.query( ProviderUris.NOTIFICATION_INFO_URI,
                    null,
                    BaseColumns._ID + "=?",
                    new String[] {Integer.toString( notificationInfoId )},
                    null ) ) {
            if( cursor == null || cursor.getCount() == 0 ) {
                Log.w( TAG, "Notification event no longer exists" );
                return "";
            }
            // A fresh cursor sits before the first row; with a non-zero count this move always
            // succeeds.
            cursor.moveToFirst();
            replyTo = cursor.getString( cursor.getColumnIndex(
                  "replyTo" ) );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return replyTo;
    }

    private void showCannedReplies() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Each click builds a new dialog, all bound to the same listener.
        cannedDialog = CannedRepliesDialog.newInstance( cannedListener );
        try {
            Bundle args = new Bundle();
            cannedDialog.setArguments( args );
            cannedDialog.show( ft, "canned_dialog_tag" );
        } catch( Exception e ) {
            // A failure to show the dialog is logged and the dialog simply does not appear.
            Log.e( TAG, e.toString() );
        }
    }

    /**
     * Both callbacks dismiss the dialog and clear cannedDialog, so no stale reference remains.
     */
    class CannedListener implements CannedRepliesDialog.CannedRepliesCallback {
        @Override
        public void onReplyChosen( DialogFragment dialog, String reply ) {
            dialog.dismiss();
            cannedDialog = null;

            // Canned replies may hold HTML; Jsoup keeps only the visible text, so "<b>On my
            // way</b>" becomes "On my way", replacing the editor contents.
            replyText.setText( Jsoup.parse( reply ).text() );
        }

        @Override
        public void onDialogDismissed( DialogFragment dialog ) {
            dialog.dismiss();
            cannedDialog = null;
        }
    }

    /**
     * The message comes from the constructor, so execute() is called without params and
     * doInBackground ignores them.
     */
    private class SendReplyTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        boolean sent;
        final String replyMessage;

        SendReplyTask(String replyMessage) {
            this.replyMessage = replyMessage;
        }

        @Override
        protected Void doInBackground( String... params ) {
            // notificationInfoId is read from the enclosing activity after it has finished; the id
            // goes as decimal text, e.g. 42 becomes "42".
            sent = NotificationUtils.sendEventReply( getApplicationContext(),
                  null,
                  Integer.toString( notificationInfoId ),
                  replyMessage );
            return null;
        }

        @Override
        protected void onPostExecute( Void s ) {
            // sendReply has finished the activity by now; the toast goes through the application
            // context, which outlives it.
            try {
                if( sent ) {
                    AppUtils.showToast( getApplicationContext(),
                          "Sent",
                          Toast.LENGTH_SHORT );
                } else {
                    AppUtils.showToast( getApplicationContext(),
                    "Send failed",
                          Toast.LENGTH_SHORT );
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }
}
