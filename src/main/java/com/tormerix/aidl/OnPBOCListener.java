package com.tormerix.aidl;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

/**
 * The steps of a PBOC (contact or contactless chip) transaction that need the app, and its end. Each
 * request is answered through PBOCBinder: setAmount, selectApplication, confirmCardInfo, comfirmPinpad,
 * inputOnlineProcessResult.
 */
public interface OnPBOCListener {
    int RESULT_APPROVED = 1, RESULT_DECLINED = 2, RESULT_ERROR = 3;
    int ERROR_TIMEOUT = -1, ERROR_NO_APP = -2, ERROR_CARD = -3;

    /** A magstripe card was swiped: its number and tracks; the app goes online with them itself. */
    void onFindMagCard(Intent cardData) throws RemoteException;

    void onRequestAmount() throws RemoteException;

    void onSelectApplication(List<String> apps) throws RemoteException;

    /** The card's number, expiry and name for the cardholder to confirm. */
    void onConfirmCardInfo(Intent cardInfo) throws RemoteException;

    void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException;

    /** The chip asks for authorisation: the PAN, track 2 and field 55 (ICC data, TLV hex). */
    void onRequestOnline(Intent onlineData) throws RemoteException;

    void onTransResult(int result, Intent data) throws RemoteException;

    void onError(int errorCode) throws RemoteException;
}
