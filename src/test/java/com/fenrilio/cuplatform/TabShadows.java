/*
 * Declares empty shadows for TabActivity, TabHost and TabHost.TabSpec. With no @Implementation
 * methods in them, calls reach the framework code.
 */
package com.fenrilio.cuplatform;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that replace Robolectric's own for TabActivity, TabHost and TabHost.TabSpec, so
 * that the real tab classes run.
 */
public class TabShadows {
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/**
	 * TabSpec is not a view, so its shadow extends no Robolectric base.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
