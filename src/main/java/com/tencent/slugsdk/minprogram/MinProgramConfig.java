package com.tencent.slugsdk.minprogram;

/**
 * State of the page process that the containers set and the pages, requests and downloads read.
 */
public class MinProgramConfig {
    /**
     * The query of the URL the game opened, handed to the first page.
     */
    public static String openPageInitParams;
    /**
     * The sign-in query that MSDK added to that URL, appended to signed requests and https pages.
     */
    public static String msdkLoginInfo;
    /**
     * The folder that holds one unpacked package per mini program, named by its app id.
     */
    public static String localminiprogramDir;
}
