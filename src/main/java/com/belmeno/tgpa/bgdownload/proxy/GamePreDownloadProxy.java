/*
 * Connects to an optional pre-download module by reflection, without compiling against it. The
 * constructor loads the module's GameCallback interface once and caches it.
 * requestGameVersionUpdate wraps a VersionCallback in a dynamic proxy of that interface and passes
 * it to the helper's static getGameVersionUpdateInfo. initGamePreDownload calls the helper's
 * static init. Every reflective failure is caught and printed, never thrown to the caller.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import android.content.Context;

import com.belmeno.tgpa.bgdownload.util.BdLogger;
import com.belmeno.tgpa.bgdownload.util.ReflectUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * @Description 反射GamePredownloadHelper实现版本回传
 */
public class GamePreDownloadProxy {

    /**
     * Volatile so that the double-checked locking in getInstance never shares a partly constructed
     * instance.
     */
    private static volatile GamePreDownloadProxy instance;

    /**
     * Stays null when the module is absent, and then requestGameVersionUpdate does nothing.
     */
    private Class<?> callbackClass = null;


    private GamePreDownloadProxy() {
        // Runs only once, because the constructor is reached only through getInstance.
        callbackClass = ReflectUtil.loadClass("com.belmeno.mgpa.predownload.GameCallback");
        if (callbackClass == null) {
            BdLogger.logError("TGPA_BD_GamePreProxy", "[GamePreDownloadHelperProxy]: mGameCallbackClass init fail!");
        }
    }

    public static GamePreDownloadProxy getInstance() {
        if (instance == null) {
            synchronized (GamePreDownloadProxy.class) {
                if (instance == null) {
                    instance = new GamePreDownloadProxy();
                }
            }
        }
        return instance;
    }

    public void requestGameVersionUpdate(Context context, String filePath, ArrayList<String> appPkgNameList, VersionCallback cb) {
        try {
            // Without the interface no proxy can be built, so the call is skipped and cb is never
            // called.
            if (callbackClass != null) {
                InvocationHandler invocationHandler = new CallbackInvocationHandler(cb);
                // The proxy implements only GameCallback, and each call on it is routed to
                // CallbackInvocationHandler.
                Object callbackInstance = Proxy.newProxyInstance(
                        GamePreDownloadProxy.class.getClassLoader(),
                        new Class[]{callbackClass},
                        invocationHandler);
                // The parameter types must match the helper's declared signature exactly,
                // including callbackClass as the last type, or the lookup fails and the exception
                // is printed.
                ReflectUtil.invokeStaticMethod("com.belmeno.mgpa.predownload.GamePredownloadHelper", "getGameVersionUpdateInfo",
                        new Class[]{Context.class, String.class, ArrayList.class, callbackClass},
                        new Object[]{context, filePath, appPkgNameList, callbackInstance});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initGamePreDownload(String gameId, String secureKey) {
        try {
          ReflectUtil.invokeStaticMethod("com.belmeno.mgpa.predownload.GamePredownloadHelper","init",
                  new Class[]{String.class, String.class},
                    new Object[]{gameId, secureKey});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏预下载模块版本回调代理
     */
    static class CallbackInvocationHandler implements InvocationHandler {

        /**
         * May be null, and then versions are received but dropped.
         */
        VersionCallback cb;

        public CallbackInvocationHandler(VersionCallback cb) {
            this.cb = cb;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Only this method name is forwarded; calls to any other method are ignored.
                if ("getPreDownloadVersionInfo".equals(method.getName())) {
                    // A missing argument or a non-String value throws here, and the catch below
                    // absorbs it.
                    String versionJson = (String) (args[0]);
                    if (cb != null) {
                        cb.onVersionInfo(versionJson);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every intercepted call returns null, whether or not it matched.
            return null;
        }
    }
}
