/*
 * Builds the JSON body for a QoS start request. It combines the IP and ping lists given at
 * construction with the carrier kind from the control config, and with the token, nonce and time
 * held by QosService. It also adds the identity fields of TransceiverManager and the current base
 * station's cid and dbm. The lists and map are stored as passed and read only when
 * generatePostParam runs, so edits made to them before that call show up in the body.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The body of a QoS start request: the IPs to accelerate, the pings made before, the carrier kind
 * with its token, and who asks.
 */
public class QosStrategyReq {
    private final ArrayList<String> ips;
    private final ArrayList<String> netData;
    /**
     * Optional keys added last; a null map adds nothing.
     */
    private final HashMap<String, String> extra;

    public QosStrategyReq(ArrayList<String> ips, ArrayList<String> netData, HashMap<String, String> extra) {
        this.ips = ips;
        this.netData = netData;
        this.extra = extra;
    }

    /**
     * Returns null when the body cannot be built.
     */
    public String generatePostParam() {
        try {
            TransceiverManager manager = TransceiverManager.getInstance();
            QosService qos = QosService.getInstance();
            JSONObject obj = new JSONObject();
            obj.put("ips", new JSONArray(ips));
            obj.put("netData", new JSONArray(netData));
            QosConfig qosConfig = manager.getControlConfig().getQosConfig();
            // A missing QoS section sends an empty qosType instead of failing the whole body.
            obj.put("qosType", qosConfig == null ? "" : qosConfig.getQosType());
            obj.put("securityToken", qos.getSecurityToken());
            obj.put("nonce", qos.getNonce());
            obj.put("mdatetime", qos.getMdatetime());
            obj.put("openid", manager.openid);
            obj.put("xid", manager.xid);
            obj.put("appid", manager.appid);
            obj.put("netaccesstype", manager.netaccesstype);
            Map<String, String> station = BaseStationManager.getInstance().getBaseStation();
            obj.put("cid", station.get("cid"));
            obj.put("dbm", station.get("dbm"));
            // The extra pairs go in after the standard fields, so a key such as "qosType" in extra
            // replaces the value put above.
            if (extra != null) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    obj.put(entry.getKey(), entry.getValue());
                }
            }
            return obj.toString();
        } catch (Exception e) {
            // Any exception thrown while building, from the JSON calls or from the managers read
            // above, is printed and turns the result into null.
            e.printStackTrace();
            return null;
        }
    }
}
