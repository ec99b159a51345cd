// Stand-in for the terminal vendor's card reader (not served by any registry): magstripe, contact IC and
// contactless. A card is put to the reader with present(); while the reader is open for that kind of card
// it tells its listener what it found. The EMV core stand-in reads the chip of the card held here.
package com.pos.sdk.card;

public class PosCardManager {
    public static final int CARD_MAG = 1, CARD_IC = 2, CARD_RF = 4;

    public interface EventListener {
        void onCardDetected(int cardType);
    }

    /** A bank card: its PAN, expiry (YYMMDD), cardholder name, and the applications (AID hex) on its chip. */
    public static class Card {
        public final int type;
        public final String pan, expiry, name;
        public final String[] aids;
        public boolean onlinePin = true;
        public int ecBalance;
        public int atc;

        public Card(int type, String pan, String expiry, String name, String... aids) {
            this.type = type;
            this.pan = pan;
            this.expiry = expiry;
            this.name = name;
            this.aids = aids;
        }

        public String track2() {
            return pan + "=" + expiry.substring(0, 4) + "2010000000000";
        }
    }

    private static final PosCardManager instance = new PosCardManager();
    private int types;
    private EventListener listener;
    private Card card;

    public static PosCardManager getDefault() {
        return instance;
    }

    public synchronized int open(int cardTypes, EventListener l) {
        types = cardTypes;
        listener = l;
        card = null;
        return 0;
    }

    public synchronized void close() {
        types = 0;
        listener = null;
    }

    /** The card now at the reader (null when none was found since it opened). */
    public synchronized Card getCard() {
        return card;
    }

    /** Track 1, 2 and 3 of the magstripe card at the reader. */
    public synchronized String[] readMagTracks() {
        if (card == null || card.type != CARD_MAG) {
            return null;
        }
        return new String[]{"B" + card.pan + "^" + card.name + "^" + card.expiry.substring(0, 4) + "201", card.track2(), null};
    }

    /** Someone swipes, inserts or taps {@code c}; false when the reader is not open for that kind. */
    public boolean present(Card c) {
        EventListener l;
        synchronized (this) {
            if ((types & c.type) == 0 || listener == null) {
                return false;
            }
            card = c;
            l = listener;
        }
        l.onCardDetected(c.type);
        return true;
    }
}
