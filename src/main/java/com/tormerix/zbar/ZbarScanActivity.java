package com.tormerix.zbar;

import android.app.Activity;

public class ZbarScanActivity extends Activity {
}
