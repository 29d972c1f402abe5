/*
 * Empty shadows for the tab classes, plus one shadow with a fixed answer. The tab shadows extend
 * the plain activity-group and view-group shadows. TabActivity and TabHost thus keep what those
 * give their superclasses, while their own methods run the framework code that starts each tab's
 * activity through LocalActivityManager.
 */
package syvovio.zk;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows only record tabs and never start their
 * activities; these replace them (robolectric.properties) with no behaviour of their own, so the
 * framework's real tab code runs, as on a device.
 */
public class RealTabs {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The check of a device's SDK sandbox, on the way of LocalActivityManager's launches: none here. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		/**
		 * Always false, so every intent LocalActivityManager launches takes the ordinary activity
		 * path. The class is named as a string with isInAndroidSdk false because it is not in the
		 * public SDK.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
