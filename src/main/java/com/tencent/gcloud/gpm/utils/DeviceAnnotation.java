package com.tencent.gcloud.gpm.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the TDM device value that DeviceInfoHelper fills the annotated field with. Read by
 * reflection at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeviceAnnotation {
    String value();
}
