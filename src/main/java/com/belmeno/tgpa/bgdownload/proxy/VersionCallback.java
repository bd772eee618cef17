/*
 * Receives version JSON forwarded by the proxy, which discards the int result.
 */
package com.belmeno.tgpa.bgdownload.proxy;

/***
 * 预下载模块版本回调
 */
public interface VersionCallback {
    int onVersionInfo(String jsonData);
}
