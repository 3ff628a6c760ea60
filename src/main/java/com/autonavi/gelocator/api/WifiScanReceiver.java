/*
 * On each scan broadcast, rebuilds lbsManager.wifiList from WifiManager's current scan results,
 * storing each access point's BSSID, SSID and signal level as a WifiApInfo.
 */
package com.autonavi.gelocator.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class WifiScanReceiver extends BroadcastReceiver
{
	private LbsManager lbsManager;
	
	WifiScanReceiver(LbsManager lbsManager)
	{
		this.lbsManager = lbsManager;
	}
	public final void onReceive(Context c, Intent intent)
	{
		List<ScanResult>scanResults = null;
        // When the manager returns null, the old list is left untouched; otherwise the list is
        // cleared and refilled from a copy, in scan-result order.
        if(lbsManager.wifiManager.getScanResults() != null)
        {
            scanResults = new ArrayList<ScanResult>(lbsManager.wifiManager.getScanResults());
            lbsManager.wifiList.clear();
            Iterator<ScanResult> iter = scanResults.iterator();             
            
            while(iter.hasNext())
            {		
            	ScanResult r = iter.next();
            	WifiApInfo wifiApInfo = new WifiApInfo();
            	wifiApInfo.mac = r.BSSID;
            	wifiApInfo.ssid = r.SSID;
            	wifiApInfo.rssi = r.level;
            	lbsManager.wifiList.add(wifiApInfo);
            }
            
        }
	}
}
