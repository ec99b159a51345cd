package com.galsaVo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnora.bossapp.R;
import com.selmebex.StringHelper;

/**
 * The pay-code screen: shows the gateway's qrcode extra as a QR code for the customer to scan, with
 * the totalSrcAmt amount. The result poller closes it once the order is paid.
 */
public class MycodeActivity extends Activity {
    public static MycodeActivity thisCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisCode = this;
        setContentView(R.layout.activity_mycode);
        ((ImageView) findViewById(R.id.mycode_image))
                .setImageBitmap(StringHelper.QRcode(getIntent().getStringExtra("qrcode"), this, 0));
        ((TextView) findViewById(R.id.mycode_amount))
                .setText(getString(R.string.pay_amount, getIntent().getStringExtra("totalSrcAmt")));
    }
}
