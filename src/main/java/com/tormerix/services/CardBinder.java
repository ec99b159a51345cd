package com.tormerix.services;

import android.content.Context;

import com.pos.sdk.card.PosCardManager;

/** The card reader, as ServiceManager hands it out; PBOCBinder drives it during a transaction. */
public class CardBinder {
    private final Context mContext;
    private final PosCardManager mCardManager;

    public CardBinder(Context context) {
        mContext = context;
        mCardManager = PosCardManager.getDefault();
    }
}
