/*
 * Gathers a location for one request. readCell and readWifi fill the cell and access-point lists
 * at once. Then one provider is asked for updates on the main looper, and a timeout is armed.
 * onSuccess, called once the fix listener has stored the fix through the setters, cancels that
 * timeout and forwards to the listener. Init replaces the shared instance. The lists are never
 * cleared, so repeated startLocating calls on one instance append to them.
 */
package com.tencent.gcloud.msdk.lbs;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.List;
import java.util.Vector;

/**
 * One location request: the first fix of an enabled provider (network first), with the serving
 * cell and the Wi-Fi access points seen. The listener hears onFail type 0 when no provider can
 * be used (none enabled, or no permission) and type 1 when no fix comes within TIMEOUT_MS.
 */
@SuppressWarnings("deprecation")
public class MSDKLocationService {
    public interface LocatorListener {
        void onSuccess(int type, MSDKBaseParams baseParams);

        void onFail(int type, MSDKBaseParams baseParams);
    }

    /**
     * The timeout is 30 s, counted from the moment updates are requested. onSuccess removes it if
     * a fix comes first.
     */
    static final long TIMEOUT_MS = 30000;
    /**
     * Set only by Init. getInstance returns null before the first Init, and each Init replaces the
     * previous instance along with its lists.
     */
    private static MSDKLocationService instance;

    /**
     * readCell adds at most one cell per call. The list is public and is also returned by
     * getCellInfoList.
     */
    public Vector<CellIDInfo> cellInfoList = new Vector<CellIDInfo>();
    public int cellInfoStatus = -1;
    private final Vector<WifiInfo> wifiInfoList = new Vector<WifiInfo>();
    private final String seqID;
    private final Activity activity;
    /**
     * Bound to the main looper, the same looper that location updates are delivered on, so the
     * timeout and the fix run on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so a value set on one thread is seen by readers on another.
     */
    private volatile double latitude;
    private volatile double longitude;
    private LocatorListener listener;
    private Runnable timeout;

    private MSDKLocationService(String seqID, Activity activity) {
        this.seqID = seqID;
        this.activity = activity;
    }

    public static void Init(String seqID, Activity activity) {
        instance = new MSDKLocationService(seqID, activity);
    }

    public static MSDKLocationService getInstance() {
        return instance;
    }

    public void startLocating(final MSDKBaseParams baseParams, LocatorListener locatorListener) {
        // Stored first, so the early onFail paths below can reach it.
        listener = locatorListener;
        // Cell and Wi-Fi are read synchronously, whether or not a usable provider is found. Their
        // errors are only logged and never reach the listener.
        readCell();
        readWifi();
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        // Network is checked before GPS, and the first enabled provider wins. With both enabled,
        // network is used; with only GPS enabled, GPS is used. A null manager leaves provider
        // null, which leads to onFail type 0.
        for (String name : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (provider == null && manager != null && manager.isProviderEnabled(name)) {
                provider = name;
            }
        }
        if (provider == null) {
            MSDKLog.e("[ " + seqID + " ] no location provider enabled");
            listener.onFail(0, baseParams);
            return;
        }
        // The fix listener gets this service and the manager. It takes the seqID and methodID of
        // the request params, not this service's own seqID.
        final MyLocationListener fixListener = new MyLocationListener(this, manager, baseParams.seqID, baseParams.methodID);
        try {
            // Zero minimum time and zero minimum distance ask for every update. Without location
            // permission, this throws SecurityException, which is reported as type 0, like a
            // missing provider.
            manager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            MSDKLog.e("[ " + seqID + " ] " + e.getMessage());
            listener.onFail(0, baseParams);
            return;
        }
        // Armed only after the request succeeded. On expiry it stops updates and reports type 1.
        timeout = new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(fixListener);
                listener.onFail(1, baseParams);
            }
        };
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /** The fix has come (MyLocationListener has stored it). */
    public void onSuccess(int type, MSDKBaseParams baseParams) {
        // The timeout is removed before forwarding, so a pending timer cannot report a failure
        // after this success.
        handler.removeCallbacks(timeout);
        listener.onSuccess(type, baseParams);
    }

    private void readCell() {
        try {
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony.getNetworkOperator();
            // The operator string is the 3-digit country code followed by the network code, so
            // more than 3 characters are needed. For example, "46000" gives country 460 and
            // network 0.
            if (telephony.getCellLocation() instanceof GsmCellLocation && operator != null && operator.length() > 3) {
                GsmCellLocation location = (GsmCellLocation) telephony.getCellLocation();
                CellIDInfo cell = new CellIDInfo();
                cell.cellId = location.getCid();
                cell.locationAreaCode = location.getLac();
                cell.mobileCountryCode = Integer.parseInt(operator.substring(0, 3));
                cell.mobileNetworkCode = Integer.parseInt(operator.substring(3));
                cellInfoList.add(cell);
            }
            // The signal listener is registered even when no GSM cell was read. Any exception
            // here, including a non-numeric operator, is caught and logged.
            telephony.listen(new MyPhoneStateListener(this, telephony), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
            MSDKLog.e("[ " + seqID + " ] cell : " + e);
        }
    }

    private void readWifi() {
        try {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Reads the results of the last scan without starting a new one, so the list may be
            // empty. A null list throws in the loop and is caught and logged.
            List<ScanResult> results = wifi.getScanResults();
            for (ScanResult result : results) {
                WifiInfo info = new WifiInfo();
                info.mac = result.BSSID;
                info.rssi = result.level;
                wifiInfoList.add(info);
            }
        } catch (Exception e) {
            MSDKLog.e("[ " + seqID + " ] wifi : " + e);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double value) {
        latitude = value;
    }

    public void setLongitude(double value) {
        longitude = value;
    }

    public Vector<CellIDInfo> getCellInfoList() {
        return cellInfoList;
    }

    public Vector<WifiInfo> getWifiInfoList() {
        return wifiInfoList;
    }
}
