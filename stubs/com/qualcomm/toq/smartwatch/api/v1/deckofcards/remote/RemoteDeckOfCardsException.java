// Stand-in for the Qualcomm Toq SDK's RemoteDeckOfCardsException (not served): a refused call to
// the watch.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

public class RemoteDeckOfCardsException extends Exception {
    public RemoteDeckOfCardsException(String message) {
        super(message);
    }
}
