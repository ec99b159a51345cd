/*
 * Dialog styled by loadingDialogStyle that shows the loadingname text over the dialog_loading
 * layout, with that layout's background drawn partly transparent.
 */
package com.selmebex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnora.bossapp.R;

/**
 * 加载对话框
 */

public class LoadingDialog extends Dialog {
    private String loadingname = "";

    public String getLoadingname() {
        return loadingname;
    }

    public void setLoadingname(String loadingname) {
        this.loadingname = loadingname;
    }

    public LoadingDialog(Context context) {
        super(context, R.style.loadingDialogStyle);
    }


    private TextView tv;

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        tv = findViewById(R.id.tv);
        tv.setText(loadingname);
        LinearLayout layout = findViewById(R.id.LinearLayout);
        layout.getBackground().setAlpha(210);
    }
}
