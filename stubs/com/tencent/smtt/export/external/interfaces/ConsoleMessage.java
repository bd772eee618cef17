// Stand-in for the X5 console message (com.tencent.smtt.export.external.interfaces).
package com.tencent.smtt.export.external.interfaces;

public interface ConsoleMessage {
    enum MessageLevel { TIP, LOG, WARNING, ERROR, DEBUG }

    MessageLevel messageLevel();

    String message();

    int lineNumber();

    String sourceId();
}
