/*
 * Replaces Robolectric's shadows for TabHost, TabSpec, TabActivity and ActivityGroup with ones
 * that add nothing, so the framework's own code for those classes runs. Tabs and Group inherit
 * ParentActivity, so getParent works for tab activities too. NoSandbox answers the one SDK-sandbox
 * question asked during a launch.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own tab and activity group shadows are fakes that never start a tab's activity;
 * these let the real framework code run, as on a phone.
 */
public class TabShadows {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ParentActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ParentActivity {
	}

	/** A tab's activity gets its parent from LocalActivityManager, which ShadowActivity ignores. */
	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// Falls back to the framework's own mParent field whenever ShadowActivity has no
			// parent to give.
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	/** API 35 asks this while it launches an embedded activity. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no launched intent is treated as a sandbox activity.
			return false;
		}
	}
}
