package com.ey.performance.android.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Constants which add a layer of naming abstraction over NetworkInfo.getType(),
 * using more generic names for fuzzier categories.
 *
 */
public enum NetworkType
	{
	// Used for conditions we don't know about (e.g. network types not handled below).
	UNKNOWN("unknown"),
	MOBILE("mobile"),
	WIFI("wifi");

	/**
	 * The lowercase name returned by toString differs from name(), so valueOf cannot parse it
	 * back.
	 */
	String _jsName;

	NetworkType(String jsName)
		{
		_jsName = jsName;
		}

	@Override
	public String toString()
		{
		return _jsName;
		}

	public static NetworkType getNetworkType(NetworkInfo netInfo)
		{
		NetworkType networkType;
		// A missing NetworkInfo maps to UNKNOWN instead of throwing.
		if (netInfo == null)
			{
			networkType = NetworkType.UNKNOWN;
			}
		else
			{
			switch (netInfo.getType())
				{
				case ConnectivityManager.TYPE_MOBILE:   // 0
				case ConnectivityManager.TYPE_MOBILE_DUN:   // 4 (deprecated)
				case ConnectivityManager.TYPE_MOBILE_HIPRI: // 5 (deprecated)
				case ConnectivityManager.TYPE_MOBILE_MMS:   // 2 (deprecated)
				case ConnectivityManager.TYPE_MOBILE_SUPL:  // 3 (deprecated)
					networkType = NetworkType.MOBILE;
					break;
				case ConnectivityManager.TYPE_WIFI: // 1
				// WiMAX is grouped with Wi-Fi, not with mobile.
				case ConnectivityManager.TYPE_WIMAX:    // 6
					networkType = NetworkType.WIFI;
					break;
				default:
					// Anything else is treated as unknown.
					networkType = NetworkType.UNKNOWN;
				}
			}
		return networkType;
		}
	}
