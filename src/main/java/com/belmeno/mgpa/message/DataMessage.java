/*
 * One message to the game: the kind MessageDispatcher logs and the JSON it delivers.
 */
package com.belmeno.mgpa.message;

import com.belmeno.mgpa.constant.DataType;

public class DataMessage {
    public final DataType type;
    public final String data;

    public DataMessage(DataType type, String data) {
        this.type = type;
        this.data = data;
    }
}
