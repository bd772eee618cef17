// Stand-in for the network-acceleration SDK's constants (plain).
package com.tencent.mna.common;

import java.util.Locale;

public class Constants {
    public static final Locale DEFAULT_LOCALE = Locale.US;
}
