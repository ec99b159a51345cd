package com.tormerix.zxing;

import android.app.Activity;

public class MipcaActivityCapture extends Activity {
}
