// Stand-in for the Qualcomm Toq SDK's ListCard (not served): the cards of a deck, in order.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.card;

import java.util.ArrayList;
import java.util.List;

public class ListCard {

    private final List<SimpleTextCard> cards = new ArrayList<>();

    public void add(SimpleTextCard card) {
        cards.add(card);
    }

    public int size() {
        return cards.size();
    }
}
