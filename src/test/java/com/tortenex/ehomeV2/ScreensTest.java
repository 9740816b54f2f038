/*
 * Starts every screen activity and fails only when the cause chain holds a missing resource, a
 * wrong view cast or an inflate error. It then builds the custom views in code, lays them out and
 * draws them onto an offscreen bitmap under native graphics, checking what they keep, draw,
 * animate and show. The core is started once, after the cloud address preference is set. A last
 * test checks how bytes are read as an int.
 */
package com.tortenex.ehomeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.InflateException;
import android.view.ViewGroup;

import com.tortenex.AppHost;
import com.tortenex.ehomeTEK.R;
import com.tortenex.ehomeV2.ui.StretchMode;
import com.tortenex.ehomeV2.ui.UIBox;
import com.tortenex.ehomeV2.ui.UIButton;
import com.tortenex.ehomeV2.ui.UIImage;
import com.tortenex.ehomeV2.ui.UILabel;
import com.tortenex.ehomeV2.ui.UISliderItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Each screen finds its layout, resources and views, of the types it casts them to. */
	@Test
	public void everyScreenInflatesItsLayout() {
		// Set before startCore, the order every test here that starts the core keeps.
		AppHost.setPref(PreferencesWrap.Pref_CloudIp, "127.0.0.1");
		AppHost.startCore();
		Class<?>[] screens = { LoginActivity.class, NoConnectionActivity.class, PadActivity.class,
				NodeGroupActivity.class, NodeDetailActivity.class, LightFanActivity.class, SaveIrCmdActivity.class,
				ScanQRCodeActivity.class, GatewayInfoActivity.class, RuleListActivity.class, EditRuleActivity.class,
				EditSceneActivity.class, ScenarioSettingsActivity.class, SettingsActivity.class,
				FullScreenNotifyActivity.class, DismissNotifyActivity.class };
		for (Class<?> screen : screens) {
			try {
				// setup drives the activity through create, start and resume, so layout inflation
				// and the view lookups in those steps run here.
				Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
			} catch (Throwable t) {
				// The inflate error usually comes wrapped, so the whole cause chain is searched.
				// Any other failure, such as an intent extra the screen expects, is only printed
				// and the loop moves on.
				for (Throwable c = t; c != null; c = c.getCause()) {
					if (c instanceof Resources.NotFoundException || c instanceof ClassCastException
							|| c instanceof InflateException)
						fail(screen.getSimpleName() + ": " + c);
				}
				System.out.println(screen.getSimpleName() + " needs what it is started with: " + t);
			}
		}
	}

	/** The custom views as the screens make them in code (or a layout gives them a title), laid out and drawn. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void customViewsDrawWhatTheyAreGiven() {
		// A real started activity is the context, so the views get the app's theme and resources.
		Activity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Native graphics mode makes draw calls write real pixels, so blank() can see what a view
		// drew.
		Bitmap screen = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);

		UIBox box = new UIBox(host);
		box.layout(0, 0, 120, 40);
		box.setIcon(R.drawable.ehome_v2_icon_ipcam);
		box.draw(canvas);

		UIButton button = new UIButton(host);
		button.layout(0, 0, 120, 40);
		// immutable, as a decoded picture is, and of the text area's size
		Bitmap given = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		button.setBackground(given);
		button.draw(canvas);
		// Drawn again at a narrower width after the background was set, so the view has to resize
		// for the new area while the bitmap it was given stays usable.
		button.layout(0, 0, 100, 40);
		assertFalse("the given background stays the caller's", given.isRecycled());
		button.draw(canvas);

		UILabel label = new UILabel(host);
		label.layout(0, 0, 120, 40);
		label.setDisplayText("MM");
		// Erased to white first, so if the label drew nothing every pixel would still match and
		// blank() would return true.
		screen.eraseColor(Color.WHITE);
		label.draw(canvas);
		assertFalse("the label's text is drawn", blank(screen));

		UIImage image = new UIImage(host);
		ViewGroup root = host.findViewById(android.R.id.content);
		// Attached to the content root so the view's attach and detach callbacks run; removing and
		// adding it again drives a detach followed by an attach.
		root.addView(image);
		image.layout(0, 0, 40, 40);
		image.setImage(StretchMode.Uniform, R.drawable.ehome_v2_icon_ipcam, R.drawable.ehome_v2_icon_gateway);
		image.draw(canvas);
		root.removeView(image);
		root.addView(image);
		// Pending main-looper work runs first, and the invalidated flag is then cleared, so only
		// invalidations after the re-attach count. waitFor polls for up to 3000 ms.
		AppHost.idle();
		shadowOf(image).clearWasInvalidated();
		assertTrue("its frames cycle again once attached again", AppHost.waitFor(() -> shadowOf(image).wasInvalidated(), 3000));

		// The attribute set gives the title as a layout would.
		UISliderItem slider = new UISliderItem(host,
				Robolectric.buildAttributeSet().addAttribute(R.attr.uislideritem_title, "Speed").build());
		slider.setSliderRange(0, 100);
		slider.setSliderValue(50);
		// With range 0 to 100 and value 50, the title view shows the title, the value and a
		// percent sign.
		assertEquals("Speed: 50%", AppHost.text(slider.findViewById(android.support.v4.R.id.title)));
	}

	/**
	 * True only when every pixel is exactly opaque white; a 120 by 40 bitmap means 4800 pixels to
	 * check.
	 */
	private static boolean blank(Bitmap bitmap) {
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) != Color.WHITE)
					return false;
		return true;
	}

	@Test
	public void bytesConvertToAnIntLowByteFirst() {
		// Two bytes from offset 0, low byte first: 0x34 + 0x12 × 256 = 0x1234.
		assertEquals(0x1234, Tools.ConvertToInt(new byte[] { 0x34, 0x12 }, 0, 2));
	}
}
