/*
 * Runs a network acceleration session through native code. start checks that every native hook
 * entry is present and begins a SpeedSession, then reads the proxy and VPN endpoints from
 * ConfigManager and derives a device seed from a hashed device string. startAccelerator then opens
 * a tunnel from TunnelFactory and passes the endpoints to JniBridge.start. The last endpoints, set
 * id and seed are kept in fields, which recordStartResult folds into a SpeedReport and
 * updateAccelerator refreshes from config. After a native start that returns 0, network changes
 * push the tunnel's main-tunnel flag and the VPN IP into native code until stop ends the session,
 * closes the tunnel and drops the listener.
 */
package com.tencent.mna.accelerator;

import android.text.TextUtils;

import com.tencent.mna.base.config.ConfigManager;
import com.tencent.mna.base.config.bind.BindInfo;
import com.tencent.mna.base.context.ContextHolder;
import com.tencent.mna.base.jni.JniBridge;
import com.tencent.mna.base.utils.DeviceUtil;
import com.tencent.mna.base.utils.IpUtil;
import com.tencent.mna.base.utils.KeyUtil;
import com.tencent.mna.base.utils.LogUtil;
import com.tencent.mna.base.utils.NetUtil;
import com.tencent.mna.base.utils.NetworkChangeReceiver;
import com.tencent.mna.common.Constants;
import com.tencent.mna.common.SdkState;
import com.tencent.mna.speed.api.Accelerator;
import com.tencent.mna.speed.api.HookEntries;
import com.tencent.mna.speed.api.SocketBridge;
import com.tencent.mna.speed.api.SpeedSession;
import com.tencent.mna.speed.api.report.SpeedReport;
import com.tencent.mna.speed.tunnel.Tunnel;
import com.tencent.mna.speed.tunnel.TunnelFactory;

/**
 * 基于MC的加速
 *
 */

public class McAccelerator implements Accelerator {
    /**
     * Created in startAccelerator and cleared in stop; while it is null, onNetworkChanged does
     * nothing.
     */
    private Tunnel tunnel = null;
    /**
     * The endpoint fields keep their last written values, so a start that fails early reports
     * whatever an earlier start or update stored.
     */
    private String proxyMainIp = "0.0.0.0";
    private String proxyMobileIp = "0.0.0.0";
    private int proxyMainPort = 0;
    private int proxyMobilePort = 0;
    private String vpnIp = "0.0.0.0";
    private int vpnPort = 0;
    /**
     * Replaced on each recordStartResult; updateAccelerator only patches its proxyServerIpPort1,
     * and getReport hands out this same object.
     */
    private SpeedReport accInfo = new SpeedReport(4);

    /**
     * Seed from the hashed device string; the report and log show it only as
     * KeyUtil.toDevKey(devSeed).
     */
    private int devSeed = 0;
    private int setId = 0;
    /**
     * Set true as soon as SpeedSession.begin succeeds, before startAccelerator runs, so stop ends
     * the session even when startAccelerator later fails.
     */
    private boolean accelerating = false;

    /**
     * Registered only after JniBridge.start returns 0, and unregistered in stop.
     */
    private final NetworkChangeReceiver.OnNetworkChangeListener networkListener = new NetworkChangeReceiver.OnNetworkChangeListener() {
        @Override
        public void onNetworkChange(int newNetType, NetUtil.NetInfo netInfo) {
            onNetworkChanged(newNetType, netInfo);
        }
    };

    public Tunnel getTunnel() {
        return tunnel;
    }

    @Override
    public int start(String serverAddr, String serverPort, int busiType) {
        // If a hook entry is missing or the session cannot begin, 85000 is reported and
        // accelerating stays false, so stop will not end a session that never began.
        HookEntries hookEntries = getHookEntries();
        if (hookEntries == null || !SpeedSession.begin(serverAddr, hookEntries.hookEntry)) {
            return recordStartResult(85000, ConfigManager.getSetId());
        }

        accelerating = true;

        // These locals shadow the vpnIp and vpnPort fields; the fields are written inside
        // startAccelerator.
        String mainRemoteIP = ConfigManager.getProxy1MainIp();
        int mainRemotePort = ConfigManager.getProxy1MainPort();
        String vpnIp = ConfigManager.getVpnIp();
        int vpnPort = ConfigManager.getVpnPort();
        String devStr = DeviceUtil.getDevStr(ContextHolder.getContext(), ConfigManager.getDevStrType());
        // TextUtils.isEmpty also covers null, so a missing device string falls back to the SDK
        // openId.
        if (TextUtils.isEmpty(devStr)) {
            LogUtil.debug("START_SPEED [McAcc] use openid as devStr");
            devStr = SdkState.openId;
        }
        int devSeedIn = (int) DeviceUtil.hash(devStr);
        setId = ConfigManager.getSetId();

        // The final false is the vpn flag, which is passed through to JniBridge.start.
        int res = startAccelerator(mainRemoteIP, mainRemotePort, vpnIp, vpnPort, devSeedIn, setId, false);
        return recordStartResult(res, setId);
    }

    private int recordStartResult(int res, int setId) {
        String tunnelStr = proxyMainIp + ":" + proxyMainPort + "_" + proxyMobileIp + ":" + proxyMobilePort + "_" + setId;
        accInfo = new SpeedReport(4, "0.0.0.0", "0.0.0.0", tunnelStr, vpnIp, res, "" + setId);
        // Uses the devSeed field, so on the 85000 path it still holds the previous start's seed,
        // or 0 if there was none.
        accInfo.devKey = String.valueOf(KeyUtil.toDevKey(devSeed));
        String log = String.format(Constants.DEFAULT_LOCALE,
                "[N]START_SPEED [McAcc] errCode:%d, bindNetType:[%d], Proxy1IpMain:[%s:%d], Proxy1IpMobile:[%s:%d], devkey:%d, setId:%d",
                accInfo.errCode, SdkState.bindNetType, proxyMainIp, proxyMainPort, proxyMobileIp, proxyMobilePort, KeyUtil.toDevKey(devSeed), this.setId);
        LogUtil.info(log);
        return res;
    }

    /**
     * Stores every input in fields first, so the report sees them even when a later step fails.
     * The steps run in order, and the first failure returns its code: 81001 or 81002 for a bad
     * main endpoint (with or without a VPN tunnel), 80000 minus the device error, 82000 minus the
     * tunnel error, 81006 for a bad mobile endpoint, 81007 for a set id outside 0..3. If every
     * step passes, the result of JniBridge.start is returned.
     */
    public int startAccelerator(String remoteIp, int remotePort, String vpnIp, int vpnPort, int devSeed, int setId, boolean vpn) {
        int res = 0;
        this.proxyMainIp = remoteIp;
        this.proxyMainPort = remotePort;
        this.vpnIp = vpnIp;
        this.vpnPort = vpnPort;
        this.devSeed = devSeed;
        this.setId = setId;

        // The VPN tunnel is used only with a positive port and a valid IP; for example, vpnPort 0
        // skips it.
        boolean isUseVpnTunnel =
                vpnPort > 0 && IpUtil.isValidIp(vpnIp);

        if (isUseVpnTunnel) {
            // Runs before the main endpoint check, so native code is told about the VPN tunnel
            // even when 81001 is returned.
            JniBridge.setVpnTunnel(vpnIp, vpnPort, false);
        }

        if (!isValidEndpoint(remoteIp, remotePort)) {
            // invalid proxy1 server/port
            return isUseVpnTunnel ? 81001 : 81002;
        }
        // Stored in the field before it is prepared, so stop can close it even after a device or
        // tunnel failure.
        tunnel = TunnelFactory.create(SdkState.bindNetType);
        int devErr = tunnel.prepareMobileDevice(ContextHolder.getContext());
        if (devErr != 0) {
            // For example, devErr 3 gives 79997.
            return 80000 - devErr;
        }

        int mainTunErr = tunnel.openMainTunnel(ContextHolder.getContext(), false);
        if (mainTunErr != 0) {
            // For example, mainTunErr 5 gives 81995; updateAccelerator uses the same 82000 base
            // for config refresh failures.
            return 82000 - mainTunErr;
        }

        String mobileIp = tunnel.getMobileIp();
        int mobilePort = tunnel.getMobilePort();

        // invalid mobile proxy server/port
        if (!isValidEndpoint(mobileIp, mobilePort)) {
            return 81006;
        }

        // invalid bind type
        if (!isValidBindType(setId)) {
            return 81007;
        }

        // The mobile fields change only after both checks pass, so earlier failures leave the
        // previous values in place.
        proxyMobileIp = mobileIp;
        proxyMobilePort = mobilePort;
        res = JniBridge.start(remoteIp, remotePort, proxyMobileIp, proxyMobilePort, setId, devSeed, vpnIp, vpnPort, vpn);
        if (res == 0) {
            // Applies the current network state once, because the listener fires only on later
            // changes; the next line then enables the main tunnel whatever isMainTunnelEnabled
            // returned.
            onNetworkChanged(NetUtil.getNetType(ContextHolder.getContext()), NetUtil.getNetInfo(ContextHolder.getContext()));
            JniBridge.setMainTunnelEnable(true);
            NetworkChangeReceiver.register(networkListener);
        }
        return res;
    }

    /**
     * Needs a non-null netInfo whenever a tunnel exists, because its vpnIp is read without a
     * check.
     */
    private void onNetworkChanged(int newNetType, NetUtil.NetInfo netInfo) {
        if (tunnel != null) {
            boolean mainTunnelResult = tunnel.isMainTunnelEnabled(newNetType);
            String log = String.format("onNetworkChange:%s, mainTunnelEnable:%b, vpnIp:%s",
                    NetUtil.getNetTypeName(newNetType), mainTunnelResult, netInfo.vpnIp);
            LogUtil.debug(log);
            JniBridge.setMainTunnelEnable(mainTunnelResult);
            JniBridge.setVpnIp(netInfo.vpnIp);
        }
    }

    @Override
    public int init() {
        // Nothing to set up; success is always 0.
        return 0;
    }

    @Override
    public int update() {
        return updateAccelerator();
    }

    /**
     * Any port from 0 up passes, so a port still at its default of 0 is accepted.
     */
    private boolean isValidEndpoint(String ip, int port) {
        return port >= 0 && IpUtil.isValidIp(ip);
    }

    /**
     * Applied to the set id; values 0 to 3 are accepted.
     */
    private boolean isValidBindType(int bindType) {
        return bindType >= 0 && bindType <= 3;
    }

    // 1 update accleartor
    // 2. update accelerator info(tunnel)
    private int updateAccelerator() {
        // Refreshes config with one retry, then checks the main endpoint, the mobile endpoint and
        // the set id in that order. Fields change only after all checks pass. Unlike
        // startAccelerator, the mobile proxy comes from config rather than from the tunnel, and
        // the tunnel itself is left as it is.
        BindInfo bindInfo = BindInfo.from(ContextHolder.getContext());
        int ret = ConfigManager.refresh(SdkState.getRequestInfo(), bindInfo);
        // try again if failed
        if (ret != 0) {
            ret = ConfigManager.refresh(SdkState.getRequestInfo(), bindInfo);
        }
        if (ret != 0) {
            // For example, a second refresh failure with ret 4 gives 81996.
            return 82000 - ret;
        }

        String proxy1Ip = ConfigManager.getProxy1MainIp();
        int proxy1Port = ConfigManager.getProxy1MainPort();

        // invalid proxy1 server/port
        if (!isValidEndpoint(proxy1Ip, proxy1Port)) {
            return 81001;
        }

        String proxy2Ip = ConfigManager.getProxy1MobileIp();
        int proxy2Port = ConfigManager.getProxy1MobilePort();

        // invalid mobile proxy server/port
        if (!isValidEndpoint(proxy2Ip, proxy2Port)) {
            return 81006;
        }

        int setId = ConfigManager.getSetId();
        if (!isValidBindType(setId)) {
            return 81007;
        }

        proxyMainIp = proxy1Ip;
        proxyMainPort = proxy1Port;
        proxyMobileIp = proxy2Ip;
        proxyMobilePort = proxy2Port;
        this.setId = setId;

        String tunnelStr = proxyMainIp + ":" + proxyMainPort + "_" + proxyMobileIp + ":" + proxyMobilePort + "_" + setId;
        if (null != accInfo) {
            accInfo.proxyServerIpPort1 = tunnelStr;
        }

        // The native update result is returned as is; accInfo.errCode keeps the start result.
        return JniBridge.update(proxy1Ip, proxy1Port, proxy2Ip, proxy2Port, setId);
    }

    @Override
    public int stop() {
        // SpeedSession.end is called only when begin succeeded.
        if (accelerating) {
            SpeedSession.end();
        }
        accelerating = false;

        if (tunnel != null) {
            tunnel.close(ContextHolder.getContext());
            tunnel = null;
        }

        // Called whether or not start ever registered the listener.
        NetworkChangeReceiver.unregister(networkListener);

        return JniBridge.stop();
    }

    @Override
    public HookEntries getHookEntries() {
        HookEntries info = new HookEntries();

        info.sendEntry = JniBridge.getSendEntry();
        info.recvEntry = JniBridge.getRecvEntry();
        info.sendToEntry = JniBridge.getSendToEntry();
        info.recvFromEntry = JniBridge.getRecvFromEntry();
        info.connectEntry = JniBridge.getConnectEntry();
        info.closeEntry = JniBridge.getCloseEntry();
        info.selectEntry = JniBridge.getSelectEntry();
        info.hookEntry = JniBridge.getHookEntry();

        if (info.sendEntry == 0 || info.recvEntry == 0
                || info.sendToEntry == 0 || info.recvFromEntry == 0
                || info.connectEntry == 0 || info.closeEntry == 0
                || info.selectEntry == 0 || info.hookEntry == 0) return null;

        return info;
    }


    @Override
    public SocketBridge getSocketBridge() {
        // The bridge forwards socket calls to JniBridge; its getVpnIp reports the vpnIp field as
        // startAccelerator last set it.
        return nativeBridge;
    }

    @Override
    public String getProxyIp() {
        return proxyMainIp;
    }

    @Override
    public int getProxyPort() {
        return proxyMainPort;
    }

    @Override
    public SpeedReport getReport() {
        // Writes the latest native response time into the shared report before returning it.
        accInfo.serverResponseTime = JniBridge.getServerResponseTime();
        return accInfo;
    }

    @Override
    public String getName() {
        return "McAccelerator";
    }

    private SocketBridge nativeBridge = new SocketBridge() {
        @Override
        public int send(int sIP, int sPort, int cIP, int cPort, int sendLen) {
            return JniBridge.send(sIP, sPort, cIP, cPort, sendLen);
        }

        @Override
        public int sendTo(int pkgLen, int sIP, int sPort, int cIP, int cPort, String addr) {
            return JniBridge.sendTo(pkgLen, sIP, sPort, cIP, cPort, addr);
        }

        @Override
        public int bindPort(int sIP, int sPort, int cPort) {
            return JniBridge.bindPort(sIP, sPort, cPort);
        }

        @Override
        public String getVpnIp() {
            return vpnIp;
        }
    };

}
