// Stand-in for the missing parts of the autonavi location SDK (com.autonavi.gelocator.api); the
// SDK's own classes in src/main/java gather the fixes, cells and access points.
// The position is worked out by the stand-in server's location path from what is gathered here.
package com.autonavi.gelocator.api;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

final class LbsManager {
	private static final String URL = "http://api.map.example:8080/gelocator/loc?";

	int cellType;
	TelephonyManager telephonyManager;
	int signalDbm = -113;
	final List<GsmCellInfo> gsmCells = new ArrayList<GsmCellInfo>();
	final List<CellInfo> cdmaCells = new ArrayList<CellInfo>();
	WifiManager wifiManager;
	final List<WifiApInfo> wifiList = new ArrayList<WifiApInfo>();
	final LocationFix gpsFix = new LocationFix();
	final LocationFix networkFix = new LocationFix();
	Location lastLocation = new Location("lbs");

	private final Context context;
	private final CellStateListener cellListener = new CellStateListener(this);
	private final WifiScanReceiver wifiReceiver = new WifiScanReceiver(this);
	private final ProviderLocationListener providerListener = new ProviderLocationListener(this);
	private final LocationManager locationManager;

	LbsManager(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION
				| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			if (locationManager.getProvider(provider) != null)
				locationManager.requestLocationUpdates(provider, 0, 0, providerListener, Looper.getMainLooper());
	}

	/** The best current position with its address, or null when none can be worked out. */
	Location getNowLocation() {
		StringBuilder q = new StringBuilder();
		if (gpsFix.latitude != 0 || gpsFix.longitude != 0)
			q.append("&gps=").append(gpsFix.latitude).append(',').append(gpsFix.longitude).append(',').append(gpsFix.accuracy);
		if (networkFix.latitude != 0 || networkFix.longitude != 0)
			q.append("&net=").append(networkFix.latitude).append(',').append(networkFix.longitude).append(',').append(networkFix.accuracy);
		StringBuilder cells = new StringBuilder();
		for (GsmCellInfo c : new ArrayList<GsmCellInfo>(gsmCells))
			cells.append(';').append(c.mcc).append(',').append(c.mnc).append(',').append(c.lac).append(',').append(c.cid);
		for (CellInfo c : new ArrayList<CellInfo>(cdmaCells))
			cells.append(';').append(c.mcc).append(',').append(c.systemId).append(',').append(c.networkId).append(',').append(c.stationId);
		if (cells.length() > 0)
			q.append("&cells=").append(cells.substring(1));
		StringBuilder macs = new StringBuilder();
		for (WifiApInfo w : new ArrayList<WifiApInfo>(wifiList))
			macs.append(';').append(w.mac);
		try {
			if (macs.length() > 0)
				q.append("&wifi=").append(URLEncoder.encode(macs.substring(1), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(URL + "type=" + cellType + q).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			String sres = new ParserXml().parse(in);
			in.close();
			conn.disconnect();
			// lat,lon,accuracy,then the address names (province, city, district, road)
			String[] parts = sres.trim().split(",");
			if (parts.length < 3)
				return null;
			Location location = new Location("lbs");
			location.setLatitude(Double.parseDouble(parts[0]));
			location.setLongitude(Double.parseDouble(parts[1]));
			location.setAccuracy(Float.parseFloat(parts[2]));
			location.setTime(System.currentTimeMillis());
			String[] address = new String[parts.length - 3];
			System.arraycopy(parts, 3, address, 0, address.length);
			Bundle extras = new Bundle();
			extras.putStringArray("address", address);
			location.setExtras(extras);
			return location;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	void destroy() {
		telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
		context.unregisterReceiver(wifiReceiver);
		locationManager.removeUpdates(providerListener);
	}
}
