/*
 * Names a learned IR code and stores it as a new IR node under the IR device passed in the intent.
 * save scans the nodes with the BroadLink IR product id whose mac begins with that device's mac.
 * While scanning, it tracks the highest hex serial suffix and stops early if a node already holds
 * the same code. A new code gets the next serial, a mac built from the device mac plus that
 * serial, the device's password, id, sub-device, key and alias, and the code; it is saved and the
 * screen closes. Back and Cancel both ask for confirmation before leaving.
 */
package com.tortenex.ehomeV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.BroadLinkIr;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeBroadLinkIr;

public class SaveIrCmdActivity extends UIActivity
{
    /* Static Intent Argument */
    public static final String  EXTRA_IR = "EXTRA_IR";
    /**
     * Raw code string, compared as text with each stored node's PARAM_RM2_CODE.
     */
    public static final String  EXTRA_IR_CODE_DATA = "EXTRA_IR_CODE_DATA";

    /* Transfer Data */
    private BroadLinkIr         _ir;
    /**
     * Overwritten from the intent in onCoreServiceBind; getStringExtra yields null when the extra
     * is absent.
     */
    private String              _codeData="";
    
    private EditText            _etIrCmdName;
    private Object              _progDlgLock = new Object();
    private ProgressDialog      _progDlg = null;
    
    // 初始化
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_ir_cmd);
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
              
        Intent intent = getIntent();
        // save reads _ir for the device mac and the credentials copied into the new node.
        _ir = (BroadLinkIr)intent.getSerializableExtra(EXTRA_IR);
        _codeData = intent.getStringExtra(EXTRA_IR_CODE_DATA);
        
        _etIrCmdName = (EditText) findViewById(R.id.et_ir_cmd_name);
        
        // Cancel
        UIButton btnCancel = (UIButton) findViewById(R.id.uibtn_cancel);
        // Cancel goes through onBackPressed, so it gets the same confirm dialog as the back key.
        btnCancel.setOnClickListener(_onCancelListener);
        
        // Save
        UIButton btnSave = (UIButton) findViewById(R.id.uibtn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    ////////////////////////// 彈跳視窗 //////////////////////////
    public void showProgDlg()
    {
        // dismissProgDlg takes this lock again, which Java allows because monitors are reentrant.
        synchronized (_progDlgLock) {
            try {
                dismissProgDlg(null);
                _progDlg = new ProgressDialog(this);
                _progDlg.setTitle(R.string.app_name);
                _progDlg.setMessage(getString(R.string.app_global_start_ir_learning));
                _progDlg.setCancelable(false);
                _progDlg.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.w("BadTokenException, on CtrlRuleActivity.showProgDlg");
            }
        }
    }

    /**
     * Closes the dialog; any non-empty msg triggers the fixed learning-timeout alert, and the text
     * of msg itself is not displayed.
     */
    private void dismissProgDlg(String msg)
    {
        try {
            synchronized (_progDlgLock) {
                if (_progDlg != null) {
                    _progDlg.dismiss();
                    _progDlg = null;
                }
            }

            // If msg has content, then process failed!
            if (!TextUtils.isEmpty(msg)) {
               new AlertDialog.Builder(SaveIrCmdActivity.this)
                  .setTitle(R.string.app_name).setMessage(getString(R.string.app_global_start_ir_learning_timeout))
                  .setIcon(R.drawable.ehome_v2_app_icon)
                  .setPositiveButton(R.string.app_btn_ok, null)
                  .show();
            }
            
        } catch (WindowManager.BadTokenException ex) {
            Log.w("BadTokenException, on dismissProgDlg");
        } catch (Exception ex) {
            Log.e(ex);
        }
    } 
    ////////////////////////// 彈跳視窗 //////////////////////////

    private View.OnClickListener _onCancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    
    @Override
    public void onBackPressed()
    {
        // Every back press asks first; only Yes leaves, and No keeps the screen open.
        new AlertDialog.Builder(SaveIrCmdActivity.this)
        .setTitle(R.string.app_name).setMessage(R.string.app_save_ir_cmd_cancel_confirm)
        .setIcon(R.drawable.ehome_v2_app_icon)
        
        .setPositiveButton(R.string.app_global_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SaveIrCmdActivity.super reaches the inherited back handling directly, so this
                // override does not show its dialog again.
                SaveIrCmdActivity.super.onBackPressed();
            }
        })
        .setNegativeButton(R.string.app_global_no, null)
        .show();
    }
    
    // 儲存此IR指令
    private void save()
    {
        String alias = _etIrCmdName.getText().toString();
        // An empty name puts an error on the field and returns before any node is scanned.
        if (TextUtils.isEmpty(alias)) {
            _etIrCmdName.setError(getString(R.string.node_ir_no_name));
            return;
        }

        // 比對所有IR
        int max = -1;
        boolean codeExists = false;
        for (Node node : _service.getNodeCollection()) {
            if (node.getProductId() == Node.SPEC_PID_BROADLINK_IR)
            {
                String mac = node.getMac();
                // Node macs here are a 17-character device mac, one separator character, then the
                // serial in hex; a suffix of 0a gives serial 10.
                String ir = mac.substring(0,17);
                String seq = mac.substring(18);
                int serial = Integer.parseInt(seq, 16);
                // Only nodes belonging to this device count toward max and toward the duplicate
                // check.
                if (ir.compareTo(_ir.mac) == 0) {
                    max = Math.max(max, serial);
                    // A matching code ends the scan; max is then incomplete, but it is only used
                    // when no match is found.
                    if (((NodeBroadLinkIr)node).PARAM_RM2_CODE.getValue().compareTo(_codeData) == 0) {
                        codeExists = true;
                        break;
                    }
                }
            }
        }

        // 沒有相同的IR碼
        if (codeExists == false) {
            // 新增指令
            String mac = String.format("%s:%02x", _ir.mac, max+1);    
            // The new mac is the device mac plus max+1 formatted as at least two hex digits; with
            // serials 9 and 10 stored, it ends in ":0b".
            NodeBroadLinkIr node = (NodeBroadLinkIr) _service.getNode(mac, Node.SPEC_PID_BROADLINK_IR, null, true, true, (byte)0x0, false);
            node.setAlias(alias);
            node.PARAM_RM2_MAC.setValue(_ir.mac);
            // The serial is kept both as the mac suffix and in PARAM_RM2_SERIAL.
            node.PARAM_RM2_SERIAL.setValue(max+1);
            node.PARAM_RM2_PASSWORD.setValue(_ir.password);
            node.PARAM_RM2_ALIAS.setValue(_ir.alias);
            node.PARAM_RM2_DEV_ID.setValue(_ir.id);
            node.PARAM_RM2_SUB_DEVICE.setValue(_ir.subDevice);
            node.PARAM_RM2_KEY.setValue(_ir.key);
            node.PARAM_RM2_CODE.setValue(_codeData);
            node.setConnected(true);
            // The node is marked connected and persisted before the screen closes.
            node.saveSettings();
            
            // 直接離開
            finish();
        } else {
            // 於此IR已有紀錄, 警告
            new AlertDialog.Builder(SaveIrCmdActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.node_ir_exist))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The duplicate alert closes the screen as well, and the typed name is not
                        // saved.
                        finish();
                    }
                })
                .show();
        }
    }
}
