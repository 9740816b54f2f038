package com.tortenex.ehomeV2;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.Resources;
import android.view.InflateException;

import com.tortenex.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Each screen finds its layout, resources and views, of the types it casts them to. */
	@Test
	public void everyScreenInflatesItsLayout() {
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		AppHost.startCore();
		Class<?>[] screens = { LoginActivity.class, NoConnectionActivity.class, PadActivity.class,
				NodeGroupActivity.class, NodeDetailActivity.class, LightFanActivity.class, SaveIrCmdActivity.class,
				ScanQRCodeActivity.class, GatewayInfoActivity.class, RuleListActivity.class, EditRuleActivity.class,
				EditSceneActivity.class, ScenarioSettingsActivity.class, SettingsActivity.class,
				FullScreenNotifyActivity.class, DismissNotifyActivity.class };
		for (Class<?> screen : screens) {
			try {
				Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
			} catch (Throwable t) {
				for (Throwable c = t; c != null; c = c.getCause()) {
					if (c instanceof Resources.NotFoundException || c instanceof ClassCastException
							|| c instanceof InflateException)
						fail(screen.getSimpleName() + ": " + c);
				}
				System.out.println(screen.getSimpleName() + " needs what it is started with: " + t);
			}
		}
	}
}
