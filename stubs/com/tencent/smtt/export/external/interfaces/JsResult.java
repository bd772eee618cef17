// Stand-in for the X5 JS dialog result (com.tencent.smtt.export.external.interfaces).
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();

    void cancel();
}
