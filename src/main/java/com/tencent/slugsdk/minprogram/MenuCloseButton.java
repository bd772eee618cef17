/*
 * Builds a pair of side-by-side image buttons, menu on the left and close on the right, and
 * forwards their taps to a Callback given at construction. The constructor creates both buttons
 * with the group-1 backgrounds, and setStyle can later swap both backgrounds between two drawable
 * sets chosen by name. The buttons are public fields, so callers can reach them directly.
 */
package com.tencent.slugsdk.minprogram;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class MenuCloseButton extends RelativeLayout {
    private final String TAG = "MenuCloseButton";

    /**
     * Drawable resource names looked up through SlugUtil; setStyle replaces them, and they only
     * take effect when applied to the buttons.
     */
    private String groupMenuStyle = "slugsdk_btn_group1_menu_style";
    private String groupCloseStyle = "slugsdk_btn_group1_close_style";

    private MenuCloseButton instance;

    private Activity ctx;

    public ImageButton menuButton;
    private LayoutParams menuButtonLP;

    public ImageButton closeButton;
    private LayoutParams closeButtonLP;

    /**
     * May be null; each click handler checks it, so without a callback taps are only logged.
     */
    private Callback callback;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public MenuCloseButton(Activity context, Callback buttonCallback) {
        super(context);
        try {
            instance = this;
            ctx = context;
            callback = buttonCallback;
            // Runs after ctx is set because every view it builds, and every drawable lookup, uses
            // it.
            initView();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initView() {
        try {
            SlugLog.i(TAG, "start initView");

            // 菜单按钮
            menuButton = new ImageButton(ctx);
            menuButtonLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Fixed sizes of 86 by 64 passed through SlugUtil.densityPx replace the wrap-content
            // values the params were created with.
            menuButtonLP.width = SlugUtil.densityPx(ctx, 86);
            menuButtonLP.height = SlugUtil.densityPx(ctx, 64);
            menuButton.setBackground(SlugUtil.getDrawableResource(ctx, groupMenuStyle));
            // A generated id is needed so the close button's RIGHT_OF rule can refer to this
            // button.
            menuButton.setId(generateViewId());
            addView(menuButton, menuButtonLP);
            // 菜单按钮事件
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlugLog.i(TAG, "menuButton onclick");
                    if (callback != null) {
                        callback.menuButtonClick(menuButton);
                    }
                }
            });

            // 关闭按钮
            closeButton = new ImageButton(ctx);
            closeButtonLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            closeButtonLP.width = SlugUtil.densityPx(ctx, 88);
            closeButtonLP.height = SlugUtil.densityPx(ctx, 64);
            closeButton.setBackground(SlugUtil.getDrawableResource(ctx, groupCloseStyle));
            closeButton.setId(generateViewId());
            // Places close directly to the right of menu, relying on the id generated for
            // menuButton above.
            closeButtonLP.addRule(RelativeLayout.RIGHT_OF, menuButton.getId());
            addView(closeButton, closeButtonLP);
            // 关闭事件
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlugLog.i(TAG, "closeButton onclick");
                    if (callback != null) {
                        callback.closeButtonClick(closeButton);
                    }
                }
            });
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public void setStyle(int showType) {
        try {
            SlugLog.i(TAG, "start setStyle");

            // Any showType other than 2 falls back to group 1; for example setStyle(2) picks the
            // group-2 pair while setStyle(1) or setStyle(5) picks the group-1 pair.
            if (showType == 2) {
                groupMenuStyle = "slugsdk_btn_group2_menu_style";
                groupCloseStyle = "slugsdk_btn_group2_close_style";
            } else {
                groupMenuStyle = "slugsdk_btn_group1_menu_style";
                groupCloseStyle = "slugsdk_btn_group1_close_style";
            }
            // Backgrounds are reapplied at once, so this works any time after construction; if
            // initView failed and the buttons are null, the exception is only logged.
            menuButton.setBackground(SlugUtil.getDrawableResource(ctx, groupMenuStyle));
            closeButton.setBackground(SlugUtil.getDrawableResource(ctx, groupCloseStyle));

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Each method receives the tapped button view and maps one-to-one to the close and menu
     * buttons.
     */
    public interface Callback {
        public void closeButtonClick(View button);

        public void menuButtonClick(View button);
    }

}
