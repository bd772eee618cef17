/*
 * Acts as the process-wide registry that turns registered provider implementation classes into
 * interface proxies, and also indexes their InfoID-annotated methods by numeric id. A static block
 * registers the three built-in providers. init must then run to store the Context weakly, hand the
 * executor service to GathererExecutor, initialise the component context and build the id table.
 * The onCreatedObject override returns null while no live Context is held, so no proxy is produced
 * before init or after the Context is collected. The deprecated get(int, ...) resolves an id
 * through the table and invokes the matching method on the proxy reflectively.
 */
package com.tencent.gatherer.core;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.gatherer.core.internal.BaseContext;
import com.tencent.gatherer.core.internal.GathererConfigInternal;
import com.tencent.gatherer.core.internal.IBase;
import com.tencent.gatherer.core.internal.component.GathererCompContext;
import com.tencent.gatherer.core.internal.provider.InfoID;
import com.tencent.gatherer.core.internal.provider.ProviderDynamicProxy;
import com.tencent.gatherer.core.internal.provider.impl.AndroidInfoProviderImpl;
import com.tencent.gatherer.core.internal.provider.impl.AppInfoProviderImpl;
import com.tencent.gatherer.core.internal.provider.impl.HardwareInfoProviderImpl;
import com.tencent.gatherer.core.internal.util.GathererExecutor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GathererCoreContext extends BaseContext {
    /**
     * Every static method delegates to this one instance, so all registrations and created
     * providers share one BaseContext.
     */
    private static final GathererCoreContext sInstance = new GathererCoreContext();

    /**
     * Held weakly so this class does not keep the Context alive; getContext and onCreatedObject
     * both treat a cleared reference like a missing one.
     */
    private static WeakReference<Context> sContext;

    @Override
    protected Object onCreatedObject(Class<?> clazz, Object data) {
        if (sContext == null || sContext.get() == null) {
            return null;
        }
        ((IBase) data).onInit(sContext.get());
        ProviderDynamicProxy proxy = new ProviderDynamicProxy(data);
        // The proxy implements only clazz, and every call on it passes through
        // ProviderDynamicProxy, which wraps the initialised implementation.
        return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, proxy);
    }

    static {
        // These run at class load, before init, so initIDs sees them; providers registered later
        // are indexed only when init runs again.
        registerProvider(HardwareInfoProvider.class,
                HardwareInfoProviderImpl.class);
        registerProvider(AndroidInfoProvider.class,
                AndroidInfoProviderImpl.class);
        registerProvider(AppInfoProvider.class,
                AppInfoProviderImpl.class);
    }

    private GathererCoreContext() {
    }

    public static void init(GathererConfigInternal conf) {
        sContext = new WeakReference<>(conf.getContext());
        GathererExecutor.getInstance().setExecutorService(conf.getExecutorService());
        GathererCompContext.sInstance.init(conf);
        // initIDs clears the table first, so calling init again drops entries from the previous
        // build.
        initIDs();
    }

    public static <T> T getProvider(Class<T> clz) {
        return sInstance.get(clz);
    }

    public static Set<Class<?>> listProvider() {
        // Returns a copy, so changes made by the caller leave the registry untouched.
        return new HashSet<>(sInstance.getClazz().keySet());
    }

    public static Map<Integer, String> listIDImpl() {
        Map<Integer, String> print = new HashMap<>();
        Set<Integer> keySet = sIDs.keySet();
        for (int id : keySet) {
            StringBuilder sb = new StringBuilder();
            sb.append("ID : " + id);

            IDCache value = sIDs.get(id);
            sb.append(" ; Provider : " + value.interfaceClz.getSimpleName());
            sb.append(" ; Method : " + value.originMethod.getName());
            StringBuilder param = new StringBuilder();
            for (Class<?> clz : value.originMethod.getParameterTypes()) {
                param.append(clz.getSimpleName());
                param.append(",");
            }
            // A method with no parameters prints as void; otherwise a trailing comma remains, e.g.
            // two String parameters give "String,String,".
            sb.append(" ; Param : " + (TextUtils.isEmpty(param.toString()) ? "void" : param.toString()));
            print.put(id, sb.toString());
        }
        return print;
    }

    public static <T> void registerProvider(Class<T> interfaceClz, Class<?> providerClz) {
        sInstance.register(interfaceClz, providerClz);
    }

    public static Context getContext() {
        if (sContext != null && sContext.get() != null) {
            return sContext.get();
        } else {
            return null;
        }
    }

    /**
     * A concurrent map lets get(int) read while init rebuilds the table on another thread.
     */
    private static final Map<Integer, IDCache> sIDs = new ConcurrentHashMap<>();

    @Deprecated
    private static void initIDs() {
        sIDs.clear();
        for (Class<?> clz : sInstance.getClazz().keySet()) {
            Class<?> implClz = sInstance.getClazz().get(clz);
            // Keys are interfaces and values are implementation classes; getMethods covers public
            // methods, including inherited ones.
            Method[] methods = implClz.getMethods();
            for (Method m : methods) {
                InfoID id = null;
                try {
                    id = m.getAnnotation(InfoID.class);
                } catch (Throwable e) {
                    // methods whose annotation cannot be read are skipped
                }
                if (id == null) {
                    continue;
                }
                // Entries added before the duplicate stay in the table, and every provider after
                // that point is left unindexed.
                if (sIDs.get(id.id()) != null) {
                    // a duplicate id stops the registration
                    return;
                }
                IDCache methodCache = new IDCache();
                methodCache.interfaceClz = clz;
                methodCache.originMethod = m;
                methodCache.infoId = id;
                sIDs.put(id.id(), methodCache);
            }
        }
    }

    @Deprecated
    public static Object get(int id, Object... params) {
        IDCache cache = sIDs.get(id);
        if (cache == null) {
            throw new IllegalStateException("not impl id...");
        }
        Object provider = getProvider(cache.interfaceClz);
        if (provider == null) {
            return null;
        }
        // The method is looked up on the proxy class the first time and then cached, because
        // originMethod belongs to the implementation class.
        Method m = cache.proxyMethod;
        if (m == null) {
            try {
                m = provider.getClass().getMethod(cache.originMethod.getName(), cache.originMethod.getParameterTypes());
                cache.proxyMethod = m;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (m != null) {
            try {
                // Exceptions from the provider method or from mismatched params are swallowed, and
                // null is returned.
                return m.invoke(provider, params);
            } catch (Throwable e) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Holds one id-table entry: the interface to fetch, the annotated implementation method, and
     * the lazily resolved proxy method.
     */
    static class IDCache {
        Class<?> interfaceClz;
        Method originMethod;
        Method proxyMethod;
        InfoID infoId;
    }
}
