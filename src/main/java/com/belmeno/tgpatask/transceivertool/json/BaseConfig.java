package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONObject;

/**
 * The SDK's settings, given by TransceiverManager.setTaskConfig (init passes {"host": ...}). A key
 * that a later config leaves out keeps its earlier value.
 * <ul>
 * <li>host: the ENQ server, "name[:port]", reached over https.</li>
 * <li>tdmPackage: the TDM report class that ReportBase looks up first.</li>
 * <li>cosDefaultDomain, qcloudAppid: what a cos-put upload host must end with.</li>
 * <li>dnsProbeDomain: the name the DNS probe resolves; "%s" takes the task's uuid.</li>
 * </ul>
 */
public class BaseConfig {
    private String host = "";
    private String tdmPackage = "com.tencent.tdm.TDataMaster";
    private String cosDefaultDomain = "myqcloud.com";
    private String qcloudAppid = "";
    private String dnsProbeDomain = "%s.dnsprobe.example";

    public boolean parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            host = obj.optString("host", host);
            tdmPackage = obj.optString("tdmPackage", tdmPackage);
            cosDefaultDomain = obj.optString("cosDefaultDomain", cosDefaultDomain);
            qcloudAppid = obj.optString("qcloudAppid", qcloudAppid);
            dnsProbeDomain = obj.optString("dnsProbeDomain", dnsProbeDomain);
            return true;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "parse base config failed:" + e);
            return false;
        }
    }

    public String getHost() {
        return host;
    }

    public String getTdmPackage() {
        return tdmPackage;
    }

    public String getCosDefaultDomain() {
        return cosDefaultDomain;
    }

    public String getQcloudAppid() {
        return qcloudAppid;
    }

    public String getDnsProbeDomain() {
        return dnsProbeDomain;
    }
}
