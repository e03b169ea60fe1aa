// Stand-in for the Qualcomm Toq SDK's SimpleTextCard (not served): one card of a deck, a header,
// a title and lines of text.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

public class SimpleTextCard {

    private final String id;
    private String headerText;
    private String titleText;
    private String[] messageText;

    public SimpleTextCard(String id) {
        this.id = id;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setMessageText(String[] messageText) {
        this.messageText = messageText;
    }
}
