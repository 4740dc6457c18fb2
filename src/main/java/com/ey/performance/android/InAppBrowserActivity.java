package com.ey.performance.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ey.performance.android.utils.DpsFragmentActivity;
import com.ey.performance.android.webview.InAppBrowserFragment;

/**
 * Activity that allows the in-app browser to be opened.
 *
 */
public class InAppBrowserActivity extends DpsFragmentActivity {

	private Fragment _fragment = null;

	public InAppBrowserActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must hold the container that addFragment targets.
		setContentView(R.layout.activity_inappbrowser);

		if (savedInstanceState == null) {
			addFragment();
		} else {
			// Our browser fragment was retained, get a reference to it.
			_fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");

			// We may not have been able to grab a reference to the fragment, so add it again.
			if (_fragment == null) {
				addFragment();
			}
		}
	}

	private void addFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		_fragment = new InAppBrowserFragment();
		// Retained so the same browser fragment instance survives configuration changes.
		_fragment.setRetainInstance(true);
		// The tag matches the bundle key read in onCreate and written in onSaveInstanceState.
		transaction.add(R.id.viewer_inappbrowser_container, _fragment, "browser_fragment");
		transaction.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keep a reference to the fragment so it can be restored in onCreate.
		super.onSaveInstanceState(outState);

		// The check skips saving when no fragment was ever created. putFragment needs a fragment
		// that is currently in the manager.
		if (_fragment != null) {
			getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
		}
	}

}
