/*
 * Builds the RelativeLayout that hosts the web page and prepares the activity window for it. The
 * constructor runs initLayout, which takes the background colour from SlugConfig, switches the
 * window to immersive fullscreen, and on notch screens records the notch height and sets the
 * window's cutout mode by reflection. Callers add children through addViewForLayoutParams, which
 * gives each child full-size params from getLayoutParams. setLayoutToContentView then installs the
 * layout as the activity's content. Each step logs and swallows its own exceptions, so a failure
 * leaves the layout only partly configured.
 */
package com.tencent.slugsdk.newest.webview;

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

public class SlugLayout {

    private static final String TAG = "SlugLayout";

    private static final String HW_NOTCHSIZEUTIL = "com.huawei.android.util.HwNotchSizeUtil";
    private static final String METHOD_HASNOTCHINSCREEN = "hasNotchInScreen";
    private static final String METHOD_GETNOTCHSIZE = "getNotchSize";
    private static final String VIVO_FTFEATURE = "android.util.FtFeature";
    private static final String METHOD_ISFEATURESUPPORT = "isFeatureSupport";
    private static final String MANUFACTURER_HUAWEI = "huawei";
    private static final String MANUFACTURER_VIVO = "vivo";


    private Activity act;

    private RelativeLayout layout;

    private int backgroundColor;

    private static final String OPPO_HETEROMORPHISM = "com.oppo.feature.screen.heteromorphism";

    private static final String RO_MIUI_NOTCH = "ro.miui.notch";
    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";
    private static final String METHOD_GETINT = "getInt";
    private static final int VIVO_NOTCH = 0x00000020;
    private static final String MANUFACTURER_OPPO = "oppo";
    private static final String MANUFACTURER_XIAOMI = "Xiaomi";

    private static final String LAYOUT_INDISPLAYCUTOUTMODE = "layoutInDisplayCutoutMode";

    private static final int WEBVIEW_ID = 1;

    private boolean notchScreen;

    private int notchHeight;

    /**
     * If initLayout fails before the RelativeLayout is created, layout stays null. Later
     * addViewForLayoutParams calls then throw, and that error is only logged.
     */
    public SlugLayout(Activity act) {
        try {
            this.act = act;
            initLayout();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    private void initLayout() {
        try {
            layout = new RelativeLayout(act);

            // Stored so that SlugWebActivityMethod can give the web view the same colour through
            // getBackgroundColor.
            backgroundColor = SlugConfig.getInstance().getBackgroundColor();

            layout.setBackgroundColor(backgroundColor);

            // This inner try keeps a failure in setting the system UI flags from skipping the
            // notch handling below.
            try {
                SlugLog.i(TAG, "start setSystemUiVisibility");
                View decorView = act.getWindow().getDecorView();

                // Together these flags hide the status and navigation bars and lay content out
                // beneath them. A swipe shows the bars only briefly before they hide again.
                int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                decorView.setSystemUiVisibility(option);
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }

            notchScreen = SlugNotchScreen.isNotchScreen(act);
            if (notchScreen) {
                // notchHeight is measured only on notch screens and otherwise keeps its default of
                // 0.
                notchHeight = SlugNotchScreen.getNotchHeight(act);
                try {
                    Window window = act.getWindow();
                    // The attributes copy is edited and then passed back through setAttributes,
                    // because the window applies the change only when it is set again. On
                    // platforms without this field, getDeclaredField throws and the catch leaves
                    // the window unchanged.
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Set the cutout mode by reflection so the layout may extend into the notch area
                    WindowManager.LayoutParams.class.getDeclaredField(LAYOUT_INDISPLAYCUTOUTMODE).setInt(params, 1);
                    window.setAttributes(params);
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Produces MATCH_PARENT params for a child. Every margin starts at 0 and is assigned
     * unchanged, so a child fills the layout in any orientation. The orientation check only
     * decides whether the left/right pair or the top/bottom pair is written. Returns null if
     * anything throws.
     */
    public RelativeLayout.LayoutParams getLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = null;
        try {
            int leftMargin = 0;
            int rightMargin = 0;
            int topMargin = 0;
            int bottomMargin = 0;
            if (notchScreen && notchHeight <= 0) {
            }
            // New params are built on every call, so each child, and each reapplication on a
            // configuration change, reflects the orientation at that moment.
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            int orientation = act.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = rightMargin;
            } else {
                layoutParams.topMargin = topMargin;
                layoutParams.bottomMargin = bottomMargin;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            layoutParams = null;
        }
        return layoutParams;
    }

    public void setLayoutToContentView() {
        try {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // These alignment rules refer to the child with id WEBVIEW_ID (1) inside the
            // RelativeLayout.
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, WEBVIEW_ID);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, WEBVIEW_ID);
            act.setContentView(layout, layoutParams);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The params come from getLayoutParams at the moment of the call, so the orientation at
     * insertion decides which margin pair is written.
     */
    public void addViewForLayoutParams(View view) {
        try {
            layout.addView(view, getLayoutParams());
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public ViewGroup getView() {
        return layout;
    }
}
