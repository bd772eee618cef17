package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A localTaskApi command. exceuteLocalTask checks the params and queues the work, returning an
 * ErrorCode key; the result reaches the callback later as {"localTaskApi":{...}}.
 */
public interface ILocalTask {
    int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback callback);

    int checkParam(HashMap<String, String> extraData);
}
