/*
 * Tracks the device's active network and announces changes through a signal. While at least one
 * activity is resumed, a reference count keeps a connectivity broadcast receiver registered. Each
 * broadcast and each explicit refresh reads the active NetworkInfo and hands it to the
 * synchronized updater. The updater compares it with the cached copy and, only when something
 * differs, stores it, recomputes the connected flag, logs the new state and dispatches the signal.
 * Callers read the cached state through synchronized getters or subscribe to the signal.
 */
package com.ey.performance.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils
{
	/**
	 * Taken from MainApplication rather than the injected Application; used to register and
	 * unregister the receiver and, as a fallback, to look up the connectivity service.
	 */
	Context _context;
	private ConnectivityManager _connectivityManager;
	/**
	 * Cached connection state; like _networkInfo, it is read and written only while holding this
	 * object's lock.
	 */
	private boolean _isConnected = false;
	private NetworkInfo _networkInfo = null;
    /**
     * Number of monitorNetworkState calls not yet matched by stopMonitoringNetworkState; the
     * receiver is registered exactly while this is above zero.
     */
    private int _monitorCount = 0;

	/**
	 * Kept as the implementation type so dispatch can be called here; callers only get it as a
	 * Signal through getNetworkChangedSignal.
	 */
	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

	@Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app)
	{
		_context = MainApplication.getAppContext();
		_connectivityManager = connectivityManager;

        // monitor the network state while an activity is resumed
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
               monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

		_networkChangedSignal = signalFactory.createSignal();
	}

    public synchronized void monitorNetworkState()
    {
        // Only the first caller registers the receiver and refreshes the state; later callers just
        // raise the count.
        if(_monitorCount == 0) {
            _context.registerReceiver(_connectivityReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // and immediately update to pick up the current state.
            updateNetworkInfo();
        }

        ++_monitorCount;
    }

    public synchronized void stopMonitoringNetworkState()
    {
        // Unregisters only on the step from one to zero. For example, after two monitor calls the
        // count is 2; the first stop leaves it at 1 with the receiver still registered, and the
        // second unregisters it.
        if(_monitorCount == 1) {
            _context.unregisterReceiver(_connectivityReceiver);
        }

        // A stop with no matching monitor leaves the count at zero instead of going negative.
        if(_monitorCount > 0) {
            --_monitorCount;
        }
    }

	/**
	 * Not synchronized itself; it queries the current active network, which is null when there is
	 * none, and passes it to the synchronized overload.
	 */
	public void updateNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		updateNetworkInfo(ni);
	}

	synchronized void updateNetworkInfo(NetworkInfo networkInfo)
	{
		boolean networkInfoChanged = false;

        // Normally set by the constructor; filled here if it was not. isNetworkMetered reads this same field.
        if(_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

		// Has anything changed in important details?		
		if (!areNetworkInfosEqual(_networkInfo, networkInfo))
		{
			_networkInfo 	= networkInfo;
            // A null info counts as disconnected.
            _isConnected 	= (_networkInfo != null && _networkInfo.isConnected());

			networkInfoChanged = true;
		}
		// Has anything changed in the "isConnected" of the info?
		else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected)
		{
			// Update the isConnected value
			_isConnected = _networkInfo.isConnected();

			// Reached when the stored details match but the cached flag disagrees with the info's
			// isConnected, because areNetworkInfosEqual does not compare connectedness.
			networkInfoChanged = true;
		}

		if (networkInfoChanged)
		{
            // A null info is logged as no network but is still dispatched to listeners.
            if(_networkInfo != null) {
                DpsLog.d(DpsLogCategory.UTILS,"Network: %s", MoreObjects.toStringHelper(_networkInfo).add("type", _networkInfo.getTypeName()).
                        add("subtype", _networkInfo.getSubtypeName()).
                        add("extra", _networkInfo.getExtraInfo()).
						add("state", _networkInfo.getState()).
						add("detailedState", _networkInfo.getDetailedState()).
						add("isAvailable", _networkInfo.isAvailable()).
						add("isFailover", _networkInfo.isFailover()).
						add("isRoaming", _networkInfo.isRoaming()).
						add("reason", _networkInfo.getReason()).
                        add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager)).toString());
            }
            else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

			// Listeners receive the new info, possibly null, on the calling thread while this
			// object's lock is still held.
			_networkChangedSignal.dispatch(_networkInfo);
		}
	}

	public synchronized boolean isOnline()
	{
		return _isConnected;
	}

	public synchronized NetworkInfo getNetworkInfo()
	{
		return _networkInfo;
	}

	public Signal<NetworkInfo> getNetworkChangedSignal()
	{
		return _networkChangedSignal;
	}

    public boolean isNetworkMetered()
    {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

	/**
	 * The same reference, including both null, counts as equal, and exactly one null counts as
	 * unequal. Otherwise the fields are compared one by one, with Objects.equal tolerating null
	 * extra info and reason.
	 */
	boolean areNetworkInfosEqual(NetworkInfo ni1, NetworkInfo ni2)
	{
		boolean areEqual = ni1 == ni2;
	  
		if (!areEqual && ni1 != null && ni2 != null)
			areEqual = Objects.equal(ni1.getType(), ni2.getType()) &&
					   Objects.equal(ni1.getSubtype(), ni2.getSubtype()) &&
					   Objects.equal(ni1.getState(), ni2.getState()) &&
					   Objects.equal(ni1.getDetailedState(), ni2.getDetailedState()) &&
					   Objects.equal(ni1.isAvailable(), ni2.isAvailable()) &&
					   Objects.equal(ni1.isFailover(), ni2.isFailover()) &&
					   Objects.equal(ni1.isRoaming(), ni2.isRoaming()) &&
					   Objects.equal(ni1.getExtraInfo(), ni2.getExtraInfo()) &&
					   Objects.equal(ni1.getReason(), ni2.getReason());
		
		return areEqual;
	}

	/**
	 * Created by a field initializer, so it exists before the constructor body runs; the same
	 * instance is used for both register and unregister.
	 */
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Uses the receiving context's connectivity service rather than the cached manager.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			updateNetworkInfo(ni);
		}
	};
}
