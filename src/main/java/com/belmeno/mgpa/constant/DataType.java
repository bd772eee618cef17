package com.belmeno.mgpa.constant;

/**
 * Kinds of data that the module sends to the game.
 */
public enum DataType {
    VENDOR,
    BG_DOWNLOAD
}
