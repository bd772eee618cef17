// Stand-in for the Turing device-risk SDK's package-list source (plain).
package com.tencent.turingfd.sdk.ams.gt;

import java.util.List;

public interface ITuringPkgProvider {
    List<String> getPkgs();
}
