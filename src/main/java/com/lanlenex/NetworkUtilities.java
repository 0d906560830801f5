/*
 * Answers connectivity questions for a held Context: whether Wi-Fi is switched on, and whether the
 * active network is roaming, connected, Wi-Fi, or a 3G-class mobile link. Each query fetches its
 * system service afresh through the private getters. Every public method returns false instead of
 * throwing when a service or the active network is null.
 */
package com.lanlenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtilities {
	private Context context;
	
	public NetworkUtilities(Context context) {
		this.context = context;
	}
	
	private WifiManager getWifiManager() {
		return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	private ConnectivityManager getConnectivityManager() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
	
	private TelephonyManager getTelephonyManager(){
		return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Null when no network is active or the connectivity service is unavailable; callers read null
	 * as false.
	 */
	private NetworkInfo getActiveNetworkInfo() {
		NetworkInfo activeNetwork = null;
		ConnectivityManager cm = getConnectivityManager();
		if (cm != null) {
			activeNetwork = cm.getActiveNetworkInfo();
		}
		return activeNetwork;
	}
	
	public boolean isWifiEnabled() {
		boolean isWifiEnabled = false;
		WifiManager wfm = getWifiManager();
		if (wfm != null) {
			isWifiEnabled = wfm.isWifiEnabled();
		}
		return isWifiEnabled;
	}	

	public boolean isRoaming() {
		boolean isRoaming = false;
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		if (activeNetwork != null) {
			isRoaming = activeNetwork.isRoaming();
		}
		return isRoaming;
	}
	
	/**
	 * A network that is still connecting counts as online, so this can be true before traffic can
	 * flow.
	 */
	public boolean isOnline() {
		boolean isOnline = false;
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		if (activeNetwork != null) {
			isOnline = activeNetwork.isConnectedOrConnecting();
		}
		return isOnline;
	}
	
	/**
	 * Only the active network is checked, so Wi-Fi that is on but not the active network gives
	 * false.
	 */
	public boolean isWifiConnected() {
		boolean isWifiConnected = false;
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		if ((activeNetwork != null) &&
			(activeNetwork.isConnectedOrConnecting()) &&
			(activeNetwork.getTypeName().equals("WIFI"))) {
			isWifiConnected = true;
		}
		return isWifiConnected;
	}
	
	/**
	 * Requires an active mobile network, matching either case of its type name, then a radio type
	 * in the UMTS/HSPA or EVDO/eHRPD families; any other radio type gives false.
	 */
	public boolean is3gConnected() {
		boolean is3gConnected = false;
		NetworkInfo activeNetwork = getActiveNetworkInfo();
		if ((activeNetwork != null) &&
			(activeNetwork.isConnectedOrConnecting()) &&
			(activeNetwork.getTypeName().equals("MOBILE") ||
			 activeNetwork.getTypeName().equals("mobile"))) {
			TelephonyManager mTelephonyManager = getTelephonyManager();
			if (mTelephonyManager != null) {
				int networkType = mTelephonyManager.getNetworkType();
				is3gConnected = (networkType == TelephonyManager.NETWORK_TYPE_UMTS) ||
					(networkType == TelephonyManager.NETWORK_TYPE_HSDPA) ||
					(networkType == TelephonyManager.NETWORK_TYPE_HSUPA) ||
					(networkType == TelephonyManager.NETWORK_TYPE_HSPA) ||
					(networkType == TelephonyManager.NETWORK_TYPE_HSPAP) ||
					(networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) ||
					(networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) ||
					(networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) ||
					(networkType == TelephonyManager.NETWORK_TYPE_EHRPD);
			}
		}
		
		return is3gConnected;
	}
	
}
