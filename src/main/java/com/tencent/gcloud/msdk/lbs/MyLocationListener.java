/*
 * Handles a single location fix for one request, identified by the seqID and methodID given at
 * construction. On the first fix it logs the coordinates, stores longitude and latitude on the
 * shared MSDKLocationService and calls its onSuccess with those ids. It then unregisters itself
 * from the LocationManager. The status and provider callbacks only log.
 */
package com.tencent.gcloud.msdk.lbs;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.tools.MSDKLog;

class MyLocationListener implements LocationListener
{
	private MSDKLocationService		mLocationService;
	private LocationManager			mLocationManager;
	private String mseqID;
	private int					mMethodID;
	

	public MyLocationListener(MSDKLocationService locationService, LocationManager locationManager, String seqID,int methodID)
	{
		mLocationService	=	locationService;
		mLocationManager	=	locationManager;
		mseqID				=	seqID;
		mMethodID			=	methodID;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		MSDKLog.d("[ " + mseqID + " ] LocationService onStatusChanged");
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		MSDKLog.d("[ " + mseqID + " ] LocationService onProviderEnabled");
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		MSDKLog.d("[ " + mseqID + " ] LocationService onProviderDisabled");
	}

	@Override
	public void onLocationChanged(Location location)
	{
		MSDKLog.d("[ " + mseqID + " ] LocationService GPS Obtained Successfully");
		MSDKLog.d("[ " + mseqID + " ] LocationService Longitude:" + location.getLongitude());
		MSDKLog.d("[ " + mseqID + " ] LocationService Latitude:" + location.getLatitude());
		
		// The coordinates are set before onSuccess is called, so the service already holds the new
		// fix when it is notified.
		mLocationService.setLongitude(location.getLongitude());
		mLocationService.setLatitude(location.getLatitude());
		// A new params object per fix carries the ids captured at construction, which ties this
		// callback to the request that registered the listener.
		MSDKBaseParams baseParams = new MSDKBaseParams();
		baseParams.methodID = mMethodID;
		baseParams.seqID = mseqID;
		mLocationService.onSuccess(1,baseParams);
		// one fix is enough, stop listening
		mLocationManager.removeUpdates(this);
	}
}
