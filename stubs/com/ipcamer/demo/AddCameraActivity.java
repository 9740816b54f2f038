// Stand-in for the IP-camera SDK's AddCameraActivity (a device's SDK, not to be had): a plain screen.
package com.ipcamer.demo;

import android.app.Activity;

public class AddCameraActivity extends Activity {
}
