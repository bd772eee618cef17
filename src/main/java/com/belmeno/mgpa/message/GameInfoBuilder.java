package com.belmeno.mgpa.message;

import com.belmeno.mgpa.binder.BinderType;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The game's events as the vendor service takes them: a JSON object of event ids and values.
 */
public class GameInfoBuilder {

    public static String fromEvent(int eventType, String data, BinderType binderType) {
        HashMap<String, String> map = new HashMap<>();
        map.put(String.valueOf(eventType), data);
        return fromMap(map, binderType);
    }

    public static String fromMap(HashMap<String, String> data, BinderType binderType) {
        return new JSONObject(data).toString();
    }
}
