/*
 * Holds one cell observation (coordinates, station and network ids, carrier codes, signal,
 * timestamp) that sorts by time and prints as a one-line summary.
 */
package com.autonavi.gelocator.api;

final class CellInfo implements Comparable
{
  public int signal = 10;
  public long time;
  /**
   * Integer.MAX_VALUE marks a coordinate not yet set.
   */
  public int lon = Integer.MAX_VALUE;
  /**
   * -1 marks an id not yet set.
   */
  public int stationId = -1;
  public int lat = Integer.MAX_VALUE;
  public String mnc;
  public String mcc;
  public int networkId = -1;
  public int systemId = -1;

  CellInfo()
  {
    this.signal = 10;
    this.time = 0L;
    this.mnc = "";
    this.mcc = "";
  }

  // Orders by time, newest first
  public final int compareTo(Object another)
  {
    CellInfo other = (CellInfo)another;
    if (this.time == other.time)
      return 0;
    // For times 5 and 9, compare(5, 9) returns 1, so 9 sorts first.
    return this.time < other.time ? 1 : -1;
  }

  public final String toString()
  {
    return "lat=" + this.lat + "; lon=" + this.lon + "; stationId=" + this.stationId + "; networkId=" + this.networkId + "; systemId=" + this.systemId + " mnc=" + this.mnc + "; mcc=" + this.mcc + "; signal=" + this.signal + "\n";
  }
}
