/*
 * Enables the module and every feature unconditionally: both checks return true for any feature
 * name.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import com.tencent.gcloud.gpm.template.CCStrategyTemplate;

public class GPMCCStrategy extends CCStrategyTemplate {
    @Override
    public boolean checkModuleEnabled() {
        return true;
    }
    @Override
    public boolean isFeatureEnabled(String feature) {
        return true;
    }
}
