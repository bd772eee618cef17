package com.belmeno.tgpatask.transceivertool.util;

import java.util.UUID;

public class CosSigUtil {
    /**
     * A new random id, e.g. for a task or a monitor run.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
