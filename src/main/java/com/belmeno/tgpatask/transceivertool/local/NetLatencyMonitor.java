/*
 * Measures round-trip time to a configured list of hosts and reports the latest values through a
 * callback at a fixed interval. start() runs init() to read the frequency, the payload size or
 * content and the host list, then starts a coordinator thread. The coordinator adds one ReportData
 * per host to dataInfoMap and starts one DetectRtt prober thread per host. A prober sends UDP
 * datagrams when a port is given and uses the native ping otherwise, writing each RTT into the
 * shared map. Every mFreq milliseconds the coordinator reads all entries in mIpList order and
 * passes them to the callback as an array string; stop() only clears isRunning, so all threads end
 * after their current cycle.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NetLatencyMonitor {
    private static final String tag = "ENQSDK";
    /**
     * Probe and report interval in milliseconds; ReportData.getRtt also uses it as the window in
     * which a stored RTT still counts.
     */
    private int mFreq = 1000;
    private List<String> mIpList = new ArrayList<>();
    private VmpCallback mCallback;
    private Thread monitorThread;
    private boolean hasInit = false;
    private volatile boolean isRunning = false;
    /**
     * Receive timeout of the UDP socket and timeout argument of the native ping, in milliseconds.
     */
    private int mTimeout = 600;
    private byte[] contentBytes;
    /**
     * Keys are the mIpList entries exactly as given ("host" or "host:port"), written by the
     * coordinator and read and updated by the prober threads.
     */
    private HashMap<String, ReportData> dataInfoMap = new HashMap<>();//存放最新的RTT

    private class  DetectRtt implements Runnable{

        private String host = "";
        private String port = "";
        private String  mapIndex = "";
        private String ip = "";
        // The coordinator that started this probe; the probe ends once a later start() replaces it.
        private final Thread owner = Thread.currentThread();
        /**
         * mapIndex must equal the mIpList entry that start() used as the dataInfoMap key, so
         * "host" plus a non-empty port is rebuilt as "host:port".
         */
        DetectRtt(String host,String port){
            this.host=host;
            this.port=port;
            if ((null !=port) && (port.length()>0)){
                mapIndex = String.format("%s:%s",host,port);
            }else{
                mapIndex = host;
            }
        }

        @Override
        public void run() {
            DatagramSocket udpSocket = null;
            try {
                // A lookup failure here jumps to the outer catch, so that prober ends without ever
                // writing an RTT and its host reports -1.
                ip = InetAddress.getByName(host).getHostAddress();
                if ((null !=port) && (port.length()>0)){
                    SocketAddress serverAddress = new InetSocketAddress(ip, Integer.parseInt(port));
                    byte[] receiveBytes = new byte[1024];
                    // Only logs: the datagram is still built and sent with an empty payload.
                    if (contentBytes.length == 0){
                        LogUtil.e(tag,"contentBytes generate error");
                    }
                    DatagramPacket udpSendData = new DatagramPacket(contentBytes, contentBytes.length);
                    DatagramPacket udpReceiveData = new DatagramPacket(receiveBytes, receiveBytes.length);
                    udpSocket = new DatagramSocket();
                    udpSocket.setSoTimeout(mTimeout);
                    while (isRunning && owner == monitorThread){
                        long start = System.currentTimeMillis();
                        long end;
                        try {
                            // Each socket connects once; after an exception a fresh, unconnected
                            // socket replaces it, so the next cycle connects again.
                            if (!udpSocket.isConnected()){
                                udpSocket.connect(serverAddress);
                            }
                            udpSocket.send(udpSendData);
                            // receive() waits at most mTimeout; a timeout or other error goes to
                            // the catch, which leaves the stored RTT alone, so getRtt turns it
                            // into -1 once it is older than mFreq.
                            udpSocket.receive(udpReceiveData);
                            end = System.currentTimeMillis();
                            dataInfoMap.get(mapIndex).refreshRttInfo(end-start);
                        } catch (Exception e) {
                            LogUtil.e(tag ,"Exception:"+e.toString());
                            end = System.currentTimeMillis();
                            if (!udpSocket.isClosed()){
                                udpSocket.close();
                            }
                            udpSocket = new DatagramSocket();
                            udpSocket.setSoTimeout(mTimeout);
                        }
                        // The wait counts from the send, so cycles keep to mFreq: with mFreq 1000
                        // and a 40 ms reply it sleeps 960 ms; after a 600 ms timeout it sleeps
                        // about 400 ms.
                        long sleepTime = mFreq-(end-start);
                        if (sleepTime>1){
                            Thread.sleep(sleepTime);
                        }
                    }
                    if (!udpSocket.isClosed()){
                        udpSocket.close();
                    }
                }else {
                    while (isRunning && owner == monitorThread) {
                        long start = System.currentTimeMillis();
                        // Pings once with the shared payload, passing 50 as the interval argument
                        // and mTimeout as the timeout.
                        String rttStr = NativeManager.getInstance().ping(ip, contentBytes, 1, 50, mTimeout);
                        // Null, empty or exactly "-1.000" (any case) counts as no reply and stores
                        // -1.
                        if (null != rttStr && rttStr.length() >= 1 && (rttStr.compareToIgnoreCase("-1.000") != 0)) {
                            try {
                                // Keeps whole milliseconds: "23.456;" becomes "23.456", then "23",
                                // stored as 23; any text that fails to parse stores -1.
                                rttStr = rttStr.replaceAll(";","");
                                rttStr = rttStr.split("\\.")[0];
                                dataInfoMap.get(mapIndex).refreshRttInfo(Long.parseLong(rttStr));
                            }catch (Exception e){
                                dataInfoMap.get(mapIndex).refreshRttInfo(-1);
                            }
                        } else{
                            dataInfoMap.get(mapIndex).refreshRttInfo(-1);
                        }
                        long sleepTime = mFreq-(System.currentTimeMillis()-start);
                        if (sleepTime>1){
                            Thread.sleep(sleepTime);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.e(tag ,"Exception:"+e.toString());
            }
            if (udpSocket != null){
                try {
                    udpSocket.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Latest RTT of one host together with the time it was written.
     */
    private class ReportData{
        private long rtt;
        private long dataTime;
        private String ip;
        public ReportData(String ip){
            this.ip = ip;
        }
        public void refreshRttInfo(long rtt){
            dataTime = System.currentTimeMillis();
            this.rtt = rtt;
        }

        public long getRtt(){
            long res = -1;
            // Stale values read as -1: written at 5000 ms with mFreq 1000, a read at 5800 returns
            // the RTT, one at 6100 returns -1; a never-written entry has dataTime 0 and always
            // returns -1.
            if (dataTime + mFreq >= System.currentTimeMillis()){
                res = rtt;
            }
            return res;
        }
    }

    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }

    private NetLatencyMonitor() {
    }

    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitor.NetLatencyMonitorInstance.INSTANCE;
    }


    /**
     * Returns 0 on success, 1 while running or on bad parameters, 2 for more than five hosts and
     * -1 for a null callback; only 0 stores the callback.
     */
    private int init(LocalTaskParam localParam, VmpCallback callback){
        int code = 0;
        if (isRunning){
            LogUtil.e(tag,"please stop monitor");
            code = 1;
        }else {
            try {
                // A value that is not an integer throws and returns 1 before the host list is
                // read.
                int freq = Integer.parseInt(localParam.param.get("freq"));
                int size = Integer.parseInt(localParam.param.get("size"));
                mFreq = freq;
                // Out-of-range values fall back: freq 50 becomes 1000, and size 10 or 2000 becomes
                // 32.
                if (mFreq < 100){mFreq = 1000;}
                if (size < 16 || size > 1400){size = 32;}
                contentBytes = new byte[size];
            }catch (Exception e){
                code = 1;
                LogUtil.e(tag,"invalid param");
                return code;
            }

            if (!localParam.param.containsKey("ipList")){
                code = 1;
                LogUtil.e(tag,"invalid param");
            }else{
                // "content" replaces the size-based payload: text starting with the
                // seven-character prefix (and longer than it) has the rest converted by NetUtil,
                // other text is used as its raw bytes.
                if (localParam.param.containsKey("content")){
                    if (localParam.param.get("content").startsWith("*#9527#") && (localParam.param.get("content").length() > ("*#9527#").length()) ) {
                        contentBytes = NetUtil.generateBytesFromString(localParam.param.get("content").substring(7));
                    }else{
                        contentBytes = localParam.param.get("content").getBytes();
                    }
                }
                mIpList.clear();
                dataInfoMap.clear();
                for (String ip: localParam.param.get("ipList").split(";")){
                    // Entries shorter than 7 characters are dropped.
                    if (ip.length()>=7){
                        mIpList.add(ip);
                    }
                }
                // The lists were already rebuilt above, so on code 2 they hold the rejected hosts
                // until the next init.
                if (mIpList.size() > 5){
                    code = 2;
                }else{//初始化完
                    if (callback == null){
                        code = -1;
                        LogUtil.e(tag,"callback is null ");
                    }else {
                        mCallback = callback;
                        hasInit = true;
                    }
                }
            }

        }
        return code;
    }
    public int start(LocalTaskParam localParam, final VmpCallback callback){
        int code = init(localParam,callback);
        if (code != 0){
            return code;
        }else {
            code = 0;
        }
        // A coordinator still ending after stop() is woken and waited for before a new one
        // starts.
        if (monitorThread != null && monitorThread.isAlive()){
            // start() only gets here when init saw isRunning false, so the interrupt wakes the
            // coordinator from its sleep and its loop then ends.
            monitorThread.interrupt();
            try {
                monitorThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (monitorThread == null || !monitorThread.isAlive()){

            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int i;
                    for (i=0;i<mIpList.size();i++){
                        String port = "";
                        String ip = mIpList.get(i).split(":")[0];
                        if (mIpList.get(i).split(":").length > 1){
                            port = mIpList.get(i).split(":")[1];
                        }
                        // The entry is added before its prober starts, so the prober's map lookup
                        // finds it.
                        dataInfoMap.put(mIpList.get(i),new ReportData(ip));
                        new Thread(new DetectRtt(ip ,port)).start();
                    }
                    // Sized once and filled in mIpList order, so each slot of the reported array
                    // stays with the same host.
                    long[] res = new long[mIpList.size()];
                    while (isRunning){
                        try {
                            // Sleeping before reading gives the probers one interval to store a
                            // first result.
                            Thread.sleep(mFreq);
                            for (i=0;i<mIpList.size();i++){
                                res[i] = dataInfoMap.get(mIpList.get(i)).getRtt();
                            }
                            if (mCallback != null){
                                mCallback.notifySystemInfo(Arrays.toString(res));
                            }
                        } catch (Exception e) {
                            LogUtil.e(tag ,"Exception:"+e.toString());
                        }
                    }
                }
            });
            // Set before start() so the coordinator's loop and each prober's loop condition hold
            // from their first check.
            isRunning = true;
            monitorThread.start();
        }

        return code;
    }
    public int stop(){
        // Threads are not interrupted; each one sees the flag after its current sleep, receive or
        // ping returns.
        isRunning = false;
        return 0;
    }

}
