/*
 * Shows the nodes of one product group, chosen by a product id passed in the launching intent, and
 * runs a progress dialog that waits for a node to answer a command. onCreate reads the id before
 * calling super.onCreate so the IP camera group can set mForceStartService first.
 * onCoreServiceBind then builds the title, the add-camera buttons and the list adapter from the
 * service's support list. showProgDlg, onNodeStatusChanged, dismissProgDlg and setTimer share
 * mWaitNode, mWaitNodeUntil, mInForceWaitState and one mHandle, so each of them can cancel
 * callbacks the others posted. showIrEditDlg fills an in-layout panel for renaming or clearing up
 * to five learned IR commands.
 */
package com.tortenex.ehomeV2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.ipcamer.demo.AddCameraActivity;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.NodeInfoAdapter;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeStkIr;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;

public class NodeDetailActivity extends UICameraActivity
{
    /**
     * Group product id from the intent extra, or -1 when no extras were supplied; it is matched
     * first against product ids, then against raw product ids.
     */
    private int _rawPid;
    private NodeInfoAdapter _adapter;
    private ListView _lvNode;
    private ViewGroup _vgModeSelect;
    
    /**
     * Guards creating and dismissing mProgDlg; showProgDlg calls dismissProgDlg while holding it,
     * which works because Java monitors are reentrant.
     */
    private Object mProgDlgLock = new Object();
    private ProgressDialog mProgDlg = null;
    
    /**
     * Node whose next status change may close the dialog; null when no targeted wait is active.
     */
    private Node mWaitNode = null;
    /**
     * Earliest wall-clock time at which a response from mWaitNode may close the dialog, or -1 for
     * no minimum; e.g. showProgDlg(node, false, 3000) at time 1000 sets 4000.
     */
    private long mWaitNodeUntil = -1;
    /**
     * True while a delayed close is pending; during that time status changes from other nodes are
     * not forwarded to the adapter.
     */
    private boolean mInForceWaitState = false;
    /**
     * Single handler for pending delayed work; replaced by showProgDlg, onNodeStatusChanged and
     * setTimer, and cleared by dismissProgDlg.
     */
    private Handler mHandle = null;
    /**
     * When true, back navigation runs once the awaited response has closed the dialog.
     */
    private boolean mNeedFinish = false;
    
    public static final String EXTRA_NODE_GROUP_PID = "NodeInfoActivity.EXTRA_NODE_GROUP_PID";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        this._rawPid = -1;
        
        if (extras != null) this._rawPid = extras.getInt (EXTRA_NODE_GROUP_PID);
        
        Log.i("RawPid=%d", this._rawPid);
        
        // IP camera group
        if (this._rawPid == Node.SPEC_PID_BASE)
        {
        	// Set before super.onCreate runs, so the flag is already in place when the parent's
        	// onCreate executes.
        	this.mForceStartService = true;
        }
        
        super.onCreate(savedInstanceState);
        
        Log.d("onCreate");
        setContentView (R.layout.activity_node_detail);
    	
        // onBackPressed here falls through to the superclass because _vgModeSelect is still null
        // at this point.
        if (this._rawPid == -1)
        {
            Log.e("No Raw Pid, return");
            onBackPressed();
            return;
        }
    }
    
    /**
     * Uses _service, so every piece of view wiring that needs the service's node list happens here
     * rather than in onCreate.
     */
    @Override
    public void onCoreServiceBind()
    {
    	final UITitleView titleView = (UITitleView) findViewById(R.id.ui_title);
    	
        UIImage bkgd = (UIImage) findViewById(R.id.uiimg_bkgd);
    
        // The IP camera group gets its own background, a translucent title color and an Add button
        // on the title bar.
        if (this._rawPid == Node.SPEC_PID_BASE)
        {
            bkgd.setImage(StretchMode.Fill, R.drawable.ehome_v2_bkgd_ipcam);
            titleView.setBackgroundColor(Color.parseColor("#50e6182e"));
            titleView.setOnRightButtonClickListener(R.string.app_global_add, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// No wait node and -1, so showProgDlg schedules its 10-second auto-dismiss;
					// onPause also dismisses the dialog when the new activity covers this one.
					showProgDlg(null, false, -1);
					
					// The camera activity starts 250 ms later, after the dialog has been shown.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(NodeDetailActivity.this, AddCameraActivity.class);
			                startActivity(intent);
						}
					}, 250);
					
				}
			});
        }
        
        // Type Select
        this._vgModeSelect = (ViewGroup) findViewById(R.id.vg_type_select);
        // Tapping the overlay hides it; it also starts hidden and is hidden again in onResume and
        // onBackPressed.
        this._vgModeSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_vgModeSelect.setVisibility(View.GONE);
			}
		});
        this._vgModeSelect.setVisibility(View.GONE);
        
        Node node = null;
        // The first pass matches product ids; the raw product id is tried only if none matches, so
        // a product id match wins over a raw id match that appears earlier in the list.
        for (Node _node : this._service.getAllSupportList())
        {
            if (_node.getProductId() == this._rawPid)
            {
                node = _node;
                break;
            }
        }
        if (node == null)
        {
            for (Node _node : this._service.getAllSupportList())
        	{
        		if (_node.getRawProductId() == this._rawPid)
        		{
        			node = _node;
        			break;
        		}
        	}
        }
        
        // If neither pass finds a node, the title keeps whatever text the layout gives it.
        if (node != null) titleView.setText(node.getName());
        
        titleView.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        
        UIButton btnAddCam = (UIButton) findViewById(R.id.uibtn_add_ipcam);
        // Same flow as the title-bar Add button, but wired for every group.
        btnAddCam.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	
            	showProgDlg(null, false, -1);
            	
            	new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(NodeDetailActivity.this, AddCameraActivity.class);
		                startActivity(intent);
					}
				}, 250);
            	
            }
        });
        
        this._adapter = new NodeInfoAdapter(this, this._rawPid, this._service);
        this._lvNode = (ListView) findViewById(R.id.lv_node);
        this._lvNode.setAdapter(this._adapter);
        // A cache color hint of 0 is transparent, so the background image stays visible while the
        // list scrolls.
        this._lvNode.setCacheColorHint(0);
        this._lvNode.setItemsCanFocus(false);
    }
    @Override
    protected void onDestroy() {
    	
    	Log.d("onDestroy");
    	
        super.onDestroy();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Closes any open dialog, such as the one shown before AddCameraActivity starts, and
        // cancels pending handler callbacks.
        dismissProgDlg();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // These fields stay null until onCoreServiceBind has run, hence the checks.
        if (this._vgModeSelect != null)
        {
            this._vgModeSelect.setVisibility(View.GONE);
        }
        
        if (this._adapter != null)
        {
            // Refreshes rows, for example after returning from adding a camera.
            this._adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the type-select overlay if it is showing; only otherwise does it leave
        // the activity.
        if (this._vgModeSelect != null && this._vgModeSelect.getVisibility() == View.VISIBLE)
        {
            this._vgModeSelect.setVisibility(View.GONE);
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    /**
     * Three cases: the awaited node answers after its deadline and the dialog closes now; it
     * answers early and the close is delayed until the deadline; or it is any other change, which
     * refreshes the adapter unless a delayed close is pending.
     */
    @Override
    public void onNodeStatusChanged (final Node node)
    {
        // Status changes that arrive before the adapter exists are dropped.
        if (this._adapter == null) return;

        // Dialog, handler and adapter are touched on the UI thread, and the Handler created below
        // is bound to its looper.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (node != null && node == mWaitNode)
                {
                    // 等待指令回應
                    if (System.currentTimeMillis() >= mWaitNodeUntil)
                    {
                        Log.i("Get response, dismiss progress dialog");
                        
                        NodeDetailActivity.this._adapter.notifyNodeStatusChanged(node);
                        
                        mInForceWaitState = false;
                        dismissProgDlg();
                        
                        if (mNeedFinish) onBackPressed();
                    }
                    // 若無法收到指令, 則有一個最低時間, timeout 時會再更新資料.
                    else
                    {
                        // Remaining time until the deadline; e.g. deadline 4000 and now 2500 give
                        // a 1500 ms delay.
                        long ts = mWaitNodeUntil - System.currentTimeMillis();
                        Log.w("Got node status changed, but Need Wait after %d", ts);
                        
                        // Cleared so that further changes of the same node skip this branch;
                        // mInForceWaitState then keeps them out of the adapter.
                        mWaitNode = null;
                        
                        try
                        {
                            if (mHandle != null)
                            {
                                // Cancels any earlier pending callback, such as one from setTimer,
                                // before the delayed close is scheduled.
                                mHandle.removeCallbacksAndMessages(null);
                                mHandle = null;
                            }
                        }
                        catch (Exception e) { Log.e(e); }
                        
                        mInForceWaitState = true;
                        mHandle = new Handler();
                        mHandle.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                mInForceWaitState = false;
                                NodeDetailActivity.this._adapter.notifyNodeStatusChanged(node);
                                dismissProgDlg();
                                if (mNeedFinish) onBackPressed();
                            }
                        }, ts);
                    }
                }
                else if (!mInForceWaitState)
                {
                    NodeDetailActivity.this._adapter.notifyNodeStatusChanged(node);
                }
            }
        });
    }
    
    /**
     * node is the node whose response closes the dialog, needFinish triggers back navigation
     * afterwards, and waitMillis of -1 means no minimum wait plus a 10-second failsafe, otherwise
     * a minimum delay before a response can close it.
     */
    public void showProgDlg(Node node, boolean needFinish, long waitMillis)
    {
    	synchronized (mProgDlgLock) {
    		try
        	{
	            // Closes any previous dialog and cancels pending callbacks, so at most one dialog
	            // and one wait exist at a time.
	            dismissProgDlg();
	            
	            mInForceWaitState = false;
	            // Assigned after dismissProgDlg, which clears it.
	            mWaitNode = node;
	            
	            if (waitMillis == -1)
	            {
	                mWaitNodeUntil = -1;
	                
	                try
	                {
	                    if (mHandle != null)
	                    {
	                        mHandle.removeCallbacksAndMessages(null);
	                        mHandle = null;
	                    }
	                }
	                catch (Exception e) { Log.e(e); }
	                
	                mHandle = new Handler();
	                // Failsafe: if no response arrives within 10 seconds the dialog closes, but
	                // mNeedFinish is not acted on.
	                mHandle.postDelayed(new Runnable() {
	                    
	                    @Override
	                    public void run() {
	                        dismissProgDlg();
	                    }
	                }, 10 * 1000);
	            }
	            else
	            {
	                // No failsafe timer is posted here; the dialog waits for the node's response.
	                mWaitNodeUntil = System.currentTimeMillis() + waitMillis;
	            }
	            
	            mNeedFinish = needFinish;
	            
	            this.mProgDlg = new ProgressDialog(this);
	            this.mProgDlg.setTitle(R.string.app_name);
	            this.mProgDlg.setMessage(getString(R.string.app_global_please_wait));
	            // Not cancelable by the user; it closes only through dismissProgDlg.
	            this.mProgDlg.setCancelable(false);
	            this.mProgDlg.show ();
        	}
        	catch (WindowManager.BadTokenException e)
        	{
        		Log.w("BadTokenException, on NodeInfoActivity.showProgDlg");
        	}
		}
    }
    
    /**
     * IR node being edited; the save handlers read it at click time, so they act on the node from
     * the latest showIrEditDlg call.
     */
    private NodeStkIr _ir;
    
    /**
     * Opens the sv_ir_input panel on its alias view; the delete-learning view swaps in through the
     * buttons. Slot i of each five-element array maps to OID_DEV_CTRL_ARRAY entry i, so that list
     * needs at least five entries. Listeners are replaced on every call.
     */
    public void showIrEditDlg (final NodeStkIr ir)
    {
        this._ir = ir;
        
        final ScrollView sv = (ScrollView) findViewById(R.id.sv_ir_input);
        final ViewGroup vgEditAlias = (ViewGroup) findViewById(R.id.vg_edit_alias);
        final ViewGroup vgDeleteLearning = (ViewGroup) findViewById(R.id.vg_delete_learning);
        
        vgEditAlias.setVisibility(View.VISIBLE);
        vgDeleteLearning.setVisibility(View.GONE);
        
        // Delete Learning
        UILabel uilblDeleteTitle = (UILabel) findViewById(R.id.uilbl_alias);
        final CheckBox chkCmd[] = new CheckBox[5];
        chkCmd[0] = (CheckBox) findViewById(R.id.chk_cmd1);
        chkCmd[1] = (CheckBox) findViewById(R.id.chk_cmd2);
        chkCmd[2] = (CheckBox) findViewById(R.id.chk_cmd3);
        chkCmd[3] = (CheckBox) findViewById(R.id.chk_cmd4);
        chkCmd[4] = (CheckBox) findViewById(R.id.chk_cmd5);
        
        uilblDeleteTitle.setDisplayText(R.string.node_ir_clear_history);
        // Only enabled command slots are shown; disabled ones are hidden and blanked.
        for (int i = 0; i < chkCmd.length; ++i)
        {
            OID oid = ir.OID_DEV_CTRL_ARRAY.get(i);
            chkCmd[i].setEnabled(oid.isEnable());
            chkCmd[i].setChecked(false);
            chkCmd[i].setVisibility(oid.isEnable() ? View.VISIBLE : View.GONE);
            if (oid.isEnable())
            {
                // Numbered label, e.g. slot 0 with custom name Power becomes "1. Power".
                String text = String.format("%d. %s", (i + 1), oid.getCustomName());
                chkCmd[i].setText(text);
            }
            else
            {
                chkCmd[i].setText("");
            }
        }
        
        final UIButton btnCancelDeleteLearning = (UIButton) findViewById(R.id.uibtn_cancel_delete_learning);
        btnCancelDeleteLearning.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                vgEditAlias.setVisibility(View.VISIBLE);
                vgDeleteLearning.setVisibility(View.GONE);
            }
        });
        
        final UIButton btnSaveDeleteLearning = (UIButton) findViewById(R.id.uibtn_save_delete_learning);
        btnSaveDeleteLearning.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Collects the OIDs whose boxes are checked; if none are checked an empty list is
                // still sent.
                ArrayList<OID> oidList = new ArrayList<OID>();
                for (int i = 0; i < chkCmd.length; ++i)
                {
                    if (chkCmd[i].isChecked())
                    {
                        oidList.add(_ir.OID_DEV_CTRL_ARRAY.get(i));
                    }
                }
                
                // Waits on _ir with no minimum, so its next status change or the 10-second
                // failsafe closes the dialog.
                showProgDlg (_ir, false, -1);
                
                sv.setVisibility(View.GONE);
                _ir.deleteIrLearning(oidList);
            }
        });
        
        final UIButton btnDeleteLearning = (UIButton) findViewById(R.id.uibtn_delete_learning);
        btnDeleteLearning.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                vgEditAlias.setVisibility(View.GONE);
                vgDeleteLearning.setVisibility(View.VISIBLE);
            }
        });
        
        // Edit Alias
        final EditText etAlias = (EditText) findViewById(R.id.editAlias);
        final ViewGroup vgCmd[] = new ViewGroup[5];
        vgCmd[0] = (ViewGroup) findViewById(R.id.vg_edit_cmd1);
        vgCmd[1] = (ViewGroup) findViewById(R.id.vg_edit_cmd2);
        vgCmd[2] = (ViewGroup) findViewById(R.id.vg_edit_cmd3);
        vgCmd[3] = (ViewGroup) findViewById(R.id.vg_edit_cmd4);
        vgCmd[4] = (ViewGroup) findViewById(R.id.vg_edit_cmd5);
        final EditText etCmd[] = new EditText[5];
        etCmd[0] = (EditText) findViewById(R.id.editCmd1);
        etCmd[1] = (EditText) findViewById(R.id.editCmd2);
        etCmd[2] = (EditText) findViewById(R.id.editCmd3);
        etCmd[3] = (EditText) findViewById(R.id.editCmd4);
        etCmd[4] = (EditText) findViewById(R.id.editCmd5);
        etAlias.setText(ir.getRawAlias());
        
        boolean hasAnyLearning = false;
        for (int i = 0; i < etCmd.length; ++i)
        {
            OID oid = ir.OID_DEV_CTRL_ARRAY.get(i);
            // Becomes true once any slot is enabled.
            hasAnyLearning |= oid.isEnable();
            etCmd[i].setEnabled(oid.isEnable());
            etCmd[i].setVisibility(oid.isEnable() ? View.VISIBLE : View.GONE);
            if (oid.isEnable())
            {
                etCmd[i].setText(oid.getCustomName());
            }
            else
            {
                etCmd[i].setText("");
            }
            vgCmd[i].setVisibility(oid.isEnable() ? View.VISIBLE : View.GONE);
        }
        // INVISIBLE rather than GONE keeps the button's layout space.
        btnDeleteLearning.setVisibility(hasAnyLearning ? View.VISIBLE : View.INVISIBLE);
        
        final UIButton btnCancel = (UIButton) findViewById(R.id.uibtn_cancel_edit_alias);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard from the focused view before the panel is hidden.
                View focusView = getCurrentFocus();
                if (focusView != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
                sv.setVisibility(View.GONE);
            }
        });
        
        final UIButton btnSave = (UIButton) findViewById(R.id.uibtn_save_edit_alias);
        btnSave.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                View focusView = getCurrentFocus();
                if (focusView != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
                
                // Index 0 holds the device alias and indexes 1 to 5 hold command names, with null
                // for disabled slots; e.g. only slots 1 and 3 enabled gives [alias, name1, null,
                // name3, null, null].
                ArrayList<String> aliasList = new ArrayList<String>();
                aliasList.add(etAlias.getText().toString());
                for (int i = 0; i < etCmd.length; ++i)
                {
                    if (etCmd[i].isEnabled())
                    {
                        String cmd = etCmd[i].getText().toString();
                        aliasList.add(cmd);
                    }
                    else
                    {
                        aliasList.add(null);
                    }
                }
                showProgDlg (_ir, false, -1);
                sv.setVisibility(View.GONE);
                _ir.setIrAlias(aliasList);
            }
        });
        
        // Shown only after all fields and listeners are set.
        sv.setVisibility(View.VISIBLE);
    }
    
    /**
     * Clears the wait node and cancels every pending callback on mHandle, including the failsafe
     * and any setTimer runnable, then closes the dialog under the lock.
     */
    public void dismissProgDlg()
    {
    	mWaitNode = null;
    	
    	if (mHandle != null)
	    {
    		mHandle.removeCallbacksAndMessages(null);
    		mHandle = null;
	    	
    		// Reset only when a handler existed, because a pending delayed close always has one.
    		mInForceWaitState = false;
	    }
    	
    	synchronized (mProgDlgLock) 
    	{
    		try
            {
                if (this.mProgDlg != null)
                {
                    this.mProgDlg.dismiss ();
                    this.mProgDlg = null;
                }
            }
            catch (Exception e) { }
		}
    }
    
    /**
     * Replaces any pending callback with r, run after WAIT_COMMAND_TIMEOUT seconds; because
     * mHandle is shared, a later showProgDlg or dismissProgDlg cancels it.
     */
    public void setTimer (Runnable r)
    {
        Log.i("setTimer");
            
        try
        {
            if (mHandle != null)
            {
                mHandle.removeCallbacksAndMessages(null);
                mHandle = null;
            }
        }
        catch (Exception e) { Log.e(e); }
        
        // A null runnable still cancels the existing callbacks but posts nothing.
        if (r == null)
        {
            Log.e("runnable NG !");
            return;
        }

        mHandle = new Handler();
        mHandle.postDelayed(r, NodeInfoAdapter.WAIT_COMMAND_TIMEOUT * 1000);
    }
}
