/*
 * Builds the rows of a rule list from the service's control rules. It leaves out Schedule entries
 * and orders the rest by gateway MAC, then type, then name. refreshList rebuilds the shared item
 * collection under that collection's lock. getView inflates one row per item and keeps it in the
 * item, ignoring convertView, so a row is rebuilt only after the collection is refreshed. Each row
 * has an edit button that opens a rule or scene editor, a delete button that reports the rule to a
 * registered listener, and a touch handler that slides the main area aside with animations to
 * reveal those buttons. notifyRuleChanged must be called after the service's rules change so
 * cached rows are dropped and the list redraws.
 */
package com.tortenex.ehomeV2.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.EditRuleActivity;
import com.tortenex.ehomeV2.EditSceneActivity;
import com.tortenex.ehomeV2.RuleListActivity;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UITools;
import com.tortenex.service.CoreService;
import com.tortenex.service.controlrule.ControlItemType;
import com.tortenex.service.controlrule.ControlRule;
import com.tortenex.service.controlrule.RuleBehavior;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*******************************************************************************
 * Public class
 ******************************************************************************/
public class RuleListAdapter extends BaseAdapter {
	private StkLog Log = new StkLog("RuleListAdapter");
	private Context mContext;
    private CoreService _service;
    private LayoutInflater mInflater;
    /**
     * One entry per listed rule, each caching its inflated row and holder. Refresh, getCount,
     * getItem and getView all synchronize on this list's monitor.
     */
    private ArrayList<ItemData> mItemCollection;
    private UITools mUiTools;
    /**
     * Pixel size of one dp, used to scale the 230 dp width that the main area slides by to reveal
     * the buttons.
     */
    private float mOneDpPixel;
    /**
     * Set through setOnDeleteClickListener; while it is null, delete taps are ignored.
     */
    private IOnRuleDeleteClickListener mOnRuleDeleteClickListener;
    /**
     * Set through setOnRefreshCompletedListener. The constructor refreshes before any listener can
     * be set, so the initial load never reaches this listener.
     */
    private IOnRefreshCompletedListener mOnRefreshCompletedListener;
    
	//*****************************************************
    //   Constructor
    //*****************************************************
    public RuleListAdapter(Context context, CoreService service) {
		mContext = context;
        _service = service;
		mInflater = LayoutInflater.from(context);
		mItemCollection = new ArrayList<ItemData>();
		
		// ui tools...
        mUiTools = new UITools(context, true);
        mOneDpPixel = mUiTools.DpToPx(1f);
		
		// Loads rules right away so getCount is valid before the adapter is attached. No refresh
		// listener can be registered yet, so none is told.
		refreshList();
	}
    
    //************************************************************************************************
    //
    //************************************************************************************************
    private void refreshList() {
    	// clear item collection...
    	synchronized (mItemCollection) {
    		// Old rows are detached and their holders release bitmaps before the list is emptied.
    		// Each rebuilt item then inflates a fresh row on its next getView.
    		for (ItemData item: mItemCollection) {
    			// clear views...
    			item.view = null;
    			if (item.holder != null) {
    				item.holder.clear();
    			}
    		}
    		mItemCollection.clear();
		
            // push all rule into item collection...
            List<ControlRule> ruleCollection = _service.getControlRuleCollection();
            // Schedule entries are skipped, so only Rule and Scene items are listed. The sort that
            // follows uses ItemComparator, which puts all rules of one gateway before its scenes.
            for (ControlRule rule: ruleCollection) {
                if (rule.type == ControlItemType.Schedule) {
                    // bypass schedule rule...
                    continue;
                }
                mItemCollection.add(new ItemData(rule));
            }
		
            // sort rule collection...
            Collections.sort(mItemCollection, new ItemComparator());
		
            // notify refresh completed listener...
            if (mOnRefreshCompletedListener != null) {
                // Runs while the lock is still held and reports the count after filtering; for
                // example, five rules of which two are schedules yields 3.
                mOnRefreshCompletedListener.onRefreshCompleted(mItemCollection.size());
            }
        }
	}
    
    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
    public int getCount() {
    	// Java monitors are reentrant, so getView can call this while it already holds the same
    	// lock.
    	synchronized (mItemCollection) {
    		return mItemCollection.size();			
		}
    }

    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
	public Object getItem(int position) {
		synchronized (mItemCollection) {
			// Returns the ControlRule rather than its wrapper; a position out of range throws from
			// ArrayList.get.
			return mItemCollection.get(position).rule;
		}
	}

    //************************************************************************************************
    //
    //************************************************************************************************
    @Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever refreshList reorders or filters the
		// rules.
		return position;
	}
	
    //************************************************************************************************
    //   通知規則改了要刷新
    //************************************************************************************************
	public void notifyRuleChanged() {
	    // Rebuilds the sorted collection first and only then notifies. The list's follow-up
	    // getCount and getView calls therefore see the new rules and fresh rows.
	    refreshList();
        notifyDataSetChanged();
	}

	//************************************************************************************************
    //
    //************************************************************************************************
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ItemData item = null;
    	synchronized (mItemCollection) {
            // Bounds are checked under the lock because a concurrent refresh can shrink the list
            // between the caller's count and this call.
            if (position < getCount()) {
                item = mItemCollection.get(position);
            }
		}
    	if (item == null) {
    		// A position past the end logs an error and returns an unbound blank row instead of
    		// throwing.
    		Log.e("ERROR!! Can't found position=%d", position);
    		return mInflater.inflate(R.layout.row_rule, null);
    	}
    	
        // Rows are built once per item and reused from ItemData. convertView is never used, so
        // each item keeps its own view until refreshList clears it.
        if (item.view == null || item.holder == null) {
            item.view = mInflater.inflate(R.layout.row_rule, null);
            item.holder = new ViewHolder();

            // The button strip starts transparent and GONE; the touch handler makes it visible and
            // fades it in when a swipe reveals it.
            item.holder.funcLayout = (ViewGroup)item.view.findViewById(R.id.layout_ext_function);
            item.holder.funcLayout.setAlpha(0.0f);
            item.holder.funcLayout.setVisibility(View.GONE);
            item.holder.mBtnEdit = (UIButton)item.view.findViewById(R.id.uibtn_edit);
            // Each button carries the ItemData as its tag, so the click handler can find which
            // rule was tapped.
            item.holder.mBtnEdit.setTag(item);
            item.holder.mBtnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the row's context to be a RuleListActivity. A progress
                    // dialog is shown before the editor starts.
                    RuleListActivity activity = (RuleListActivity)v.getContext();
                    ItemData item = (ItemData)v.getTag();
                    
                    // show progress dlg...
                    activity.showProgDlg(null);
                    
                    // pop edit rule dialog...
                    if(item.rule.type == ControlItemType.Rule){
                        // Rule items open the rule editor; any other listed type, which after
                        // filtering means Scene, opens the scene editor. Both editors receive the
                        // rule's tmpUuid under the same extra key.
                        Intent intent = new Intent(activity, EditRuleActivity.class);
                        intent.putExtra("EXTRA_TARGET_RULE", item.rule.tmpUuid);
                        activity.startActivity(intent);

                    }else{
                        Intent intent = new Intent(activity, EditSceneActivity.class);
                        intent.putExtra("EXTRA_TARGET_RULE", item.rule.tmpUuid);
                        activity.startActivity(intent);
                    }
                }
            });
            item.holder.mBtnDelete = (UIButton)item.view.findViewById(R.id.uibtn_delete);
            item.holder.mBtnDelete.setTag(item);
            item.holder.mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete only reports the rule to the listener; removing it and refreshing are
                    // left to the listener.
                    if (mOnRuleDeleteClickListener != null) {
                        ItemData item = (ItemData)v.getTag();
                        mOnRuleDeleteClickListener.onDeleteClick(item.rule);
                    }
                }
            });
            item.holder.mainLayout = (ViewGroup)item.view.findViewById(R.id.layout_main);
            item.holder.mImgType = (UIImage)item.view.findViewById(R.id.uiimg_type);
            item.holder.mImgPushmsg = (UIImage)item.view.findViewById(R.id.uiimg_pushmsg);
            item.holder.mLblName = (UILabel)item.view.findViewById(R.id.uilbl_name);
            item.holder.mLblDesc = (UILabel)item.view.findViewById(R.id.uilbl_desc);

            // The row itself is tagged with the rule, while the buttons are tagged with the
            // wrapping item.
            item.view.setTag(item.rule);
            
            // init some const values...
            final View mainView = item.holder.mainLayout;
            // Captured per row for the touch listener: the sliding main area, the button strip,
            // and thresholds from the device's ViewConfiguration.
            final View funcView = item.holder.funcLayout;
            final ViewConfiguration vc = ViewConfiguration.get(item.view.getContext());
            final int touchSlop = vc.getScaledTouchSlop();
            final int fadingEdge = vc.getScaledFadingEdgeLength();
            // Target slide distance in pixels, rounded down; at 2 px per dp this is 460, so
            // showing moves the main area's left padding to -460.
            final int funcLayoutWidth = (int)Math.floor(mOneDpPixel * 230f);
            
            // The listener keeps each row's swipe state in its own fields and consumes every
            // event, so the row's gestures are handled entirely here.
            item.view.setOnTouchListener(new View.OnTouchListener() {
                // X of the last ACTION_DOWN and the main area's left padding at that moment; moves
                // are measured from these.
                int _initialX = 0;
                int _initialPaddingLeft = 0;
                // _showing and _hiding stop an animation from being restarted while it runs.
                // _alreadyShowFunc becomes true only when a show animation ends, and false again
                // when a hide animation ends.
                boolean _showing = false;
                boolean _hiding = false;
                boolean _alreadyShowFunc = false;
                // One reusable set per direction, so each direction can cancel the other.
                AnimatorSet _showAniSet = new AnimatorSet();
                AnimatorSet _hideAniSet = new AnimatorSet();
                // True once a move passes the touch slop in the allowed direction; a release
                // without such a move counts as a tap.
                boolean _moved = false;

                //************************************************************************************************
                //
                //************************************************************************************************
                private void showFunc() {
                    // A second call while the show animation runs does nothing, so repeated move
                    // events start only one animation.
                    if (_showing){
                        return;
                    }

                    // cancel other pending ani set...
                    _hideAniSet.removeAllListeners();
                    // Listeners are removed before cancelling because cancel calls onAnimationEnd.
                    // Without that, the flags would be reset as if the cancelled animation had
                    // finished.
                    _hideAniSet.cancel();
                    _showAniSet.removeAllListeners();
                    _showAniSet.cancel();
                    
                    // set show ani flag...
                    _showing = true;
                    
                    // make animation...
                    ValueAnimator paddingAni = ValueAnimator.ofInt(mainView.getPaddingLeft(), -funcLayoutWidth);
                    // Animates the main area's left padding from its current value to minus the
                    // strip width, pushing its content left by that amount.
                    paddingAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mainView.setPadding((Integer)animation.getAnimatedValue(), 0, 0, 0);
                        }
                    });
                    // Timing: the padding slides over 250 ms, the main area fades out over 500 ms,
                    // and the strip fades in from 200 ms to 500 ms. The whole set lasts about 500
                    // ms.
                    paddingAni.setDuration(250);
                
                    ObjectAnimator alphaMainAni = ObjectAnimator.ofFloat(mainView, "alpha", 1f, 0f);
                    alphaMainAni.setDuration(500);
                    
                    ObjectAnimator alphaFuncAni = ObjectAnimator.ofFloat(funcView, "alpha", 0f, 1f);
                    alphaFuncAni.setDuration(300);
                    alphaFuncAni.setStartDelay(200);

                    // make visible first...
                    funcView.setVisibility(View.VISIBLE);

                    // This listener is removed before any cancel, so only a finished run marks the
                    // strip as fully shown.
                    _showAniSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // reset show ani flag...
                            _showing = false;
                            // set already show func flag...
                            _alreadyShowFunc = true;
                        }
                    });
                    // All three animators start together; their own delays and durations give the
                    // staggered effect.
                    _showAniSet.play(paddingAni).with(alphaMainAni).with(alphaFuncAni);
                    _showAniSet.start();
                }
                
                //************************************************************************************************
                //
                //************************************************************************************************
                private void hideFunc() {
                    if (_hiding){
                        return;
                    }
                    // Hiding only goes ahead after a show has finished. While a show is still
                    // running, _alreadyShowFunc is false and this returns.
                    if (!_alreadyShowFunc){
                        // ignore if function haven't been shown yet...
                        return;
                    }
                    // cancel other pending ani set...
                    _hideAniSet.removeAllListeners();
                    _hideAniSet.cancel();
                    _showAniSet.removeAllListeners();
                    _showAniSet.cancel();
                    
                    // make animation...
                    ValueAnimator paddingAni = ValueAnimator.ofInt(mainView.getPaddingLeft(), 0);
                    // The strip fades out over 200 ms. At 150 ms the padding starts sliding back
                    // to 0 over 300 ms, while the main area fades back in over 500 ms.
                    paddingAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mainView.setPadding((Integer)animation.getAnimatedValue(), 0, 0, 0);
                        }
                    });
                    paddingAni.setDuration(300);
                    paddingAni.setStartDelay(150);
                    
                    ObjectAnimator alphaMainAni = ObjectAnimator.ofFloat(mainView, "alpha", 0f, 1f);
                    alphaMainAni.setDuration(500);

                    ObjectAnimator alphaFuncAni = ObjectAnimator.ofFloat(funcView, "alpha", 1f, 0f);
                    alphaFuncAni.setDuration(200);
                    
                    // The strip becomes GONE only when the hide completes, which restores the
                    // initial state that getView set up.
                    _hideAniSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // make invisible...
                            funcView.setVisibility(View.GONE);
                            // reset hide ani flag...
                            _hiding = false;
                            // reset already show func flag...
                            _alreadyShowFunc = false;
                        }
                    });
                    _hideAniSet.play(alphaFuncAni).with(paddingAni).with(alphaMainAni);
                    _hideAniSet.start();
                }

                //************************************************************************************************
                //
                //************************************************************************************************
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN records the start point and clears _moved; nothing moves yet.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // backup initial x...
                        _initialX = (int)event.getX();
                        // backup initial padding left...
                        _initialPaddingLeft = mainView.getPaddingLeft();
                        // reset moved flag...
                        _moved = false;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // calculate delta x...
                        int deltaX = (int)event.getX() - _initialX;

                        // While an animation runs, moves are swallowed so dragging cannot fight
                        // the animated padding.
                        if (_showing || _hiding) {
                            // we already doing backup animation, try to avoid interrupting the animation...
                            return true;
                        }
                        
                        // A hidden strip accepts only a left swipe and a shown strip only a right
                        // swipe; a swipe the other way is consumed and ignored.
                        if (!_alreadyShowFunc) {
                            if (deltaX > 0) {
                                // function hidden, only swiping left shows it...
                                return true;
                            }
                        }
                        else {
                            if (deltaX < 0) {
                                // function shown, only swiping right hides it...
                                return true;
                            }
                        }

                        // Distance in pixels, whatever the direction; the same variable is reused
                        // below as the padding value.
                        int newPaddingLeft = Math.abs(deltaX);

                        // Movement under the touch slop is ignored and does not set _moved, so a
                        // slightly shaky tap still counts as a tap.
                        if (newPaddingLeft < touchSlop) {
                            // not meet touch threshold...
                            return true;
                        }
                        
                        if (!_moved) {
                            // set moved flag...
                            _moved = true;
                        }
                        
                        // The distance is clamped to the fading-edge length and keeps its sign.
                        // With a 12 px fading edge, a delta of -30 becomes deltaX -12 and distance
                        // 12.
                        if (newPaddingLeft > fadingEdge) {
                            // not allow over fading edge...
                            if (deltaX >= 0) {
                                newPaddingLeft = fadingEdge;
                            }
                            else {
                                newPaddingLeft = -fadingEdge;
                            }
                            deltaX = newPaddingLeft;
                            newPaddingLeft = Math.abs(newPaddingLeft);
                        }

                        // Reaching the fading-edge length commits the gesture: a positive delta
                        // hides, a negative one shows. The clamp leaves the distance equal to the
                        // edge, so any drag at least that long ends here.
                        if (newPaddingLeft >= fadingEdge) {
                            // we had meet threshold...
                            if (deltaX > 0) {
                                // hide func...
                                hideFunc();
                            }
                            else {
                                // show func...
                                showFunc();
                            }
                            // return directly...
                            return true;
                        }
                        
                        // Between the slop and the edge, the main area follows the finger, offset
                        // from the padding seen at ACTION_DOWN. With padding 0, slop 8 and edge
                        // 12, a delta of -10 sets the padding to -10.
                        newPaddingLeft = _initialPaddingLeft + deltaX;
                        mainView.setPadding(newPaddingLeft, 0, 0, 0);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // two stratage...
                        // 1. if we already in hovering status, don't change anything, just keep keeping...
                        // 2. if we not yet in hovering status, ignore any touch activity, go back to idle status immediately...

                        if (!_alreadyShowFunc) {
                            // not yet in hovering status, go back to idle status...
                            hideFunc();
                        }
                        
                        // A release with no qualifying move is a tap that toggles the strip. When
                        // the strip is hidden, the hideFunc call just above returns at once and
                        // showFunc runs; when it is shown, hideFunc runs.
                        if (event.getAction() == MotionEvent.ACTION_UP && !_moved) {
                            // not yet moving previously...
                            if (!_alreadyShowFunc) {
                                showFunc();
                            }
                            else {
                                hideFunc();
                            }
                        }
                    }
                    // Every event is consumed, so the row does not also get the standard click
                    // handling.
                    return true;
                }
            });
        }
            
        // Content is refreshed on every call, not only when the row is first built. The outer try
        // stops one failing row from breaking the list.
        try {
            // update row content...
            
            //類型圖示
            if(item.rule.type == ControlItemType.Scene) {
                // Scene items get the scene icon; every other type gets the rule icon.
                item.holder.mImgType.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_edit_scene);
            }else{
                item.holder.mImgType.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_edit_rule);
            }
            //警報message提醒圖示
            if (item.rule.type != ControlItemType.Scene) {
                // Rows that are not scenes show the alarm icon only for alarm rules and are GONE
                // otherwise. Scene rows keep the icon's space by using INVISIBLE.
                item.holder.mImgPushmsg.setVisibility(item.rule.isAlarmRule ? View.VISIBLE : View.GONE);
            }
            else{
                item.holder.mImgPushmsg.setVisibility(View.INVISIBLE);
            }
            //顯示名稱
            try {
                // A null or empty name shows a placeholder string instead.
                if (TextUtils.isEmpty(item.rule.name)) {
                    item.holder.mLblName.setDisplayText(R.string.app_rule_list_no_name);
                }
                else {
                    item.holder.mLblName.setDisplayText(item.rule.name);
                }
            }
            catch (Exception e) {
                Log.e(e);
            }
            //規則說明
            try {
                RuleBehavior trigger = null, action = null;
                // Only the first action is described. With no actions, action stays null and is
                // described as a push message below. Scene rows skip the description, so their
                // label keeps its existing text.
                if (item.rule.actionList.size() > 0) {
                    action = item.rule.actionList.get(0);
                }

                //排程、規則
                if (item.rule.type != ControlItemType.Scene) {
                    // Only the first condition is described. An empty condition list throws here;
                    // the catch below logs it and the description label is left unchanged.
                    trigger = item.rule.conditionList.get(0);

                    // The text is built as: the when-string, owner alias, OID name, condition
                    // text, a comma, the then-string, and the action part.
                    StringBuffer descBuff;
                    descBuff = new StringBuffer();
                    descBuff.append(mContext.getString(R.string.app_ctrl_rule_when));
                    descBuff.append(trigger.oid.getOwner().getAlias());
                    descBuff.append(trigger.oid.getName());
                    //數值控制的描述方式：溫度 ＞ 25.0
                    if(trigger.oid.isRangeType()) {
                        // Range conditions add the operator and the translated value, separated by
                        // spaces, for example a space, '>', a space and the translated 25.0.
                        descBuff.append(" ");
                        descBuff.append(trigger.op.toString());
                        descBuff.append(" ");
                        descBuff.append(trigger.oid.getTranslationValue(String.valueOf(trigger.val)));
                    }
                    //下拉控制的描述
                    else if(trigger.oid.isMultiChooseType()){
                        // Multi-choice conditions append only the translated value, with no
                        // operator.
                        descBuff.append(trigger.oid.getTranslationValue(String.valueOf(trigger.val)));
                    }
                    //開關控制的描述
                    else {
                        // For on/off conditions, a value of exactly "0" reads as off; any other
                        // value reads as on.
                        if (trigger.val.compareTo("0") == 0){
                            descBuff.append(trigger.oid.getOnOffString(false));
                        }else{
                            descBuff.append(trigger.oid.getOnOffString(true));
                        }
                    }

                    descBuff.append(", ");
                    descBuff.append(mContext.getString(R.string.app_ctrl_rule_then));

                    // A missing action is described with the push-message function name.
                    if(action == null){
                        //推播方式
                        descBuff.append(mContext.getString(R.string.node_push_msg_name_func));
                    }else{
                        descBuff.append(action.oid.getOwner().getAlias());
                        descBuff.append(action.oid.getName());

                        //完全按照裝置顯示方式
                        OID tmpOID = action.oid.getBindingOID();
                        // When a binding OID exists, it decides whether the action counts as a
                        // range value; the value text still comes from the action's own OID.
                        if(tmpOID == null) tmpOID = action.oid;

                        //數值控制的描述方式：溫度 ＞ 25.0
                        if(tmpOID.isRangeType()) {
                            descBuff.append(action.oid.getTranslationValue(String.valueOf(action.val)));
                        }
                        //場景切換的描述
                        else if(action.oid.cmdActionArray != null){
                            // Actions whose cmdActionArray is non-null show their translated
                            // value.
                            descBuff.append(action.oid.getTranslationValue(action.val));
                        }
                        //推播訊息和Button的不顯示值
                        else if(action.oid.getCommandType() == OID.CommandType.ActionNoSubItem || action.oid.getCommandType() == OID.CommandType.PushButton){

                        }
                        //開關控制的描述
                        else {
                            // Any other action is read as on/off, with "0" as off.
                            // Push-message-without-subitem and push-button commands add no value
                            // text.
                            if (action.val.compareTo("0") == 0) {
                                descBuff.append(action.oid.getOnOffString(false));
                            } else {
                                descBuff.append(action.oid.getOnOffString(true));
                            }
                        }
                    }

                    item.holder.mLblDesc.setDisplayText(descBuff.toString());
                }
            }
            catch (Exception e) {
                Log.e(e);
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
        // Returns this item's cached row, even when filling its content failed.
        return item.view;
    }
	
    //************************************************************************************************
    //
    //************************************************************************************************
    public void setOnDeleteClickListener(IOnRuleDeleteClickListener onRuleDeleteClickListener) {
        // Replaces any earlier listener; null turns delete reporting off.
        mOnRuleDeleteClickListener = onRuleDeleteClickListener;
    }
    
    //************************************************************************************************
    //
    //************************************************************************************************
    public void setOnRefreshCompletedListener(IOnRefreshCompletedListener onRefreshCompletedListener) {
        // Because the constructor has already refreshed, the first report comes from the next
        // notifyRuleChanged.
        mOnRefreshCompletedListener = onRefreshCompletedListener;
    }

	/*******************************************************************************
	 * Internal class
	 ******************************************************************************/
	private class ViewHolder {
        /**
         * References into one inflated row, owned by the ItemData that caches it.
         */
        public ViewGroup mainLayout;
        public ViewGroup funcLayout;
        public UIImage mImgType = null;
        public UIImage mImgPushmsg = null;
        public UILabel mLblName = null;
        public UILabel mLblDesc = null;
        public UILabel mLblOutputAlias = null;
		public UILabel mLblOutputDesc = null;
        public UIButton mBtnEdit = null;
        public UIButton mBtnDelete = null;

		//************************************************************************************************
        // Constructor
        //************************************************************************************************
		public ViewHolder() {
		    
		}

		//************************************************************************************************
        //
        //************************************************************************************************
		public void clear() {
		    // Releases the bitmaps held by the image and button views before dropping the
		    // references.
		    if (mImgType != null) {
		        mImgType.releaseBitmap();
		    }
		    mImgType = null;
		    mLblName = null;
		    mLblDesc = null;
            if (mImgPushmsg != null) {
                mImgPushmsg.releaseBitmap();
            }
            mImgPushmsg = null;
		    mLblOutputAlias = null;
		    mLblOutputDesc = null;
            if (mBtnEdit != null) {
                mBtnEdit.releaseBitmap();
            }
            mBtnEdit = null;
            if (mBtnDelete != null) {
                mBtnDelete.releaseBitmap();
            }
            mBtnDelete = null;
		}
	}

    /*******************************************************************************
     * Internal class
     ******************************************************************************/
    private class ItemData {
        /**
         * Pairs a rule with the row built for it; view and holder stay null until getView first
         * shows the item.
         */
        public ControlRule rule;
        public View view = null;
        public ViewHolder holder = null;

        //************************************************************************************************
        // Constructor
        //************************************************************************************************
        public ItemData(ControlRule rule) {
            this.rule = rule;
        }
    }
	
    /*******************************************************************************
     * Internal class
     ******************************************************************************/
    public class ItemComparator implements Comparator<ItemData> {
        //************************************************************************************************
        //
        //************************************************************************************************
        @Override
        public int compare(ItemData lhs, ItemData rhs) {
            // Orders by gateway MAC first, so rules from different gateways are grouped. This
            // reaches each rule's manager and gateway, so both must be non-null.
            int result = lhs.rule.mRuleMgr.getGateway().getMac().compareTo(rhs.rule.mRuleMgr.getGateway().getMac());
            if (result != 0) {
                // use mac string as first level sort order...
                return result;
            }
            // Type order is Schedule, then Rule, then Scene: Rule against Scene gives -1, Scene
            // against Rule gives 1, and Rule against Schedule gives 1.
            if (lhs.rule.type != rhs.rule.type) {
                // check type differences...
                if (lhs.rule.type == ControlItemType.Schedule && rhs.rule.type != ControlItemType.Schedule) {
                    return -1;
                }
                if (lhs.rule.type == ControlItemType.Rule && rhs.rule.type == ControlItemType.Schedule) {
                    return 1;
                }
                if (lhs.rule.type == ControlItemType.Scene && rhs.rule.type != ControlItemType.Scene) {
                    return 1;
                }
                if (lhs.rule.type == ControlItemType.Rule && rhs.rule.type == ControlItemType.Scene) {
                    return -1;
                }
            }
            // Items with the same gateway and type fall back to case-sensitive name order through
            // String.compareTo.
            return lhs.rule.name.compareTo(rhs.rule.name);
        }
    }

	/*******************************************************************************
	 * Public interface
	 ******************************************************************************/
    public interface IOnRuleDeleteClickListener {
        /**
         * Receives the rule of the row whose delete button was tapped.
         */
        public void onDeleteClick(ControlRule rule);
    }

	/*******************************************************************************
	 * Public interface
	 ******************************************************************************/
    public interface IOnRefreshCompletedListener {
        /**
         * Receives the number of listed rules after schedules are filtered out.
         */
        public void onRefreshCompleted(int ruleCount);
    }
}
