package com.pelvofen.mailapplib.toq;

import android.content.Context;
import android.content.IntentFilter;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppResources;
import com.pelvofen.mailapplib.log.AppLog;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.NotificationTextCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.SimpleTextCard;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.DeckOfCardsManager;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCards;
import com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote.RemoteDeckOfCardsException;

/**
 * The app's deck on the Toq watch: each alert is shown as a notification on the watch and kept as
 * a card of the deck until the alerts are cleared. Calls the watch refuses are logged.
 */
public class AccessoryManager {
    private static final String TAG = AccessoryManager.class.getName();

    private static AccessoryManager instance;
    private final Context context;
    private final DeckOfCardsManager deckManager;
    /**
     * Each alert card in the deck is kept here. The deck is always sent from this list, so the
     * watch shows exactly what it holds.
     */
    private ListCard alertCards = new ListCard();
    private ToqReceiver receiver;

    private AccessoryManager(Context context) {
        // The application context is kept because the singleton outlives whatever context first
        // created it.
        this.context = context.getApplicationContext();
        deckManager = DeckOfCardsManager.getInstance(this.context);
    }

    public static synchronized AccessoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessoryManager(context);
        }
        return instance;
    }

    /**
     * True when the app's deck is on the watch; without a connection this can't be known.
     */
    public boolean isInstalled() {
        try {
            // isInstalled is only asked while connected, since the && stops at a false
            // isConnected.
            return deckManager.isConnected() && deckManager.isInstalled();
        } catch (RemoteDeckOfCardsException e) {
            AppLog.warn(TAG, "Toq: " + e.getMessage());
            return false;
        }
    }

    public void install(Context context) {
        try {
            deckManager.installDeckOfCards(new RemoteDeckOfCards(context, alertCards));
        } catch (RemoteDeckOfCardsException e) {
            AppLog.warn(TAG, "Toq: install: " + e.getMessage());
        }
    }

    /**
     * Connects to the watch and puts the deck on it if it is not there yet.
     */
    public void start() {
        // The watch's connect and disconnect broadcasts are logged while the Toq is in use.
        if (receiver == null) {
            receiver = new ToqReceiver();
            IntentFilter filter = new IntentFilter("com.qualcomm.toq.smartwatch.connected");
            filter.addAction("com.qualcomm.toq.smartwatch.disconnected");
            context.registerReceiver(receiver, filter);
        }
        try {
            if (!deckManager.isConnected()) {
                deckManager.connect();
            }
        } catch (RemoteDeckOfCardsException e) {
            AppLog.warn(TAG, "Toq: connect: " + e.getMessage());
            // If connecting fails, no install is tried.
            return;
        }
        if (!isInstalled()) {
            install(context);
        }
    }

    /**
     * Removes the alert cards from the deck on the watch.
     */
    public void clearAlerts() {
        // A new list rather than a cleared one. Card ids built from its size start again at
        // "alert0".
        alertCards = new ListCard();
        updateDeck();
    }

    public boolean isRunning() {
        return deckManager.isConnected();
    }

    /**
     * Shows a test alert, so the user sees that alerts reach the watch.
     */
    public void sendAlert(Context context) {
        addAlert(AppConstants.APP_NAME, context.getString(AppResources.string.toq_test_alert));
        // addAlert only changes the local list, so the deck must be sent for the card to reach the
        // watch.
        updateDeck();
    }

    /**
     * Shows an alert on the watch and adds its card to the deck; updateDeck sends the deck.
     */
    public void addAlert(String title, String text) {
        // Null text gives a card with no lines. split drops trailing empty lines.
        String[] lines = text != null ? text.split("\n") : new String[0];
        NotificationTextCard notification = new NotificationTextCard(System.currentTimeMillis(), title, lines);
        notification.setVibeAlert(true);
        // The id comes from the list size, so the third card is "alert2". Ids stay unique while
        // cards are only added.
        SimpleTextCard card = new SimpleTextCard("alert" + alertCards.size());
        card.setHeaderText(AppConstants.APP_NAME);
        card.setTitleText(title);
        card.setMessageText(lines);
        alertCards.add(card);
        // The card is added before sending, so it stays in the deck even if the notification
        // fails.
        try {
            deckManager.sendNotification(notification);
        } catch (RemoteDeckOfCardsException e) {
            AppLog.warn(TAG, "Toq: alert: " + e.getMessage());
        }
    }

    public void updateDeck() {
        try {
            deckManager.updateDeckOfCards(new RemoteDeckOfCards(context, alertCards));
        } catch (RemoteDeckOfCardsException e) {
            AppLog.warn(TAG, "Toq: update: " + e.getMessage());
        }
    }
}
