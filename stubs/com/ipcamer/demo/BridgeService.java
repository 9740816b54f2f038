// Stand-in for the IP-camera SDK's bridge service (a device's SDK, not to be had): it hands the
// camera's reports to the one registered client.
package com.ipcamer.demo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BridgeService extends Service {
	private static IpcamClientInterface ipcamClientInterface;

	public interface IpcamClientInterface {
		void BSMsgNotifyData(String did, int type, int param);

		void BSSnapshotNotify(String did, byte[] bImage, int len);

		void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2,
				String user3, String pwd3);

		void CameraStatus(String did, int status);
	}

	public static void setIpcamClientInterface(IpcamClientInterface client) {
		ipcamClientInterface = client;
	}

	public static IpcamClientInterface getIpcamClientInterface() {
		return ipcamClientInterface;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
