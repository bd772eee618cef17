/*
 * Builds the root RelativeLayout that hosts the web page and paints it in the configured
 * background color. The constructor switches the window to sticky immersive full screen and, on
 * notch screens, sets the display cutout mode by reflection. Callers add children through
 * addViewForLayoutParams, which uses getLayoutParams, then call setLayoutToContentView to make the
 * layout the activity's content. SlugWebActivityMethod also reapplies getLayoutParams after
 * configuration changes.
 */
package com.tencent.slugsdk.stable.webview;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNotchScreen;

import java.lang.reflect.Field;

/**
 * 网页容器布局
 */
public class SlugLayout {

    private static final String TAG = "SlugLayout";

    private Activity act;

    private RelativeLayout layout;

    private boolean notchScreen;

    private int notchHeight;

    private int backgroundColor;

    private static final int WEBVIEW_ID = 1;

    /**
     * initLayout catches its own exceptions, so construction does not throw. If RelativeLayout
     * creation fails, layout stays null and later calls only log the resulting
     * NullPointerException.
     */
    public SlugLayout(Activity act) {
        try {
            this.act = act;
            initLayout();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private void initLayout() {
        try {
            layout = new RelativeLayout(act);
            // The color is kept so that getBackgroundColor can give the web view the same color as
            // its container. It stays 0 if the config lookup throws.
            backgroundColor = SlugConfig.getInstance().getBackgroundColor();
            layout.setBackgroundColor(backgroundColor);

            // 防止触碰view调起虚拟按键
            try {
                SlugLog.i(TAG, "start setSystemUiVisibility");
                // This call has its own try so that a failure here still lets the notch handling
                // below run. With IMMERSIVE_STICKY, an edge swipe shows the bars only temporarily.
                act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View
                        // Lay out the content as if the status bar were hidden
                        .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                        // Hide status bar
                        .SYSTEM_UI_FLAG_FULLSCREEN | View
                        // Hide navigation bar
                        .SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            notchScreen = SlugNotchScreen.isNotchScreen(act);
            if (notchScreen) {
                notchHeight = SlugNotchScreen.getNotchHeight(act);
                try {
                    Window window = act.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    Class layoutParamsCls = WindowManager.LayoutParams.class;

                    String cutOutModeVarName = LAYOUT_INDISPLAYCUTOUTMODE;
                    // 通过反射将刘海区域模式设为1（SHORT_EDGES）
                    Field field = layoutParamsCls.getDeclaredField(cutOutModeVarName);
                    field.setInt(layoutParams, 1);
                    // The changed attributes take effect only once they are written back to the
                    // window.
                    window.setAttributes(layoutParams);
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        // 调整保护范围
        RelativeLayout.LayoutParams layoutParams = null;
        try {
            // 不为刘海区域预留边距
            int top = 0;
            int bottom = 0;
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
                    .LayoutParams.MATCH_PARENT);
            // Both margins are 0, so either branch gives a full-size view. The branch only decides
            // which edges a nonzero inset would apply to: left and right in landscape, top and
            // bottom in portrait.
            if (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏
                layoutParams.leftMargin = top;
                layoutParams.rightMargin = bottom;
            } else {
                // 竖屏
                layoutParams.topMargin = top;
                layoutParams.bottomMargin = bottom;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        // Null is returned if building the params threw.
        return layoutParams;
    }

    public void setLayoutToContentView() {
        try {
            // 使用 WRAP_CONTENT，通过底部及右侧与WEBVIEW_ID对齐
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_BOTTOM, WEBVIEW_ID);
            params.addRule(RelativeLayout.ALIGN_RIGHT, WEBVIEW_ID);
            // Makes this layout the activity's whole content view. Children added later still
            // appear, because the same layout object stays attached.
            act.setContentView(layout, params);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void addViewForLayoutParams(View v) {
        try {
            // Each child gets its own full-size params and no placement rules, so children stack
            // and later ones draw over earlier ones.
            layout.addView(v, getLayoutParams());
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public ViewGroup getView() {
        return layout;
    }

    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";

    private static final String RO_MIUI_NOTCH = "ro.miui.notch";

    private static final String MANUFACTURER_HUAWEI = "huawei";

    private static final String MANUFACTURER_XIAOMI = "Xiaomi";

    private static final String MANUFACTURER_OPPO = "oppo";

    private static final String MANUFACTURER_VIVO = "vivo";

    private static final String VIVO_FTFEATURE = "android.util.FtFeature";

    private static final int VIVO_NOTCH = 0x00000020;

    private static final String OPPO_HETEROMORPHISM = "com.oppo.feature.screen.heteromorphism";

    private static final String HW_NOTCHSIZEUTIL = "com.huawei.android.util.HwNotchSizeUtil";

    private static final String METHOD_HASNOTCHINSCREEN = "hasNotchInScreen";

    private static final String METHOD_GETNOTCHSIZE = "getNotchSize";

    private static final String METHOD_GETINT = "getInt";

    private static final String METHOD_ISFEATURESUPPORT = "isFeatureSupport";

    /**
     * Name of the WindowManager.LayoutParams field that initLayout writes by reflection.
     */
    private static final String LAYOUT_INDISPLAYCUTOUTMODE = "layoutInDisplayCutoutMode";

}
