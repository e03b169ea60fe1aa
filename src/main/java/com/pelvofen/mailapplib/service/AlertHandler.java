package com.pelvofen.mailapplib.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.Entitlements;
import com.pelvofen.mailapplib.NotificationUtils;
import com.pelvofen.mailapplib.RepeatInfo;
import com.pelvofen.mailapplib.androidnotification.EmailNotifier;
import com.pelvofen.mailapplib.androidnotification.NotificationBuilder;
import com.pelvofen.mailapplib.androidnotification.NotificationIdGenerator;
import com.pelvofen.mailapplib.ews.EwsDriver;
import com.pelvofen.mailapplib.log.AppLog;
import com.pelvofen.mailapplib.image.ContactLookup;
import com.pelvofen.mailapplib.image.SmsForwarder;
import com.pelvofen.mailapplib.image.SnoozeState;
import com.pelvofen.mailapplib.image.SpamFilter;
import com.pelvofen.mailapplib.provider.ProviderUris;

import java.io.IOException;
import java.util.LinkedList;

import javax.mail.Message;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.jsoup.Jsoup;

public class AlertHandler
{
	/** Log tag. */
	private static final String TAG = AlertHandler.class.getName();
	/** The queued repeat notifications. */
	private static final LinkedList<RepeatInfo> repeatList = new LinkedList<>();
	/** The context. */
	private final Context context;
	/** The time of last alert. */
	private long lastAlertTime;
	/** The preferences. */
	private final SharedPreferences prefs;
	/** The SoundVibrateManager. */
	private final SoundVibrateManager soundVibrateManager;
	/** The message. */
	private Message message;
	/** The singleton instance. */
	@SuppressLint("StaticFieldLeak")
	private static AlertHandler instance;

	@SuppressLint("StaticFieldLeak")
	private static SpamFilter spamFilter;


	/**
	 * Constructor.
	 * @param context the context.
	 */
	private AlertHandler(final Context context)
	{
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		soundVibrateManager = SoundVibrateManager.getInstance(this.context);

		// spamFilter is static and is built only once, by the first instance.
		if(AppConstants.SPAM_ENABLED && spamFilter == null) {
			spamFilter = new SpamFilter(this.context);
		}
	}  // AlertHandler(Context)


	/**
	 * Shows the alert for a stored message.
	 * @param profileName the profile name.
	 * @param alertValues the alert values.
	 * @param messageId the database message id.
	 * @param lastId the last download ID.
	 * @param ignoreRepeat flag ignore repeat.
	 */
	private void notifyForRecord(String profileName, ContentValues alertValues, int messageId, String lastId, boolean ignoreRepeat)
	{
		// A message row deleted since the alert was queued leaves nothing to replay.
		ContentValues messageValues = getMessageValues(messageId);
		if (messageValues == null) {
			return;
		}
		String senderName = messageValues.getAsString("data2");

		try {
			// Each decrypt failure is swallowed, leaving the stored, still-encrypted value in
			// place.
			senderName = CredentialCipher.decrypt(context, "YOUR_CIPHER_KEY", senderName);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		String subject = messageValues.getAsString("data4");

		try {
			subject = CredentialCipher.decrypt(context, "YOUR_CIPHER_KEY", subject);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		String displaySubject = TextUtils.isEmpty(subject) ? "(No Subject)" : subject;
		String replyTo = messageValues.getAsString("replyTo");
		int accountId = messageValues.getAsInteger("accountId");
		String body = messageValues.getAsString("data3");

		try {
			body = CredentialCipher.decrypt(context, "YOUR_CIPHER_KEY", body);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// bodyWithQuotedText is read from the same "data3" column as body, so here the two are
		// equal.
		String bodyWithQuotedText = messageValues.getAsString("data3");

		try {
			bodyWithQuotedText = CredentialCipher.decrypt(context, "YOUR_CIPHER_KEY", bodyWithQuotedText);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		int messageType = messageValues.getAsInteger("type");
		String msgId = messageValues.getAsString("msgId");
		String folder = messageValues.getAsString("folder");

		showAlert(profileName, alertValues.getAsString("name"), alertValues, messageId, messageType, senderName, replyTo,
				displaySubject, body, bodyWithQuotedText, accountId, folder, msgId, lastId, null, ignoreRepeat, null);
	}  // notifyForRecord(String, ContentValues, int, String, boolean)


	/**
	 * Records a message as spam.
	 * @param messageId the message id.
	 * @param confidence the spam confidence.
	 * @param reason the reason code.
	 */
	private void moveToSpam(int messageId, double confidence, int reason)
	{
		AppLog.info(TAG, "Moving to SPAM: " + reason);
		ProviderUris.SpamResults.record(context, Integer.toString(messageId), 1, confidence, reason);
		prefs.edit().putInt("stat_auto_detected", prefs.getInt("stat_auto_detected", 0) + 1).apply();
	}  // moveToSpam(int, double, int)


	/**
	 * Records a message blacklisted by the user.
	 * @param messageId the message id.
	 */
	private void markBlacklisted(int messageId)
	{
		AppLog.info(TAG, "Email blacklisted by user");
		ProviderUris.SpamResults.updateStatus(context, Integer.toString(messageId), 4);
		prefs.edit().putInt("stat_blacklisted", prefs.getInt("stat_blacklisted", 0) + 1).apply();
	}  // markBlacklisted(int)


	/**
	 * Applies the spam rules and moves the message to spam if needed.
	 * @param alertValues the alert values.
	 * @param messageId the message id.
	 * @param senderAddress the sender address.
	 * @param spamText the text to be checked.
	 * @param accountId the account id.
	 * @param folder the folder name.
	 * @param origSubject the original subject.
	 * @param msgId the download ID.
	 * @return true if the message is spam.
	 */
	private boolean filterSpam(ContentValues alertValues, int messageId, String senderAddress, String spamText,
			int accountId, String folder, String origSubject, String msgId)
	{
		boolean blockHan = prefs.getBoolean("spam_block_han", false);
		boolean blockCyrillic = prefs.getBoolean("spam_block_cyrillic", false);
		boolean blockArabic = prefs.getBoolean("spam_block_arabic", false);
		boolean blockAttachments = prefs.getBoolean("spam_block_attachments", false);
		boolean isSpam = alertValues.getAsInteger("isSpam") == 1;

		// The rules are tried in order and the first match decides. A user blacklist beats the
		// contact check, and a contact beats the script and attachment rules and the classifier.
		// Senders starting with "testaccount" skip the contact exemption.
		if (isSpam) {
			markBlacklisted(messageId);
			ProviderUris.SpamResults.record(context, Integer.toString(messageId), 1, 1.0, 3);
		}
		else if (ContactLookup.isContact(context, senderAddress) && !senderAddress.startsWith("testaccount")) {
			AppLog.info(TAG, "Not moving to spam: Sender is a contact");
			ProviderUris.SpamResults.record(context, Integer.toString(messageId), 2, 0.0, 4);
		}
		else if (blockHan && SpamFilter.containsCjk(spamText)) {
			moveToSpam(messageId, 1.0, 5);
			isSpam = true;
		}
		else if (blockCyrillic && SpamFilter.containsCyrillic(spamText)) {
			moveToSpam(messageId, 1.0, 7);
			isSpam = true;
		}
		else if (blockArabic && SpamFilter.containsArabic(spamText)) {
			moveToSpam(messageId, 1.0, 8);
			isSpam = true;
		}
		else if (blockAttachments && countAttachments() > 0) {
			moveToSpam(messageId, 1.0, 6);
			isSpam = true;
		}
		else if (!prefs.getBoolean("auto_move_spam", false)) {
			Log.w(TAG, "Auto move SPAM not enabled");
		}
		else if (alertValues.getAsInteger("type") == 1) {
			// The classifier is used only when auto move is enabled and the alert type is 1.
			// spamFilter is created only when SPAM_ENABLED is set, and this method is reached only
			// then.
			spamFilter.refreshIfChanged();
			double threshold = prefs.getInt("spam_confidence", 90) / 100.0;

			try {
				AppLog.info(TAG, "Applying automatic spam filter");
				double probability = spamFilter.classify(spamText);

				// A message counts as spam when the probability reaches the user threshold or
				// 0.995, whichever is lower. The default setting of 90 gives a threshold of 0.9.
				if (!(probability >= threshold) && !(probability >= 0.995)) {
					AppLog.info(TAG, "Email classified as NOT SPAM, probability it is SPAM: " + probability);
					ProviderUris.SpamResults.record(context, Integer.toString(messageId), 2, probability, 2);
				}
				else {
					isSpam = true;
					moveToSpam(messageId, probability, 1);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Every spam outcome, whether blacklisted, rule-matched or classified, also moves the
		// message on the server and bumps the filtered counter.
		if (isSpam) {
			prefs.edit().putInt("stat_spam_filtered", prefs.getInt("stat_spam_filtered", 0) + 1).apply();
			AppLog.info(TAG, "Moving the email to SPAM");
			NotificationUtils.moveMessageToSpam(context, Integer.toString(accountId), folder, origSubject, msgId);
		}

		return isSpam;
	}  // filterSpam(ContentValues, int, String, String, int, String, String, String)


	/**
	 * Builds the text checked by the spam rules.
	 * @param senderAddress the sender address.
	 * @param subject the subject.
	 * @param body the body.
	 * @return the text.
	 */
	private String buildSpamText(String senderAddress, String subject, String body)
	{
		return "From: " + senderAddress + "\nSubject: " + subject + "\n\n" + body;
	}  // buildSpamText(String, String, String)


	/**
	 * Clears the queued repeats.
	 */
	public void clearRepeats()
	{
		repeatList.clear();
		cancelAlarm();
	}  // clearRepeats()


	/**
	 * Handles the repeat alarm.
	 * @param bundle the parcelled info.
	 */
	public void onRepeatAlarm(final Bundle bundle)
	{
		try {
			Log.i(TAG, "repeat list count: " + repeatList.size());

			int notificationId = bundle.getInt("notification_id");
			RepeatInfo repeat = findRepeat(notificationId);

			if (repeat == null) {
				AppLog.error(TAG, "cannot repeat notification -- does not exist: " + notificationId);
				return;
			}

			AppLog.info(TAG, "Repeating notification: " + repeat.messageId);

			// repeatsLeft is checked both before and after the decrement, so an entry that starts
			// at 0 or below is removed without replaying. A repeatCount of -1 becomes
			// Integer.MAX_VALUE in showAlert, which in practice means it repeats until cleared.
			if (repeat.repeatsLeft > 0) {
				replayAlert(repeat);
				repeat.repeatsLeft--;
				// Resetting lastTime restarts this entry's interval from the moment it replayed.
				repeat.lastTime = SystemClock.elapsedRealtime();
			}

			if (repeat.repeatsLeft <= 0) {
				removeRepeat(repeat);
			}
		}
		finally {
			RepeatInfo nextRepeat = nextRepeat();

			if(nextRepeat != null) {
				Bundle b = new Bundle();
				// The alarm carries the messageId under "notification_id"; onRepeatAlarm looks the
				// entry up by that key.
				b.putInt("notification_id", nextRepeat.messageId);
				scheduleAlarm(nextRepeat.nextTime, b);
			}
			else {
				AppLog.warn(TAG, "Warning 01: repeat info null");
			}
		}
	}  // onRepeatAlarm(Bundle)


	/**
	 * Shows an alert for an email.
	 * @param profileName the profile name.
	 * @param alertName the alert name.
	 * @param alertValues the parcalable originally holding the alert.
	 * @param messageId the database message id.
	 * @param messageType the message type.
	 * @param senderName the sender name.
	 * @param senderAddress the sender address.
	 * @param subject the subject.
	 * @param body the body.
	 * @param bodyWithQuotedText the plain text body of the message with all quoted text.
	 * @param accountId the account id.
	 * @param folder the folder name.
	 * @param msgId the download ID.
	 * @param lastId the last download ID.
	 * @param ewsDriver EWS driver object if EWS otherwise null.
	 * @param ignoreRepeat flag ignore repeat.
	 * @param origSubject the original subject used when moving the message to spam.
	 */
	public void showAlert(
			final String profileName, final String alertName, ContentValues alertValues, final int messageId, final int messageType,
			final String senderName, final String senderAddress, String subject, final String body,
			final String bodyWithQuotedText, int accountId, final String folder, final String msgId,
			final String lastId, final EwsDriver ewsDriver, boolean ignoreRepeat, final String origSubject)
	{
		// The isSpam column is read again here because the branch without spam filtering still
		// moves flagged messages without applying any rules.
		boolean isSpam = alertValues.getAsInteger("isSpam") == 1;

		// A replayed repeat was checked when it was first shown.
		if(AppConstants.SPAM_ENABLED && !ignoreRepeat) {
			prefs.edit().putInt("stat_emails_checked", prefs.getInt("stat_emails_checked", 0)+1).apply();
			// Spam checking runs before the enabled, snooze and do-not-disturb checks, so messages
			// are classified and moved even when no alert is shown.
			boolean spamFiltered = filterSpam(alertValues, messageId, senderAddress, buildSpamText(senderAddress, subject, bodyWithQuotedText), accountId, folder, origSubject, msgId);
			if(spamFiltered) {
				AppLog.info(TAG,  "Not showing alert, reason: SPAM");
				return;
			}
		}
		else if (!ignoreRepeat) {
			if(isSpam) {
				AppLog.info(TAG, "Moving the email to SPAM");
				NotificationUtils.moveMessageToSpam(context, Integer.toString(accountId), folder, origSubject, msgId);
			}
		}

		String fullText;

		if (messageType == 0) {
			fullText = subject + "\n\n" + bodyWithQuotedText;
		}
		else {
			fullText = subject;
		}

		boolean alertsEnabled = prefs.getBoolean("alerts_enabled", true);

		if (!alertsEnabled) {
			AppLog.info(TAG, "Alerts disabled");
			return;
		}

		if (SnoozeState.isSnoozed(context)) {
			AppLog.info(TAG, "Alerts snoozed");
			return;
		}

		boolean doNotDisturb = NotificationUtils.isDoNotDisturb(prefs);

		if(doNotDisturb) {
			AppLog.info(TAG, "Do not disturb on");
			return;
		}

		// If the last notification was shown within 2000 ms, this thread blocks for 2 s so the
		// sounds do not overlap. Only notifications shown by this method set lastAlertTime.
		if (isRecentAlert()) {
			waitForSilence();
		}

		NotificationUtils.reopenMainDialog(context);

		String vibrateId = alertValues.getAsString("vibrateId");
		ContentValues vibrationValues = ProviderUris.VibrationStore.getVibration(context, vibrateId);
		String accessoryVibrateId = alertValues.getAsString("accessoryVibrateId");
		boolean accessoryIsVibrate = alertValues.getAsInteger("accessoryIsVibrate") == 1;
		ContentValues accessoryVibrationValues = ProviderUris.VibrationStore.getVibration(context, accessoryVibrateId);
		boolean overrideNotifications = alertValues.getAsInteger("overrideNotifications") == 1;
		boolean masterConnected = prefs.getBoolean("master_switch", false);

		// A master switch that is no longer entitled is turned off and saved, so from then on the
		// normal phone notifications resume.
		if (masterConnected) {
			Entitlements entitlements = new Entitlements(context);

			if (!entitlements.isEntitled(2)) {
				AppLog.info(TAG, "Master switch enabled: AP02");

				masterConnected = false;
				prefs.edit().putBoolean("master_switch", masterConnected).apply();
			}
			else {
				AppLog.info(TAG, "Master switch: Watch only: No status bar notifications");
			}
		}

		String vibratePattern = vibrationValues.getAsString("pattern");
		String accessoryVibratePattern = accessoryVibrationValues.getAsString("pattern");
		String soundFile;
		int soundType = alertValues.getAsInteger("soundType");
		boolean hasSound = shouldAttachSound(soundType);
		boolean enableRepeat = AppConstants.FEATURE_FLAG;
		int repeatInterval;
		int repeatCount;

		// Without an attached sound, sound, vibration and speech go through the SoundVibrateManager.
		// With one, the status bar notification plays it instead.
		if (!masterConnected) {
			if (!hasSound) {
				String text = buildTtsText(alertValues, senderName, subject, body);
				soundVibrateManager.scheduleAlert(alertValues, vibrationValues, text);
			}
		}

		boolean enableWearableApp = prefs.getBoolean("enable_watch_app", false);
		boolean overrideSystemTray = alertValues.getAsInteger("showSystemTray") == 1;
		int vibrateOnSound = alertValues.getAsInteger("vibrateOnSound");

		// 설정에 따라 알림을 띄운다.
		boolean showNotification = NotificationUtils.shouldShowSystemTray(context, overrideNotifications, overrideSystemTray);

		if (showNotification && !masterConnected) {
			EmailNotifier.EmailNotifierBuilder builder = new EmailNotifier.EmailNotifierBuilder()
					.context(context)
					.messageId(messageId)
					.messageType(messageType)
					.senderName(senderName)
					.subject(subject)
					.text(bodyWithQuotedText)
					.vibratePattern(vibratePattern)
					.vibrateOnSound(vibrateOnSound);

			if (enableWearableApp) {
				builder.wearable(true);
			}

			reset();

			if (hasSound) {
				soundFile = alertValues.getAsString("soundFile");
				builder.soundFile(soundFile);
				builder.soundType(alertValues.getAsInteger("soundType"));
				builder.vibratePattern(vibratePattern);
			}

			// With the wearable app enabled, the phone notification is built but not shown; the
			// wearable notification is posted later in the accessory branch, and only when long
			// emails are not split.
			if (!enableWearableApp) {
				builder.build().show();
			}

			lastAlertTime = SystemClock.elapsedRealtime();
		}
		else {
			if (hasSound) {
				AppLog.warn(TAG, "Not playing sound: Attach to notification is turned on, but notification is disabled");
			}
		}

		boolean overridePopUp = alertValues.getAsInteger("showPopup") == 1;

		if (NotificationUtils.shouldShowPopup(context, overrideNotifications, overridePopUp) && !masterConnected) {
			NotificationUtils.showPopupNotification(context, messageId, senderName, senderAddress, subject, body, accountId, lastId, messageType);
		}

		boolean splitLongEmails = prefs.getBoolean("split_long_emails", false);
		int vibrate = prefs.getInt("vibrate", 500);
		int pause = prefs.getInt("pause", 500);
		int cycles = prefs.getInt("cycles", 3);
		boolean overrideAccessories = alertValues.getAsInteger("showAccessory") == 1;

		if (NotificationUtils.shouldShowAccessory(context, overrideNotifications, overrideAccessories)) {
			int currentAccessory = prefs.getInt("current_accessory", -1);

			if (currentAccessory != 3) {
				NotificationBuilder.resetAccessory(context, -1);
			}

			// applyDelay sleeps on the calling thread for the configured "delay" in ms before any
			// accessory message is sent.
			applyDelay();

			if (splitLongEmails) {
				TextSplitter splitter = new TextSplitter(context);
				// fullText is sent in chunks to each accessory channel, and then the body is split
				// and sent on its own. TextSplitter decides the chunk sizes.
				for (String sBody : splitter.split(fullText)) {
					NotificationBuilder.sendTextAlert(context, senderName, sBody);
					NotificationBuilder.sendMessageAlert(context, Integer.toString(messageId), Integer.toString(accountId), senderName, sBody, folder, msgId, senderAddress, subject);
					NotificationBuilder.sendCompactAlert(context, senderName, sBody);
					NotificationBuilder.sendVibrationAlert(context, senderName, sBody, vibrate, pause, cycles);
					NotificationBuilder.sendExtendedAlert(context, senderName, sBody);
				}

				for (String sBody : splitter.split(bodyWithQuotedText)) {
					NotificationBuilder.sendBodyAlert(context, Integer.toString(messageId), senderName, subject, sBody);
				}
			}
			else {
				NotificationBuilder.sendTextAlert(context, senderName, fullText);
				NotificationBuilder.sendMessageAlert(context, Integer.toString(messageId), Integer.toString(accountId), senderName, fullText, folder, msgId, senderAddress, subject);
				NotificationBuilder.sendCompactAlert(context, senderName, fullText);
				// The vibration alert repeats the subject, because for type 0 fullText already
				// starts with it.
				NotificationBuilder.sendVibrationAlert(context, senderName, subject + "\n\n" + fullText, vibrate, pause, cycles);
				NotificationBuilder.sendExtendedAlert(context, senderName, fullText);
				NotificationBuilder.sendBodyAlert(context, Integer.toString(messageId), senderName, subject, bodyWithQuotedText);

				NotificationIdGenerator idGenerator = new NotificationIdGenerator(context);
				int notificationId = idGenerator.nextId();

				if (enableWearableApp) {
					String ticker = String.format(context.getString(AppResources.string.email_notification_ticker_text), senderName);
					String wearableVibratePattern = accessoryIsVibrate ? accessoryVibratePattern : "";
					NotificationBuilder.showWearableNotification(context, notificationId, messageId, ticker, senderName, fullText, wearableVibratePattern);
				}

			}

			NotificationBuilder.finishAlert(context, messageId);
		}

		boolean isEmailToSms = prefs.getBoolean("is_ets", false);

		if (isEmailToSms) {
			try {
				Address from = new InternetAddress(senderAddress);
				Address[] senders = new Address[] { from };
				sendSmsCopy(context, senders, subject, body);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// enableRepeat is overwritten from the alert row here, so the earlier feature flag value
		// has no effect on this decision.
		enableRepeat = alertValues.getAsInteger("repeat") == 1;

		if (enableRepeat && !ignoreRepeat) {
			repeatCount = alertValues.getAsInteger("repeatCount");
			repeatCount = (repeatCount == -1) ? Integer.MAX_VALUE  : repeatCount;
			repeatInterval = alertValues.getAsInteger("repeatInterval");
			int rowId = alertValues.getAsInteger("_id");

			// A repeatInterval of -1 disables repeats even when repeat is on. The interval is used
			// as milliseconds by nextRepeat.
			if (repeatInterval != -1) {
				scheduleRepeat(rowId, messageId, lastId, repeatCount, repeatInterval);
			}
		}

		if (!ignoreRepeat) {
			int autoRespond = alertValues.getAsInteger("auto_respond");
			String autoResponseBody = alertValues.getAsString("auto_response");

			if (autoRespond == 1 && !TextUtils.isEmpty(autoResponseBody)) {
				String alertId = alertValues.getAsString("_id");

				if (messageType == 0) {
					// At most one auto reply per alert and subject every 24 hours. The check runs
					// on the subject before "Re: " is added, and the record is stored with "Re: ",
					// which a LIKE pattern that wraps the subject in % still matches.
					if (canAutoRespond(alertId, subject)) {
						String replySubject = "Re: " + subject;
						AppLog.info(TAG, "Auto Responding");
						if (autoRespond(alertName, accountId, senderAddress, replySubject, autoResponseBody, -1, ewsDriver)) {
							recordAutoResponse(alertId, replySubject);
							AppLog.info(TAG, "Auto response: Sent");
						}
						else {
							AppLog.info(TAG, "Auto response: failed");
						}
					}
					else {
						AppLog.info(TAG, "Previous auto response sent: Not sending");
					}
				}
				else {
					// we need the actual text and not the html, so use jsoup
					// to strip any possible formatting out.
					autoResponseBody = Jsoup.parse(autoResponseBody).text();
					NotificationUtils.sendSms(context, senderAddress, autoResponseBody);
				}
			}
		}

		if (AppConstants.SMS_FORWARD_ENABLED) {
			SmsForwarder forwarder = new SmsForwarder(context);
			String prefix = prefs.getString("prefix", "ets") + ":";

			// The subject is lowercased before matching, so the stored prefix only matches when it
			// is lowercase. The default gives "ets:".
			if (!TextUtils.isEmpty(subject) && subject.toLowerCase().contains(prefix)) {
				forwarder.forward(subject, bodyWithQuotedText);
			}
			else {
				AppLog.info(TAG, "Cannot find 'ets:' in the subject -- ignoring");
			}
		}

		int overrideSilent = alertValues.getAsInteger("overrideSilent");
		boolean isIncognito = prefs.getBoolean("icognito", false);

		if (!isIncognito) {
			NotificationUtils.logHistory(context, profileName, alertName, senderName, subject,
					soundType, overrideSilent, messageId);
		}
		else {
			AppLog.info(TAG, "Incognito: No history update");
		}

		// These two keys are written in separate edits; a reader may briefly see the new id with
		// the old type.
		prefs.edit().putInt("curr_notification_info_id", messageId).apply();
		prefs.edit().putInt("curr_notification_message_type", messageType).apply();
	}  // showAlert(String, String, ContentValues, int, int, String, String, String,
	   // String, String, int, String, String, String, EwsDriver, boolean, String)


	/**
	 * Checks to see if an attach sound request exists.
	 * @param soundType the sound type.
	 * @return true if there is an attach sound request.
	 */
	private boolean shouldAttachSound(final int soundType)
	{
		boolean result = false;

		if (prefs.getBoolean("attach_sound", false)) {
			AppLog.debug(TAG, "Attach sound request");

			if (soundType == 8) {
				AppLog.debug(TAG, "Sound type: Asset");
				result = true;
			}
			else if (soundType == 64) {
				AppLog.debug(TAG, "Sound type: URI");
				result = true;
			}
			else if (soundType == 16) {
				AppLog.debug(TAG, "Sound type: File");
				result = true;
			}
		}

		return result;
	}  // shouldAttachSound(int)


	/**
	 * Schedules a notification repeat.
	 * @param rowId the database row id.
	 * @param messageId the notification message id.
	 * @param text the repeat text.
	 * @param repeatCount the number of times repeated.
	 * @param repeatInterval the repeat interval.
	 */
	private void scheduleRepeat(int rowId, int messageId, String text, int repeatCount,
			int repeatInterval)
	{
		RepeatInfo repeatInfo = new RepeatInfo();
		repeatInfo.messageId = messageId;
		repeatInfo.rowId = rowId;
		repeatInfo.repeatsLeft = repeatCount;
		repeatInfo.intervalMs = repeatInterval;
		repeatInfo.repeatText = text;
		repeatInfo.lastTime = SystemClock.elapsedRealtime();

		queueRepeat(repeatInfo);
	}


	/**
	 * Records an auto response.
	 * @param alertId the alert identifier.
	 * @param subject the subject.
	 */
	private void recordAutoResponse(String alertId, String subject)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();

		values.put("alert_id", alertId);
		values.put("subject", subject);
		values.put("response_date", System.currentTimeMillis());

		Uri result = resolver.insert(ProviderUris.RESPONSES_URI, values);
		if (result == null) {
			Log.e(TAG, "insert failed" + values.toString());
		}
	}  // recordAutoResponse(String, String)


	/**
	 * Gets the text to be spoken by the text to speech engine.
	 * @param alertValues the alert values.
	 * @param sender the sender name.
	 * @param subject the subject.
	 * @param body the body of the message.
	 * @return the text to be spoken. It should not be null.
	 */
	private String buildTtsText(final ContentValues alertValues,
								final String sender, final String subject, String body)
	{
		StringBuilder builder = new StringBuilder();
		String text = alertValues.getAsString("ttsBefore");

		if (!TextUtils.isEmpty(text)) {
			builder.append(text);
		}

		boolean ttsReadSender = true;

		if (alertValues.containsKey("ttsReadSender")) {
			try {
				ttsReadSender = alertValues.getAsInteger("ttsReadSender") == 1;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (ttsReadSender) {
			text = alertValues.getAsString("ttsPreSender");

			if (!TextUtils.isEmpty(text)) {
				builder.append("\n");
				builder.append(text);
			}

			builder.append("\n");
			builder.append(sender);
		}

		boolean ttsReadSubject = true;

		if (alertValues.containsKey("ttsReadSubject")) {
			try {
				ttsReadSubject = alertValues.getAsInteger("ttsReadSubject") == 1;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (ttsReadSubject) {
			text = alertValues.getAsString("ttsPreSubjecct");

			if (!TextUtils.isEmpty(text)) {
				builder.append("\n");
				builder.append(text);
			}

			builder.append("\n");
			builder.append(subject);
		}

		// Sender and subject are read aloud unless they are turned off, but the body is read only
		// when it is turned on.
		boolean ttsReadBody = false;

		if (alertValues.containsKey("ttsReadBody")) {
			try {
				ttsReadBody = alertValues.getAsInteger("ttsReadBody") == 1;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (ttsReadBody) {
			text = alertValues.getAsString("ttsPreBody");

			if (!TextUtils.isEmpty(text)) {
				builder.append("\n");
				builder.append(text);
			}

			builder.append("\n");

			boolean maxN = false;

			if (alertValues.containsKey("ttsBodyN")) {
				// user wants the seek bar setting to do something...
				try {
					int n = alertValues.getAsInteger("ttsBodyN");
					if (n != -1) {
						maxN = true;
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (body != null) {
				if (maxN) {
					body = body.substring(0, body.length() <= 256
							? body.length() : 256);
				}

				builder.append(body);
			}
		}

		text = alertValues.getAsString("ttsAfter");

		if (!TextUtils.isEmpty(text)) {
			builder.append("\n");
			builder.append(text);
		}

		return builder.toString();
	}  // buildTtsText(ContentValues, String, String, String)


	/**
	 * Gets the message values.
	 * @param messageId the message id.
	 * @return the message values. It returns null if the message cannot be found.
	 */
	private ContentValues getMessageValues(int messageId)
	{
		ContentValues values = null;
		Cursor c = null;

		try {
			String whereClause = "_id=?";
			String [] whreArgs = new String[] { Integer.toString(messageId) };
			c = context.getContentResolver().query(ProviderUris.MESSAGES_URI, null, whereClause, whreArgs, null);

			if (c != null) {
				if(c.moveToFirst()) {
					values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, values);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return values;
	}  // getMessageValues(int)


	/**
	 * Determines if there is a recent alert.
	 * @return true if there is a recent alert.
	 */
	private boolean isRecentAlert()
	{
		long now = SystemClock.elapsedRealtime();
		// Times come from elapsedRealtime, which keeps counting during deep sleep and does not
		// change with the wall clock.
		return now - lastAlertTime <= 2000;
	}  // isRecentAlert()


	/**
	 * Gives silence a chance.
	 */
	private void waitForSilence()
	{
		try {
			Thread.sleep(2000);
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}  // waitForSilence()


	/**
	 * Queue's a notification
	 * @param repeatInfo the notification information.
	 */
	private void queueRepeat(final RepeatInfo repeatInfo)
	{
		// There is at most one entry per messageId; a new alert for the same message replaces the
		// old entry and restarts its countdown.
		repeatInfo.lastTime = SystemClock.elapsedRealtime();
		RepeatInfo repeat = findRepeat(repeatInfo.messageId);

		if (repeat != null) {
			repeatList.remove(repeat);
		}

		repeatList.add(repeatInfo);
		RepeatInfo nextRepeat = nextRepeat();

		if (nextRepeat != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("notification_id", nextRepeat.messageId);
			scheduleAlarm(nextRepeat.nextTime, bundle);
		}
		else {
			AppLog.warn(TAG, "Warning 01: repeat info null");
		}
	}  // queueRepeat(RepeatInfo)


	/**
	 * @return true if there is a pending repeat notification.
	 */
	public boolean hasPendingRepeat()
	{
		boolean result = false;

		try {
			result = hasRepeatEntries();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}  // hasPendingRepeat()


	/**
	 * Has repeat entries.
	 * @return true if there are repeat entries.
	 */
	public boolean hasRepeatEntries()
	{
		return repeatList.size() > 0;
	}  // hasRepeatEntries()


	/**
	 * Sets the message.
	 * @param message the message.
	 */
	public void setMessage(final Message message)
	{
		this.message = message;
	}  // setMessage(Message)



	/**
	 * Gets the pending repeat notification.
	 * @return the first repeat notification. It returns null if there is none.
	 */
	private RepeatInfo nextRepeat()
	{
		RepeatInfo bestRepeatInfo = null;
		long bestTimeLeft = Long.MAX_VALUE;

		if (repeatList == null || repeatList.size() == 0) {
			Log.w(TAG, "nextNotification(): no repeat Notifications");
			return null;
		}

		// The entry with the smallest time left (interval minus time since lastTime) wins, so the
		// single shared alarm always targets the earliest due repeat.
		for (RepeatInfo repeatInfo : repeatList) {
			long now = SystemClock.elapsedRealtime();
			long elapsed = now - repeatInfo.lastTime;
			long timeLeft = repeatInfo.intervalMs - elapsed;

			if (timeLeft < bestTimeLeft) {
				bestTimeLeft = timeLeft;
				bestRepeatInfo = repeatInfo;
			}
		}

		// A negative time left means the best repeat is overdue. Overdue by 12 minutes or more, it
		// keeps its old nextTime and is only logged; it is still returned, so the caller schedules
		// it again.
		if (bestTimeLeft <= 0) {
			bestTimeLeft = Math.abs(bestTimeLeft);

			if (bestTimeLeft >= 12 * DateUtils.MINUTE_IN_MILLIS) {
				AppLog.warn(TAG, bestRepeatInfo.messageId + " discarding too old");
			}
			else {
				// An overdue repeat less than 12 minutes late fires at once: nextTime is set to
				// now instead of a time in the past.
				bestRepeatInfo.nextTime = SystemClock.elapsedRealtime();
			}
		}
		else {
			if (bestRepeatInfo != null) {
				// nextTime is an elapsedRealtime value, matching the ELAPSED_REALTIME_WAKEUP alarm
				// type used in scheduleAlarm. For example, with intervalMs 60000 and 45000 ms
				// elapsed, the alarm is set 15000 ms from now.
				bestRepeatInfo.nextTime = SystemClock.elapsedRealtime() + bestTimeLeft;
			}
		}

		return bestRepeatInfo;
	}  // nextRepeat()


	/**
	 * Replays the alert text.
	 * @param repeatInfo the repeat notification.
	 */
	private void replayAlert(RepeatInfo repeatInfo)
	{
		ContentValues alertValues = new ContentValues();
		String whereClause = "_id=?";
		String [] whreArgs = new String[] { Integer.toString(repeatInfo.rowId) };
		Cursor c = context.getContentResolver().query(ProviderUris.ALERTS_URI, null, whereClause, whreArgs, null);

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					DatabaseUtils.cursorRowToContentValues(c, alertValues);
					// Replays pass ignoreRepeat true. This stops them from queueing further
					// repeats or sending auto responses, so each one only consumes repeatsLeft.
					notifyForRecord("", alertValues, repeatInfo.messageId, repeatInfo.repeatText, true);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}  // replayAlert(RepeatInfo)


	/**
	 * Removes the repeat.
	 * @param repeatInfo the repeat info.
	 */
	private void removeRepeat(RepeatInfo repeatInfo)
	{
		repeatList.remove(repeatInfo);
	}  // removeRepeat(RepeatInfo)


	/**
	 * Finds the repeat.
	 * @param messageId the repeat notificaiton's message id.
	 * @return the repeat info. It returns null if it cannot be found.
	 */
	private RepeatInfo findRepeat(int messageId)
	{
		RepeatInfo result = null;

		for (RepeatInfo repeat : repeatList) {
			if (repeat.messageId == messageId) {
				result = repeat;
				break;
			}
		}

		return result;
	}  // findRepeat(int)


	/**
	 * Schedules an alarm.
	 * @param timeInMillis the alarm time in milliseconds.
	 * @param bundle the parcelled notification id.
	 */
	private void scheduleAlarm(long timeInMillis, Bundle bundle)
	{
		Intent alarmIntent = new Intent(context, MailAppServiceStarter.class);
		alarmIntent.putExtras(bundle);
		alarmIntent.setAction(AppConstants.ALARM_ACTION);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if (alarmManager != null) {
			// Request code 0 and FLAG_UPDATE_CURRENT make every repeat share one PendingIntent, so
			// each call replaces the previous alarm and its extras. Only one repeat is ever
			// pending with AlarmManager.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeInMillis, alarmPendingIntent);
		}
	}  // scheduleAlarm(long, Bundle)


	/**
	 * Cancels the alarm.
	 */
	private void cancelAlarm()
	{
		Intent alarmIntent = new Intent(context, MailAppServiceStarter.class);
		alarmIntent.setAction(AppConstants.ALARM_ACTION);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if (alarmManager != null) {
			// The matching intent is built without extras; PendingIntent matching ignores extras,
			// so this cancels the alarm set by scheduleAlarm.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(alarmPendingIntent);
		}
	}  // cancelAlarm()


	/**
	 * Waits for the user configured delay before alerting accessories.
	 */
	private void applyDelay()
	{
		long delay = prefs.getInt("delay", 0);

		if (delay > 0) {
			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}  // applyDelay()


	/**
	 * Sends the auto response.
	 * @param alertName the alert name.
	 * @param accountId the account id.
	 * @param to the recipient address.
	 * @param subject the subject.
	 * @param body the response body.
	 * @param messageId the message id used for the history.
	 * @param ewsDriver EWS driver object if EWS otherwise null.
	 * @return true if the response was sent.
	 */
	private boolean autoRespond(String alertName, int accountId, String to, String subject, String body, int messageId,
			EwsDriver ewsDriver)
	{
		boolean result = true;

		// On the EWS path the result is always true, because the send result is not checked. The
		// history entry gets the messageId passed in, and showAlert passes -1 here.
		if (ewsDriver != null) {
			NotificationUtils.sendEwsMessage(ewsDriver, to, subject, body);
			int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
			String profileName = ProviderUris.ProfileStore.getProfileName(context, Integer.toString(profileId));
			NotificationUtils.logHistory(context, profileName, alertName, to, subject, 128, 0, messageId);
		}
		else {
			ContentResolver resolver = context.getContentResolver();
			String whereClause = "_id=?";
			String [] whreArgs = new String[] { Integer.toString(accountId) };

			try (Cursor cursor = resolver.query(ProviderUris.ACCOUNTS_URI, null, whereClause, whreArgs, null)) {
				if (cursor == null || !cursor.moveToFirst()) {
					result = false;
				}
				else {
					String host = cursor.getString(cursor.getColumnIndex("smtp_host"));
					String port = cursor.getString(cursor.getColumnIndex("smtp_port"));
					boolean useTls = cursor.getInt(cursor.getColumnIndex("use_tls")) == 1;
					String userName = CredentialCipher.decrypt(context.getApplicationContext(), "YOUR_CIPHER_KEY",
							cursor.getString(cursor.getColumnIndex("userName")));
					String password = cursor.getString(cursor.getColumnIndex("password"));

					// An empty password is kept as it is and not decrypted.
					if (!TextUtils.isEmpty(password)) {
						password = CredentialCipher.decrypt(context.getApplicationContext(), "YOUR_CIPHER_KEY", password);
					}

					String from = CredentialCipher.decrypt(context.getApplicationContext(), "YOUR_CIPHER_KEY",
							cursor.getString(cursor.getColumnIndex("emailAddress")));

					try {
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						NotificationUtils.sendEmail(context, type, host, port, useTls, userName, password, from, to, subject, body);

						// A failure while writing history does not make the reply count as failed,
						// because the email has already been sent.
						try {
							int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
							String profileName = ProviderUris.ProfileStore.getProfileName(context, Integer.toString(profileId));
							NotificationUtils.logHistory(context, profileName, alertName, to, subject, 128, 0, -1);
						}
						catch (Exception ex) {
							ex.printStackTrace();
							AppLog.error(TAG, "Cannot auto respond: " + ex.getMessage());
						}
					}
					catch (Exception ex) {
						result = false;
						ex.printStackTrace();
						AppLog.error(TAG, "Cannot auto respond: " + ex.getMessage());
					}
				}
			}
			catch (Exception ex) {
				result = false;
				ex.printStackTrace();
			}
		}

		return result;
	}  // autoRespond(String, int, String, String, String, int, EwsDriver)


	/**
	 * Checks that no auto response for the alert and subject was sent within the last day.
	 * @param alertId the alert identifier.
	 * @param subject the subject.
	 * @return true if an auto response may be sent.
	 */
	private boolean canAutoRespond(String alertId, String subject)
	{
		boolean result = true;
		ContentResolver resolver = context.getContentResolver();
		String whereClause = "alert_id=? AND subject LIKE ?";
		// The subject is used as a LIKE pattern, so any % or _ inside it acts as a wildcard.
		String [] whreArgs = new String[] { alertId, "%" + subject + "%" };
		Cursor cursor = resolver.query(ProviderUris.RESPONSES_URI, null, whereClause, whreArgs, "response_date DESC");

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					long responseDate = cursor.getLong(cursor.getColumnIndex("response_date"));

					// 86400000 ms is 24 hours. Only the newest matching row is compared.
					if (System.currentTimeMillis() - responseDate <= DateUtils.DAY_IN_MILLIS) {
						result = false;
					}
				}
			}
			finally {
				cursor.close();
			}
		}

		return result;
	}  // canAutoRespond(String, String)


	/**
	 * Reset run time values. Currently does nothing.
	 */
	private void reset()
	{
	}


	/**
	 * Gets the singleton instance.
	 * @param context the context.
	 * @return the singleton instance.
	 */
	public synchronized static AlertHandler getInstance(final Context context)
	{
		AlertHandler result = null;

		if (instance != null) {
			result = instance;
		}

		if (result == null) {
			result = new AlertHandler(context);
			instance = result;
		}

		return result;
	}  // getInstance(Context)


	/**
	 * Stores a copy of the received email in the SMS database.
	 *
	 * @param context the context.
	 * @param senderAddresses the sender addresses.
	 * @param emailSubject the email subject.
	 * @param emailBody the email body.
	 */
	private static void sendSmsCopy(Context context, Address[] senderAddresses,
			String emailSubject, String emailBody)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (TextUtils.isEmpty(emailBody)) {
			AppLog.info(TAG, "message body empty");
			emailBody = "";
		}

		int prefToSMSBodyN = prefs.getInt("ets_body_n", -1);

		if(prefToSMSBodyN != -1) {
			// "ets_body_n" caps the body length, with -1 meaning no limit. For example, a limit of
			// 100 on a 250-character body keeps 100 characters and adds "...".
			int bodyLength = emailBody.length();
			emailBody = emailBody.substring(0, prefToSMSBodyN > bodyLength ? bodyLength : prefToSMSBodyN );
			if(emailBody.length() < bodyLength) {
				emailBody = emailBody + "...";
			}
		}

		String smsBody = !TextUtils.isEmpty(emailBody) ?
				"Subject: " + emailSubject + "\n\n" + emailBody : "Subject: " + emailSubject;

		String contactName = lookupSenderContact(context, senderAddresses);

		Uri uri = Uri.parse("content://sms");
		ContentValues values = new ContentValues();
		values.put("address",
				TextUtils.isEmpty(contactName)
						? ((InternetAddress)senderAddresses[0]).getAddress() : contactName);
		values.put("date", System.currentTimeMillis());
		values.put("read", 1);
		values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
		values.put("body", smsBody);

		ContentResolver resolver = context.getContentResolver();
		Uri inserted = resolver.insert(uri, values);

		// The insert into the SMS store returns null when this app is not the default SMS app, so
		// the copy is only logged and dropped.
		if(inserted == null) {
			AppLog.info(TAG, "Received email, but inserting into SMS DB failed: Is emailToSMS the default app?");
		}
	}  // sendSmsCopy (Context, Address[], String, String)


	/**
	 * Lookup 발신자의 연락 정보.
	 *
	 * @param context 연락자의 컨텍스트.
	 * @param emailSender 이메일 발신자.
	 * @return 연락처 이릉을 반환한다. 실패시 빈 스트링을 반환한다.
	 */
	private static String lookupSenderContact(final Context context, final Address[] emailSender)
	{
		String result = "";
		Cursor cursor;

		try {
			String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?";
			String[] selectionArgs = new String[] { "1" };
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, null);

			try {
				result = ContactLookup.getContactName(context, cursor,
						ContactLookup.findMatchingPosition(context, emailSender, cursor));
			}
			finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}  // lookupSenderContact(Context, Address[])


	/**
	 * 첨부 파일 수를 반환 합니다.
	 *
	 * @return 발견된 첨부 파일 수.
	 */
	@SuppressWarnings("all")
	private int countAttachments()
	{
		int result = 0;

		try {
			Object content = message == null ? null : message.getContent();

			if (content instanceof Multipart) {
				Multipart multipart = (Multipart)content;
				int partCount = multipart.getCount();

				for (int i=0; i<partCount; i++) {
					MimeBodyPart part = (MimeBodyPart)multipart.getBodyPart(i);
					String disposition = part.getDisposition();

					if("attachment".equalsIgnoreCase(disposition)) {
						result++;
					}
				}
			}
		}
		catch (IOException | MessagingException ex) {
			ex.printStackTrace();
		}

		return result;
	}  // countAttachments()


	/**
	 * Shows the notifications for the most recent messages.
	 * @param context the context.
	 * @param maxMessages the maximum number
	 */
	public static void showRecentNotifications(Context context, int maxMessages)
	{
		// The query and the per-row sleeps run on a new thread so the caller is not blocked, even
		// for a large maxMessages.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = resolver.query(ProviderUris.MESSAGES_URI, null, null,
						null, "_id ASC");

				if(cursor == null) {
					return;
				}

				try {
					// Keep only the last maxMessages rows: with 10 rows and maxMessages 3,
					// targetPosition is 10 - 3 - 1 = 6, so moveToNext visits rows 7, 8 and 9. When
					// maxMessages is at least the row count, the value is clamped to -1 so
					// iteration starts at the first row.
					int targetPosition = cursor.getCount() - maxMessages - 1;
					targetPosition = targetPosition < -1 ? -1 : targetPosition;

					// Positioning one row before the first wanted row lets the while loop below
					// advance onto it; moving to -1 is the before-first position.
					cursor.moveToPosition(targetPosition);
					while (cursor.moveToNext()) {
						ContentValues values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cursor, values);
						showNotificationFor(context, values);

						try {
							// The 200 ms pause spaces out the wearable notifications so they are
							// not posted in a single burst; an interrupt only skips the pause for
							// that row.
							Thread.sleep(200);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
	}  // showRecentNotifications(Context, int)


	private static void showNotificationFor(Context context, ContentValues values)
	{
		String alertSender = values.getAsString("senderName");// senderName
		String alertSubject = values.getAsString("data4");  // subject

		try {
			alertSubject = CredentialCipher.decrypt(
					context.getApplicationContext(), "YOUR_CIPHER_KEY",
					alertSubject);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		int messageType = values.getAsInteger("type");
		String alertBody = values.getAsString("accessoryBody");

		try {
			alertBody = CredentialCipher.decrypt(
					context.getApplicationContext(), "YOUR_CIPHER_KEY",
					alertBody);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		String text = messageType == 0 ? alertSubject + "\n\n" + alertBody : alertSubject;
		int id = values.getAsInteger("_id");
		NotificationIdGenerator idGenerator = new NotificationIdGenerator(context);
		NotificationBuilder.showWearableNotification(
				context, idGenerator.nextId(), id, alertSender, alertSender, text, "");
	}  // showNotificationFor(Context, ContentValues)
}
