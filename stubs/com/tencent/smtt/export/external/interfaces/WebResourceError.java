// Stand-in for the X5 resource error (com.tencent.smtt.export.external.interfaces).
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceError {
    int getErrorCode();
}
