/*
 * Shows a screen with a back button, and toasts the SCAN_RESULT and SCAN_RESULT_FORMAT extras when
 * an activity result comes back with request code 0 and RESULT_OK.
 */
package com.tortenex.ehomeV2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UITitleView;

public class ScanQRCodeActivity extends UIActivity
{
    /* 彈跳視窗 */
    private Object              mProgDlgLock    = new Object();
    private ProgressDialog      mProgDlg        = null;    
    
    // 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
    }
    
    // Service Started
    @Override
    public void onCoreServiceBind()
    {
        UITitleView title = (UITitleView) findViewById(R.id.ui_title);
        title.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    
    /**
     * This override, like onPause and onResume below, only calls the superclass.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only request code 0 with RESULT_OK is shown; other results are ignored, and intent is
        // read only on this path.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Toast toast = Toast.makeText(this, 
                    "內容:" + intent.getStringExtra("SCAN_RESULT")
                    + " 格式:" + intent.getStringExtra("SCAN_RESULT_FORMAT"), Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
