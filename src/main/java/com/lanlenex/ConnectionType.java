/*
 * Network kinds reported by DeviceHelper.currentConnectionType, with NONE meaning offline.
 */
package com.lanlenex;

public enum ConnectionType {
	NONE,
	WIFI,
	CELL,
	TYPE_3G
}
