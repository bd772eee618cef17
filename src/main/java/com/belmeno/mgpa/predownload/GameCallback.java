package com.belmeno.mgpa.predownload;

/**
 * Hears the version server's answer (com.belmeno.tgpa.bgdownload implements it by reflection).
 */
public interface GameCallback {
    void getPreDownloadVersionInfo(String json);
}
