// Stand-in for the desugar runtime's ThrowableExtension: prints the trace as Throwable does.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
