package com.deviceInterface;

import android.content.Context;
import android.content.Intent;

import com.fenvetix.PrintUtilFenvetix;

/**
 * Tells which terminal brand the app runs on, from what the terminal has installed.
 */
public class ManufacturerBrand {

    /**
     * True on a Fenvetix terminal: its cloudpos device service (the one PrintUtilFenvetix binds)
     * resolves to exactly one service, as PrintUtilFenvetix.getExplicitIntent needs to bind it.
     */
    public static boolean isFenvetixEnv(Context context) {
        Intent intent = new Intent(PrintUtilFenvetix.LKL_SERVICE_ACTION);
        return PrintUtilFenvetix.getExplicitIntent(context, intent) != null;
    }
}
