// Stand-in for the mapabc map SDK (com.mapabc.mapapi), which is not available here.
// Geocoding asks the stand-in server's geocoding path, which answers from the place list in its data.
package com.mapabc.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Geocoder {
	private static final String URL = "http://api.map.example:8080/geocoder?";
	private final String key;

	public Geocoder(Context context, String key) {
		this.key = key;
	}

	public List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
		return ask("lat=" + lat + "&lon=" + lon + "&max=" + max);
	}

	public List<Address> getFromLocationName(String name, int max) throws IOException {
		return ask("name=" + URLEncoder.encode(name, "UTF-8") + "&max=" + max);
	}

	private List<Address> ask(String query) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(URL + query + "&key=" + URLEncoder.encode(key, "UTF-8")).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode());
		List<Address> list = new ArrayList<Address>();
		InputStream in = conn.getInputStream();
		try {
			NodeList places = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("place");
			for (int i = 0; i < places.getLength(); i++) {
				Element e = (Element) places.item(i);
				Address a = new Address(Locale.CHINA);
				a.setLatitude(Double.parseDouble(e.getAttribute("lat")));
				a.setLongitude(Double.parseDouble(e.getAttribute("lon")));
				a.setAdminArea(e.getAttribute("pro"));
				a.setLocality(e.getAttribute("city"));
				a.setSubLocality(e.getAttribute("area"));
				a.setAddressLine(0, e.getAttribute("road"));
				list.add(a);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
			conn.disconnect();
		}
		return list;
	}
}
