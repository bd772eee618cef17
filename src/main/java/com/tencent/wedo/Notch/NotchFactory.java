/*
 * Hands out one lazily created AbstractNotch subclass, chosen by the device manufacturer's name
 * and then cached.
 */
package com.tencent.wedo.Notch;

import android.text.TextUtils;

import com.tencent.wedo.DeviceUtils;

import java.util.Locale;

public class NotchFactory {
    /**
     * Cached after the first getNotch call, so the manufacturer is looked up only once per
     * factory.
     */
    AbstractNotch notch;

    private NotchFactory() {
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile NotchFactory instance;

    public static NotchFactory getInstance() {
        if (instance == null) {
            synchronized (NotchFactory.class) {
                if (instance == null) {
                    instance = new NotchFactory();
                }
            }
        }
        return instance;
    }

    /**
     * 通过DeviceUtils拿到厂商名称
     * 工厂返回相应工具类
     *
     * @return 是刘海屏显示的实现类
     */
    public AbstractNotch getNotch() {
        if (notch != null) {
            return notch;
        }
        // Locale.ROOT keeps lower-casing independent of the user's locale, so the string
        // comparisons below match on any locale.
        String manufacturer = DeviceUtils.getManufacturer().toLowerCase(Locale.ROOT);
        if (TextUtils.equals(manufacturer, "huawei")) {
            notch = new HuaWeiNotch();
        } else if (TextUtils.equals(manufacturer, "xiaomi")) {
            notch = new XiaoMiNotch();
        } else if (TextUtils.equals(manufacturer, "oppo")) {
            notch = new OppoNotch();
        } else if (TextUtils.equals(manufacturer, "vivo")) {
            notch = new VivoNotch();
        } else if (TextUtils.equals(manufacturer, "smartisan")) {
            notch = new SmartisanNotch();
        } else {
            // Any manufacturer not listed falls back to this general implementation.
            notch = new NormalNotch();
        }
        return notch;
    }

}
