// Stand-in for the missing parts of the autonavi location SDK (com.autonavi.gelocator.api); the
// SDK's own classes in src/main/java gather the fixes, cells and access points.
package com.autonavi.gelocator.api;

final class GsmCellInfo implements Comparable<GsmCellInfo> {
	public int lac = -1;
	public int cid = -1;
	public String mcc = "";
	public String mnc = "";
	public int signal = 10;
	public long time;

	// Newest first, like CellInfo
	public final int compareTo(GsmCellInfo other) {
		if (this.time == other.time)
			return 0;
		return this.time < other.time ? 1 : -1;
	}
}
