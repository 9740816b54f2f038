/*
 * Lets the user pick a scenario in a horizontal selector and switch, per rule, whether that rule
 * runs in the scenario. A switch copies the gateway's rules, sets isScenario[scenario.id] on the
 * matching copy, and passes the list to setTmpRules. It then waits behind a progress dialog with a
 * failure timeout. onControlRuleChanged reloads the list for the current selection, and for the
 * waited gateway or null it also closes the dialog. Setup ends with a step delayed 200 ms that
 * selects the Away scenario and sets mInit.
 */
package com.tortenex.ehomeV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.NodeInfoAdapter;
import com.tortenex.ehomeV2.adapter.ScenarioAdapter;
import com.tortenex.ehomeV2.adapter.ScenarioRuleListAdapter;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UIHorizontalSelector;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.Scenario;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.node.Gateway;

import java.util.ArrayList;

public class ScenarioSettingsActivity extends UICameraActivity
{
    /* Init Flag */
    private boolean             mInit                   = false;

    /* Pending Control Rule */
    private Object              mProgDlgLock            = new Object();
    private ProgressDialog      mProgDlg                = null;
    /**
     * Gateway whose rule-change callback ends the current wait; null when nothing is pending.
     */
    private Gateway             mWaitGateway;
    /**
     * Timeout handler of a pending switch; cleared by dismissProgDlg and by onControlRuleChanged.
     */
    private Handler             mHandle                 = null;

    /* UI */
    private UIHorizontalSelector    mScenarioSelector;
    private ListView                mRuleListView;
    private ScenarioRuleListAdapter mScenarioRuleListAdapter;

    /*************** Lifecycle ***************/
    
    /**
     * 各項元件實例化.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario_settings);
    }

    /* Bind Core Service Success (Service Already Started) */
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

        mScenarioSelector = (UIHorizontalSelector) findViewById(R.id.scenario_selector);
        ScenarioAdapter adapter = new ScenarioAdapter(this, _service);
        mScenarioSelector.setAdapter(adapter);
        mScenarioSelector.setOnSelectListener(new UIHorizontalSelector.IOnSelectListener() {
            @Override
            public void onChanged(Object tag) {
                // Each selection change reloads the rule list for the chosen scenario.
                mScenarioRuleListAdapter.notifyScenarioChanged((Scenario)tag);
            }
        });

        // The adapter starts on Home, and the delayed step below selects position 1 of the
        // selector, which is Home (position 0 is the blank slot).
        mScenarioRuleListAdapter = new ScenarioRuleListAdapter(this, Scenario.Home, _service);
        mScenarioRuleListAdapter.setOnScenarioRuleChangedListener(new ScenarioRuleListAdapter.IOnScenarioRuleChangedListener() {
            @Override
            public void onChange(final ControlRule rule, boolean enable)
            {
                final Gateway gw = rule.mRuleMgr.getGateway();

                /* Show Progress Dialog ( if fail show dialog ) */
                showProgDlg(gw);

                // The scenario is read from the selector at switch time, so the change lands in
                // that scenario's slot.
                Scenario scenario = (Scenario)mScenarioSelector.getSelectObject();
                
                ArrayList<ControlRule> rules = new ArrayList<ControlRule>();
                for (ControlRule r : rule.mRuleMgr.getRules()) {
                    // Every rule is copied and kept; only the copy with the same type and seqKey
                    // gets its slot set. For example, enabling a rule in a scenario with id 2 sets
                    // isScenario[2] on that copy alone.
                    ControlRule newRule = new ControlRule(rule.mRuleMgr, r);

                    if (r.type == rule.type && r.seqKey == rule.seqKey)
                        newRule.isScenario[scenario.id] = enable;

                    rules.add(newRule);
                }
                rule.mRuleMgr.setTmpRules(rules);
                
                // Must follow showProgDlg, whose dismiss step nulls mHandle.
                mHandle = new Handler();
                mHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After WAIT_COMMAND_TIMEOUT seconds without a matching change, the dialog
                        // closes with the save-failed alert.
                        dismissProgDlg(getString(R.string.app_ctrl_rule_save_failed));
                    }
                }, NodeInfoAdapter.WAIT_COMMAND_TIMEOUT * 1000);
            }
        });
        
        mRuleListView = (ListView) findViewById(R.id.lv_rule);
        mRuleListView.setAdapter(mScenarioRuleListAdapter);

        // A transparent cache hint lets the list background show through while scrolling.
        mRuleListView.setCacheColorHint(0);
        mRuleListView.setItemsCanFocus(false);

        // 延遲初始顯示狀態
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScenarioSelector.setSelect(Scenario.Away.id, true);
                // mInit is set only here, so rule changes during the first 200 ms are ignored.
                mInit = true;
            }
        }, 200);
    }

    @Override
    public void onControlRuleChanged(final Gateway gw)
    {
        // Changes that arrive before the delayed setup step has run are dropped.
        if (mInit == false) return;
        
        // gw 為 null 或是正在等待的 Gateway
        if (gw == null || mWaitGateway == gw) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancels the timeout first; dismissProgDlg below also clears it, along with
                    // the waited gateway.
                    if (mHandle != null) mHandle.removeCallbacksAndMessages(null);
                    
                    Scenario scenario = (Scenario)mScenarioSelector.getSelectObject();
                    
                    // Unlike a null gateway on the rule list screen, a null gateway here only
                    // reloads the list and closes the dialog, with no notice.
                    mScenarioRuleListAdapter.notifyScenarioChanged(scenario);
                    
                    dismissProgDlg(null);
                }
            });
        } 
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Scenario scenario = (Scenario)mScenarioSelector.getSelectObject();
                    mScenarioRuleListAdapter.notifyScenarioChanged(scenario);
                } 
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.d("onDestroy");
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
        // Leaving the screen closes the dialog and cancels the timeout, so no failure alert is
        // shown afterward.
        super.onPause();

        // 隱藏 彈跳視窗
        dismissProgDlg(null);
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
                Log.w("BadTokenException, on ScenarioSettingsActivity.showProgDlg");
            }
        }
    }

    /**
     * Any non-null msg is shown in an alert as a failure; then the wait, the timeout and the
     * dialog are cleared in that order.
     */
    private void dismissProgDlg(String msg)
    {
        try {
            // If msg has content, then process failed!
            if (msg != null) {
                new AlertDialog.Builder(ScenarioSettingsActivity.this)
                    .setTitle(R.string.app_name).setMessage(msg)
                    .setIcon(R.drawable.ehome_v2_app_icon)
                    .setPositiveButton(R.string.app_btn_ok, null)
                    .show();
            }
            mWaitGateway = null;
            if (mHandle != null) {
                mHandle.removeCallbacksAndMessages(null);
                mHandle = null;
            }
            // Reentrant locking lets showProgDlg call this while it already holds mProgDlgLock.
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
