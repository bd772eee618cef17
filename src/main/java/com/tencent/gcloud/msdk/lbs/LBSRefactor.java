/*
 * Obtains the device location for a request. It checks the current activity for coarse or fine
 * location permission, asks for fine permission when neither is held, and otherwise starts
 * MSDKLocationService with a LocationListener bound to the request. The permission answer comes
 * back through onRequestPermissionResult, which retries getLocationInfo on grant or reports code
 * 12 on denial. LocationListener turns the service's coordinates, cell list and wifi list into
 * JSON strings on success, or a mapped result code on failure, and hands the result to
 * IT.onPluginRetCallback under the request's seqID.
 */
package com.tencent.gcloud.msdk.lbs;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.lbs.MSDKLBSLocationPluginInfo;
import com.tencent.gcloud.msdk.api.lbs.MSDKLBSLocationRet;
import com.tencent.gcloud.msdk.api.lbs.MSDKLBSRelationRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LBS
 * 
 */
public class LBSRefactor
{
    /**
     * Request code sent with the permission request; onRequestPermissionResult acts only on
     * results carrying this same code.
     */
    private static int REQUEST_CODE_BASE = 10101000;
    
	/*
	 *  Location Info
	 */
	public static void getLocationInfo(MSDKBaseParams baseParams) 
	{
		
	    // With no activity there is nothing to check permissions against, so the request ends here
	    // with only a log and no callback.
	    Activity activity = MSDKPlatform.getActivity();
        if(activity == null)
        {
            MSDKLog.e("[ " + baseParams.seqID +" ] MSDKPlatform.getActivity() is null, return");
            return;
        }
            
        //检查权限 
        String COARSEPermission = "android.permission.ACCESS_COARSE_LOCATION";
        String FINEPermission = "android.permission.ACCESS_FINE_LOCATION";
        
        boolean hasCOARSEPermission = PermissionChecker.checkPermission(activity, COARSEPermission);
        boolean hasFINEPermission = PermissionChecker.checkPermission(activity, FINEPermission);
        
        MSDKLog.d("[ " + baseParams.seqID + " ] hasCOARSEPermission : " + hasCOARSEPermission);
        MSDKLog.d("[ " + baseParams.seqID + " ] hasFINEPermission : " + hasFINEPermission);
        
        // Either permission is enough to locate, so the fine one is requested only when both are
        // missing; seqID and methodID travel with the request so the result can resume it.
        if(!hasCOARSEPermission && !hasFINEPermission)
        {
            //申请权限
            PermissionChecker.requestPermissions(activity, FINEPermission, REQUEST_CODE_BASE, baseParams.seqID, baseParams.methodID);
        }
        else
        {
            //开始定位
            MSDKLocationService.Init(baseParams.seqID, activity);
            
            // Init is called ahead of getInstance() on every request. The listener keeps this
            // baseParams so the success result is reported under this request's seqID and
            // methodID.
            MSDKLocationService.getInstance().startLocating(baseParams, new LocationListener(baseParams));
            
        }
	}
	
	// 统一申请权限的回调
    public static void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults, String seqID, int methodID) 
    {
        
        MSDKLog.d("onRequestPermissionResult: requestCode = " + requestCode);
        
        try
        {
            // Results for any other request code are logged and otherwise ignored.
            if(requestCode == REQUEST_CODE_BASE)  //REQUEST_CODE_BASE 1010 1000
            {
                // Only the first grant result is read, matching the single permission requested
                // above; a null or empty array counts as a denial.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    //用户授予了定位权限，继续之前的操作
                    MSDKBaseParams baseParams = new MSDKBaseParams();
                    // Only seqID and methodID are carried over, and getLocationInfo checks
                    // permissions again before locating.
                    baseParams.seqID = seqID; 
                    baseParams.methodID = methodID;
                    //再次调用一下方法
                    getLocationInfo(baseParams);
                } 
                else 
                {
                    //用户取消了定位权限，回调给客户
                    Activity activity = MSDKPlatform.getActivity();
                    // If the activity is gone, the denial is logged but no result is sent.
                    if(activity == null)
                    {
                        MSDKLog.e("MSDKPlatform activity is null");
                        return;
                    }
                    
                    //回调给用户
                    if(methodID == 1211)
                    {
                        // Method 1211 gets a location result with zero coordinates through 1201;
                        // any other methodID gets a relation result through 1202. Both carry code
                        // 12 and thirdCode -1.
                        MSDKLBSLocationRet ret = new MSDKLBSLocationRet(methodID, 12);
                        ret.thirdCode = -1;
                        ret.latitude = 0.0;
                        ret.longitude = 0.0;
                        IT.onPluginRetCallback(1201, ret, seqID);
                    }
                    else
                    {
                        MSDKLBSRelationRet ret = new MSDKLBSRelationRet(methodID, 12);
                        ret.thirdCode = -1;
                        IT.onPluginRetCallback(1202, ret, seqID);
                    }
                }
            }
            
        }catch(NumberFormatException e)
        {
            //打印log
            MSDKLog.e("onRequestPermissionResult NumberFormatException, " + e.getMessage());
        }
    }
    
	/**
	 * Bridges MSDKLocationService callbacks for one request to IT.onPluginRetCallback; every
	 * startLocating call gets a new instance.
	 */
	static class LocationListener implements MSDKLocationService.LocatorListener 
	{
	    private MSDKBaseParams params;
	    public LocationListener(MSDKBaseParams baseParams)
	    {
	        this.params  = baseParams;
	    }
	    
        @Override
        public void onSuccess(int type, MSDKBaseParams baseParams) 
        {
            MSDKLog.d("[ " + baseParams.seqID + " ] Get location success, resultCode:" + type);
            
            // Coordinates are read back from the singleton service rather than passed in with the
            // callback.
            double latitude = MSDKLocationService.getInstance().getLatitude();
            double longitude = MSDKLocationService.getInstance().getLongitude();

            JSONObject attribute = new JSONObject();
            try 
            {
                
                attribute.put("imei", "");
                attribute.put("imsi", "");
                attribute.put("phonenum", "");
                attribute.put("qq", 10000); // just return a fake qq
            } 
            catch (Exception e) 
            {
                MSDKLog.e(e.getMessage());
            }

            JSONArray cells = new JSONArray();
            Vector<CellIDInfo> cellIDInfos = MSDKLocationService.getInstance().getCellInfoList();
            // Holding the Vector's own lock while iterating stops other Vector calls from changing
            // the list mid-loop.
            synchronized (cellIDInfos) 
            {
	            for (CellIDInfo cell : cellIDInfos) 
	            {
	                LocationInfo.Cell c = new LocationInfo.Cell();
	                c.setCellid(cell.cellId);
	                c.setLac(cell.locationAreaCode);
	                c.setMcc(cell.mobileCountryCode);
	                c.setMnc(cell.mobileNetworkCode);
	                c.setRssi(cell.rssi);
	
	                cells.put(c);
	            }
            }
            
            JSONArray wifis = new JSONArray();
            Vector<WifiInfo> wifiInfos = MSDKLocationService.getInstance().getWifiInfoList();
            synchronized (wifiInfos) 
            {
	            for (WifiInfo info : wifiInfos) 
	            {
                    LocationInfo.Wifi w = new LocationInfo.Wifi();
                    w.setMac(info.mac);
                    w.setRssi(info.rssi);
	
                    wifis.put(w);
	            }
            }
            
            // All three parts are stored as JSON text, and the constructor is given result code 0
            // on success.
            MSDKLBSLocationPluginInfo ret = new MSDKLBSLocationPluginInfo(0);
            ret.longitude = longitude;
            ret.latitude = latitude;
            ret.attribute = attribute.toString();
            ret.cells = cells.toString();
            ret.wifis = wifis.toString();
            //use the seqID and methodID of the params given at construction
            ret.seqID = params.seqID;
            ret.methodNameID = params.methodID;
            
      
            // Success goes out on 1205, while failures and denials use 1201 or 1202.
            IT.onPluginRetCallback(1205, ret, ret.seqID);
        }

        @Override
        public void onFail(int type,MSDKBaseParams baseParams) 
        {
        	MSDKLog.d("[ " + baseParams.seqID + " ] Get phone location success, errorCode:" + type);

            // Maps the failure type to a result code: type 1 gives 6 and type 2 gives 19, and any
            // type other than 0, 1 or 2 keeps -1.
            int resultCode = -1; // default
            if (type == 0) 
            {
                resultCode = 12;
            } 
            else if (type == 1) 
            {
                resultCode = 6;
            } 
            else if (type == 2) 
            {
                resultCode = 19;
            }

            // Routed by methodID as in a permission denial, but this uses the callback's
            // baseParams, not the one stored at construction.
            if(baseParams.methodID == 1211)
            {
                MSDKLBSLocationRet ret = new MSDKLBSLocationRet(resultCode);
                ret.methodNameID = baseParams.methodID;
                ret.latitude = 0.0;
                ret.longitude = 0.0;

                IT.onPluginRetCallback(1201, ret, baseParams.seqID);
            }
            else
            {
                MSDKLBSRelationRet ret = new MSDKLBSRelationRet(resultCode);
                ret.methodNameID = baseParams.methodID;

                IT.onPluginRetCallback(1202, ret, baseParams.seqID);
            }
                
            
        }
	}

}
