package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/** The scan screen of ScanBinder.startScanZbar: the same scanner and result broadcast as MipcaActivityCapture. */
public class ZbarScanActivity extends MipcaActivityCapture {
}
