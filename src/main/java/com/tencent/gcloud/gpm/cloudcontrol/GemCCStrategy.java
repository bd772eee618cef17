/*
 * Feature switches for the gem module, looked up through getBool on gem_ keys with true as the
 * second argument. Each feature maps to such a key or to a fixed value, or it falls to the default
 * branch and is off.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import com.tencent.gcloud.gpm.template.CCStrategyTemplate;

public class GemCCStrategy extends CCStrategyTemplate {
    @Override
    public boolean checkModuleEnabled() {
        // The module switch itself comes from the gem key.
        return getBool("gem", true);
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        boolean ret = false;
        switch (feature) {
            case "INIT": {
                ret = getBool("gem_init", true);
                break;
            }
            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN":
            // SAVE_FPS shares the gem_start key with the three level-marking calls, so that one
            // key switches all four together.
            case "SAVE_FPS": {
                ret = getBool("gem_start", true);
                break;
            }
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC":
            case "TAG_FUNC":
            // These are fixed off here, even though APMCCStrategy can enable them.
            case "DEF_DCLS": {
                ret = false;
                break;
            }

            case "POST_STEP_EVENT": {
                ret = getBool("gem_set_event", true);
                break;
            }
            case "POST_EVENT": {
                ret = getBool("gem_report_event", true);
                break;
            }
            case "DETECH_IN_TIMEOUT": {
                ret = getBool("gem_detect_in_timeout", true);
                break;
            }

            case "POST_VALUE_XX":
            case "POST_FRAME":
            case "POST_NETWORK_LATENCY":
            case "SET_VERSION_IDEN":
            case "POST_TRACK_STATE":
            case "SET_QUALITY": {
                ret = false;
                break;
            }
            // These are fixed on; SET_SERVERINFO is enabled here although APMCCStrategy always
            // reports it as off.
            case "ENABLED_DEBUG_MODE":
            case "SET_SERVERINFO":
            case "SET_OPENID": {
                ret = true;
                break;
            }
            // Unknown features are off, and unlike in APMCCStrategy, no error is logged.
            default: {
                ret = false;
                break;
            }
        }
        return ret;
    }
}
