/*
 * Shows a shop on a map together with the user's current address and the shop's delivery area,
 * with a popup label over whichever marker has focus. onCreate reads the shop name, the area and
 * the shop coordinates from the intent. chaiFenJieDian then parses the area's "lat lon" nodes into
 * geoPoints and records how far the farthest node lies from the shop. That distance picks the
 * starting zoom level, after which Init builds the map view and popup and DrawShopOnMap adds three
 * overlays. The one popview is shared by all three overlays, and each moves it and changes its
 * title when its item gains focus.
 */
package cn.ralvitor.ewaimai.unit.shop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ewaimai.R;
import cn.ralvitor.ewaimai.common.EMapActivity;
import cn.ralvitor.ewaimai.common.GloableData;
import cn.ralvitor.ewaimai.common.MapOverlay;

import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapController;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;

public class ShowOnMapActivity extends EMapActivity
{

	MapView mapView = null;
	MapController mapController;
	/**
	 * Delivery-area nodes in microdegrees. The array stays null when no area string was given, and
	 * each entry whose text fails the number check stays null.
	 */
	private GeoPoint[] geoPoints = null;
	private ViewGroup popview;
	private TextView popview_textTitle;
	private LinearLayout ll_notice;
	/**
	 * Largest distance in meters from the shop to any parsed area node, or 0 if none was parsed.
	 */
	private double maxDistance = 0;
	private double nowView_la = 0;
	private double nowView_lo = 0;
	/**
	 * Starting zoom, kept at 15 when maxDistance exceeds none of the MapZoom entries.
	 */
	private int zoom = 15;
	private String shopName = "";
	private String shopPoly = "";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_on_map_activity);
		shopName = getIntent().getStringExtra("shopname");
		shopPoly = getIntent().getStringExtra("shoppoly");

		if (shopName == null)
		{
			shopName = "";
		}
		if (shopPoly == null)
		{
			shopPoly = "";
		}
		// Shop coordinates default to 0 when the extras are absent.
		nowView_la = getIntent().getDoubleExtra("lat", 0);
		nowView_lo = getIntent().getDoubleExtra("lon", 0);

		// Must run before the zoom loop and before Init, because it fills maxDistance and
		// geoPoints, which both read.
		chaiFenJieDian(shopPoly);
		int[] zooms = getResources().getIntArray(R.array.MapZoom);
		// Takes the first MapZoom entry that maxDistance exceeds and turns its index into a zoom
		// level by adding 3. For example, if the first such entry is at index 9, zoom becomes 12.
		for (int i = 0; i < zooms.length; i++)
		{
			if (maxDistance > zooms[i])
			{
				zoom = i + 3;
				break;
			}
		}
		Init();
	}

	/** 初始化 */
	public void Init()
	{
		ll_notice = (LinearLayout) findViewById(R.id.linearLayout4);
		ll_notice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ll_notice.setVisibility(View.GONE);
			}
		});
		// One popup view is inflated here and reused by every overlay. It is attached to the map
		// below with no anchor point until DrawShopOnMap sets one.
		popview = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.popview, null);
		popview_textTitle = (TextView) popview
				.findViewById(R.id.TextView01);
		popview_textTitle.setText(shopName);
		mapView = (MapView) findViewById(R.id.MapView01);
		mapView.setBuiltInZoomControls(true);
		mapView.displayZoomControls(true);
		mapController = mapView.getController();
		mapView.setClickable(true);
		// 81 = bottom | center_horizontal
		mapView.addView(popview, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				81));
		mapController.setZoom(zoom);
		DrawShopOnMap();
	}

	/** 绘制商家位置 */
	private void DrawShopOnMap()
	{
		// The user's position comes from the shared current address. Degrees are scaled by 1E6 and
		// truncated to int microdegrees, so 31.2304 becomes 31230400.
		GeoPoint myPoint = new GeoPoint(
				(int) (GloableData.nowAddressBean.lat * 1E6),
				(int) (GloableData.nowAddressBean.lon * 1E6));
		GeoPoint point = new GeoPoint((int) (nowView_la * 1E6),
				(int) (nowView_lo * 1E6));
		mapController.animateTo(point);
		// Clearing first means a repeated call replaces the three overlays instead of stacking
		// them.
		mapView.getOverlays().clear();
		Drawable myMarker = this.getResources().getDrawable(
				R.drawable.position_me);
		// Overlays are added in this order: user position, delivery area, shop. Each focus
		// listener moves the shared popup to the focused item and sets its title, or hides the
		// popup when focus is cleared.
		MapOverlay myOverlay = new MapOverlay(myMarker, this, myPoint, geoPoints);
		myOverlay
				.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener()
				{
					public void onFocusChanged(
							ItemizedOverlay<?> overlay,
							final OverlayItem newFocus)
					{
						if (newFocus != null)
						{
							MapView.LayoutParams geolp = (MapView.LayoutParams) popview
									.getLayoutParams();
							geolp.point = newFocus.getPoint();
							popview_textTitle.setText("我的位置");
							mapView.updateViewLayout(popview, geolp);
							popview.setVisibility(View.VISIBLE);
						} else
						{
							popview.setVisibility(View.GONE);
						}
					}
				});
		mapView.getOverlays().add(myOverlay);

		Drawable rangeMarker = this.getResources().getDrawable(
				R.drawable.position);
		MapOverlay rangeOverlay = new MapOverlay(rangeMarker, this,
				geoPoints, point);
		rangeOverlay
				.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener()
				{
					public void onFocusChanged(
							ItemizedOverlay<?> overlay,
							final OverlayItem newFocus)
					{
						if (newFocus != null)
						{
							MapView.LayoutParams geolp = (MapView.LayoutParams) popview
									.getLayoutParams();
							geolp.point = newFocus.getPoint();
							popview_textTitle.setText("送餐范围");
							mapView.updateViewLayout(popview, geolp);
							popview.setVisibility(View.VISIBLE);
						} else
						{
							popview.setVisibility(View.GONE);
						}

					}
				});
		mapView.getOverlays().add(rangeOverlay);

		Drawable shopMarker = this.getResources().getDrawable(
				R.drawable.position_shop);
		MapOverlay shopOverlay = new MapOverlay(shopMarker, this, point);
		shopOverlay
				.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener()
				{
					public void onFocusChanged(
							ItemizedOverlay<?> overlay,
							final OverlayItem newFocus)
					{
						if (newFocus != null)
						{
							MapView.LayoutParams geolp = (MapView.LayoutParams) popview
									.getLayoutParams();
							geolp.point = newFocus.getPoint();
							popview_textTitle.setText(shopName);
							mapView.updateViewLayout(popview, geolp);
							popview.setVisibility(View.VISIBLE);
						} else
						{
							popview.setVisibility(View.GONE);
						}

					}
				});
		mapView.getOverlays().add(shopOverlay);

		// Ends with the popup, still titled with the shop name set in Init, shown over the shop's
		// coordinates, and the map animated there before any marker is focused.
		popview.setVisibility(View.VISIBLE);
		MapView.LayoutParams geolp = (MapView.LayoutParams) popview
				.getLayoutParams();
		geolp.point = new GeoPoint((int) (nowView_la * 1E6),
				(int) (nowView_lo * 1E6));
		mapController.animateTo(geolp.point);
		mapView.updateViewLayout(popview, geolp);
	}

	/** 拆分送餐范围的节点并求取最大距离 */
	public void chaiFenJieDian(String GpsStrings)
	{
		GeoPoint point = new GeoPoint((int) (nowView_la * 1E6),
				(int) (nowView_lo * 1E6));
		// With no area string, geoPoints stays null and maxDistance stays 0.
		if (GpsStrings == null || GpsStrings.equals(""))
		{
			return;
		}
		// 非空
		String[] nodes = GpsStrings.split(",");
		geoPoints = new GeoPoint[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			String[] coordinates = nodes[i].split(" ");
			// Only unsigned decimal numbers pass. A node with a minus sign, a leading space or
			// fewer than two parts is skipped, and its slot stays null.
			if (coordinates.length >= 2 && coordinates[0].matches("^\\d+(\\.\\d+)?$")
					&& coordinates[1].matches("^\\d+(\\.\\d+)?$"))
			{
				geoPoints[i] = new GeoPoint(
						(int) (Double.valueOf(coordinates[0]) * 1E6),
						(int) (Double.valueOf(coordinates[1]) * 1E6));
				// Distances are measured from the shop point built at the top of this method.
				double dis = CalculationByDistance(point, geoPoints[i]);
				if (dis > maxDistance)
				{
					maxDistance = dis;
				}
			}
		}

	}

	/** 根据经纬度求取距离 */
	public double CalculationByDistance(GeoPoint StartP, GeoPoint EndP)
	{
		// Haversine formula: a is the squared half-chord between the points and c is the central
		// angle in radians. For two points 0.01 degrees of latitude apart, c is about 0.0001745
		// and the result is about 1112 meters.
		double Radius = 6371000;// radius of earth in Meter
		double lat1 = StartP.getLatitudeE6() / 1E6;
		double lat2 = EndP.getLatitudeE6() / 1E6;
		double lon1 = StartP.getLongitudeE6() / 1E6;
		double lon2 = EndP.getLongitudeE6() / 1E6;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return Radius * c; // Meter
	}

}
