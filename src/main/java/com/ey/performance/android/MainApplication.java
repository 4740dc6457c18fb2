package com.ey.performance.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.persistence.UpgradeHelper;
import com.ey.performance.android.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Owns the Dagger object graph and holds static references to the app context, the application and
 * the current activity.
 */
public class MainApplication extends Application {
    public static final Version VIEWER_VERSION = new Version(32, 5, 6);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
	private static Context _context;
	private static MainApplication _application;
	private static Activity _currentActivity;
	
	private ObjectGraph _graph;
	
	@Override
	public void onCreate() {
		// The statics are set before init, so code run during graph creation or the upgrade can
		// already call getAppContext and getApplication.
		_context = getApplicationContext();
		_application = this;
		
		// The graph is built and the upgrade started before super.onCreate.
		init();
		
		super.onCreate();
	}

	protected void init() {
		
		// construct the applications object graph
		_graph = ObjectGraph.create(getModules().toArray());
		
		// inject static fields declared by the modules
		_graph.injectStatics();

		// kick off the viewer upgrade
		getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
		
	}
	
	/**
	 * Overridable to supply other modules; init uses whatever list this returns.
	 */
	protected List<Object> getModules() {
		return Arrays.<Object>asList(new ApplicationModule(this));
	}

	/**
	 * Returns an app context when not in an activity / fragment.
	 *
	 * @return the app context.
	 */
	public static Context getAppContext() {
		// Null until onCreate has run.
		return _context;
	}
	
	/**
	 * Returns the current activity.
	 * 
	 * @return the current activity.
	 */
	public static Activity getCurrentActivity() {
		// Null until setCurrentActivity is first called.
		return _currentActivity;
	}
	
	/**
	 * Sets the current activity.
	 * 
	 * @param activity the activity to set as the current activity.
	 */
	public static void setCurrentActivity(Activity activity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
		_currentActivity = activity;
	}
	
	public static MainApplication getApplication() {
		return _application;
	}
	
	/**
	 * Helper method for getting a localized string.
	 * 
	 * @param resId The resource id for the String.
	 * @return The String for the given resource id.
	 */
	public static String getResourceString(int resId) {
		return getAppContext().getResources().getString(resId);
	}
	
	public ObjectGraph getApplicationGraph() {
		// Null until init has run.
		return _graph;
	}
}
