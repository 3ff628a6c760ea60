// Stand-in for the mapabc map SDK (com.mapabc.mapapi), which is not available here: a plain
// map with no tiles, on which overlays draw through a linear projection around the centre.
package com.mapabc.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
}
