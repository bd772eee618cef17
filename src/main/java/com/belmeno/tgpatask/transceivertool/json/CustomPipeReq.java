/*
 * Builds the JSON body of a custom pipe request from the player and device fields kept on
 * TransceiverManager plus the task's params. generatePostParam reads those fields when called, so
 * the body carries their values at that moment, such as the addresses and resolvers AutoInitTask
 * last wrote.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.TransceiverManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The body of a custom pipe request: the task's params (cmdId among them) and who sends them.
 */
public class CustomPipeReq {
    private final HashMap<String, String> param;

    public CustomPipeReq(HashMap<String, String> param) {
        this.param = param;
    }

    /**
     * Returns null when the body cannot be built.
     */
    public String generatePostParam() {
        try {
            TransceiverManager manager = TransceiverManager.getInstance();
            JSONObject obj = new JSONObject();
            // JSONObject.put with a null value removes the key, so a manager field not yet set is
            // left out of the body.
            obj.put("openid", manager.openid);
            obj.put("xid", manager.xid);
            obj.put("appid", manager.appid);
            obj.put("sdkVersion", manager.getVersion());
            obj.put("scene", manager.scene);
            obj.put("netaccesstype", manager.netaccesstype);
            obj.put("netprottype", manager.netprottype);
            obj.put("localIp4", manager.localIp4);
            obj.put("localIp6", manager.localIp6);
            obj.put("localDns4", manager.localDns4);
            obj.put("localDns6", manager.localDns6);
            // Params go in last and override a field of the same name; a param named scene
            // replaces the manager's scene.
            for (Map.Entry<String, String> entry : param.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
