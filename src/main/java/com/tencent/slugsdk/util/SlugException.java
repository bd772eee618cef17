/*
 * Checked exception built from a message or, within this package, by wrapping another exception.
 */
package com.tencent.slugsdk.util;

public class SlugException extends Exception {
    SlugException(Exception e) {
        super(e);
    }

    public SlugException(String message) {
        super(message);
    }
}
