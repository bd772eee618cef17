// Stand-in for the X5 JS prompt result (com.tencent.smtt.export.external.interfaces): the value
// given to confirm is what the page's prompt() returns.
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
    void confirm(String result);
}
