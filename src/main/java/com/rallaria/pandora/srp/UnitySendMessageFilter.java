/*
 * Buffers result messages meant for the Unity player while the game activity is stopped and sends
 * them when an activity starts again. The lifecycle callbacks in ScreenRecordAssistant set the
 * signal, and each outgoing message checks it through dealMsgWithSignal. Queuing happens only when
 * the project list contains "wedo". Otherwise every message goes straight to the caller's normal
 * send path.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class UnitySendMessageFilter {
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    private static ArrayList<String> mWrongProjectList = new ArrayList<>();
    private static LinkedBlockingQueue<String> mMsgQueue = new LinkedBlockingQueue<>();
    public static final int SIG_NONE = 0;
    public static final int SIG_ENQUEUE = 1;
    public static final int SIG_DEQUEUE= 2;
    /**
     * SIG_NONE until the first lifecycle signal, and while it is, every message is sent directly.
     */
    private static int mCurSig = SIG_NONE;
    static {
        mWrongProjectList.add("codm");
    }
    private static void SendMessage(String msg) {
        try {
            LogUtil.d("PSR ", "Dequeue >>>" + msg);
            Class<?> unityClz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityClz.getMethod("UnitySendMessage", String.class,
                    String.class, String.class);
            method.invoke(null, UNITY_MESSAGE_RECEIVER,
                    UNITY_MESSAGE_RECEIVER_METHOD, msg);
        } catch (Exception e) {
            LogUtil.e("PSR UnitySendMessageFilter", e.getMessage());
        }
    }

    public static void setCurSignal(int signal) {
        mCurSig = signal;
    }

    /**
     * Returns true only when the message was queued, telling the caller not to send it itself. In
     * the dequeue state the queue is flushed, but the current message still returns false and is
     * sent by the caller after the older ones.
     */
    public static boolean dealMsgWithSignal(String msg) throws InterruptedException {
        boolean bUseEnqueue = false;
        if (mCurSig == SIG_NONE) {

        } else if (!mWrongProjectList.contains("wedo")) {
            //do nothing not in wedo
        } else {
            //wedo project compose message to one list
            if (mCurSig == SIG_ENQUEUE) {
                bUseEnqueue = true;
                //Enqueue message
                mMsgQueue.put(msg);
                LogUtil.d("PSR", "Enqueue <<< " + msg);
            } else if (mCurSig == SIG_DEQUEUE) {
                // Dequeue message
                while (!mMsgQueue.isEmpty()) {
                    // Each queued message is sent in arrival order through the same reflective
                    // Unity call the caller would use.
                    SendMessage(mMsgQueue.poll());
                }
            }
        }
        return bUseEnqueue;
    }
}
