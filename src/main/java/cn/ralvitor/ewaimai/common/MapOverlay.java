/*
 * Map overlay that draws marker items and can also draw a route line. Each constructor fills the
 * locations list with OverlayItems and calls populate, so the base ItemizedOverlay reads them back
 * through size and createItem. The first constructor places one point. The second places one point
 * and keeps an array that draw joins, in array order, with a blue 2-pixel line. The third places
 * one marker per point, or the fallback point when the array is null. Tapping an item gives it
 * focus.
 */
package cn.ralvitor.ewaimai.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;
import com.mapabc.mapapi.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * 在地图覆盖层绘制标记图标
 * 
 */
public class MapOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> locations = new ArrayList<OverlayItem>();
	private GeoPoint[] geopoints = null;
	private boolean tap = false;
	private Context ctx;
	public MapOverlay(Drawable marker, Context ctx, GeoPoint gp) {
		super(marker);
		this.ctx=ctx;
		locations.clear();
		OverlayItem item = new OverlayItem(gp, "title","sni");
		
		// 设置绘制该item的Marker
		item.setMarker(marker);
		// 将Marker底部中心对准所在位置
		boundCenterBottom(marker);  
		// 将item加入列表
		locations.add(item);  
    // populate comes after the item is added so that the base overlay picks it up through size and
    // createItem.
    populate();
	}

	public MapOverlay(Drawable marker, Context ctx, GeoPoint  mylocationpoint, GeoPoint[] points) {
		super(marker);
		this.ctx=ctx;
		locations.clear();
		OverlayItem item = new OverlayItem(mylocationpoint, "title","sni");
		item.setMarker(marker);
		boundCenterBottom(marker);
		locations.add(item); 
	    populate();
		geopoints = points;
	}
	
	public MapOverlay(Drawable marker,Context ctx, GeoPoint[] points,GeoPoint po) {
		super(marker);
		this.ctx=ctx;
		locations.clear();
		// A null array falls back to the single point po, while an empty array gives no items at
		// all.
		if (points != null) {
			for (int i=0; i<points.length; i++)
			{
				OverlayItem item = new OverlayItem(points[i],"title", "sni");
				item.setMarker(marker);
				boundCenterBottom(marker);
				locations.add(item);   
			    populate();
			}
		}else {
			OverlayItem item = new OverlayItem(po, "title","sni");
			item.setMarker(marker);
			boundCenterBottom(marker);
			locations.add(item); 
		    populate();
		}
	}

	/**
	 * item点击调用, 给定index位置
	 */
	@Override
	protected boolean onTap(int i) {
		if (!tap) {
			// 根据index获得OverlayItem
			OverlayItem item = locations.get(i);
			setFocus(item);
		} else {
			// hide balloon
			setFocus(null);
		}
		return true;
	}

	/**
	 * 绘制
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// 调用父类进行绘制
		super.draw(canvas, mapView, shadow);
		if (geopoints!=null) {
			// 在point[]内点之间进行连线
			Paint paint_line = new Paint();
			paint_line.setAntiAlias(true);
			paint_line.setColor(Color.rgb(28, 134, 238));
			paint_line.setDither(true);
			paint_line.setStyle(Paint.Style.STROKE);
			paint_line.setStrokeWidth(2);
			
			// The points are projected again on each draw, so the line follows panning and
			// zooming.
			Projection projection = mapView.getProjection();
			Point[] points = new Point[geopoints.length];
			Path path = new Path();
			for (int i=0; i < geopoints.length; i++ )
			{
				points[i] = new Point();
				projection.toPixels(geopoints[i], points[i]);
				// The first projected point starts the path and each later point adds a segment,
				// so n points give n-1 segments and a single point draws no visible line.
				if (i==0) {
					path.moveTo(points[i].x, points[i].y);
				} else {
					path.lineTo(points[i].x, points[i].y);
				}
			}
			canvas.drawPath(path, paint_line);
		}
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return locations.get(i);
	}

	@Override
	public int size() {
		return locations.size();
	}

}
