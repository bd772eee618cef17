package com.tencent.gatherer.core.internal.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The number under which a provider method is reached through GathererCoreContext.get(int, ...).
 * The same numbers key TAIDSDK's custom values: 101 IMEI, 104 IMSI, 115 Android ID, 117 model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InfoID {
    int id();
}
