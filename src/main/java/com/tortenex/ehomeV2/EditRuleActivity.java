/*
 * A three-step screen that creates a new control rule or edits an existing one: input node and
 * condition, then output node and action, then name and push-message options. After the core
 * service binds, the rule is looked up by id and its values are restored into the widgets through
 * delayed runnables and the node-select listeners. Each node-select listener rebuilds its OID
 * spinner and attaches an item listener, and that item listener fills the value widgets. Saving
 * copies or creates a ControlRule with one condition and one action, merges it into the rule
 * manager's list and hands the list to setTmpRules. mWaitGateway and mHandle then hold the pending
 * save until onControlRuleChanged or the timeout closes it.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.InputNodeAdapter;
import com.tortenex.ehomeV2.adapter.NodeInfoAdapter;
import com.tortenex.ehomeV2.adapter.OutputNodeAdapter;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UIHorizontalSelector;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UISwitchItem;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.Scenario;
import com.tortenex.service.controlrule.ControlItemType;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.Operator;
import com.tortenex.service.controlrule.RuleBehavior;
import com.tortenex.service.controlrule.RuleManager;
import com.tortenex.service.node.Gateway;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodePushMsg;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EditRuleActivity extends UICameraActivity {
	private ViewGroup mInputLayout;
	private UIButton mBtnNextToOutput;

	private InputNodeAdapter mInputNodeAdapter;
	private UIHorizontalSelector mInputNodeSelector;
	private Spinner mSpInputOid;
	private ViewGroup mInputRangeArea;
	private Spinner mInputOpSpinner;
	private Spinner mInputOnOffSpinner;
	private EditText mInputEdit;

	private ViewGroup mOutputLayout;
	private UIButton mBtnNextToMisc;

	private OutputNodeAdapter mOutputNodeAdapter;
	private UIHorizontalSelector mOutputNodeSelector;
	private Spinner mOutputSpinner;

	private ViewGroup vgOutputOnOffAction;
	private ViewGroup vgOutputAnalogAction;
	private UILabel mLblOutputSliderValue;
	private SeekBar mSbOutputSlider;

	private Spinner mOutputOnOffSpinner;

	private ViewGroup mMiscLayout;
	private EditText mEditRuleName;
	private UISwitchItem mSwitchPushMsg;
	private ViewGroup mContinuePushMsgLayout;
	private Spinner mContinuePushMsgSpinner;
	private UIButton mBtnSave;

	/**
	 * Becomes true only at the end of onCoreServiceBind, so onControlRuleChanged ignores events
	 * before the widgets are filled, and also after the early return taken when no input node
	 * exists.
	 */
	private boolean mInit = false;
	
	/**
	 * Guards creation and dismissal of mProgDlg; showProgDlg re-enters it through dismissProgDlg,
	 * which works because Java monitors are reentrant.
	 */
	private Object mProgDlgLock = new Object();
	private ProgressDialog mProgDlg = null;

	/**
	 * Gateway a pending save waits on; null when nothing is pending, which onControlRuleChanged
	 * reads to choose between closing the screen and warning.
	 */
	private Gateway mWaitGateway;

	/**
	 * Holds the save timeout runnable so dismissProgDlg can cancel it.
	 */
	private Handler mHandle;
	
	public static final String EXTRA_TARGET_RULE = "EXTRA_TARGET_RULE";
	public static final String EXTRA_TARGET_INPUT_MAC = "EXTRA_TARGET_INPUT_MAC";
	
	/**
	 * Rule being edited; stays null when a new rule is built.
	 */
	private ControlRule mRule;
	/**
	 * Null when the intent has no such extra, in which case initInput applies no MAC filter.
	 */
	private String mTargetInputMac = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_rule);
	}

	@Override
	public void onCoreServiceBind() {
		Intent intent = getIntent();
		// Read before init() because initInput applies this MAC filter to the input node adapter.
		mTargetInputMac = intent.getStringExtra(EXTRA_TARGET_INPUT_MAC);
		
		init();
		
		String targetRuleId = intent.getStringExtra(EXTRA_TARGET_RULE);
		// Without a rule id, a fresh random id is used, so the lookup below normally finds nothing
		// and a new rule is built.
		if (TextUtils.isEmpty(targetRuleId))
			targetRuleId = UUID.randomUUID().toString().replace("-", "");

		for (ControlRule rule : _service.getControlRuleCollection()) {
			// Ids are compared with tmpUuid, and only items of type Rule qualify, so another item
			// type with the same id is never taken.
			if (rule.tmpUuid.compareTo(targetRuleId) == 0 && rule.type == ControlItemType.Rule) {
				mRule = rule;
				break;
			}
		}
		
		if (mRule != null) {
			Log.i("Target Rule=" + mRule.name);
			
			// Posted 200 ms later on the main thread. Only the first condition is restored: the
			// input adapter is filtered to that node's gateway and bridge, the node is selected,
			// and its OID is then looked up by object identity in the OID spinner.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Node node = mRule.conditionList.get(0).oid.getOwner();
					mInputNodeAdapter.setGatewayFilter(node.getGateway(), node.bridgeId);
					mInputNodeSelector.notifyDataChanged();
					mInputNodeSelector.clearSelect();
					mInputNodeSelector.setSelect(node, true);
					
					RuleBehavior targetBehavior = mRule.conditionList.get(0);
					SpinnerAdapter al = mSpInputOid.getAdapter();
					for (int i = 0; i < al.getCount(); i++) {
						OID target = (OID) al.getItem(i);
						
						if (target == targetBehavior.oid) {
							// A Spinner does not report a selection of the position it already
							// holds, so the listener is called directly to make it still restore
							// the condition value.
							if (mSpInputOid.getSelectedItemPosition() == i) {
								mSpInputOid.getOnItemSelectedListener().onItemSelected(mSpInputOid, mSpInputOid, i, 0);
							} else {
								mSpInputOid.setSelection(i);
							}
							
							break;
						}
					}
				}
			}, 200);
			
			mEditRuleName.setText(mRule.name);
			mSwitchPushMsg.setOn(mRule.isAlarmRule);
			// continuePushMsg is used directly as a position in the five-entry list built in
			// initMisc.
			mContinuePushMsgSpinner.setSelection(mRule.continuePushMsg);
		} else {
			// With no input node to offer, the message depends on whether the service holds any
			// rules at all: none gives the no-node text, otherwise the max-rule text. OK leaves
			// the screen.
			if (mInputNodeAdapter.getCount() == 0) {
				int strId =
					(_service.getControlRuleCollection().size() == 0) ? R.string.app_edit_rule_no_node : R.string.app_edit_rule_max_rule;
				
				AlertDialog.Builder dia = new AlertDialog.Builder(this);
	    		dia.setIcon(R.drawable.ehome_v2_app_icon);
				dia.setTitle(R.string.app_name);
				dia.setMessage(getString(strId));
				dia.setPositiveButton(R.string.app_global_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				});
				dia.show();
				
				return;
			}

			/* select default values for new rule */
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mInputNodeAdapter.setGatewayFilter(null, (byte) 0);
					mInputNodeSelector.notifyDataChanged();
					mInputNodeSelector.setSelect(0, true);
				}
			}, 200);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mOutputNodeSelector.setSelect(0, true);
				}
			}, 200);
			
			mEditRuleName.setText("");
			mSwitchPushMsg.setOn(true);
			mContinuePushMsgSpinner.setSelection(0);
		}
		
		// Every visit starts at the input step; the other two steps are shown only through the
		// next and back buttons.
		mOutputLayout.setVisibility(View.GONE);
		mMiscLayout.setVisibility(View.GONE);
		mInputLayout.setVisibility(View.VISIBLE);
		
		mInit = true;
	}

	private void initInput() {
		mInputLayout = (ViewGroup)findViewById(R.id.inputLayout);
		
		UITitleView title = (UITitleView)findViewById(R.id.ui_title1);
		
		UIButton btnBack = (UIButton) findViewById(R.id.uibtn_previous_1);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		UIButton btnCancel = (UIButton) findViewById(R.id.uibtn_cancel_1);
		btnCancel.setOnClickListener(mOnCancelListener);
		
		mBtnNextToOutput =	(UIButton) findViewById(R.id.uibtn_next_to_output);
		mBtnNextToOutput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the output step, then 200 ms later restores the output selection.
				mInputLayout.setVisibility(View.GONE);
				mMiscLayout.setVisibility(View.GONE);
				mOutputLayout.setVisibility(View.VISIBLE);
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Node targetNode;
						RuleBehavior targetBehavior;
						
						if (mRule != null) {
							// An edited rule with no action selects the second-to-last entry of
							// the output adapter.
							if (mRule.actionList.size() == 0) {
								targetNode = (Node) mOutputNodeAdapter.getItem(mOutputNodeAdapter.getCount() - 2);
							} else {
								targetBehavior = mRule.actionList.get(0);
								targetNode = targetBehavior.oid.getOwner();
							}
							mOutputNodeSelector.clearSelect();
							mOutputNodeSelector.setSelect(targetNode, true);
							// A push-message node takes the first output OID; any other node gets
							// the stored action OID, found by identity, with the same
							// same-position workaround as the input spinner.
							if (targetNode instanceof NodePushMsg) {
								mOutputSpinner.setSelection(0);
							} else {
								targetBehavior = mRule.actionList.get(0);
								SpinnerAdapter al = mOutputSpinner.getAdapter();
								for (int i = 0; i < al.getCount(); i++) {
									if (al.getItem(i) == targetBehavior.oid) {
										if (mOutputSpinner.getSelectedItemPosition() == i) {
											mOutputSpinner.getOnItemSelectedListener().onItemSelected(mOutputSpinner, mOutputSpinner, i, 0);
										} else {
											mOutputSpinner.setSelection(i);
										}
										
										break;
									}
								}
							}
						} else {
							//first time to build
							mOutputNodeAdapter.onNodeStatusChanged(null);
						}
					}
				}, 200);
				
				
			}
		});
		
		mInputNodeSelector = (UIHorizontalSelector) findViewById(R.id.inputNodeSelector);
		
		mInputNodeAdapter = new InputNodeAdapter(this, _service);

		// The filter is set before the adapter is attached to the selector.
		if (mTargetInputMac != null) {
			mInputNodeAdapter.setMacFilter(mTargetInputMac);
			mInputNodeSelector.notifyDataChanged();
		}
		
		mInputNodeSelector.setAdapter(mInputNodeAdapter);
		mInputNodeSelector.setOnSelectListener(mOnInputNodeSelectListener);
		
		mSpInputOid = (Spinner) findViewById(R.id.spinnerInput);
		
		mInputRangeArea = (ViewGroup)findViewById(R.id.inputRangeArea);
		mInputOpSpinner = (Spinner) findViewById(R.id.spinnerOperator);
		mInputOnOffSpinner = (Spinner) findViewById(R.id.spinnerOnOff);
		mInputEdit = (EditText) findViewById(R.id.editInput);
	
		// List order is the spinner order; save reads back the selected Operator object itself,
		// not its position.
		ArrayList<Operator> inputOpArray = new ArrayList<Operator>();
		inputOpArray.add(Operator.Greater);
		inputOpArray.add(Operator.GreaterOrEqual);
		inputOpArray.add(Operator.Equal);
		inputOpArray.add(Operator.Less);
		inputOpArray.add(Operator.LessOrEqual);
		
		ArrayAdapter<Operator> adapter = new ArrayAdapter<Operator>(this,
				android.R.layout.simple_spinner_item, inputOpArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mInputOpSpinner.setAdapter(adapter);
	}
	
	private void initOutput() {
		mOutputLayout = (ViewGroup)findViewById(R.id.outputLayout);
		
		UITitleView title = (UITitleView)findViewById(R.id.ui_title2);
		
		UIButton btnBack = (UIButton) findViewById(R.id.uibtn_previous_2);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOutputLayout.setVisibility(View.GONE);
				mMiscLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.VISIBLE);
			}
		});
		
		UIButton btnCancel = (UIButton) findViewById(R.id.uibtn_cancel_2);
		btnCancel.setOnClickListener(mOnCancelListener);
		
		mBtnNextToMisc =	(UIButton) findViewById(R.id.uibtn_next_to_misc);
		mBtnNextToMisc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInputLayout.setVisibility(View.GONE);
				mOutputLayout.setVisibility(View.GONE);
				mMiscLayout.setVisibility(View.VISIBLE);
				
				// The continue-push option is offered only if the chosen input node supports it;
				// otherwise it is hidden and reset to position 0, so save stores 0.
				Node node = (Node) mInputNodeSelector.getSelectObject();
				if (node.isContinuePushMsgSupport() == true) {
					mContinuePushMsgLayout.setVisibility(View.VISIBLE);
				} else {
					mContinuePushMsgLayout.setVisibility(View.GONE);
					mContinuePushMsgSpinner.setSelection(0);
				}
				
				if (Define.DEBUG) {
					Toast.makeText(EditRuleActivity.this, String.format("BridgeId=%d", node.bridgeId), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mOutputSpinner = (Spinner) findViewById(R.id.spinnerOutput);
		vgOutputOnOffAction = (ViewGroup) findViewById(R.id.vg_outputOnOffAction);
		vgOutputAnalogAction = (ViewGroup) findViewById(R.id.vg_outputAnalogAction);
		mLblOutputSliderValue = (UILabel) findViewById(R.id.uilbl_outputAnalogTitle);
		mSbOutputSlider = (SeekBar) findViewById(R.id.sliderOutputAnalog);
		mOutputOnOffSpinner = (Spinner) findViewById(R.id.spinnerOutputOnOff);
		
		mOutputNodeSelector = (UIHorizontalSelector) findViewById(R.id.outputNodeSelector);
		
		mOutputNodeAdapter = new OutputNodeAdapter(this, _service);
		mOutputNodeSelector.setAdapter(mOutputNodeAdapter);
		mOutputNodeSelector.setOnSelectListener(mOnOutputNodeSelectListener);
	}
	
	private void initMisc() {
		mMiscLayout = (ViewGroup)findViewById(R.id.miscLayout);
		
		UITitleView title = (UITitleView)findViewById(R.id.ui_title3);
		
		UIButton btnBack = (UIButton) findViewById(R.id.uibtn_previous_3);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMiscLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.GONE);
				mOutputLayout.setVisibility(View.VISIBLE);
			}
		});
		
		UIButton btnCancel = (UIButton) findViewById(R.id.uibtn_cancel_3);
		btnCancel.setOnClickListener(mOnCancelListener);
		
		mEditRuleName = (EditText) findViewById(R.id.edit_rule_name);
		
		mBtnSave =	(UIButton) findViewById(R.id.uibtn_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		mSwitchPushMsg = (UISwitchItem)findViewById(R.id.switch_pushmsg);
		
		mContinuePushMsgLayout = (ViewGroup)findViewById(R.id.continue_pushmsg);
		mContinuePushMsgSpinner = (Spinner)findViewById(R.id.spinner_continue_pushmsg);
		
		// Five entries; save stores the selected position (0 to 4) as continuePushMsg.
		ArrayList<String> continuePushMsgList = new ArrayList<String>();
		continuePushMsgList.add(getString(R.string.app_ctrl_rule_continue_send_pushmsg_0));
		continuePushMsgList.add(getString(R.string.app_ctrl_rule_continue_send_pushmsg_1));
		continuePushMsgList.add(getString(R.string.app_ctrl_rule_continue_send_pushmsg_2));
		continuePushMsgList.add(getString(R.string.app_ctrl_rule_continue_send_pushmsg_3));
		continuePushMsgList.add(getString(R.string.app_ctrl_rule_continue_send_pushmsg_4));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, continuePushMsgList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mContinuePushMsgSpinner.setAdapter(adapter);
	}

	
	private void init() {
		// initInput runs before initOutput, so mOutputNodeAdapter can still be null when the input
		// select listener first fires; that listener checks for it.
		initInput();
		initOutput();
		initMisc();
	}
	
	private View.OnClickListener mOnCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// Asks for confirmation. Yes shows a progress dialog with no gateway, which leaves
    		// mWaitGateway null, then leaves the screen.
    		new AlertDialog.Builder(EditRuleActivity.this)
    		.setTitle(R.string.app_name)
    		.setMessage(R.string.app_ctrl_rule_cancel_confirm)
    		.setIcon(R.drawable.ehome_v2_app_icon)
    		.setPositiveButton(R.string.app_global_yes, 
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {				
    					showProgDlg(null);
    					EditRuleActivity.this.onBackPressed();
    				}
			})
			.setNegativeButton(R.string.app_global_no, null)
			.show();
    	}
	};
	
	private UIHorizontalSelector.IOnSelectListener mOnInputNodeSelectListener = new UIHorizontalSelector.IOnSelectListener() {
		@Override
		public void onChanged(Object selectObj) {
			Node node = (Node)selectObj;
			if (node == null) return;
			
			// Output nodes are limited to the chosen input node's gateway and bridge, so the
			// rule's input and output share one rule manager.
			if (mOutputNodeAdapter != null) {
				mOutputNodeAdapter.setGatewayFilter(node.getGateway(), node.bridgeId);
				mOutputNodeSelector.notifyDataChanged();
			}
			
			ArrayList<OID> alInputOID = new ArrayList<OID>();
			
			for (OID oid : node.getAllInputOID()) {
				alInputOID.add(oid);
			}

			ArrayAdapter<OID> adapter = new ArrayAdapter<OID>(EditRuleActivity.this,
					android.R.layout.simple_spinner_item, alInputOID);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpInputOid.setAdapter(adapter);

			// Range OIDs show the operator and text field. All other OIDs show a value spinner:
			// multi-choose OIDs list one translated entry per index, plain OIDs list off at 0 and
			// on at 1. Values from the edited rule are restored only when mRule is set.
			mSpInputOid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					OID selOID = (OID) mSpInputOid.getSelectedItem();
					RuleBehavior targetBehavior = (mRule != null) ? mRule.conditionList.get(0) : null;
					if (selOID.isRangeType()) {
						mInputRangeArea.setVisibility(View.VISIBLE);
						mInputOnOffSpinner.setVisibility(View.GONE);
						
						if (targetBehavior != null) {
							// The stored condition value is copied even when the selected OID
							// differs from the rule's own OID.
							mInputEdit.setText(String.valueOf(targetBehavior.val));
						} 
					} else {
						mInputRangeArea.setVisibility(View.GONE);
						mInputOnOffSpinner.setVisibility(View.VISIBLE);
						
						//build dropdown list
						ArrayList<String> al = new ArrayList<String>();
						if (selOID.isMultiChooseType()) {
							int len = selOID.getMultiChooseCount();
							for(int i = 0; i < len; i++) {
								al.add(selOID.getTranslationValue(String.valueOf(i)));
							}
						} else {
							al.add(selOID.getOnOffString(false));
							al.add(selOID.getOnOffString(true));
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditRuleActivity.this,
								android.R.layout.simple_spinner_item, al);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mInputOnOffSpinner.setAdapter(adapter);
						
						if (targetBehavior != null) {
							if (selOID.isMultiChooseType()) {
								// Multi-choose values are stored as index strings, so only the
								// rule's own OID gives one; another OID's value (e.g. a typed 30) is
								// no index.
								if (targetBehavior.oid == selOID)
									mInputOnOffSpinner.setSelection(Integer.parseInt(targetBehavior.val));
							} else {
								// Any stored value other than "0" selects position 1, the on
								// entry.
								mInputOnOffSpinner.setSelection((targetBehavior.val.compareTo("0") != 0) ? 1 : 0);
							}
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	};
	
	private int mOutputSliderMin = 0;
	
	private UIHorizontalSelector.IOnSelectListener mOnOutputNodeSelectListener = new UIHorizontalSelector.IOnSelectListener() {
		@Override
		public void onChanged(Object selectObj) {
			Node node = (Node)selectObj;
			if (node == null) return;
			
			// A push-message output forces the push-message switch on and locks it.
			boolean pushMsg = (node instanceof NodePushMsg) ? true : false;
			
			if (pushMsg) {
				mSwitchPushMsg.setEnabled(false);
				mSwitchPushMsg.setOn(true);
			} else {
				mSwitchPushMsg.setEnabled(true);
			}

			RuleBehavior targetBehavior = null;
			if (mRule != null && mRule.actionList.size() > 0) {
				targetBehavior = mRule.actionList.get(0);
			}
			
			ArrayList<OID> alOutputOID = new ArrayList<OID>();
			
			for (OID oid : node.getAllOutputOID()) {
				alOutputOID.add(oid);
			}

			ArrayAdapter<OID> adapter = new ArrayAdapter<OID>(EditRuleActivity.this,
					android.R.layout.simple_spinner_item, alOutputOID);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mOutputSpinner.setAdapter(adapter);

			// Captured as a final copy so the anonymous spinner listener below can read it.
			final RuleBehavior b = targetBehavior;
			
			mOutputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					OID selOID = (OID) parent.getSelectedItem();
					if (selOID.isRangeType()) {
						vgOutputOnOffAction.setVisibility(View.GONE);
						vgOutputAnalogAction.setVisibility(View.VISIBLE);
						
						// The SeekBar always starts at 0, so the range is shifted by the OID
						// minimum. With min 10 and max 90, max becomes 80; a stored value of 50
						// sets progress 40 and shows 50%.
						setOutputSliderRange(selOID.getMin(), selOID.getMax());
						setOutputSliderValue(selOID.getMin(), false);
						mSbOutputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// On a drag only the label is refreshed; passing true keeps the
								// progress that the user just set.
								setOutputSliderValue(getOutputSliderValue(), true);
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {						
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {						
							}
						});
						
						if (b != null) {
							// The stored action value is parsed as an integer to position the
							// slider over the defaults set above.
							setOutputSliderValue(Integer.parseInt(b.val), false);
						}
					} else {
						vgOutputOnOffAction.setVisibility(View.VISIBLE);
						vgOutputAnalogAction.setVisibility(View.GONE);
						
						if (selOID.getCommandType() == OID.CommandType.ActionNoSubItem ||
							selOID.getCommandType() == OID.CommandType.PushButton)
						{
							// These command types take no value, so the spinner is hidden but
							// keeps its space.
							mOutputOnOffSpinner.setVisibility(View.INVISIBLE);
						} else {
							ArrayList<String> al = new ArrayList<String>();
							if (selOID.cmdActionArray != null) {
								for (int i = 0; i < selOID.cmdActionArray.length; i++) {
									al.add(selOID.cmdActionArray[i].toString());
								}
							} else {
								al.add(selOID.getOnOffString(false));
								al.add(selOID.getOnOffString(true));
							}
							
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditRuleActivity.this,
									android.R.layout.simple_spinner_item, al);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							mOutputOnOffSpinner.setAdapter(adapter);
							mOutputOnOffSpinner.setVisibility(View.VISIBLE);
							
							//restore the action value of the edited rule
							if (b != null) {
								if (selOID.cmdActionArray != null) {
									for (int sel = 0; sel < selOID.cmdActionArray.length; sel++) {
										// A command action is matched by its data string against
										// the stored value; if no entry matches, the spinner keeps
										// its default position.
										if (selOID.cmdActionArray[sel].data.compareTo(b.val) == 0) {
											mOutputOnOffSpinner.setSelection(sel);
											break;
										}
									}
								} else {
									mOutputOnOffSpinner.setSelection((b.val.compareTo("0") != 0) ? 1 : 0);
								}
							}
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Push-message nodes always take the first OID. Otherwise the stored action OID is
			// found by identity; if the node does not offer it, nothing is selected here.
			if (pushMsg) {
				mOutputSpinner.setSelection(0);
			} else {
				if (b != null) {
					SpinnerAdapter ca = mOutputSpinner.getAdapter();
					for (int i = 0; i < ca.getCount(); i++) {
						if (ca.getItem(i) == b.oid) {
							if (mOutputSpinner.getSelectedItemPosition() == i) {
								mOutputSpinner.getOnItemSelectedListener().onItemSelected(mOutputSpinner, mOutputSpinner, i, 0);
							} else {
								mOutputSpinner.setSelection(i);
							}
							
							break;
						}
					}
				}
			}
		}
	};
	
	private void setOutputSliderRange(int min, int max) {
		// The minimum is kept because progress is stored relative to it; getOutputSliderValue adds
		// it back.
		mOutputSliderMin = min;
		mSbOutputSlider.setMax(max - min);
	}
	
	private void setOutputSliderValue(int val, boolean isSeekbar) {
		// The percent is the offset from the minimum over the span, rounded, and capped at 100.
		// With min 0, max 255 and value 128: 128/255*100 = 50.2, shown as " 50%". If min equals
		// max, 0/0 gives NaN, which Math.round turns into 0.
		float per = Math.round((float)(val - mOutputSliderMin) / (float)mSbOutputSlider.getMax() * 100);
		
		if (per > 100) {
			per = 100;
		}
		
		mLblOutputSliderValue.setDisplayText(String.format("%3.0f%%", per));
		if (!isSeekbar)
			mSbOutputSlider.setProgress(val - mOutputSliderMin);
	}

	private int getOutputSliderValue() {
		return mSbOutputSlider.getProgress() + mOutputSliderMin;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// dismissProgDlg also clears mWaitGateway and cancels the timeout, so a save still pending
		// on pause stops waiting.
		dismissProgDlg(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		dismissProgDlg(null);
	}
	
	private void save() {
		// Reset errors.
		mEditRuleName.setError(null);
		String ruleName = mEditRuleName.getText().toString();
		
		if (TextUtils.isEmpty(ruleName)) {
			mEditRuleName.setError(getString(R.string.app_edit_rule_no_rule_name));
			return;
		}

		// Only spaces are stripped, so a name made only of other whitespace passes this check.
		if (TextUtils.isEmpty(ruleName.replace(" ", ""))) {
			mEditRuleName.setError(getString(R.string.app_edit_rule_space_rule_name));
			return;
		}
		
		byte gatewayBridgeId = 0;
		// The input node decides the gateway and bridge, and so which rule manager receives the
		// rule.
		Node gatewayNode = (Node)mInputNodeSelector.getSelectObject();

		Gateway gateway = gatewayNode.getGateway();
		gatewayBridgeId = gatewayNode.bridgeId;

	 	RuleManager ruleManager = gateway.getRuleManager(gatewayBridgeId);
	 	
		// Must come before mHandle is created: showProgDlg first calls dismissProgDlg, which would
		// cancel a timeout posted earlier.
		showProgDlg(gateway);
		
		//create a new ControlRule
		ControlRule newRule = null;
		try {
			if (mRule == null) {
				newRule = new ControlRule(ruleManager, true);
			} else {
				// An edit builds a copy from mRule rather than changing mRule in place.
				newRule = new ControlRule(ruleManager, mRule);
			}
		} catch (Exception e) {
			Log.e(e.toString());
		}
		
		
		// Both lists are cleared so the rule always carries exactly the one condition and one
		// action built below.
		if (newRule.conditionList != null)
			newRule.conditionList.clear();

		if (newRule.actionList != null)
			newRule.actionList.clear();
		
		newRule.name = mEditRuleName.getText().toString();
		newRule.isAlarmRule = mSwitchPushMsg.isOn();
		newRule.type = ControlItemType.Rule;
		newRule.continuePushMsg = mContinuePushMsgSpinner.getSelectedItemPosition();

		//scenario
		for (int i = 0; i < Scenario.MAX.id; i++) {
			if (mRule != null) {
				newRule.isScenario[i] = mRule.isScenario[i];
			} else {
				//default for new rule is turn-on for all scenarios
				newRule.isScenario[i] = true;
			}
		}
		
		newRule.delayTime = 0;
		RuleBehavior condition = new RuleBehavior(newRule);
		newRule.conditionList.add(condition);
		condition.oid = (OID) mSpInputOid.getSelectedItem();
		// Condition encoding: range OIDs keep the chosen operator and the typed text. Multi-choose
		// OIDs store the spinner position as a string with Equal. Plain OIDs store "0" or "1" with
		// Equal.
		if (condition.oid.isRangeType()) {
			condition.op = (Operator)mInputOpSpinner.getSelectedItem();
			condition.val = mInputEdit.getText().toString();
		} else {
			condition.op = Operator.Equal;
			if (condition.oid.isMultiChooseType()) {
				condition.val = String.valueOf(mInputOnOffSpinner.getSelectedItemPosition());
			} else {
				condition.val = (mInputOnOffSpinner.getSelectedItemPosition() == 0) ? "0" : "1";
			}
		}
		
		condition.algorithm = 0;

		RuleBehavior action = new RuleBehavior(newRule);
		newRule.actionList.add(action);
		action.oid = (OID) mOutputSpinner.getSelectedItem();
		action.op = Operator.Equal;
		// Range is decided by the binding OID here. The stored value is the real slider value,
		// e.g. progress 40 with min 10 stores "50".
		if (action.oid.getBindingOID().isRangeType()) {
			action.val = String.valueOf(getOutputSliderValue());
		} else {
			if (action.oid.cmdActionArray != null) {
				// Command actions store the data string of the chosen entry; other OIDs store the
				// spinner position.
				action.val = action.oid.cmdActionArray[mOutputOnOffSpinner.getSelectedItemPosition()].data;
			} else {
				action.val = String.valueOf(mOutputOnOffSpinner.getSelectedItemPosition());
			}
		}
		
		action.algorithm = 0;
		
		List<ControlRule> rules = new ArrayList<ControlRule>();
		boolean found = false;
		// Rebuilds the manager's list: the rule with the same seqKey and type is replaced by
		// newRule, other rules with mIsNew set are left out, and the rest are copied. If nothing
		// matched, newRule is appended at the end.
		for (ControlRule r : ruleManager.getRules()) {
			if (r.seqKey == newRule.seqKey && r.type == newRule.type) {
				found = true;
				rules.add(newRule);
			} else {
				if (r.mIsNew == false) {
					rules.add(new ControlRule(ruleManager, r));
				}
			}
		}
		
		if (!found) {
			rules.add(newRule);
		}
		
		//do timeout timer
		mHandle = new Handler();
		// Times out after WAIT_COMMAND_TIMEOUT seconds with a failure dialog unless
		// onControlRuleChanged dismisses first, which cancels this runnable.
		mHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissProgDlg(getString(R.string.app_ctrl_rule_save_failed));
			}
		}, 1000 * NodeInfoAdapter.WAIT_COMMAND_TIMEOUT);
		
		ruleManager.setTmpRules(rules);
	}

	@Override
	public void onControlRuleChanged(Gateway gateway) {
		if (mInit == false) return;
		
    	// A change for some other gateway is ignored. With no save pending (mWaitGateway null),
    	// only a change reported with a null gateway gets through to the warning dialog. With a
    	// save pending, a null gateway or the awaited one closes the screen.
    	if (gateway != null && mWaitGateway != gateway) {
    		return;
    	}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	if (mWaitGateway == null) {
		    		AlertDialog.Builder dia = new AlertDialog.Builder(EditRuleActivity.this);
		    		dia.setTitle(R.string.app_name);
		    		dia.setMessage(R.string.app_edit_rule_save_failed_rule_changed);
		    		dia.setIcon(R.drawable.ehome_v2_app_icon);
		    		dia.setPositiveButton(R.string.app_btn_ok, null);
		    		dia.show();
		    	} else {
		    		dismissProgDlg(null);
		    		
		    		EditRuleActivity.this.onBackPressed();
		    	}
			}
		});
    }

	@Override
	public void onNodeStatusChanged(final Node sensor) {
		// Runs on the UI thread because the adapters are touched here. The null checks cover calls
		// that arrive before init has built the adapters.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mInputNodeAdapter != null) {
					mInputNodeAdapter.onNodeStatusChanged(sensor);
					mInputNodeAdapter.notifyDataSetChanged();
				}
				
				if (mOutputNodeAdapter != null) {
					mOutputNodeAdapter.onNodeStatusChanged(sensor);
					mOutputNodeAdapter.notifyDataSetChanged();
				} 
			}
		});
	}
	
	public void showProgDlg(Gateway wgw) {
		synchronized (mProgDlgLock) {
			try {
				// Closes any earlier dialog first, which also resets mWaitGateway and the timeout,
				// before the new gateway is recorded.
				dismissProgDlg(null);
				
				this.mWaitGateway = wgw;
				mProgDlg = new ProgressDialog(this);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.setCancelable(false);
				mProgDlg.show();
			} catch (WindowManager.BadTokenException e) {
				// A window whose token is no longer valid throws here; it is logged, and
				// mWaitGateway stays set without a dialog.
				Log.w("BadTokenException, on CtrlRuleActivity.showProgDlg");
			}
		}
    }

    private void dismissProgDlg(String msg) {
    	try {
    		// A message is shown as an alert before the wait state is reset. Called with null,
    		// this only resets the state and closes the dialog.
    		if (msg != null) {
	    		AlertDialog.Builder dia = new AlertDialog.Builder(this);
	    		dia.setTitle(R.string.app_name);
	    		dia.setMessage(msg);
	    		dia.setIcon(R.drawable.ehome_v2_app_icon);
	    		dia.setPositiveButton(R.string.app_btn_ok, null);
	    		dia.show();
    		}
	    	
    		mWaitGateway = null;
    		
    		if (mHandle != null) {
    			// Removes every pending callback on this handler, which here is only the save
    			// timeout.
    			mHandle.removeCallbacksAndMessages(null);
    			mHandle = null;
    		}
    		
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
}
