/*
 * Shows the control rules in a list once the core service is bound, and lets the user delete a
 * rule or open the rule or scene editor from a mode-select box. A delete builds a copy of the
 * gateway's rules without the chosen one and hands it to the rule manager through setTmpRules. It
 * then shows a blocking progress dialog tied to that gateway and starts a timeout that reports
 * failure. onControlRuleChanged ends the wait and refreshes the list when the waited gateway or
 * null arrives; changes from other gateways only refresh the list. mWaitGateway and mHandle are
 * the shared wait state: showProgDlg and the delete handler set them, and dismissProgDlg clears
 * them.
 */
package com.tortenex.ehomeV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.NodeInfoAdapter;
import com.tortenex.ehomeV2.adapter.RuleListAdapter;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.node.Gateway;

import java.util.ArrayList;

public class RuleListActivity extends UICameraActivity
{
    /* Pending Control Rule */
    private Object          mProgDlgLock    = new Object();
    /**
     * Only one dialog exists at a time; showProgDlg replaces it and dismissProgDlg nulls it, both
     * under mProgDlgLock.
     */
    private ProgressDialog  mProgDlg        = null;
    /**
     * Gateway whose rule-change callback ends the current wait; it is null when nothing is
     * pending, and the add buttons also pass null.
     */
    private Gateway         mWaitGateway;
    /**
     * Holds the timeout Runnable of a pending delete so dismissProgDlg can cancel it; a new
     * Handler is made for each delete.
     */
    private Handler         mHandle         = null;

    /* UI */
    private ListView            mRuleListView;
    private RuleListAdapter     mRuleListAdapter;
    /**
     * Overlay offering rule or scene creation; a tap on it or the back key hides it.
     */
    private ViewGroup           mVgModeSelect;

    /* Init Flag */
    private boolean             mInit       = false;
    
    /*************** Lifecycle ***************/
    
    /**
     * 各项元件实例化.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; listeners and the adapter are wired in onCoreServiceBind,
        // which passes _service to the adapter.
        setContentView(R.layout.activity_rule_list);
    }

    /* Bind Core Service Success (Service Already Started) */
    @Override
    public void onCoreServiceBind()
    {
        // Until mInit is set at the end of this method, onControlRuleChanged drops every change.
        UITitleView title = (UITitleView) findViewById(R.id.ui_title);
        title.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        title.setOnRightButtonClickListener(R.string.app_global_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVgModeSelect.setVisibility(View.VISIBLE);
            }
        });

        mRuleListAdapter = new RuleListAdapter(this, _service);
        mRuleListView = (ListView) findViewById(R.id.lv_rule);
        mRuleListView.setAdapter(mRuleListAdapter);

        // A cache color hint of 0 is transparent, so the list's background shows through while
        // scrolling.
        mRuleListView.setCacheColorHint(0);
        mRuleListView.setItemsCanFocus(false);

        final UILabel lblNoRule = (UILabel) findViewById(R.id.uilbl_no_rule);
        mRuleListAdapter.setOnRefreshCompletedListener(new RuleListAdapter.IOnRefreshCompletedListener() {
            @Override
            public void onRefreshCompleted(int count) {
                // 顯示或隱藏 "尚未新增任何規則"
                if (count == 0) lblNoRule.setVisibility(View.VISIBLE);
                else lblNoRule.setVisibility(View.GONE);
            }
        });
        // The adapter's first fill ran before this listener was set.
        mRuleListAdapter.notifyRuleChanged();

        mRuleListAdapter.setOnDeleteClickListener(new RuleListAdapter.IOnRuleDeleteClickListener() {
            @Override
            public void onDeleteClick(final ControlRule rule)
            {
                // 確認是否要刪除
                String name = rule.name;
                // A null or empty rule name falls back to a placeholder string, so the name slot
                // in the confirm text is never blank.
                if (TextUtils.isEmpty(name)) name = getString(R.string.app_rule_list_no_name);
                String message = String.format(getString(R.string.app_ctrl_rule_delete_confirm), name);
                new AlertDialog.Builder(RuleListActivity.this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setIcon(R.drawable.ehome_v2_app_icon)
                    .setPositiveButton(R.string.app_global_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /* 刪除指定編號的控制規則 */
                            ArrayList<ControlRule> rules = new ArrayList<ControlRule>();
                            // Rebuilds the gateway's rule list, skipping each rule that matches
                            // both type and seqKey. For example, rules (1,3), (1,4) and (2,3) with
                            // target (1,3) leave two rules.
                            for (ControlRule r : rule.mRuleMgr.getRules()) {
                                if (r.type == rule.type && r.seqKey == rule.seqKey)
                                    continue;
                                // Each kept rule goes through the ControlRule copy constructor
                                // with the same manager.
                                rules.add(new ControlRule(rule.mRuleMgr, r));
                            }

                            /* Show Progress Dialog ( if fail show dialog ) */
                            showProgDlg(rule.mRuleMgr.getGateway());
                            // Must come after showProgDlg, whose dismiss step nulls mHandle;
                            // creating the Handler earlier would lose the timeout.
                            mHandle = new Handler();
                            mHandle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If no matching change arrives within WAIT_COMMAND_TIMEOUT
                                    // seconds, the dialog closes with the save-failed alert.
                                    dismissProgDlg(getString(R.string.app_ctrl_rule_save_failed));
                                }
                            }, NodeInfoAdapter.WAIT_COMMAND_TIMEOUT * 1000);

                            // The outcome of setTmpRules is awaited either in onControlRuleChanged
                            // or by the timeout above.
                            Log.e("Delete Rule, remain count=" + rules.size());
                            /* 將規則儲存至閘道器 */
                            rule.mRuleMgr.setTmpRules(rules);
                        }
                    })
                    .setNegativeButton(R.string.app_global_no, null)
                    .show();
            }
        });

        mVgModeSelect = (ViewGroup) findViewById(R.id.vg_type_select);
        mVgModeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVgModeSelect.setVisibility(View.GONE);
            } });
        // Starts hidden; the title's add button shows it.
        mVgModeSelect.setVisibility(View.GONE);
        UIButton btnAddRule = (UIButton) findViewById(R.id.uibtn_rule);
        btnAddRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null wait gateway means no change callback ends this dialog; onPause dismisses
                // it when the editor takes the foreground.
                showProgDlg(null);
                Intent intent = new Intent(RuleListActivity.this, EditRuleActivity.class);
                startActivity(intent);
            }
        });
        UIButton btnAddScene = (UIButton) findViewById(R.id.uibtn_scene);
        btnAddScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgDlg(null);
                Intent intent = new Intent(RuleListActivity.this, EditSceneActivity.class);
                startActivity(intent);
            }
        });

        mInit = true;
    }

    @Override
    public void onControlRuleChanged(final Gateway gw)
    {
        // Changes that arrive before onCoreServiceBind finishes are dropped, because the adapter
        // and views do not exist yet.
        if (mInit == false) return;
        
        // gw 為 null 或是正在等待的 Gateway
        if (gw == null || mWaitGateway == gw) {
            // runOnUiThread keeps dialog and adapter work on the UI thread, whatever thread
            // delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mWaitGateway is read again on the UI thread. If it is null here (gw was null
                    // with no wait pending, or the wait already ended), only a notice is shown and
                    // the list is not refreshed.
                    if (mWaitGateway == null) {
                        new AlertDialog.Builder(RuleListActivity.this)
                            .setTitle(R.string.app_name).setMessage(R.string.app_edit_rule_save_failed_rule_changed)
                            .setIcon(R.drawable.ehome_v2_app_icon)
                            .setPositiveButton(R.string.app_btn_ok, null)
                            .show();
                    } else {
                        // Clears the waited gateway, cancels the timeout and closes the dialog
                        // before the refresh.
                        dismissProgDlg(null);
                        mRuleListAdapter.notifyRuleChanged();
                    }
                }
            });
        } else {
            // 改變的 Gateway 不是正在等待的, 更新列表
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRuleListAdapter.notifyRuleChanged();
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        // Closing on pause also cancels any delete timeout, so no failure alert appears after the
        // screen is left.
        super.onPause();

        // 隱藏 彈跳視窗
        dismissProgDlg(null);
    }

    /**
     * Back first closes the mode box if it is open; only otherwise does it leave the screen.
     */
    @Override
    public void onBackPressed()
    {
        // 如果 "選擇新增模式BOX"是顯示的, 則隱藏它
        if (mVgModeSelect != null && mVgModeSelect.getVisibility() == View.VISIBLE)
            mVgModeSelect.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from an editor hides the box and refreshes the list; both fields are null
        // until the service binds, hence the checks.
        if (mVgModeSelect != null) mVgModeSelect.setVisibility(View.GONE);
        if (mRuleListAdapter != null) mRuleListAdapter.notifyRuleChanged();
    }

    /**
     * Any earlier dialog is dismissed first, clearing its timeout and wait; then wait becomes the
     * gateway that ends this one.
     */
    public void showProgDlg(Gateway wait)
    {
        synchronized (mProgDlgLock) {
            try {
                dismissProgDlg(null);
                mWaitGateway = wait;
                mProgDlg = new ProgressDialog(this);
                mProgDlg.setTitle(R.string.app_name);
                mProgDlg.setMessage(getString(R.string.app_global_please_wait));
                mProgDlg.setCancelable(false);
                mProgDlg.show();
            } catch (WindowManager.BadTokenException ex) {
                // BadTokenException means the window is no longer valid, so the dialog is skipped
                // and only a warning is logged.
                Log.w("BadTokenException, on CtrlRuleActivity.showProgDlg");
            }
        }
    }

    /**
     * Any non-null msg, even an empty one, is treated as failure and shown in an alert before
     * cleanup; null only cleans up.
     */
    private void dismissProgDlg(String msg)
    {
        try {
            // If msg has content, then process failed!
            if (msg != null) {
                new AlertDialog.Builder(RuleListActivity.this)
                    .setTitle(R.string.app_name).setMessage(msg)
                    .setIcon(R.drawable.ehome_v2_app_icon)
                    .setPositiveButton(R.string.app_btn_ok, null)
                    .show();
            }
            mWaitGateway = null;
            if (mHandle != null) {
                // removeCallbacksAndMessages(null) drops every pending Runnable on this handler,
                // which here is the timeout.
                mHandle.removeCallbacksAndMessages(null);
                mHandle = null;
            }
            // Java monitors are reentrant, so the call from showProgDlg, which already holds this
            // lock, does not block.
            synchronized (mProgDlgLock) {
                if (mProgDlg != null) {
                    mProgDlg.dismiss();
                    mProgDlg = null;
                }
            }
        } catch (WindowManager.BadTokenException ex) {
            Log.w("BadTokenException, on dismissProgDlg");
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
}
