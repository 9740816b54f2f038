/*
 * Lists every node from CoreService whose raw product id matches the one given to the constructor,
 * and builds each row's controls from that node's visible command and info OIDs. The constructor
 * and notifyNodeStatusChanged fill and sort _itemCollection through refreshList. getView then
 * builds each node's widgets once into its ItemData and re-attaches them to a recycled row on
 * every call. initView inflates the row, stores a ViewHolder on it and wires the row buttons and a
 * swipe listener that slides a function panel in and out. Every access to _itemCollection is
 * synchronized on it. The hosting context must be a UIActivity, and clicks inside rows need a
 * NodeDetailActivity, because both are cast without checks.
 */
package com.tortenex.ehomeV2.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.tortenex.common.StkLog;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.EditRuleActivity;
import com.tortenex.ehomeV2.LightFanActivity;
import com.tortenex.ehomeV2.NodeDetailActivity;
import com.tortenex.ehomeV2.Tools;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIActivity;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UIComboItem;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UILabelItem;
import com.tortenex.ehomeV2.ui.UISliderItem;
import com.tortenex.ehomeV2.ui.UIStkIrItem;
import com.tortenex.ehomeV2.ui.UISwitchItem;
import com.tortenex.ehomeV2.ui.UITools;
import com.tortenex.service.CloudHelper;
import com.tortenex.service.CommandAction;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.BatteryNode;
import com.tortenex.service.node.Node;
import com.tortenex.service.node.NodeDO;
import com.tortenex.service.node.NodeLightFan;
import com.tortenex.service.node.NodeStkIr;
import com.tortenex.service.node.NodeVStarCamera;
import com.tortenex.service.node.property.OID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * BaseAdapter over ItemData entries. Each entry keeps its node's generated widgets, so later
 * getView calls only re-attach and refresh those widgets rather than building them again.
 */
public class NodeInfoAdapter extends BaseAdapter {

    /**
     * Per-node cache of generated widgets. The list a widget sits in decides which area it goes
     * into (cmdArea or infoArea) and how much height it adds to the row.
     */
    private class ItemData {
        /**
         * Refreshed on every getView call for this entry.
         */
        public int position;
        public Node node;
        /**
         * Set once the widget lists have been built. getView rebuilds them only while this is
         * false or when the node reports isNeedRefreshUi.
         */
        public boolean isInitOid = false;
        public ArrayList<UIButton> btnItemList = new ArrayList<>();
        public ArrayList<UISwitchItem> switchItemList = new ArrayList<>();
        public ArrayList<UISliderItem> sliderItemList = new ArrayList<>();
        public ArrayList<UIComboItem> comboItemList = new ArrayList<>();
        public ArrayList<UILabelItem> labelItemList = new ArrayList<>();
        public ArrayList<UIStkIrItem> irItemList = new ArrayList<>();

        public ItemData(Node node) {
            this.node = node;
        }
    }

    /**
     * One holder per inflated row, stored on the row under R.string.tag_holder by initView and
     * read back in getView.
     */
    private class ViewHolder {
        /**
         * Swipe listener built in initView. The alias button keeps it here so it can call hideFunc
         * before opening the IR settings dialog.
         */
        public MyOnTouchListener touchListener;

        public ViewGroup mainLayout;
        public ViewGroup funcLayout;
        public ViewGroup contentLayout;
        public UIImage iconImage;
        public UIImage imgFunc;
        public UILabel nameLabel;
        public UILabel lblMac;
        public UILabel lblBkgd;
        public UILabel lblOffLineBkgd;
        public LinearLayout infoArea;

        public UIButton aliasBtn;
        public UIButton ctrlRuleBtn;
        public UIButton doModeBtn;
        public UIButton removeBtn;
        public LinearLayout cmdArea;
    }

    /**
     * Touch listener that can also be told to close the function panel from outside the gesture.
     */
    public interface MyOnTouchListener extends View.OnTouchListener {
        void hideFunc();
    }

    /**
     * In the shown code this value only feeds the "After %d sec" debug log messages in the command
     * timers. The actual wait comes from each OID's getCmdWaitAfterMSec.
     */
    public static int WAIT_COMMAND_TIMEOUT = 15;

    private StkLog Log = new StkLog("NodeInfoAdapter");
    /**
     * Shared between the UI thread and any thread that calls notifyNodeStatusChanged. Every read
     * and write is wrapped in synchronized on this list.
     */
    private ArrayList<ItemData> _itemCollection = new ArrayList<>();
    private CoreService _service = null;
    private LayoutInflater _inflater;
    private Context _context;

    /**
     * Measured width of the first row after its first layout. It is shared by all rows, so rows
     * bound after that layout can be sized immediately in getView.
     */
    private int _width = 0;
    private int _rawPid;
    /**
     * Pixel size of one dp. Every dp value in this class (40, 45, 80, 100, 230 and so on) is
     * multiplied by this value.
     */
    private float _oneDpPixel;

    private int _clrLineAlarm;
    private int _clrLineOnLine;
    private int _clrLineOffLine;
    private int _clrStatusAlarm;
    private int _clrStatusTrigger;
    private int _clrStatusNormal;

    public NodeInfoAdapter(Context context, int pid, CoreService service) {
        _context = context;
        _service = service;
        _inflater = LayoutInflater.from(context);
        _rawPid = pid;

        UITools uiCalc = new UITools(context, true);
        _oneDpPixel = uiCalc.DpToPx(1.0f);

        Resources res = context.getResources();

        // The three line colours and the normal status colour are fully transparent ("#00" alpha).
        // Only the alarm and trigger status colours come from resources and are visible.
        _clrLineAlarm = Color.parseColor("#00000000");
        _clrLineOnLine = Color.parseColor("#00000000");
        _clrLineOffLine = Color.parseColor("#00000000");

        _clrStatusAlarm = res.getColor(R.color.ehome_v2_node_status_alarm);
        _clrStatusTrigger = res.getColor(R.color.ehome_v2_node_status_trigger);
        _clrStatusNormal = Color.parseColor("#00000000");

        // Filling the list here lets getCount return the right size before the first notify. If
        // the list is empty, refreshList may also finish the activity.
        refreshList();
    }

    /**
     * Rebuilds the list from scratch, so every ItemData and its cached widgets is discarded and
     * widgets are recreated on the next getView. For any product other than SPEC_PID_BASE, an
     * empty result closes the hosting activity.
     */
    private void refreshList() {
        synchronized (_itemCollection) {
            _itemCollection.clear();

            // Only nodes whose raw product id equals _rawPid are kept. For example, with _rawPid
            // 5, nodes with raw ids 5, 7 and 5 give two entries.
            for (Node node : _service.getNodeCollection()) {
                if (node.getRawProductId() == _rawPid) {
                    _itemCollection.add(new ItemData(node));
                }
            }

            // Sorting happens inside the lock, so getView never sees a half-sorted list.
            Collections.sort(_itemCollection, new ItemComparator());

            // The base product list may legitimately be empty and stays open. Other product pages
            // close once their last node is gone. The cast requires _context to be a UIActivity.
            if (_rawPid != Node.SPEC_PID_BASE) {
                if (_itemCollection.size() == 0) {
                    ((UIActivity) _context).finish();
                }
            }
        }
    }

    /**
     * Orders rows by these keys in turn: alarm nodes first, then connected nodes, then non-camera
     * before VStar camera, then higher product id first, and finally MAC in ascending string
     * order. For example, two connected non-alarm nodes with product ids 9 and 4 sort 9 before 4.
     */
    public class ItemComparator implements Comparator<ItemData> {

        @Override
        public int compare(ItemData lhs, ItemData rhs) {
            // Alarm state outranks every other key, so an offline alarm node still sorts above an
            // online quiet one.
            if (lhs.node.isAlarm() && !rhs.node.isAlarm()) {
                return -1;
            }
            else if (!lhs.node.isAlarm() && rhs.node.isAlarm()) {
                return 1;
            }
            else if (lhs.node.getConnected() && !rhs.node.getConnected()) {
                return -1;
            }
            else if (!lhs.node.getConnected() && rhs.node.getConnected()) {
                return 1;
            }
            else if (lhs.node.getProductId() != Node.SPEC_PID_VSTARCAMERA && rhs.node.getProductId() == Node.SPEC_PID_VSTARCAMERA) {
                return -1;
            }
            else if (lhs.node.getProductId() == Node.SPEC_PID_VSTARCAMERA && rhs.node.getProductId() != Node.SPEC_PID_VSTARCAMERA) {
                return 1;
            }
            else if (lhs.node.getProductId() > rhs.node.getProductId()) {
                return -1;
            }
            else if (lhs.node.getProductId() < rhs.node.getProductId()) {
                return 1;
            }
            else {
                // Tie-breaker when product ids are equal. It assumes getMac is non-null.
                return lhs.node.getMac().compareTo(rhs.node.getMac());
            }
        }
    }

    @Override
    public int getCount() {
        synchronized (_itemCollection) {
            return _itemCollection.size();
        }
    }

    /**
     * Returns the Node itself rather than the ItemData wrapper. A position past the end throws,
     * because only getView guards the index.
     */
    @Override
    public Object getItem(int position) {
        synchronized (_itemCollection) {
            return _itemCollection.get(position).node;
        }
    }

    /**
     * The id is just the position, so ids change whenever refreshList resorts the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Entry point for node changes. A non-null node of another product is ignored. A node already
     * in the list only triggers a redraw that reuses its cached widgets. An unknown node or null
     * rebuilds the whole list first.
     */
    public void notifyNodeStatusChanged(Node changedNode) {
        if (changedNode != null) {
            Log.i("notifyNodeStatusChanged, node=" + changedNode.getMac());

            // Filtering here keeps other products' updates from rebuilding this list and throwing
            // away its cached widgets.
            if (changedNode.getRawProductId() != _rawPid) {
                Log.w("notifyNodeStatusChanged, but node product not match");
                return;
            }
        }
        else {
            Log.i("notifyNodeStatusChanged, node == null");
        }

        synchronized (_itemCollection) {
            boolean found = false;

            // The match is by reference, so a different Node object with the same MAC counts as
            // not found and forces a rebuild.
            if (changedNode != null) {
                for (ItemData data : _itemCollection) {
                    if (data.node == changedNode) {
                        found = true;
                        break;
                    }
                }
            }

            //當 CoreService Refresh 時，notifyNodeStatusChanged，null代表要重新Refresh List
            if (!found) {
                refreshList();
            }

            // This runs inside the lock. refreshList locks the same monitor again, which Java
            // allows because the lock is reentrant.
            notifyDataSetChanged();
        }
    }

    /**
     * Adds a slider bound to a range-type OID. Dragging only updates the displayed value.
     * Releasing the slider sends that value, shows a wait dialog and, when the activity's timer
     * fires, snaps the slider back to whatever the bound status OID reports.
     */
    private void createSlider(final ViewHolder holder, final ItemData data, final OID oid) {
        final UISliderItem item = new UISliderItem(holder.cmdArea.getContext());
        item.setTitle(oid.getName());
        item.setTag(oid);
        item.setSliderRange(oid.getMin(), oid.getMax());
        // The listeners capture item, oid and holder, so they keep acting on the node this widget
        // was built for even after the row is recycled.
        item.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Mirrors the live thumb position into the item's value so that
                // onStopTrackingTouch reads the final position.
                item.setSliderValue(sb.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar sb) {
                // A null tag means the widget is no longer bound to an OID, so nothing is sent.
                if (item.getTag() == null) {
                    return;
                }

                try {
                    final NodeDetailActivity act = (NodeDetailActivity)holder.cmdArea.getContext();

                    // The dialog is shown before the command goes out, so the user cannot fire
                    // another command while it is pending.
                    act.showProgDlg(oid.getOwner(), false, oid.getCmdWaitAfterMSec());
                    // The value goes out as a decimal string. For example, a thumb released at 42
                    // sends "42".
                    oid.set(String.valueOf(item.getSliderValue()), false);

                    // When the timer fires, the slider shows the status OID's current integer. If
                    // the device never applied the value, the slider returns to the old position.
                    act.setTimer(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("After %d sec, check SliderButton.uiSwitch", WAIT_COMMAND_TIMEOUT);
                            item.setSliderValue(oid.getBindingOID().getInt());
                            act.dismissProgDlg();
                        }
                    });
                }
                catch (Exception ex) {
                    Log.e(ex);
                }
            }
        });

        data.sliderItemList.add(item);
    }

    /**
     * Adds an on/off switch for a command OID. A tap whose state differs from the OID's trigger
     * flips the trigger, shows a wait dialog, and on the timer resyncs the switch to the OID's
     * trigger value.
     */
    private void createSwitch(final ViewHolder holder, final ItemData data, final OID oid) {
        final UISwitchItem item = new UISwitchItem(holder.cmdArea.getContext());
        item.setTitle(oid.getName());
        item.setTag(oid);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OID is read back from the tag, not from the captured parameter, so only the
                // currently tagged OID is controlled.
                if (v.getTag() == null) {
                    return;
                }

                final UISwitchItem uiSwitch = (UISwitchItem)v;
                final OID oid = (OID)v.getTag();

                //目前控制的狀態與讀到的現況是一致的
                if (oid.isTrigger() == uiSwitch.isOn()) {
                    // Only OnOff commands are sent from a switch. Any other command type is
                    // ignored silently.
                    return;
                }

                if (oid.getCommandType() != OID.CommandType.OnOff) {
                    return;
                }

                try {
                    final NodeDetailActivity act = (NodeDetailActivity)v.getContext();

                    act.showProgDlg(oid.getOwner(), false, oid.getCmdWaitAfterMSec());
                    // Sends the inverse of the last known trigger state. For example, a trigger of
                    // false sends true.
                    oid.setTrigger(!oid.isTrigger());

                    // The UI is not updated from the command result. On the timer the switch
                    // simply shows oid.isTrigger(), so if the device never changed, the switch
                    // falls back.
                    act.setTimer(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("After %d sec, check ToggleButton.uiSwitch.onClick=%s", WAIT_COMMAND_TIMEOUT, oid.isTrigger());
                            uiSwitch.setOn(oid.isTrigger());
                            act.dismissProgDlg();
                        }
                    });
                }
                catch (Exception ex) {
                    Log.e(ex);
                }
            }
        });

        data.switchItemList.add(item);
    }

    /**
     * Adds a drop-down for a table-lookup OID. Choosing an entry sends the matching CommandAction
     * only when the bound status has a value that differs from that action's data. The timer then
     * resets the selection from the status value.
     */
    private void createCombo(final ViewHolder holder, final ItemData data, final OID oid) {
        // Without an action table there is nothing to list, so no combo is created and the OID
        // gets no control.
        if (oid.cmdActionArray == null) {
            return;
        }

        final UIComboItem item = new UIComboItem(holder.cmdArea.getContext());
        item.setTitle(oid.getName());
        item.setTag(oid);
        item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final OID controlOid = (OID)parent.getTag();
                final OID statusOid = controlOid.getBindingOID();
                final CommandAction selectAction = controlOid.cmdActionArray[position];

                // This guard keeps a selection that already matches the reported status from
                // sending anything, including selections made programmatically by setSelect in
                // getView. It also skips sending while the status value is still empty.
                if (!TextUtils.isEmpty(statusOid.getValue()) && statusOid.getValue().compareTo(selectAction.data) != 0) {
                    final NodeDetailActivity act = (NodeDetailActivity)view.getContext();

                    act.showProgDlg(controlOid.getOwner(), false, controlOid.getCmdWaitAfterMSec());
                    // The position indexes straight into cmdActionArray, so the combo entries must
                    // be in the same order as that array.
                    controlOid.setAction(selectAction);

                    act.setTimer(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("After %d sec, no response");
                            // On the timer the combo shows the status OID's current value again,
                            // which undoes the selection if the device did not change.
                            item.setSelect(statusOid.getValue(true));
                            act.dismissProgDlg();
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        data.comboItemList.add(item);
    }

    /**
     * Adds a read-only title/value row. The value and its background colour are filled in by
     * getView each time the row is bound.
     */
    private void createTextView(final ViewHolder holder, final ItemData data, final OID oid) {
        final UILabelItem item = new UILabelItem(holder.cmdArea.getContext());
        item.setTitle(oid.getName());
        item.setTag(oid);

        data.labelItemList.add(item);
    }

    /**
     * Adds a button that opens the camera view for the node. The node is stored in the tag and
     * cast to NodeVStarCamera on click, so this is only valid for VStar camera nodes.
     */
    private void createCameraButton(final ViewHolder holder, final ItemData data) {
        final UIButton item = new UIButton(holder.cmdArea.getContext());

        //set item height
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (_oneDpPixel * 40));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(params);

        // 40dp tall, with a 100dp left margin, 5dp top margin and 10dp right margin. For example,
        // at 2 px per dp that is 80 px tall with margins of 200, 10 and 20 px.
        lp.setMargins((int) (_oneDpPixel * 100), (int) (_oneDpPixel * 5), (int) (_oneDpPixel * 10), 0);
        item.setLayoutParams(lp);

        item.setDisplayBackgroundColor(Color.parseColor("#50e6182e"));
        item.setDisplayBorderColor(Color.parseColor("#A0e6182e"));
        item.setDisplayText(R.string.node_camera_show);
        item.setTag(data.node);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NodeDetailActivity act = (NodeDetailActivity)v.getContext();
                act.goToPlayCameraActivity((NodeVStarCamera)v.getTag());
            }
        });

        data.btnItemList.add(item);
    }

    /**
     * Creates a push control. For IR nodes this is an IR item with a learn action and a send
     * action; for all other nodes it is a plain button. Both paths send an empty value and dismiss
     * the wait dialog on the timer without reading any status.
     */
    private void createPushButton(final ViewHolder holder, final ItemData data, final OID oid) {
        //IR 需要另外處理的項目
        if (oid.getOwner() instanceof NodeStkIr) {
            final UIStkIrItem item = new UIStkIrItem(holder.cmdArea.getContext());
            item.setTitle(oid.getName());
            item.setTag(oid);
            item.setEnabled(oid.isEnable());
            // The learn action sends this OID's ext data to the IR node's learning OID, not to the
            // OID itself.
            item.setOnLearningClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }

                    final OID oid = (OID)v.getTag();

                    try {
                        final NodeDetailActivity act = (NodeDetailActivity)v.getContext();

                        // The owner is cast to NodeStkIr again, which holds because this branch is
                        // only reached for IR owners.
                        act.showProgDlg(oid.getOwner(), false, oid.getCmdWaitAfterMSec());
                        ((NodeStkIr)oid.getOwner()).OID_DEV_CTRL_LEARNING.set(oid.getExtData(), false);

                        act.setTimer(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("After %d sec, check ToggleButton.uiButton.onClick=%s", WAIT_COMMAND_TIMEOUT, oid.isTrigger());
                                act.dismissProgDlg();
                            }
                        });
                    }
                    catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            });

            // A plain tap on the IR item triggers the stored command by sending an empty value.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }

                    final OID oid = (OID)v.getTag();

                    try {
                        final NodeDetailActivity act = (NodeDetailActivity)v.getContext();

                        act.showProgDlg(oid.getOwner(), false, oid.getCmdWaitAfterMSec());
                        oid.set("", false);

                        act.setTimer(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("After %d sec, check ToggleButton.uiButton.onClick=%s", WAIT_COMMAND_TIMEOUT, oid.isTrigger());
                                act.dismissProgDlg();
                            }
                        });
                    }
                    catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            });

            data.irItemList.add(item);
        }
        else {
            // Non-IR push buttons use the same size and colours as the camera button, and their
            // label comes from the OID's custom name.
            final UIButton item = new UIButton(holder.cmdArea.getContext());

            //set item height
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (_oneDpPixel * 40));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(params);

            lp.setMargins((int) (_oneDpPixel * 100), (int) (_oneDpPixel * 5), (int) (_oneDpPixel * 10), 0);
            item.setLayoutParams(lp);

            item.setDisplayBackgroundColor(Color.parseColor("#50e6182e"));
            item.setDisplayBorderColor(Color.parseColor("#A0e6182e"));
            item.setDisplayText(oid.getCustomName());
            item.setTag(oid);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }

                    final OID oid = (OID)v.getTag();

                    // A non-PushButton OID tagged on this button is ignored.
                    if (oid.getCommandType() != OID.CommandType.PushButton) {
                        return;
                    }

                    try {
                        final NodeDetailActivity act = (NodeDetailActivity)v.getContext();

                        act.showProgDlg(oid.getOwner(), false, oid.getCmdWaitAfterMSec());
                        oid.set("", false);

                        act.setTimer(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("After %d sec, check ToggleButton.uiButton.onClick=%s", WAIT_COMMAND_TIMEOUT, oid.isTrigger());
                                act.dismissProgDlg();
                            }
                        });
                    }
                    catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            });

            data.btnItemList.add(item);
        }

    }

    /**
     * Binds one row. It reads the entry under the lock, builds or rebuilds its widgets if needed,
     * re-attaches them to the row's cmdArea and infoArea with fresh values, and sizes the
     * background and function panel from the widget counts. Any exception is logged and the row is
     * returned as it stands.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemData data = null;

        synchronized (_itemCollection) {
            // The position can be past the end if the list shrank between getCount and this call,
            // so the index is checked under the lock.
            if (position < getCount()) {
                data = _itemCollection.get(position);
            }
        }

        // Returns a blank, unbound row so the ListView still receives a view.
        if (data == null) {
            Log.e("ERROR!! Can't found item in position=%d", position);
            return _inflater.inflate(R.layout.row_node_info, null);
        }

        data.position = position;

        try {
            if (convertView == null) {
                convertView = initView();
            }

            final View resultView = convertView;
            // Every row that reaches this point was produced by initView, so the holder tag is
            // always present.
            final ViewHolder holder = (ViewHolder) resultView.getTag(R.string.tag_holder);

            // The row's button and click listeners read this tag when they fire, so a recycled row
            // always acts on the node it currently shows.
            resultView.setTag(R.string.tag_data, data);

            holder.lblMac.setDisplayText(data.node.getMac());

            holder.ctrlRuleBtn.setVisibility(data.node.isInput() ? View.VISIBLE : View.GONE);

            // Only this raw product id is cast to NodeDO, which shows the mode button. Its label
            // offers the mode opposite to the current one.
            if (data.node.getRawProductId() == 138) {
                NodeDO nodeDO = (NodeDO) data.node;
                holder.doModeBtn.setDisplayText(nodeDO.isPulseMode() ? R.string.app_node_change_to_continus_mode : R.string.app_node_change_to_pulse_mode);
                holder.doModeBtn.setVisibility(View.VISIBLE);
            } else {
                holder.doModeBtn.setVisibility(View.GONE);
            }

            // The remove button is shown only for base-product nodes.
            if (data.node.getRawProductId() == Node.SPEC_PID_BASE) {
                holder.removeBtn.setVisibility(View.VISIBLE);
            } else {
                holder.removeBtn.setVisibility(View.GONE);
            }

            //region init CmdArea/InfoArea Logic
            if (!data.isInitOid || data.node.isNeedRefreshUi()) {
                // Clearing all six lists before the rebuild keeps widgets from being added twice.
                // On first build the lists are already empty.
                if (data.node.isNeedRefreshUi()) {
                    data.node.clearNeedRefreshUiFlag();

                    //後續會重建 Control 區塊
                    data.btnItemList.clear();

                    //後續會重建 IR 區塊
                    data.irItemList.clear();
                    data.switchItemList.clear();
                    data.sliderItemList.clear();
                    data.comboItemList.clear();
                    data.labelItemList.clear();
                }

                //Camera 特殊外觀處理
                if (data.node.getRawProductId() == Node.SPEC_PID_BASE) {
                    // A camera node on the base list gets the camera button first, so it sits at
                    // the top of cmdArea.
                    if (data.node.getProductId() == Node.SPEC_PID_VSTARCAMERA) {
                        createCameraButton(holder, data);
                    }

                    holder.nameLabel.setDisplayTextColor(Color.parseColor("#e6182e"));
                    holder.aliasBtn.setDisplayBackgroundColor(Color.parseColor("#50e6182e"));
                    holder.aliasBtn.setDisplayBorderColor(Color.parseColor("#A0e6182e"));
                    holder.imgFunc.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_camera_arrow);
                }

                // The widget type is chosen per command OID: an action table gives a combo, a
                // range-type status gives a slider, a PushButton command gives a push control, and
                // anything else gives a switch. Command OIDs without a bound status OID get no
                // widget.
                List<OID> controlOIDs = OID.getAllVisibleCommand(data.node);

                for (int i = 0; i < controlOIDs.size(); i++) {
                    final OID oid = controlOIDs.get(i);

                    if (oid != null) {
                        final OID statusOID = oid.getBindingOID();

                        if (statusOID != null) {
                            if (oid.cmdActionArray != null) {
                                //table lookup type
                                createCombo(holder, data, oid);
                            }
                            else if (statusOID.isRangeType()) {
                                createSlider(holder, data, oid);
                            } else if (oid.getCommandType() == OID.CommandType.PushButton) {
                                createPushButton(holder, data, oid);
                            } else {
                                createSwitch(holder, data, oid);
                            }
                        }
                    }
                }

                // The battery label is created before the info labels, so it is always first in
                // infoArea.
                if (data.node.isBatteryNode()) {
                    createTextView(holder, data, ((BatteryNode) data.node).OID_DEV_INFO_BATTERY);
                }

                // An info OID that is already the bound status of a switch or slider gets no label
                // of its own, because that widget shows its state. Statuses bound to combos or IR
                // items are not checked and still get labels.
                List<OID> infoOIDs = OID.getAllVisibleInfo(data.node);

                for (int i = 0; i < infoOIDs.size(); i++) {
                    OID oid = infoOIDs.get(i);

                    if (oid != null) {
                        boolean bindingShown = false;

                        for (UISwitchItem item : data.switchItemList) {
                            OID stored = (OID) item.getTag();

                            if (stored != null && stored.getBindingOID() == oid) {
                                bindingShown = true;
                                break;
                            }
                        }

                        if (!bindingShown) {
                            for (UISliderItem item : data.sliderItemList) {
                                OID stored = (OID) item.getTag();

                                if (stored != null
                                        && stored.getBindingOID() == oid) {
                                    bindingShown = true;
                                    break;
                                }
                            }
                        }


                        if (!bindingShown) {
                            createTextView(holder, data, oid);
                        }
                    }
                }

                // Marking the entry as built means later calls skip straight to re-attaching the
                // cached widgets.
                data.isInitOid = true;
            }
            //endregion

            //region init icon/name/cmd/info UI logic
            holder.iconImage.setImage(StretchMode.Uniform, data.node.getIconResId());
            holder.nameLabel.setDisplayText(data.node.getAlias());
            // Both areas are emptied before the cached widgets of this entry are added, so views
            // left from the row's previous node do not stay.
            holder.cmdArea.removeAllViews();
            holder.infoArea.removeAllViews();

            //主要用於變更IR名字跟設定項目
            if (data.node instanceof NodeStkIr) {
                holder.aliasBtn.setDisplayText(R.string.app_node_settings);
            }
            else {
                holder.aliasBtn.setDisplayText(R.string.app_node_change_alias);
            }

            // Offline nodes get none of their widgets attached, only the offline overlay, so their
            // controls disappear until they reconnect.
            if (data.node.getConnected()) {
                holder.lblOffLineBkgd.setVisibility(View.GONE);

                if (data.node.isAlarm()) {
                    holder.nameLabel.setBackgroundColor(_clrLineAlarm);
                }
                else {
                    holder.nameLabel.setBackgroundColor(_clrLineOnLine);
                }

                for (UIButton item : data.btnItemList) {
                    holder.cmdArea.addView(item);
                }

                for (UISwitchItem item : data.switchItemList) {
                    holder.cmdArea.addView(item);

                    OID oid = (OID) item.getTag();

                    if (oid != null) {
                        // Switch state is refreshed from the OID on every bind, so a status change
                        // shown by notifyDataSetChanged reaches the switch.
                        item.setOn(oid.isTrigger());
                    }
                }

                for (UIComboItem item : data.comboItemList) {
                    holder.cmdArea.addView(item);

                    final OID oid = (OID)item.getTag();

                    // The combo is set from the control OID on every bind and enabled or disabled
                    // from oid.isEnable(). No null check is made here because createCombo always
                    // tags an OID.
                    item.setSelect(oid);
                    item.setEnabled(oid.isEnable());
                }

                for (UISliderItem item : data.sliderItemList) {
                    holder.cmdArea.addView(item);

                    OID controlOID = (OID) item.getTag();

                    if (controlOID != null) {
                        OID statusOID = controlOID.getBindingOID();

                        if (statusOID != null) {
                            // Sliders show the bound status OID's integer, not the control OID's
                            // value.
                            item.setSliderValue(statusOID.getInt());
                        }
                    }
                }

                // IR items take their title from the custom name on every bind, so renames made
                // through the IR settings dialog appear after the next redraw.
                for (UIStkIrItem item : data.irItemList) {
                    holder.cmdArea.addView(item);

                    OID oid = (OID) item.getTag();

                    if (oid != null) {
                        item.setTitle(oid.getCustomName());
                        item.setEnabled(oid.isEnable());
                    }
                }

                for (UILabelItem item : data.labelItemList) {
                    holder.infoArea.addView(item);

                    OID oid = (OID) item.getTag();

                    if (oid != null) {
                        Node node = oid.getOwner();

                        if (node.isBatteryNode() && oid == ((BatteryNode) node).OID_DEV_INFO_BATTERY) {
                            // The battery fraction is scaled to a whole percent and floored. For
                            // example, 0.876 gives 87 and shows "87%".
                            item.setContent(String.format("%d%%", (int) Math.floor(((BatteryNode) node).getBatteryPercent() * 100)));

                            // The battery cell's colour follows the low-battery event OID, not the
                            // battery OID's own alarm state.
                            if (((BatteryNode) node).OID_BASIC_EVENT_LOW_BATTERY.getBoolean()) {
                                item.setContentBackgroundColor(_clrStatusAlarm);
                            }
                            else {
                                item.setContentBackgroundColor(_clrStatusNormal);
                            }
                        } else {
                            // Other labels use the value from getValue(true). Alarm outranks
                            // trigger in choosing the colour, and normal is transparent.
                            item.setContent(oid.getValue(true));

                            if (oid.isAlarm()) {
                                item.setContentBackgroundColor(_clrStatusAlarm);
                            }
                            else if (oid.isTrigger()) {
                                item.setContentBackgroundColor(_clrStatusTrigger);
                            }
                            else {
                                item.setContentBackgroundColor(_clrStatusNormal);
                            }
                        }
                    }
                }
            }
            else if (!data.node.getConnected()) {
                // The offline overlay is shown instead of the controls, and the name line takes
                // the offline colour.
                holder.lblOffLineBkgd.setVisibility(View.VISIBLE);
                holder.nameLabel.setBackgroundColor(_clrLineOffLine);
            }
            //endregion

            resultView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Runs once, after the row's first layout, because the listener removes itself
                // first. It records the row width in the shared _width, then sizes the row using
                // the entry that is bound when layout happens.
                @Override
                public void onGlobalLayout() {
                    //只需要第一次 layout 後的寬度
                    resultView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Written from the first row to lay out, and reused by all rows for their
                    // width.
                    _width = resultView.getMeasuredWidth();

                    // The entry is re-read from the tag rather than captured, because the row may
                    // have been rebound before layout ran.
                    ItemData data = (ItemData)resultView.getTag(R.string.tag_data);
                    // The height is 40dp plus a per-widget height: 45dp for buttons and combos,
                    // 30dp for switches and labels, 34dp for sliders and 50dp for IR items. For
                    // example, at 2 px per dp, one button and two switches give 80 + 90 + 120 =
                    // 290 px.
                    int locHeight = (int)(_oneDpPixel * 40 +
                            data.btnItemList.size() * (_oneDpPixel * 45) +
                            data.comboItemList.size() * (_oneDpPixel * 45) +
                            data.switchItemList.size() * (_oneDpPixel * 30) +
                            data.sliderItemList.size() * (_oneDpPixel * 34) +
                            data.labelItemList.size() * (_oneDpPixel * 30) +
                            data.irItemList.size() * (_oneDpPixel * 50));
                    // One pixel is added and the result is floored at 80dp. In the example above,
                    // max(291, 160) = 291 px.
                    int showHeight = (int)Math.max(locHeight + 1, _oneDpPixel * 80);
                    holder.lblBkgd.setWidth(_width);
                    holder.lblBkgd.setHeight(showHeight);
                    holder.lblOffLineBkgd.setWidth(_width);
                    holder.lblOffLineBkgd.setHeight(showHeight);
                    holder.funcLayout.setLayoutParams(new RelativeLayout.LayoutParams(_width, showHeight));
                }
            });

            // Once a width is known, the row is sized at once from the same formula, so a recycled
            // row does not wait for a layout pass to resize.
            if (_width > 0) {
                int locHeight = (int)(_oneDpPixel * 40 +
                        data.btnItemList.size() * (_oneDpPixel * 45) +
                        data.comboItemList.size() * (_oneDpPixel * 45) +
                        data.switchItemList.size() * (_oneDpPixel * 30) +
                        data.sliderItemList.size() * (_oneDpPixel * 34) +
                        data.labelItemList.size() * (_oneDpPixel * 30) +
                        data.irItemList.size() * (_oneDpPixel * 50));
                int showHeight = (int)Math.max(locHeight + 1, _oneDpPixel * 80);
                holder.lblBkgd.setWidth(_width);
                holder.lblBkgd.setHeight(showHeight);
                holder.lblOffLineBkgd.setWidth(_width);
                holder.lblOffLineBkgd.setHeight(showHeight);
                holder.funcLayout.setLayoutParams(new RelativeLayout.LayoutParams(_width, showHeight));
            }
        } catch (Exception ex) {
            // Any failure while binding leaves the row partly updated but still returns it, so the
            // list keeps drawing.
            Log.e(ex);
        }

        return convertView;
    }

    /**
     * Inflates a new row, stores its ViewHolder and wires every listener once. The listeners read
     * the current node from the tag_data tag at the moment they fire, so they stay correct as
     * getView rebinds the row.
     */
    private View initView() {
        final View resultView = _inflater.inflate(R.layout.row_node_info, null);
        resultView.setClickable(true);
        resultView.setFocusable(true);

        final ViewHolder holder = new ViewHolder();
        // The holder is tagged before any listener can fire, and getView depends on this tag being
        // present.
        resultView.setTag(R.string.tag_holder, holder);

        holder.contentLayout = (ViewGroup)resultView.findViewById(R.id.layout_content);
        holder.iconImage = (UIImage)resultView.findViewById(R.id.uiimg_icon);
        holder.nameLabel = (UILabel)resultView.findViewById(R.id.tv_name);
        holder.cmdArea = (LinearLayout)resultView.findViewById(R.id.layout_cmd);
        holder.infoArea = (LinearLayout)resultView.findViewById(R.id.layout_info);
        holder.imgFunc = (UIImage)resultView.findViewById(R.id.uiimg_func);
        holder.lblBkgd = (UILabel)resultView.findViewById(R.id.uilbl_bkgd);
        holder.lblOffLineBkgd = (UILabel)resultView.findViewById(R.id.uilbl_offline);
        holder.funcLayout = (ViewGroup)resultView.findViewById(R.id.layout_ext_function);
        holder.lblMac = (UILabel)resultView.findViewById(R.id.uilbl_mac);
        holder.aliasBtn = (UIButton)resultView.findViewById(R.id.uibtn_change_alias);
        holder.ctrlRuleBtn = (UIButton) resultView.findViewById(R.id.uibtn_change_ctrlrule);
        holder.doModeBtn = (UIButton)resultView.findViewById(R.id.uibtn_change_do_mode);
        holder.removeBtn = (UIButton)resultView.findViewById(R.id.uibtn_remove);
        holder.mainLayout = (ViewGroup)resultView.findViewById(R.id.layout_main);

        // Edits the node's display name. IR nodes open their settings dialog instead, after
        // closing the function panel.
        holder.aliasBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ItemData itemData = (ItemData) resultView.getTag(R.string.tag_data);
                final NodeDetailActivity context = (NodeDetailActivity)view.getContext();

                // holder.touchListener is assigned further down in this method, but always before
                // a click can arrive.
                if (itemData.node instanceof NodeStkIr) {
                    holder.touchListener.hideFunc();
                    context.showIrEditDlg((NodeStkIr) itemData.node);
                } else {
                    Tools.showInputDialog(context, context.getString(R.string.app_msg_alias), itemData.node.getRawAlias(), new Tools.OnInputDialogInput() {
                        @Override
                        public void onInput(String value) {
                            // An unchanged raw alias is ignored, so nothing is saved or synced.
                            if (value.compareTo(itemData.node.getRawAlias()) == 0) {
                                return;
                            }

                            itemData.node.setAlias(value);
                            itemData.node.saveSettings();

                            holder.nameLabel.setDisplayText(itemData.node.getAlias());
                            // The alias is saved locally and shown before it is pushed to the
                            // cloud.
                            CloudHelper.syncNodeAliasToCloud(_service, itemData.node);
                        }
                    });
                }
            }
        });

        // Opens EditRuleActivity for this input node, passing its MAC as the extra. The wait
        // dialog is shown with no node and a wait of -1.
        holder.ctrlRuleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NodeDetailActivity context = (NodeDetailActivity) view.getContext();
                ItemData itemData = (ItemData) resultView.getTag(R.string.tag_data);

                context.showProgDlg(null, false, -1L);

                Intent intent = new Intent(context, EditRuleActivity.class);
                intent.putExtra("EXTRA_TARGET_INPUT_MAC", itemData.node.getMac());
                context.startActivity(intent);
            }
        });

        // Asks for confirmation, then switches a NodeDO between pulse and continuous mode by
        // writing the pulse interval OID. The wait dialog closes on the activity's timer.
        holder.doModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ItemData itemData = (ItemData) resultView.getTag(R.string.tag_data);

                AlertDialog.Builder msg = new AlertDialog.Builder(_context);
                msg.setIcon(android.R.drawable.ic_dialog_info);
                msg.setTitle(R.string.app_name);
                msg.setMessage(String.format(_context.getString(R.string.app_node_change_do_mode_msg), itemData.node.getName()));
                msg.setPositiveButton(R.string.app_global_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        NodeDO nodeDO = (NodeDO)itemData.node;
                        try {
                            final NodeDetailActivity context = (NodeDetailActivity)resultView.getContext();
                            context.showProgDlg(nodeDO, true, -1L);
                            // Leaving pulse mode writes "0,0,0", and entering it writes
                            // "1000,1000,1000". The choice is based on isPulseMode at the moment
                            // OK is pressed.
                            if (nodeDO.isPulseMode()) {
                                nodeDO.OID_DEV_CTRL_PULSE_INTERVAL.set("0,0,0", false);
                            }
                            else {
                                nodeDO.OID_DEV_CTRL_PULSE_INTERVAL.set("1000,1000,1000", false);
                            }

                            // Only the dialog is closed here. The mode button label updates on a
                            // later getView call, after isPulseMode changes.
                            context.setTimer(new Runnable() {
                                @Override
                                public void run() {
                                    context.dismissProgDlg();
                                }
                            });
                        }
                        catch (Exception ex) {
                            Log.e(ex);
                        }
                    }
                });
                msg.setNegativeButton(R.string.app_global_cancel, null);
                msg.show();
            }
        });

        // Deletes a base-product node after confirmation.
        holder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ItemData itemData = (ItemData) resultView.getTag(R.string.tag_data);

                AlertDialog.Builder msg = new AlertDialog.Builder(_context);
                msg.setIcon(android.R.drawable.ic_dialog_info);
                msg.setTitle(R.string.app_name);
                msg.setMessage(String.format(_context.getString(R.string.md_del_node_msg), itemData.node.getAlias()));
                msg.setPositiveButton(R.string.app_global_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        // The node is removed from the service and the node itself, then the
                        // service is notified with null. null is the value this adapter's
                        // notifyNodeStatusChanged handles by rebuilding the whole list.
                        _service.removeNode(itemData.node);
                        itemData.node.remove();
                        _service.notifyNodeStatusChanged(null);
                    }
                });
                msg.setNegativeButton(R.string.app_global_cancel, null);
                msg.show();
            }
        });

        // Tapping the row body opens the light/fan screen only for NodeLightFan nodes. Other nodes
        // ignore the tap.
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemData itemData = (ItemData) resultView.getTag(R.string.tag_data);

                if (itemData.node instanceof NodeLightFan) {
                    Intent intent = new Intent(view.getContext(), LightFanActivity.class);
                    intent.putExtra(LightFanActivity.EXT_TARGET_NODE, itemData.node.getMac());
                    view.getContext().startActivity(intent);
                }
            }
        });

        // Gesture state for the swipe panel. mainView slides by its left padding, contentView and
        // mainView fade out, and funcView (230dp wide) fades in.
        final View mainView = holder.mainLayout;
        final View contentView = holder.contentLayout;
        final View funcView = holder.funcLayout;
        final ViewConfiguration vc = ViewConfiguration.get(resultView.getContext());
        final int touchSlop = vc.getScaledTouchSlop();
        final int fadingEdge = vc.getScaledFadingEdgeLength();
        // The target slide distance in pixels. For example, at 2 px per dp the panel opens by 460
        // px.
        final int mFunclayoutWidth = (int)Math.floor(_oneDpPixel * 230);

        // One listener per row, holding the gesture and animation state for that row. That state
        // stays with the row view, not with the node bound to it.
        holder.touchListener = new MyOnTouchListener() {

            // initialX and initialPaddingLeft are captured on ACTION_DOWN, so each drag is
            // measured from where it began.
            int initialX = 0;
            int initialPaddingLeft = 0;
            boolean showing = false;
            boolean hiding = false;
            // True only once the show animation has finished. hideFunc does nothing until then,
            // and the drag direction rules depend on it.
            boolean alreadyShowFunc = false;
            AnimatorSet showAniSet = new AnimatorSet();
            AnimatorSet hideAniSet = new AnimatorSet();

            boolean moved = false;

            // Slides the panel open by animating mainView's left padding to minus the panel width
            // over 250ms, fading main and content out over 500ms and fading funcView in over 300ms
            // after a 200ms delay.
            private void showFunc() {
                if (showing) {
                    return;
                }

                // Listeners are removed before cancelling, because cancel ends a set. Without
                // this, a cancelled set's end listener would reset showing, hiding or
                // alreadyShowFunc in the middle of the new animation.
                hideAniSet.removeAllListeners();
                hideAniSet.cancel();
                showAniSet.removeAllListeners();
                showAniSet.cancel();
                showing = true;
                // The slide starts from the current padding, so a drag that is partly done
                // continues smoothly.
                ValueAnimator paddingAni = ValueAnimator.ofInt(mainView.getPaddingLeft(), -mFunclayoutWidth);
                paddingAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                 @Override
                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                     mainView.setPadding(((Integer) animation.getAnimatedValue()), 0, 0, 0);
                                                 }
                                             }
                );
                paddingAni.setDuration(250);

                ObjectAnimator mainAni = ObjectAnimator.ofFloat(mainView, "alpha", 1.0f, 0.0f);
                mainAni.setDuration(500);

                ObjectAnimator contentAni = ObjectAnimator.ofFloat(contentView, "alpha", 1.0f, 0.0f);
                contentAni.setDuration(500);

                // funcView is made fully transparent before being made visible, so it does not
                // flash at full opacity before its delayed fade-in.
                ObjectAnimator funcAni = ObjectAnimator.ofFloat(funcView, "alpha", 0.0f, 1.0f);
                funcView.setAlpha(0.0f);
                funcAni.setDuration(300);
                funcAni.setStartDelay(200);
                funcView.setVisibility(View.VISIBLE);
                // On end, the panel is marked open, which allows hideFunc and right swipes.
                showAniSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showing = false;
                        alreadyShowFunc = true;
                    }
                });
                // All four animations start together. funcAni still waits its own 200ms delay.
                showAniSet.play(paddingAni).with(mainAni).with(contentAni).with(funcAni);
                showAniSet.start();
            }

            @Override
            public void hideFunc() {
                if (hiding) {
                    return;
                }

                // Closing is ignored unless the panel finished opening. A hide during the show
                // animation does nothing.
                if (!alreadyShowFunc) {
                    return;
                }

                // Same listener-then-cancel order as in showFunc, so a cancelled show cannot mark
                // the panel open after this hide starts.
                hideAniSet.removeAllListeners();
                hideAniSet.cancel();
                showAniSet.removeAllListeners();
                showAniSet.cancel();
                hiding = true;

                // Main and content padding return to 0 over 300ms after a 150ms delay, while
                // funcView fades out over the first 200ms.
                ValueAnimator paddingAni = ValueAnimator.ofInt(mainView.getPaddingLeft(), 0);
                paddingAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                 @Override
                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                     mainView.setPadding(((Integer) animation.getAnimatedValue()), 0, 0, 0);
                                                 }
                                             }
                );
                paddingAni.setDuration(300);
                paddingAni.setStartDelay(150);

                ValueAnimator contentAni = ValueAnimator.ofInt(contentView.getPaddingLeft(), 0);
                contentAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                 @Override
                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                     contentView.setPadding(((Integer) animation.getAnimatedValue()), 0, 0, 0);
                                                 }
                                             }
                );
                contentAni.setDuration(300);
                contentAni.setStartDelay(150);

                ObjectAnimator mainAni = ObjectAnimator.ofFloat(mainView, "alpha", 0.0f, 1.0f);
                mainAni.setDuration(500);

                ObjectAnimator contentAlphaAni = ObjectAnimator.ofFloat(contentView, "alpha", 0.0f, 1.0f);
                contentAlphaAni.setDuration(500);

                ObjectAnimator funcAni = ObjectAnimator.ofFloat(funcView, "alpha", 1.0f, 0.0f);
                funcAni.setDuration(200);
                // funcView is set to GONE only after the animation ends, and the flags are cleared
                // then so a new swipe can open it.
                hideAniSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        funcView.setVisibility(View.GONE);
                        hiding = false;
                        alreadyShowFunc = false;
                    }
                });
                // All five animations run as one set, so a single end listener covers the whole
                // close.
                hideAniSet.play(funcAni).with(paddingAni).with(contentAni).with(mainAni).with(contentAlphaAni);
                hideAniSet.start();
            }

            // Tracks horizontal drags. It returns false to let the row's own clicks and scrolling
            // proceed, and true to consume moves it handles or ignores.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    initialX = (int) event.getX();
                    initialPaddingLeft = mainView.getPaddingLeft();
                    moved = false;
                    // DOWN is never consumed, so the row's click listener can still fire.
                    return false;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int diff = (int) event.getX() - initialX;

                    // Moves are swallowed while either animation runs, and also in the direction
                    // that would not change the panel: rightward while closed, leftward while
                    // open.
                    if (showing || hiding) return true;
                    if (!alreadyShowFunc) {
                        if (diff > 0) {
                            return true;
                        }
                    }
                    else {
                        if (diff < 0) {
                            return true;
                        }
                    }
                    // Assume touchSlop 16 px and fadingEdge 24 px. A drag of -10 is under the slop
                    // and is ignored. A drag of -20 moves the padding by -20. A drag of -40 is
                    // clamped to -24 and opens the panel.
                    int absDiff = Math.abs(diff);
                    if (absDiff < touchSlop) {//ignore touch movement
                        return true;
                    }
                    moved = true;
                    // Clamping to fadingEdge makes any drag at or past that distance count as a
                    // full swipe.
                    if (absDiff > fadingEdge) {
                        diff = diff < 0 ? -fadingEdge : fadingEdge;
                        absDiff = fadingEdge;
                    }
                    // While under the threshold the row follows the finger directly, but the move
                    // is not consumed.
                    if (absDiff < fadingEdge) {//moving
                        mainView.setPadding(initialPaddingLeft + diff, 0, 0, 0);
                        return false;
                    } else {//swiped far enough, toggle the function panel
                        // A right swipe closes and a left swipe opens. Both are safe to repeat,
                        // because each method returns early while its animation runs.
                        if (diff > 0) {
                            hideFunc();
                        }
                        else {
                            showFunc();
                        }
                        return true;
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL) {
                    // Releasing the finger does not snap a partly dragged row back, so its padding
                    // stays wherever the last move left it.
                    return false;
                }
                return true;
            }
        };

        // Attached to the whole row view, so a swipe starting anywhere on the row drives the
        // panel.
        resultView.setOnTouchListener(holder.touchListener);

        return resultView;

    }
}
