/*
 * A short-lived activity that carries one recording command to the shared recorder in
 * ScreenRecordAssistant.mScreenRecordMgr. recordHandler starts it with an int type extra. Types 1
 * and 2 initialize and prepare recording, and the activity stays open until onActivityResult hands
 * the returned result to the recorder and finishes. Type 103 stops recording and finishes at once.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class RecordControllerActivity extends Activity {
    private static final  String KEY_OPERATE_TYPE = "key_type";
    private IRecorderProtocol mRecordMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 103, so starting the activity without a type stops
        // recording.
        int type = getIntent().getIntExtra(KEY_OPERATE_TYPE,103);

        // The recorder is read from a static field; if it is null, the calls below throw
        // NullPointerException.
        mRecordMgr = ScreenRecordAssistant.mScreenRecordMgr;
        // 1 and 2 prepare recording, 103 stops it
        if(type == 1 || type == 2){
            mRecordMgr.initRecordEnv(this);
            mRecordMgr.prepareRecordEnv(type);
        }else if(type == 103){
            mRecordMgr.stopRecord();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mRecordMgr.handleActivityResult(requestCode, resultCode, data);
        finish();
    }

    public static void recordHandler(int type,Context context){
        Intent intent = new Intent();
        intent.putExtra(KEY_OPERATE_TYPE,type);
        intent.setClass(context,RecordControllerActivity.class);
        context.startActivity(intent);
    }

}
