package com.rallaria.pandora.srp;

/**
 * Receives every result of the recorder: an event id (1 start, 2 finish, 3 cut, 4 video manager,
 * 5 game activity lifecycle, or the caller's own id), a code and a text or JSON payload.
 */
public interface OnRecordListener {
    void onRecordResult(int eventID, int errCode, String info);
}
