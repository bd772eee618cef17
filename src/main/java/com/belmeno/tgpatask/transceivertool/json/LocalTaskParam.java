/*
 * Reads a local task request from JSON into public fields and writes the same shape back out.
 * parseJson fills type, cmd, name, action and the param map, and generateJsonStr rebuilds the
 * object from those fields, with every param as a string.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One localTaskApi request:
 * {"type":"localTask"|"localMonitor", "cmd":..., "name":..., "action":..., "param":{...}}.
 * The param values are kept as strings, and the checks write their defaults into the map.
 */
public class LocalTaskParam {
    public String type = "";
    public String cmd = "";
    public String name = "";
    public String action = "";
    /**
     * parseJson only adds to this map, so on a reused object the params of an earlier request
     * stay.
     */
    public HashMap<String, String> param = new HashMap<>();

    /**
     * Returns false when type or cmd is missing.
     */
    public boolean parseJson(JSONObject obj) {
        if (!obj.has("type") || !obj.has("cmd")) {
            return false;
        }
        type = obj.optString("type");
        cmd = obj.optString("cmd");
        // optString gives an empty string for a missing name or action, the same as the field
        // defaults.
        name = obj.optString("name");
        action = obj.optString("action");
        JSONObject paramObj = obj.optJSONObject("param");
        if (paramObj != null) {
            Iterator<String> keys = paramObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is kept as its text: the number 3 becomes "3", true becomes "true",
                // and a nested object its JSON.
                param.put(key, String.valueOf(paramObj.opt(key)));
            }
        }
        return true;
    }

    public static String generateJsonStr(LocalTaskParam task) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", task.type);
            obj.put("cmd", task.cmd);
            obj.put("name", task.name);
            obj.put("action", task.action);
            JSONObject paramObj = new JSONObject();
            // Values go back out as strings, so a param read as the number 3 is written as "3".
            for (Map.Entry<String, String> entry : task.param.entrySet()) {
                paramObj.put(entry.getKey(), entry.getValue());
            }
            obj.put("param", paramObj);
        } catch (Exception e) {
            // A failed put is only logged, and the object built so far is still returned as text.
            e.printStackTrace();
        }
        return obj.toString();
    }
}
