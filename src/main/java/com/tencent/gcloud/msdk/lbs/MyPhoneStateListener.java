/*
 * Records the signal strength of the first cell in the service's shared cellInfoList on the first
 * signal update, then stops listening. GSM readings other than 99 are converted from ASU to dBm,
 * and 99 is stored unchanged. Non-GSM readings use the CDMA dBm value directly. Each write is made
 * while synchronized on the list, and afterwards cellInfoStatus is set to 0.
 */
package com.tencent.gcloud.msdk.lbs;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.msdk.tools.MSDKLog;

class MyPhoneStateListener extends PhoneStateListener
{
	private MSDKLocationService	mMSDKLocationService;
	private TelephonyManager	mTelephonyManager;

	public MyPhoneStateListener(MSDKLocationService msdkLocationService, TelephonyManager telephonyManager)
	{
		mMSDKLocationService	=	msdkLocationService;
		mTelephonyManager		=	telephonyManager;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		super.onSignalStrengthsChanged(signalStrength);

		if (signalStrength.isGsm())
		{
			MSDKLog.d("MSDKLocationService onSignalStrengthsChanged gsm");
			// 99 means the GSM signal strength is unknown
			if (signalStrength.getGsmSignalStrength() != 99)
			{
				synchronized (mMSDKLocationService.cellInfoList)
				{
					if (mMSDKLocationService.cellInfoList != null && !mMSDKLocationService.cellInfoList.isEmpty())
					{
						// Worked example: ASU 31 gives 31*2 - 113 = -51 dBm, and ASU 0 gives -113
						// dBm.
						try
						{
							// convert ASU to dBm
							mMSDKLocationService.cellInfoList.get(0).rssi = signalStrength.getGsmSignalStrength()*2 - 113;
						}
						catch (Exception e)
						{
							MSDKLog.e(e.getMessage());
						}
					}
				}
			}
			else
			{
				synchronized (mMSDKLocationService.cellInfoList)
				{
					if (mMSDKLocationService.cellInfoList != null && !mMSDKLocationService.cellInfoList.isEmpty())
					{
						try
						{
							// In this branch the value is 99, so rssi holds the unknown marker
							// rather than a dBm figure.
							mMSDKLocationService.cellInfoList.get(0).rssi = signalStrength.getGsmSignalStrength();
						}
						catch (Exception e)
						{
							MSDKLog.e(e.getMessage());
						}
					}
				}
			}
		}
		else
		{
			MSDKLog.d("MSDKLocationService onSignalStrengthsChanged cdma");
			synchronized (mMSDKLocationService.cellInfoList)
			{
				if (mMSDKLocationService.cellInfoList != null && !mMSDKLocationService.cellInfoList.isEmpty())
				{
					try
					{
						// CDMA already reports dBm, so no conversion is applied.
						mMSDKLocationService.cellInfoList.get(0).rssi = signalStrength.getCdmaDbm();
						MSDKLog.d("MSDKLocationService signalStrengthValue = " + mMSDKLocationService.cellInfoList.get(0).rssi);
					}
					catch (Exception e)
					{
						MSDKLog.e(e.getMessage());
					}
				}
			}
		}

		// This runs even when the list was empty and no rssi was written.
		mMSDKLocationService.cellInfoStatus	=	0;
		// LISTEN_NONE unregisters the listener, so only the first signal-strength callback updates
		// the list.
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}
}
