/*
 * Samples process memory, device temperature and audio connection on one background thread and
 * keeps the latest values in static volatile fields, which the getters read without waiting.
 * GetPss and GetTemperature turn on their sample and start the thread on their first call.
 * GetGfxMemory only reads what memory sampling has stored, and the audio status is polled only
 * once that thread runs. Pause makes the loop idle in 10-second sleeps.
 */
package com.tencent.wedo;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Debug.MemoryInfo;
import android.os.Process;

public class MemoryUtils
{
	
	private static ActivityManager	mActivityManager;
	private static MemoryInfo		mMemoryInfo		= new MemoryInfo();
	private static MemoryInfo		mActMemoryInfo	= new MemoryInfo();
	// 内存需要是触发mActMemoryInfo时的同一份数据
	private static MemoryInfo		mMirrorMemoryInfo	= new MemoryInfo();
	private static long				mLastGetMemoryInfoTime = 0;
	private static Thread			mHoldThread;
	private static boolean			mEnableMemory	= false;
	private static boolean			mEnableTemp		= false;
	private static boolean			mEnableAudioCheck = false;
	/**
	 * Cached results are written by the polling thread and read by callers, hence volatile.
	 */
	private static volatile int		mSavedTemp = 0;
	private static AudioDetectUtils	mAudioDetectUtils = null;
	private static volatile boolean		mSavedAudioConnectStatus = false;

	/**
	 * Holds only this process id, in the array form that getProcessMemoryInfo takes.
	 */
	private static int[]			mPids			= new int[1];
	private static volatile int				mTotalPss = 0;
	private static volatile int				mTotalGfx = 0;
	private static volatile boolean			mPaused = false;

	static
	{
		mHoldThread = null;
	}
	public static int GetPss()
	{
		mEnableMemory = true;
		EnsureThread();
		return mTotalPss;
	}
	
    public static int GetGfxMemory() {
        return mTotalGfx;
    }

	public static int GetTemperature()
	{
		mEnableTemp = true;
		EnsureThread();
		return mSavedTemp;
	}
	
	public static boolean IsAudioConnected()
	{
		if (!mEnableAudioCheck)
		{
			mEnableAudioCheck = true;
			mAudioDetectUtils = new AudioDetectUtils(NativeBridge.getContext());
		}
		return mSavedAudioConnectStatus;
	}
	
	public static void Quit()
	{
	}
	
	public static void Pause(boolean paused)
	{
		mPaused = paused;
	}

	/**
	 * Runs once; the first call needs NativeBridge.getActivity() to return an activity for the
	 * ActivityManager lookup.
	 */
	private static void EnsureThread()
	{
		if (mHoldThread == null)
		{
			mPids[0] = Process.myPid();
			mActivityManager = (ActivityManager) NativeBridge.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			mHoldThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					GetMemoryRun();
				}
			}
			, "GetMemoryThread");
			mHoldThread.start();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
    private static int GetGfxFromMemoryInfo(MemoryInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Integer.parseInt(info.getMemoryStat("summary.graphics"));
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static void GetMemoryInfoFromAndroidQ() {
        // 每5分钟通过ActivityManager取一次完整数据, 其余时间用Debug.getMemoryInfo的数据推算
        long now = System.currentTimeMillis();
        // mLastGetMemoryInfoTime starts at 0, so the first call always takes this full read; if
        // the returned array is empty the time is not updated and the next cycle retries.
        if (now - mLastGetMemoryInfoTime > 300 * 1000) {
            Debug.MemoryInfo[] pidArrayOut = mActivityManager.getProcessMemoryInfo(mPids);
            if (pidArrayOut != null && pidArrayOut.length > 0) {
                mActMemoryInfo = pidArrayOut[0];
                Debug.getMemoryInfo(mMirrorMemoryInfo);
                mTotalPss = mActMemoryInfo.getTotalPss();
                mTotalGfx = GetGfxFromMemoryInfo(mActMemoryInfo);
                mLastGetMemoryInfoTime = now;
            }
        } else {
            Debug.getMemoryInfo(mMemoryInfo);
            int curGfx = GetGfxFromMemoryInfo(mMemoryInfo);
            int lastGfx = GetGfxFromMemoryInfo(mMirrorMemoryInfo);
            int lastTotalGfx = GetGfxFromMemoryInfo(mActMemoryInfo);
            // The part of the full-read graphics total that Debug does not report is scaled by how
            // much Debug's own graphics figure has grown. Example: full read 120 and mirror 40
            // give 80; a current figure of 50 gives 80*50/40 + 50 = 150, and PSS gets the extra
            // 100 added.
            int lastMemtrack = lastTotalGfx - lastGfx;
            if (lastGfx > 0) {
                mTotalGfx = (int) (lastMemtrack * ((float) curGfx / lastGfx)) + curGfx;
            } else {
                // With no Debug graphics baseline there is nothing to scale by, so only the
                // current figure is used.
                mTotalGfx = curGfx;
            }
            mTotalPss = mMemoryInfo.getTotalPss() + (mTotalGfx - curGfx);
        }
	}

	private static void GetMemoryRun()
	{
		int n = 0;
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		while (!Thread.currentThread().isInterrupted())
		{
		    if (mPaused)
		    {
		    	try {
                    Thread.sleep(10000, 0);
                } catch (InterruptedException e) {
                    XDLog.e("MemoryUtils", e.toString());
                }
		    	// n is not advanced while paused, so the memory read schedule picks up where it
		    	// stopped.
		    	continue;
		    }
			// 每10次循环(约20秒)拿一次
			if (mEnableMemory && n % 10 == 0)
			{
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    GetMemoryInfoFromAndroidQ();
                }
                else
                {
                    Debug.MemoryInfo[] pidArrayOut = mActivityManager.getProcessMemoryInfo(mPids);
                    if (pidArrayOut != null && pidArrayOut.length > 0) {
                        mActMemoryInfo = pidArrayOut[0];
                        mTotalPss = mActMemoryInfo.getTotalPss();
                        mTotalGfx = GetGfxFromMemoryInfo(mActMemoryInfo);
                    }
                }
			}
			if (mEnableTemp)
			{
				// Temperature and audio are refreshed every cycle, about every 2 seconds, unlike
				// memory.
				mSavedTemp = TemperatureUtils.GetTemperature();
			}
			if (mEnableAudioCheck && mAudioDetectUtils != null)
			{
				mSavedAudioConnectStatus = mAudioDetectUtils.IsAudioConnected();
			}
			try
			{
				Thread.sleep(2000, 0);
			}
			catch (InterruptedException e)
			{
			    XDLog.e("MemoryUtils", e.toString());
			}
			n+=1;
		}
	}
}
