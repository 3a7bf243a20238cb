package com.bravenix.sholawat.walisongo;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content view, the action bar and its colours, and
 * answers the questions each screen overrides.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Up leads somewhere only when another screen of the app lies beneath this one.
	 */
	public static class NavigationHelper {

		public boolean isReachable(Activity activity, String style) {
			// Only the task's root screen has no screen of the app beneath it. The style argument
			// plays no part.
			return !activity.isTaskRoot();
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Up is shown only when isParentReachable says so. With the toolbar disabled, the bar
			// is hidden instead.
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	// Called after the subclass's onCreate, once its views exist; -1 asks for the toolbar
	// theme's own text colour.
	@Override
	protected void onPostCreate(Bundle bundle) {
		super.onPostCreate(bundle);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
		}
	}

	/**
	 * Does nothing here. onPostCreate calls it only while the toolbar is enabled, passing -1 as
	 * the foreground colour.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/**
	 * Empty by default, for a screen to override.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The screen has inflated its own items; the framework's answer shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
		// The inflater and showSearch are not used here.
		return super.onCreateOptionsMenu(menu);
	}
}
