/*
 * Shows a list of node groups once the core service is bound, and opens NodeDetailActivity with
 * the tapped group's RawProductId. A progress dialog covers the move to the detail page.
 * mProgDlgLock guards the dialog and its timeout handler, and mChangeActivityLock guards the flag
 * that drops taps until onResume clears it. onPause and onResume dismiss any dialog still tracked.
 * Node status callbacks from the service are passed on to the adapter.
 */
package com.tortenex.ehomeV2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortenex.common.Define;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.adapter.NodeGroupInfoAdapter;
import com.tortenex.ehomeV2.ui.UICameraActivity;
import com.tortenex.ehomeV2.ui.UITitleView;
import com.tortenex.service.Scenario;
import com.tortenex.service.node.Node;

public class NodeGroupActivity extends UICameraActivity
{
	/**
	 * 裝置列表視圖
	 */
	private ListView mNodeGroupListView;

	/**
	 * 裝置列表視圖適配器
	 */
	private NodeGroupInfoAdapter mNodeGroupInfoAdapter;

	/**
	 * 進度對話框
	 */
	private Object mProgDlgLock = new Object();
	/**
	 * Non-null while a wait dialog is tracked; hideWait dismisses it and resets it to null, and
	 * onPause and onResume test it.
	 */
	private ProgressDialog mProgDlg = null;
	/**
	 * Holds the timeout posted by showWaitScenario so that hideWait can cancel it.
	 */
	private Handler mMsgDlgWaitHandler = null;

	/**
	 * 待切換至的情境
	 */
	private Scenario mChangeScenarioTo = null;
	private Object mChangeActivityLock = new Object();
	/**
	 * Set when a tap launches the detail page; taps that arrive before onResume resets it are
	 * dropped, so a double tap cannot start two detail activities.
	 */
	private boolean mWaitChangeActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_node_group);
	}

	@Override
	public void onCoreServiceBind()
	{
		final UITitleView title_view = (UITitleView) findViewById(R.id.ui_title);
		// In community mode the title's right button opens global settings and _canExit is set;
		// otherwise the left button just goes back.
		if (Define.COMMUNITY_MODE) {
			//社區版設置右上方全域設定按鍵
			super._canExit = true;
			title_view.setOnRightButtonClickListener(R.string.app_global_settings, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NodeGroupActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
			});
		} else {
			//左上方返回按鈕綁定
			title_view.setOnLeftButtonClickListener(R.string.app_global_back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//直接返回上個頁面
					NodeGroupActivity.this.onBackPressed();
				}
			});
		}

		// The adapter takes _service, so it is built here when the service is bound rather than in
		// onCreate.
		mNodeGroupInfoAdapter = new NodeGroupInfoAdapter(this, _service);

		mNodeGroupListView = (ListView) this.findViewById(R.id.lv_node);
		mNodeGroupListView.setAdapter(mNodeGroupInfoAdapter);
		mNodeGroupListView.setCacheColorHint(Color.TRANSPARENT);
		mNodeGroupListView.setItemsCanFocus(false);
		mNodeGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NodeGroupActivity.this.Log.d("In mNodeGroupListView.onItemClick");

				// Checked before any dialog is created, so an ignored tap leaves the current
				// dialog alone.
				synchronized (mChangeActivityLock) {
					if (mWaitChangeActivity) {
						NodeGroupActivity.this.Log.w("At mNodeGroupListView.onItemClick, but Waiting change Activity");
						return;
					}
				}

				// Each row view carries its NodeGroup as its tag; a row without one is ignored.
				NodeGroupInfoAdapter.NodeGroup node_group = (NodeGroupInfoAdapter.NodeGroup) view.getTag();//通過tag取得資料
				if (node_group == null) {
					NodeGroupActivity.this.Log.e("No NodeGroup Data");
					return;
				}

				try
				{
					synchronized (mProgDlgLock) {
						// A BadTokenException here, for example when the window is already gone,
						// is only logged, and navigation still goes ahead below.
						mProgDlg = new ProgressDialog(view.getRootView().getContext());
						mProgDlg.setTitle(R.string.app_global_loading);
						mProgDlg.setMessage(getString(R.string.app_global_please_wait));
						mProgDlg.show();
					}
				}
				catch (WindowManager.BadTokenException e)
				{
					NodeGroupActivity.this.Log.w("BadTokenException, on mNodeGroupListView.onItemClick");
				}
				catch (Exception e)
				{
					NodeGroupActivity.this.Log.e(e);
				}

				synchronized (mChangeActivityLock) {
					// The flag is set in the same lock as startActivity, so no tap that checks it
					// later can launch a second detail page.
					mWaitChangeActivity = true;
					NodeGroupActivity.this.Log.d("Goto NodeInfoActivity, NormalizePid==%d", node_group.RawProductId);
					Intent intent = new Intent(NodeGroupActivity.this, NodeDetailActivity.class);
					// With SINGLE_TOP, a NodeDetailActivity already on top is reused instead of
					// another copy being stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("NodeInfoActivity.EXTRA_NODE_GROUP_PID", node_group.RawProductId);//把資料存入Intent
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears a dialog left over from navigation when the user returns to this page.
		synchronized(mProgDlgLock)
		{
			if(mProgDlg != null)
			{
				Log.w("onResume, but progress dialog show, dismiss it");
				hideWait();
			}
		}

		synchronized (mChangeActivityLock)
		{
			// Accepts taps again now that this page is back in front.
			mWaitChangeActivity = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		synchronized(mProgDlgLock)
		{
			if(mProgDlg != null)
			{
				Log.d("onPause, dismiss progress dialog");
				hideWait();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows a progress dialog that cannot be cancelled and has no timeout; hideWait is what closes
	 * it.
	 */
	public void showWait()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				mProgDlg = new ProgressDialog(NodeGroupActivity.this);
				mProgDlg.setCancelable(false);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.show();
			}
		}
		catch (WindowManager.BadTokenException e)
		{
			Log.w("BadTokenException, on showWaitScenario");
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	private void showWaitScenario()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				// Cancels any earlier timeout before a new one is posted, so only the latest one
				// can fire.
				if(mMsgDlgWaitHandler != null)
				{
					mMsgDlgWaitHandler.removeCallbacksAndMessages(null);
					mMsgDlgWaitHandler = null;
				}

				mProgDlg = new ProgressDialog(NodeGroupActivity.this);
				mProgDlg.setCancelable(false);
				mProgDlg.setTitle(R.string.app_name);
				mProgDlg.setMessage(getString(R.string.app_global_please_wait));
				mProgDlg.show();
			}

			// Handler() binds to the calling thread's looper, so the timeout runs on that thread.
			mMsgDlgWaitHandler = new Handler();
			// Fires after 10000 ms, which is 10 seconds.
			mMsgDlgWaitHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					synchronized (mProgDlgLock)
					{
						// If hideWait has already run, mProgDlg is null and the timeout does
						// nothing. Otherwise it closes the dialog and shows an alert naming
						// mChangeScenarioTo.
						if(mProgDlg != null)
						{
							Log.e("Wait change scenario timeout!!!");
							hideWait();

							AlertDialog.Builder ab = new AlertDialog.Builder(NodeGroupActivity.this);
							ab.setIcon(R.drawable.ehome_v2_app_icon);
							ab.setTitle(R.string.app_name);
							ab.setMessage(String.format(getString(R.string.app_msg_change_scenario_timeout), mChangeScenarioTo.getLangName(_service)));
							ab.setPositiveButton(R.string.app_global_ok, null);
							ab.show();
						}
					}
				}
			}, 10000);
		}
		catch (WindowManager.BadTokenException e)
		{
			Log.w("BadTokenException, on showWaitScenario");
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	private void hideWait()
	{
		try
		{
			synchronized (mProgDlgLock)
			{
				// Cancels the timeout first so it cannot raise the timeout alert after the dialog
				// is gone.
				if(mMsgDlgWaitHandler != null)
				{
					mMsgDlgWaitHandler.removeCallbacksAndMessages(null);
					mMsgDlgWaitHandler = null;
				}

				if(mProgDlg != null)
				{
					mProgDlg.dismiss();
					mProgDlg = null;
				}
			}
		}
		catch (WindowManager.BadTokenException e)
		{
			Log.w("BadTokenException, on hideWait");
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	@Override
	public void onNodeStatusChanged(final Node node) {//實作裝置通訊 Service callback 回傳最新裝置資訊
		// Status updates that arrive before onCoreServiceBind has created the adapter are dropped.
		if (mNodeGroupInfoAdapter != null) {
			runOnUiThread(new Runnable() {//在UI執行緒執行
				public void run() {
					mNodeGroupInfoAdapter.notifyDeviceStatusChanged(node);//實作裝置狀態異動
				}
			});
		}
	}
}
