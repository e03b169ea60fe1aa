// Stand-in for the Qualcomm Toq SDK's DeckOfCardsManager (not served): the phone's link to the
// Toq watch, which is a device. It keeps what the watch would hold, the installed deck of cards
// and the notifications shown, and refuses what the SDK refuses: any call without a connection,
// and a deck update or notification before a deck is installed.
package com.qualcomm.toq.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;

import com.qualcomm.toq.smartwatch.api.v1.deckofcards.card.NotificationTextCard;

import java.util.ArrayList;
import java.util.List;

public class DeckOfCardsManager {

    private static DeckOfCardsManager instance;

    private boolean connected;
    private RemoteDeckOfCards deck;
    private final List<NotificationTextCard> notifications = new ArrayList<>();

    private DeckOfCardsManager() {
    }

    public static synchronized DeckOfCardsManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeckOfCardsManager();
        }
        return instance;
    }

    public synchronized void connect() throws RemoteDeckOfCardsException {
        connected = true;
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isInstalled() throws RemoteDeckOfCardsException {
        checkConnected();
        return deck != null;
    }

    public synchronized void installDeckOfCards(RemoteDeckOfCards deck) throws RemoteDeckOfCardsException {
        checkConnected();
        if (this.deck != null) {
            throw new RemoteDeckOfCardsException("Deck of cards already installed");
        }
        this.deck = deck;
    }

    public synchronized void updateDeckOfCards(RemoteDeckOfCards deck) throws RemoteDeckOfCardsException {
        checkInstalled();
        this.deck = deck;
    }

    public synchronized void sendNotification(NotificationTextCard card) throws RemoteDeckOfCardsException {
        checkInstalled();
        notifications.add(card);
    }

    private void checkConnected() throws RemoteDeckOfCardsException {
        if (!connected) {
            throw new RemoteDeckOfCardsException("Not connected to the Toq app");
        }
    }

    private void checkInstalled() throws RemoteDeckOfCardsException {
        checkConnected();
        if (deck == null) {
            throw new RemoteDeckOfCardsException("Deck of cards not installed");
        }
    }
}
