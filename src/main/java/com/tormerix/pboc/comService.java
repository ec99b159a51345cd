/*
 * Searches for a card and sends what it finds down the right path. SendMagCardInitCmd opens the
 * readers the current transaction allows and arms a main-thread timeout. Detection events are
 * reposted to the main thread, where onCard acts only while ListenerLock is clear. It sets the
 * lock, cancels the timeout and starts the magstripe, PBOC or qPBOC path. releaseDev, also called
 * from PbocAppActivity's finish, sets the lock, cancels the timeout and closes the readers, so any
 * later card event or timeout does nothing.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.pos.sdk.card.PosCardManager;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * The card search of a transaction: opens the readers it allows, waits for a card up to the search timeout,
 * and starts the path for the card found: magstripe (the app goes online with its tracks), contact chip
 * (PBOC), contactless (qPBOC when allowed, else PBOC). ListenerLock set: a card was taken (or the search
 * ended) and further card events are ignored.
 */
public class comService {
    private static final comService instance = new comService();
    /**
     * Volatile so a write from any thread is seen by the runnables on the main thread.
     */
    public volatile boolean ListenerLock = true;
    private final GlobalTransData mApp = GlobalTransData.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Acts only while the lock is clear, so a timeout that fires after a card was taken or after
     * releaseDev is ignored.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!ListenerLock) {
                LogUtil.i(comService.class, "no card found in time");
                releaseDev();
                AppUtil.TransEnd();
                PbocCallbackHandler.getInstence().send(PbocCallbackHandler.error(OnPBOCListener.ERROR_TIMEOUT));
            }
        }
    };

    public static comService getInstance() {
        return instance;
    }

    public void SendMagCardInitCmd() {
        GlobalTransData.TransData t = mApp.mCurrTran;
        // A bitmask of the reader types the transaction allows; for example, magstripe and contact
        // only give CARD_MAG | CARD_IC.
        int types = (t.isMagCard() ? PosCardManager.CARD_MAG : 0) | (t.isIcCard() ? PosCardManager.CARD_IC : 0)
                | (t.isRfCard() ? PosCardManager.CARD_RF : 0);
        PosCardManager.getDefault().open(types, new PosCardManager.EventListener() {
            @Override
            public void onCardDetected(final int type) {
                // Reposted to the main looper so onCard runs on the same thread as the PBOC steps
                // and the timeout.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCard(type);
                    }
                });
            }
        });
        // Removing first leaves only one pending timeout when a search is started again.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, mApp.SearchCardTimeout);
    }

    public void releaseDev() {
        ListenerLock = true;
        handler.removeCallbacks(timeout);
        PosCardManager.getDefault().close();
    }

    private void onCard(int type) {
        if (ListenerLock) {
            return;
        }
        // Set before any work, so a second detection queued behind this one returns early.
        ListenerLock = true;
        handler.removeCallbacks(timeout);
        if (type == PosCardManager.CARD_MAG) {
            mApp.CardType = 0x0102;
            String[] tracks = PosCardManager.getDefault().readMagTracks();
            String track2 = tracks == null ? null : tracks[1];
            if (track2 == null || !track2.contains("=")) {
                PbocCallbackHandler.getInstence().send(PbocCallbackHandler.error(OnPBOCListener.ERROR_CARD));
                return;
            }
            String pan = track2.substring(0, track2.indexOf('='));
            mApp.mCurrTran.setCardNumber(pan);
            mApp.mCurrTran.setTrack2(track2);
            // The expiry is the four digits after =; for example, 6212345678901234=2512101 gives
            // PAN 6212345678901234 and expiry 2512.
            mApp.mCurrTran.setExpiry(track2.substring(pan.length() + 1, pan.length() + 5));
            Intent data = new Intent().putExtra(PbocAppActivity.PAN, pan).putExtra("track1", tracks[0])
                    .putExtra(PbocAppActivity.TRACK2, track2).putExtra("track3", tracks[2])
                    .putExtra(PbocAppActivity.EXPIRY, mApp.mCurrTran.getExpiry());
            PbocCallbackHandler.getInstence().send(new PbocCallbackHandler.Call() {
                @Override
                public void on(OnPBOCListener l) throws RemoteException {
                    l.onFindMagCard(data);
                }
            });
        } else if (type == PosCardManager.CARD_RF && mApp.ifQSupport) {
            mApp.CardType = 0x0104;
            QPbocActivity.getInstance().startProcess();
        } else {
            mApp.CardType = type == PosCardManager.CARD_RF ? 0x0104 : 0x0103;
            PbocAppActivity.getInstance().startProcess(false);
        }
    }
}
