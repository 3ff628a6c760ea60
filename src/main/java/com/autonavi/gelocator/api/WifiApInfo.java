package com.autonavi.gelocator.api;

/**
 * <br>
 * class description：无线路由入网设备信息<br>
 * PS:Define the WifiApInfo struct<br>
 */
final class WifiApInfo 
{
	public String mac = null;
	public String ssid = null;
	/**
	 * MIN_VALUE marks an rssi that was never set. Scan results overwrite it with ScanResult.level.
	 */
	public int rssi = Integer.MIN_VALUE;
	
	public final String toString()
	{
		return "mac="+mac+ "; " +
			   "ssid="+ssid+ "; " +
			   "rssi="+String.valueOf(rssi)+ "; \n";
	}
}
