package com.caltator.reviewwizard;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.TabActivity;
import android.widget.TabHost;

/**
 * Host set-up: Robolectric's own shadows of TabActivity, TabHost and TabSpec hand out a detached TabHost and
 * keep tabs in a list of their own. These empty shadows replace them (robolectric.properties), so
 * the framework's real tab code runs on the app's layouts, as on a device.
 */
public class RealTabs
{
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup
	{
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}
}
