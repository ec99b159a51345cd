package com.tormerix.services;

import android.content.Context;

/** The card reader, as ServiceManager hands it out; PBOCBinder drives it during a transaction. */
public class CardBinder {
    public CardBinder(Context context) {
    }
}
