/*
 * Turns telephony callbacks into the shared LbsManager's cell state. Signal-strength updates store
 * a dBm value. Each cell-location change builds a GSM or CDMA cell record stamped with that last
 * dBm value, the operator's mcc/mnc and the current time. Valid records go to the front of
 * lbsManager's gsmCells or cdmaCells list, which is then sorted and cut to at most three entries.
 * lbsManager.cellType is set to 1 or 2 depending on the branch taken.
 */
package com.autonavi.gelocator.api;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Collections;

final class CellStateListener extends PhoneStateListener
{
	private LbsManager lbsManager;
	
	CellStateListener(LbsManager lbsManager)
	{
		this.lbsManager =lbsManager;
	}
	
    public final void onCellLocationChanged(CellLocation location)
    {
        if(location instanceof GsmCellLocation){
        	lbsManager.cellType = 1;
        	GsmCellInfo gsmCellInfo = new GsmCellInfo();
        	gsmCellInfo.lac = ((GsmCellLocation)location).getLac(); 
        	gsmCellInfo.cid = ((GsmCellLocation)location).getCid();
        	String operator = lbsManager.telephonyManager.getNetworkOperator();
        	// getNetworkOperator() is read as three mcc characters followed by two mnc characters,
        	// e.g. "31026" gives mcc "310" and mnc "26"; a null or shorter string leaves both
        	// unset.
        	if(operator != null && operator.length() >= 5){
        		gsmCellInfo.mcc = operator.substring(0, 3);
        		gsmCellInfo.mnc = operator.substring(3, 5);
        		
        	}
        	gsmCellInfo.signal = lbsManager.signalDbm;
        	gsmCellInfo.time = System.currentTimeMillis();
        	
        	// -1 marks an unknown lac or cid, and such cells are not stored, though cellType has
        	// already been set to 1.
        	if(gsmCellInfo.lac != -1 && gsmCellInfo.cid != -1){
        		lbsManager.gsmCells.add(0, gsmCellInfo);
            	// The sort uses the element type's own ordering, so the new record need not stay
            	// first; removing index 3 keeps three entries, and a cell already present is added
            	// again rather than merged.
            	Collections.sort(lbsManager.gsmCells);
            	if(lbsManager.gsmCells.size() > 3){
            		lbsManager.gsmCells.remove(3);
            	}
        	}
        	
        }else{
        	try{
        		// If this class is missing, the ClassNotFoundException is swallowed and neither
        		// CDMA data nor cellType is recorded.
        		Class.forName("android.telephony.cdma.CdmaCellLocation" );//检测当前版本是否支持
        		lbsManager.cellType = 2;

            	CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)location;
            	
            	CellInfo cellInfo = new CellInfo();
            	// Negative ids are not copied, which leaves CellInfo's default value in place for
            	// the -1 check below.
            	cellInfo.stationId = (cdmaCellLocation.getBaseStationId() >= 0) ? 
            			     cdmaCellLocation.getBaseStationId() : cellInfo.stationId;
            	
            	cellInfo.networkId = (cdmaCellLocation.getNetworkId() >= 0) ? 
            			     cdmaCellLocation.getNetworkId() : cellInfo.networkId;
            	
            	cellInfo.systemId = (cdmaCellLocation.getSystemId() >= 0) ? 
            			     cdmaCellLocation.getSystemId() : cellInfo.systemId;
            	
            	String operator = lbsManager.telephonyManager.getNetworkOperator();
            	if(operator != null && operator.length() >= 5){
            		cellInfo.mcc = operator.substring(0, 3);
            		cellInfo.mnc = operator.substring(3, 5);
            		
            	}
            	cellInfo.signal = lbsManager.signalDbm;
            	cellInfo.time = System.currentTimeMillis();
            	
            	int latitude = cdmaCellLocation.getBaseStationLatitude();
            	int longitude = cdmaCellLocation.getBaseStationLongitude();
            	// Coordinates equal to Integer.MAX_VALUE are not copied, so lat/lon keep their
            	// defaults.
            	if(latitude < Integer.MAX_VALUE &&  longitude < Integer.MAX_VALUE){
            		cellInfo.lat = latitude;
            		cellInfo.lon = longitude;
            	}
            	
            	if(cellInfo.stationId != -1 && cellInfo.networkId != -1 && cellInfo.systemId != -1){
            		lbsManager.cdmaCells.add(0, cellInfo);
                	Collections.sort(lbsManager.cdmaCells);
                	if(lbsManager.cdmaCells.size() > 3){
                		lbsManager.cdmaCells.remove(3);
                	}
            	}
        	}catch(ClassNotFoundException e){}
        }
    	super.onCellLocationChanged(location);  
    } 

    
    public final void onServiceStateChanged(ServiceState serviceState)
    {
        super.onServiceStateChanged(serviceState);
    }

    public final void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
    	
        int stringCode=signalStrength.getGsmSignalStrength();
        // Converts the GSM ASU reading to dBm, e.g. 0 gives -113, 20 gives -73 and 31 gives -51.
        lbsManager.signalDbm = -113 + 2*stringCode;
        super.onSignalStrengthsChanged(signalStrength);  
    }
}
