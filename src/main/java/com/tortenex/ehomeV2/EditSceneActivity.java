/*
 * Screen that creates or edits a scene, a named set of device values stored as ControlRule entries
 * in one or more rule managers. onCoreServiceBind finds the scene rule by the tmpUuid given in the
 * intent and hands it to EditSceneAdapter, which lists devices with include flags and values.
 * save() groups the included devices by rule manager, builds one rule per manager, with a shared
 * merge key when there are several, and replaces each manager's rule list. It then waits with
 * mWaitReply set for onControlRuleChanged, or for a 15 s timeout that reports failure; both paths
 * close the progress dialog guarded by mProgDlgLock.
 */
package com.tortenex.ehomeV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.EditSceneAdapter;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.controlrule.ControlItemType;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.Operator;
import com.tortenex.service.controlrule.RuleBehavior;
import com.tortenex.service.controlrule.RuleManager;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class EditSceneActivity extends UICameraActivity {

    /**
     * Intent extra with the tmpUuid of the scene to edit; a missing or empty value opens a new
     * scene.
     */
    public static final String EXTRA_TARGET_SCENE = "EXTRA_TARGET_RULE";

    private EditSceneAdapter mListAdapter = null;
    private EditText mEditSceneName;
    private ListView mListView;

    /**
     * Guards mProgDlg, which the timeout runnable and both dialog helpers touch.
     */
    private Object mProgDlgLock = new Object();
    private ProgressDialog mProgDlg = null;
    private Handler mHandle = null;
    /**
     * Gateway passed to showProgDlg; dismissProgDlg resets it to null.
     */
    private Gateway mWaitGateway;

    /**
     * Set at the end of onCoreServiceBind; until then onControlRuleChanged ignores rule changes
     * because the views and adapter are not built.
     */
    private boolean mInit = false;
    /**
     * True from save() until the first rule change arrives, which then closes this screen.
     */
    private boolean mWaitReply = false;	// 等待Saved過情境

    private View.OnClickListener mOnCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EditSceneActivity.this);
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.app_ctrl_scene_cancel_confirm)
                    .setIcon(R.drawable.ehome_v2_app_icon)
                    .setPositiveButton(R.string.app_global_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The wait dialog stays up until onPause dismisses it as the screen
                            // goes away.
                            showProgDlg(null);
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.app_global_no, null).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scene);
    }

    @Override
    public void onCoreServiceBind() {
        // title
        final UITitleView titleView = (UITitleView)findViewById(R.id.ui_title);
        titleView.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String targetRuleId = getIntent().getStringExtra(EXTRA_TARGET_SCENE);
        // An empty extra gets a fresh dash-less random id, which matches no rule, so theRule ends
        // null and a new scene is edited.
        if (TextUtils.isEmpty(targetRuleId))
            targetRuleId = UUID.randomUUID().toString().replace("-", "");

        ControlRule theRule = null;
        Iterator<ControlRule> it = _service.getControlRuleCollection().iterator();
        while(it.hasNext()) {
            theRule = it.next();
            // A match needs the same tmpUuid (compareTo returning 0 means equal strings) and the
            // Scene type.
            if(theRule.tmpUuid.compareTo(targetRuleId) == 0 &&
                    theRule.type == ControlItemType.Scene
                    ) {
                break;
            }

            // Reset on each miss so that, if the loop ends without a match, theRule is null rather
            // than the last rule seen.
            theRule = null;
        }

        final UIButton btnCancel = (UIButton)findViewById(R.id.uibtn_cancel);
        btnCancel.setOnClickListener(mOnCancelListener);

        final UIButton btnSave = (UIButton)findViewById(R.id.uibtn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        mEditSceneName = (EditText)findViewById(R.id.edit_scene_name);
        mEditSceneName.setText((theRule == null ? "" : theRule.name));

        // The adapter gets the found rule, or null for a new scene, plus the service; save() later
        // reads include flags, values and the existing scene rules from it.
        mListAdapter = new EditSceneAdapter(this, theRule, _service);
        mListView = (ListView)findViewById(R.id.lv_scene);
        mListView.setAdapter(mListAdapter);
        mListView.setCacheColorHint(0);
        mListView.setItemsCanFocus(false);

        this.mInit = true;
    }

    @Override
    public void onControlRuleChanged(Gateway gw) {
        if (!this.mInit) return;

        if (this.mWaitReply) {
            this.mWaitReply = false;
            // Leaving the screen is posted with runOnUiThread so it runs on the UI thread
            // whichever thread delivered the change.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any wait dialog and, through dismissProgDlg, removes the pending save timeout.
        dismissProgDlg(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is null until onCoreServiceBind has run; after that the list is refreshed
        // each time this screen comes back.
        if (mListAdapter != null)
            mListAdapter.notifyChanged();
    }

    public void showProgDlg(Gateway gw) {
        synchronized (mProgDlgLock) {
            try {
                // Dismissing first drops a previous dialog and also clears mHandle's callbacks and
                // mWaitGateway, so mWaitGateway must be set only after this call.
                dismissProgDlg(null);

                this.mWaitGateway = gw;
                mProgDlg = new ProgressDialog(this);

                // 標題
                mProgDlg.setTitle(R.string.app_name);

                mProgDlg.setMessage(getString(R.string.app_global_please_wait));

                // 設定不可取消(Cancel)
                mProgDlg.setCancelable(false);
                mProgDlg.show();
            } catch (WindowManager.BadTokenException e) {
                Log.w("BadTokenException, on CtrlRuleActivity.showProgDlg");
            }
        }
    }

    /**
     * Shows sMessage in an alert when it is not null, then removes the timeout handler's callbacks
     * and closes the wait dialog; a null message closes silently.
     */
    private void dismissProgDlg(String sMessage) {
        try {
            // 顯示訊息
            if (sMessage != null) {
                new AlertDialog.Builder(this) // Alert
                        .setTitle(R.string.app_name).setMessage(sMessage)
                        .setIcon(R.drawable.ehome_v2_app_icon).setPositiveButton(R.string.app_btn_ok, null)
                        .show();
            }

            mWaitGateway = null;

            // Remove callback
            if (mHandle != null) {
                mHandle.removeCallbacksAndMessages(null);
                mHandle = null;
            }

            // Dismiss dialog
            synchronized (mProgDlgLock) {
                if (mProgDlg != null) {
                    mProgDlg.dismiss();
                    mProgDlg = null;
                }
            }
        } catch (WindowManager.BadTokenException e) {
            Log.w("BadTokenException, on dismissProgDlg");
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void save() {
        mEditSceneName.setError(null);
        String rulename = mEditSceneName.getText().toString();

        if (TextUtils.isEmpty(rulename)) {
            mEditSceneName.setError(getString(R.string.app_edit_scene_no_rule_name));
            return;
        }

        // A name of spaces only, such as three blanks, passes the isEmpty check above but is empty
        // here, so it gets its own error.
        if (TextUtils.isEmpty(rulename.replace(" ", ""))) {
            mEditSceneName.setError(getString(R.string.app_edit_rule_space_rule_name));
            return;
        }

        // The stored name is trimmed, so a name typed with leading and trailing blanks is saved
        // without them.
        rulename = mEditSceneName.getText().toString().trim();

        ArrayList<RuleManager> ruleMgrs = new ArrayList<RuleManager>();
        String _mergekey = "";

        // Stage 1 : 蒐集所有的包含在情境內的的裝置
        for (int index = 0; index < mListAdapter.getCount(); index++) {
            if (!mListAdapter.isInclude(index))
                continue;

            OID oid = (OID) mListAdapter.getItem(index);

            // Each included device maps to the rule manager its owner's gateway keeps for the
            // owner's bridgeId; a manager already listed is skipped, so two devices on one bridge
            // give one entry.
            RuleManager mgr = oid.getOwner().getGateway().getRuleManager(oid.getOwner().bridgeId);
            if (ruleMgrs.contains(mgr))
                continue;

            // Add it
            ruleMgrs.add(mgr);
        }

        // Stage 2 : merge key shared by the rules of several rule managers
        if (ruleMgrs.size() > 1) {
            // Only when the included devices span more than one manager do their rules share a
            // merge key; with one manager it stays the empty string.
            ControlRule existScene = mListAdapter.getExistScene();

            if(existScene != null) {
                _mergekey = existScene.mergeKey;
                // An existing scene saved under one manager has an empty key, so it gets a new
                // random key once it spans several.
                if (_mergekey.length() == 0)
                    _mergekey = UUID.randomUUID().toString().replace("-", "");
            } else {
                _mergekey = UUID.randomUUID().toString().replace("-", "");
            }
        }

        // Managers that hold a rule of this scene but none of its included devices are added too,
        // so Stage 3 rebuilds their rule with no actions and drops it.
        for(ControlRule theRule : mListAdapter.getSceneArray()) {
            RuleManager mgr = theRule.mRuleMgr;
            if (mgr == null)
                continue;

            if(ruleMgrs.contains(mgr)) {
                continue;
            }

            if(!ruleMgrs.contains(mgr))
                ruleMgrs.add(mgr);
        }

        // Set before any rule is sent, so a rule change reported during the sends below already
        // counts as the reply.
        mWaitReply = true;
        showProgDlg(null);

        // The handler is created after showProgDlg because the dismissProgDlg call inside it
        // clears mHandle's callbacks; in the other order this timeout would be removed at once.
        mHandle = new Handler();
        mHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 15000 ms a dialog still showing means no rule change arrived, so it is
                // closed with the save-failed message.
                synchronized (mProgDlgLock) {
                    if (mProgDlg != null) {
                        Log.e("Wait change scenario timeout!!!");
                        dismissProgDlg(getString(R.string.app_ctrl_rule_save_failed));
                    }
                }
            }
        }, 15000L);

        // Stage 3 : 4 loop, for add rule in all rule mgr
        for(RuleManager oneMgr : ruleMgrs) {
            ControlRule theRule = null;

            // find out exist rule
            for(ControlRule existRule : mListAdapter.getSceneArray()) {
                RuleManager mgr = existRule.mRuleMgr;
                if(mgr == null)
                    continue;

                if(mgr != oneMgr)
                    continue;

                theRule = existRule;
                break;
            }

            // If not exist get copy by template
            ControlRule opRule = null;
            try {
                // The flag is true when no scene rule exists for this manager; both lists are
                // emptied so only the actions added below remain, and if construction throws the
                // error is logged and this manager is skipped.
                opRule = new ControlRule(oneMgr, (theRule == null));
                opRule.conditionList.clear();
                opRule.actionList.clear();
            } catch(Exception e) {
                Log.e(e);
            }

            if(opRule == null)
                continue;

            ControlRule existScene = mListAdapter.getExistScene();
            if (existScene != null) {
                // Scenario flags are copied index by index from the existing scene, whose
                // isScenario must be at least as long as opRule's, or are all reset to false for a
                // new scene.
                for(int index = 0; index < opRule.isScenario.length; index++)
                    opRule.isScenario[index] = existScene.isScenario[index];
            } else {
                for(int index = 0; index < opRule.isScenario.length; index++)
                    opRule.isScenario[index] = false;
            }

            opRule.name = rulename;
            opRule.isAlarmRule = false;
            opRule.type = ControlItemType.Scene;
            opRule.delayTime = 0;
            opRule.mergeKey = _mergekey;

            // fill in action
            for(int index = 0; index < mListAdapter.getCount(); index++) {
                if(!mListAdapter.isInclude(index))
                    continue;

                OID oid = (OID) mListAdapter.getItem(index);

                Gateway gw = oid.getOwner().getGateway();
                if(oid == null || gw == null)
                    continue;

                RuleManager mgr = gw.getRuleManager(oid.getOwner().bridgeId);
                // Only devices on this manager's gateway and bridgeId become its actions; devices
                // of other managers go into those managers' rules.
                if(mgr.getGateway() != oneMgr.getGateway() ||
                        mgr.getBridgeId() != oneMgr.getBridgeId())
                    continue;

                RuleBehavior info = new RuleBehavior(opRule);
                info.oid = oid;
                info.op = Operator.Equal;
                // Each action pairs the device with the adapter's value for it, turned to text,
                // under Operator.Equal.
                info.val = String.valueOf(mListAdapter.getValue(index));
                opRule.actionList.add(info);
            }

            {
                ArrayList<ControlRule> ruleList = new ArrayList<ControlRule>();
                boolean isContain = false;
                // The body runs once; the break at its end always exits.
                while (true) {
                    for (ControlRule oneRule : oneMgr.getRules()) {
                        // With no existing scene rule for this manager, every current rule is
                        // copied unchanged and opRule is appended below.
                        if (theRule == null) {
                            ruleList.add(new ControlRule(oneMgr, oneRule));
                            continue;
                        }

                        // replace it
                        if (oneRule.type == theRule.type && oneRule.seqKey == theRule.seqKey) {
                            // This rule is the old scene rule, matched by type and seqKey; opRule
                            // replaces it only if it has actions, otherwise nothing is added,
                            // which removes the scene from this manager.
                            if (opRule.actionList.size() > 0) {
                                ruleList.add(opRule);
                                isContain = true;
                            }
                        } else {
                            // Rules other than the scene rule are copied, except those marked
                            // mIsNew.
                            if (!oneRule.mIsNew)
                                ruleList.add(new ControlRule(oneMgr, oneRule));
                        }
                    }

                    // no exist, add it
                    if (!isContain) {
                        // isContain is still false when no old scene rule was matched, so opRule
                        // is appended at the end, again only if it has actions.
                        if (opRule.actionList.size() > 0)
                            ruleList.add(opRule);
                    }

                    break;
                }

                // The rebuilt list replaces the manager's rules; success then shows up through
                // onControlRuleChanged and failure through the timeout.
                oneMgr.setRules(ruleList, true);
            }
        }
    }
}
