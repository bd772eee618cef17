// Stand-in for the app-protection shell's Application (com.tencent.tpshell): a plain Application.
package com.tencent.tpshell;

import android.app.Application;

public class TPShellApplication extends Application {
}
