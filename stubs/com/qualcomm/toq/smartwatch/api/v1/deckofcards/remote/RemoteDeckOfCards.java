// Stand-in for the Qualcomm Toq SDK's RemoteDeckOfCards (not served): an app's deck on the Toq
// watch, one list of cards.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.ListCard;

public class RemoteDeckOfCards {

    private final ListCard listCard;

    public RemoteDeckOfCards(Context context, ListCard listCard) {
        this.listCard = listCard;
    }
}
