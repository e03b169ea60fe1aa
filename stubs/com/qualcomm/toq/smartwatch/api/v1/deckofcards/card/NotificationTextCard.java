// Stand-in for the Qualcomm Toq SDK's NotificationTextCard (not served): a notification the watch
// shows at once, with a title and lines of text.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

public class NotificationTextCard {

    private final long timeMillis;
    private final String titleText;
    private final String[] messageText;
    private boolean vibeAlert;

    public NotificationTextCard(long timeMillis, String titleText, String[] messageText) {
        this.timeMillis = timeMillis;
        this.titleText = titleText;
        this.messageText = messageText;
    }

    public void setVibeAlert(boolean vibeAlert) {
        this.vibeAlert = vibeAlert;
    }
}
